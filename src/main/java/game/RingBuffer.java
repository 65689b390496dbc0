package game;

/**
 * Circular pool of pre-allocated DrawCall objects.
 */
class RingBuffer {
    /** Pre-allocated draw slots. */
    DrawCall[] items;
    /** Index of next slot to return. */
    int head;
    /** Pool size before wrap-around. */
    int capacity;

    /**
     * @param capacity max slots in the ring (before wrap-around)
     */
    RingBuffer(int capacity) {
        items = new DrawCall[capacity];
        for (int i = 0; i < capacity; i++) {
            items[i] = new DrawCall();
            // A slot's index equals its position in the ring and never changes.
            items[i].index = i;
        }
        head = 0;
        this.capacity = capacity;
    }

    /**
     * Return the next slot and advance the write pointer (wraps at capacity).
     */
    public DrawCall next() {
        // After capacity calls the same slot is handed out again, so no caller may hold one that
        // long. Capacity 0 throws here.
        DrawCall result = items[head++];
        if (head >= capacity) {
            head = 0;
        }
        return result;
    }
}
