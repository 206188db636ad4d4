package unnamed;

/**
 * Wrapper class to allow vanilla integer storage in Vector.
 * All instances with the same value are considered equal.
 */
public final class IntBox {
    public int value;  // The wrapped integer value

    public IntBox() {
    }

    public IntBox(int initialValue) {
        this.value = initialValue;
    }

    /** Returns the wrapped value as hash code. */
    public final int hashCode() {
        return this.value;
    }

    /** Equal if other is IntBox with same value. */
    public final boolean equals(Object obj) {
        if (!(obj instanceof IntBox)) {
            return false;
        } else {
            IntBox other = (IntBox) obj;
            return other.value == this.value;
        }
    }
}
