package com.valleRen.tracking.behavioral.collection;

/**
 * Fixed-capacity buffer that keeps the newest elements; index 0 is the oldest one kept.
 * Not synchronized: EventCollector guards its buffers with its read/write lock.
 */
public class RingBuffer<T> {

    private final Object[] items;
    private int start = 0;
    private int count = 0;

    public RingBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive: " + capacity);
        }
        this.items = new Object[capacity];
    }

    /** Appends an element, dropping the oldest one when full. */
    public void add(T item) {
        if (count < items.length) {
            items[(start + count) % items.length] = item;
            count++;
        } else {
            items[start] = item;
            start = (start + 1) % items.length;
        }
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
        start = 0;
        count = 0;
    }

    public int size() {
        return count;
    }

    @SuppressWarnings("unchecked")
    public T get(int i) {
        if (i < 0 || i >= count) {
            throw new IndexOutOfBoundsException("index " + i + ", size " + count);
        }
        return (T) items[(start + i) % items.length];
    }

    /** The newest element, or null when empty. */
    public T newest() {
        return count == 0 ? null : get(count - 1);
    }

    /** The oldest element, or null when empty. */
    public T oldest() {
        return count == 0 ? null : get(0);
    }
}
