package game;

/** Axis-aligned bounds. */
class Bounds {
    /** Left edge. */
    float left;
    /** Top edge. */
    float top;
    /** Right edge. */
    float right;
    /** Bottom edge. */
    float bottom;
}
