package game;

/** A slot of a RingBuffer. */
class DrawCall {
    /** Its position in the ring. */
    int index;
}
