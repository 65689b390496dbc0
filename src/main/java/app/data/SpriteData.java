/*
 * Holds font metrics and glyph tables; only the Latin table is allocated here.
 */
package app.data;

public class SpriteData
	{
	public float	spaceWidth, lineHeight;
	public short[]	extendedGlyphs, latinGlyphs;
	public boolean	fullLatin;
	public int		pageCount;

	public SpriteData()
		{
		latinGlyphs = new short[770 * 2 * 2];
		}
	}
