/*
 * Fixed-capacity int stack over an array, where size is both the element count and the next free
 * slot; push, pop and peek throw RuntimeException on overflow or underflow rather than growing.
 */
package unnamed;

public final class IntStack {
	private int[] data;
	public int size;

	public IntStack(int capacity) {
		if(capacity < 1) {
			throw new RuntimeException();
		} else {
			this.data = new int[capacity];
		}
	}

	public final void push(int value) {
		if(this.size < this.data.length) {
			this.data[this.size++] = value;
		} else {
			throw new RuntimeException();
		}
	}

	public final int pop() {
		if(this.size > 0) {
			return this.data[--this.size];
		} else {
			throw new RuntimeException();
		}
	}

	public final int peek() {
		if(this.size > 0) {
			return this.data[this.size - 1];
		} else {
			throw new RuntimeException();
		}
	}

	public final int get(int index) {
		if(index >= 0 && index < this.data.length) {
			return this.data[index];
		} else {
			throw new RuntimeException();
		}
	}

	public final void clear() {
		// Only resets the count; old values stay in the array until later pushes overwrite them.
		this.size = 0;
	}
}
