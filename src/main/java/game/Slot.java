package game;

class Slot {
    int kind;
    int index;
    String label;
    public int id;
    /**
     * Every instance starts with four zeroed floats.
     */
    float[] values = new float[4];
}
