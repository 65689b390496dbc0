/*
 * Holds a rectangle as plain ints: origin, far edges, width and height.
 */
package app.data;

/**
 * 记录矩形
 */
public class RecordBounds {
    public int left;       // X原点
    public int top;       // Y原点
    public int right;
    public int bottom;
    public int width;
    public int height;
}
