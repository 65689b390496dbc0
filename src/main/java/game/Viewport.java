package game;

class Viewport {
    int             id, type, x, y, width, height, frame;
    float           scaleX, scaleY, rotation, alpha, offsetX, offsetY, pivotX, pivotY;
    int             flags;
    int             left, top, depth, right, bottom;

    // Written by ScriptLoader.loadMap: the anchor, the page, the boxes in the map's rects and the
    // rectangle scaled to screen units.
    float           anchorX, anchorY;
    int             texture;
    int             frontCount, backCount, frontOffset, backOffset, hitboxOffset;
    float           scaledLeft, scaledTop, scaledRight, scaledBottom, scaledWidth, scaledHeight;

    /**
     * Shared by every instance; each call to toFloats() overwrites and returns it.
     */
    static float[]  scratch = new float[4];

    /** The frame's rectangle in its page, as left, top, width and height. */
    public float[]  uv() {
        return TrainingHud.uv(this);
    }

    /** Copies left, top, right and bottom into the shared scratch array. */
    public float[]  toFloats() {
        return toFloats(scratch);
    }

    /** Copies left, top, right and bottom into {@code out}. */
    public float[]  toFloats(float[] out) {
        // Integer edges are widened to float.
        out[0]    = this.left;
        out[1]    = this.top;
        out[2]    = this.right;
        out[3]    = this.bottom;
        return out;
    }
}
