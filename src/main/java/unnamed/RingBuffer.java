/*
 * Implements a fixed-capacity FIFO queue of objects in a circular array, plus a separate
 * round-robin cursor for cycling through the stored items.
 */
package unnamed;

public final class RingBuffer {

  private Object[] buffer;
  private int head;
  private int tail;
  private int cursor;
  public int size;

  /**
   * Starts empty, and add throws once capacity items are stored.
   */
  public RingBuffer(int capacity) {
    if (capacity < 1) {
      throw new RuntimeException();
    }
    buffer = new Object[capacity];
  }

  /**
   * Uses the given array as storage and treats every slot as already filled, with head and tail
   * both at 0.
   */
  public RingBuffer(Object[] buffer) {
    if (buffer == null) {
      throw new RuntimeException();
    }
    this.buffer = buffer;
    size = buffer.length;
  }

  public final void add(Object item) {
    int next = (tail + 1) % buffer.length;
    if (size < buffer.length) {
      buffer[tail] = item;
      tail = next;
      size++;
    }
    else {
      throw new RuntimeException();
    }
  }

  public final Object remove() {
    int next = (head + 1) % buffer.length;
    if (size > 0) {
      Object item = buffer[head];
      // Clears the slot so the queue keeps no reference to removed items.
      buffer[head] = null;
      head = next;
      size--;
      return item;
    }
    else {
      throw new RuntimeException();
    }
  }

  public final Object get(int index) {
    // The index counts from the oldest item and is not checked against size.
    return buffer[(index + head) % buffer.length];
  }

  /**
   * Resets head, tail and cursor so storage starts again at index 0.
   */
  public final void clear() {
    while (size > 0) {
      remove();
    }
    size = 0;
    cursor = 0;
    tail = 0;
    head = 0;
  }

  /**
   * Returns items from head onward and wraps back to the oldest once past the last stored one, so
   * with 3 items the cursor runs 0, 1, 2, 0.
   */
  public final Object next() {
    Object item = buffer[(head + cursor) % buffer.length];
    cursor = (cursor + 1) % buffer.length;
    if (cursor > size - 1) {
      cursor = 0;
    }
    return item;
  }
}
