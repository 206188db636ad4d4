package unnamed;

/**
 * Keyed holder of an Object[] payload with two flags.
 * Equality and hash code depend on the key only.
 */
public final class Slot {

	/* Key used for hashing and equality. */
	public int key;

	/* Flag set from the constructor's third argument. */
	public boolean blocking;

	/* Flag set from the constructor's second argument. */
	public boolean flagged;

	/* Payload attached to the slot. */
	public Object[] data;

	public Slot(int key, boolean flagged, boolean blocking, Object[] data) {
		this.key = key;
		this.flagged = flagged;
		this.blocking = blocking;
		this.data = data;
	}

	public final int hashCode() {
		return key;
	}

	public final boolean equals(Object other) {
		if (!(other instanceof Slot)) {
			return false;
		} else {
			Slot slot;
			return (slot = (Slot) other).key == key;
		}
	}
}
