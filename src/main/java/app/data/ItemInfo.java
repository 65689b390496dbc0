package app.data;

public class ItemInfo {
    public String name;
    public float offsetX;
    public float offsetY;
    public int frameCount;  //多帧
    public int duration;    //显示时长
    public int width;
    public int height;
    // A texture or sound slot of the platform: its GL texture, its size in bytes, its load group
    // and, for sounds, the key of the sound table it fills
    public int textureId;
    public int byteSize;
    public int group;
    public int soundKey;
}
