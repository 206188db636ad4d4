package unnamed;

/**
 * An event script from data.bin, run by "trigger N".
 * Equality and hash code depend on the key only.
 */
public final class Event {

	/* Key used for hashing and equality. */
	public int key;

	/* Taken already: a one-time event is not run again; a repeating one toggles. */
	public boolean taken;

	/* Repeating: may be taken again. */
	public boolean repeating;

	/* The script: rows of String[]. */
	public Object[] data;

	public Event(int key, boolean repeating, boolean taken, Object[] data) {
		this.key = key;
		this.repeating = repeating;
		this.taken = taken;
		this.data = data;
	}

	/**
	 * The key alone is the hash, matching equals below; taken, repeating and data play no part, so
	 * changing them keeps set membership.
	 */
	public final int hashCode() {
		return key;
	}

	public final boolean equals(Object other) {
		if (!(other instanceof Event)) {
			return false;
		} else {
			return ((Event) other).key == key;
		}
	}
}
