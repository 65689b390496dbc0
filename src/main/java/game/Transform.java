/*
 * Holds five indices plus the offset, scale, rotation angle, depth and alpha used for drawing. The
 * full constructor sets the scale to 1 but leaves angle at 0. The no-argument constructor leaves
 * every number at 0, including the scale, so a caller must set the scale before the transform is
 * used.
 */
package game;

class Transform {
    float angle;
    int[] indices = new int[5];
    float offsetX;
    float       scaleX;
    float       scaleY;
    float offsetY;
    float       depth;
    float alpha;

    public Transform() {
    }

    Transform(int index0, int index1, int index2, int index3, int index4, float offsetX, float offsetY, float depth, float alpha) {
        this.indices[0] = index0;
        this.indices[1] = index1;
        this.indices[2] = index2;
        this.indices[3] = index3;
        this.indices[4] = index4;
        this.offsetX = offsetX;
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.offsetY = offsetY;
        this.depth = depth;
        this.alpha = alpha;
    }

    /**
     * Copies all values from {@code src}.
     */
    public void copyFrom(Transform src) {
        // Values are copied into this object's own indices array rather than sharing the array in
        // src, so later changes to src do not carry over.
        this.indices[0] = src.indices[0];
        this.indices[1] = src.indices[1];
        this.indices[2] = src.indices[2];
        this.indices[3] = src.indices[3];
        this.indices[4] = src.indices[4];
        this.offsetX = src.offsetX;
        this.offsetY = src.offsetY;
        this.alpha = src.alpha;
        this.scaleX = src.scaleX;
        this.scaleY = src.scaleY;
        this.angle = src.angle;
        this.depth = src.depth;
    }
}
