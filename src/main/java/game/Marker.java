package game;

/** Point marker. */
class Marker {
    String tag;
    int kind;
    /** Position X. */
    float x;
    /** Position Y. */
    float y;
    int frame;
    float scale;
    float angle;
    /**
     * Every instance starts with four zeroed floats.
     */
    float[] values = new float[4];
}
