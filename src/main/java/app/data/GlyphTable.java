/*
 * Builds the glyph lookup tables of a proportional font from a loaded sheet. Latin glyphs are used
 * as the sheet gives them. The sheet lists its extended glyphs in order; these are scattered into
 * a 2048-slot table at each character's low 11 bits, so a lookup needs no search. Line height and
 * space width come from the sheet, or are derived from the Latin glyphs when the sheet gives no
 * size.
 */
package app.data;

/**
 * The glyphs of a proportional font: 8 shorts per glyph (x, y, width, height, x offset,
 * y offset, page, unused). Characters up to 384 sit at their code; the extended glyphs
 * (characters above 384, as in the Chinese and Japanese fonts) sit at (code & 0x7FF).
 */
public class GlyphTable {
    public short[] latinGlyphs;
    public short[] extendedGlyphs;
    public boolean fullLatin;
    public float lineHeight;
    public float spaceWidth;

    // extendedChars lists the extended characters in the order the sheet gave their glyphs
    public GlyphTable(SpriteData sheet, String extendedChars) {
        latinGlyphs = sheet.latinGlyphs;
        fullLatin = sheet.fullLatin;
        if (sheet.extendedGlyphs != null && extendedChars != null) {
            extendedGlyphs = new short[2048 * 8];
            // The loop stops at whichever is shorter, the character list or the sheet's glyph
            // records. Two characters with the same low 11 bits share a slot, and the later one
            // overwrites the earlier.
            for (int i = 0; i < extendedChars.length() && i * 8 + 8 <= sheet.extendedGlyphs.length; i++) {
                System.arraycopy(sheet.extendedGlyphs, i * 8, extendedGlyphs, (extendedChars.charAt(i) & 0x7ff) * 8, 8);
            }
        }
        lineHeight = sheet.lineHeight;
        spaceWidth = sheet.spaceWidth;
        if (lineHeight == 0.0F) {
            // sheets built from sprite regions carry no size of their own
            for (int i = 0; i + 8 <= latinGlyphs.length; i += 8) {
                // lineHeight becomes the tallest glyph height, which is short 3 of each record.
                lineHeight = Math.max(lineHeight, latinGlyphs[i + 3]);
            }
            // spaceWidth is the width (short 2) of the glyph for character 32.
            spaceWidth = latinGlyphs[32 * 8 + 2];
        }
    }
}
