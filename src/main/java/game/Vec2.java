package game;

/** 2D point. */
class Vec2 {
    /** Horizontal coordinate. */
    float x;
    /** Vertical coordinate. */
    float y;
}
