package game;

class Slot {
    int kind;
    int index;
    String label;
    public int id;
    /**
     * Every instance starts with four zeroed floats.
     */
    float[] bounds = new float[4];

    // as a hotspot on a menu screen: the screen, the rectangle (bounds), the picture, the action
    // a tap starts, whether the pointer is over it, its name, value and mode
    int screen;
    int image;
    String action = "";
    int hover;
    String name = "";
    int value;
    int mode;

    // as a row of a fighter's move table: its type, and its position among rows of that type
    // (negative: any position)
    int type;
    float order = -1.0F;

    /** The move's name as the given colour variant shows it. */
    String labelFor(int variant) {
        return label == null ? "" : label;
    }
}
