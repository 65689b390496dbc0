package app.data;

public class ItemInfo {
    public String label;
    public float offsetX;
    public float offsetY;
    public int frameCount;  //多帧
    public int duration;    //显示时长
    public int width;
    public int height;
}
