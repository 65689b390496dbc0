package app.data;

public class SpriteData
	{
	public float	width, height;
	public short[]	points, pixels;
	public boolean	flipped;
	public int		count;

	public SpriteData()
		{
		pixels = new short[770 * 2 * 2];
		}
	}
