/*
 * Describes a font for drawing text and measures strings in it. Three constructors build one of
 * three kinds: a proportional font from a glyph sheet's GlyphTable, a monospaced font from a
 * texture grid, or a derived font that shares another font's tables and has its own shader and
 * scale. measure() walks a string, skips colour codes, splits lines at carriage returns and sums
 * each glyph's advance. It also leaves the number of glyphs it counted in the static
 * measuredCount, so a caller must read that right after the call. The static extendedChars must be
 * set before the proportional constructor runs, because that constructor reads it.
 */
package app.data;

import game.GameEngine;

import java.text.Normalizer;

/**
 * A font: either proportional (glyphs from a glyph sheet, see ScriptLoader.loadSpriteSheet) or
 * monospaced (a grid of equal cells on one texture). Derived fonts share the glyphs and pages of
 * their base and have their own scale and shader.
 */
public class FontData {
    // the number of glyphs the last measure() counted
    public static int measuredCount;
    // characters 192..384 mapped to the plain letter, for fonts without Latin-1 glyphs
    public static int[] charRemap = new int[384 - 192 + 1];
    // the extended characters of the glyph sheet read last (GameEngine sets it before loading one)
    public static String extendedChars;

    public String name;
    public ItemInfo[] pages;
    public FontData fallback;
    public GlyphTable glyphs;
    public float scale;
    public int shaderMode;
    public boolean monospaced;
    public String charset;
    public int columns;
    public int glyphCount;
    public int defaultGlyph;
    public float cellWidth;
    public float cellHeight;
    public float advanceX;
    public float advanceY;

    static {
        for (int c = 192; c <= 384; c++) {
            // NFD splits an accented letter into its base letter plus combining marks, so
            // charAt(0) is the base letter; for example, 233 (é) becomes 'e'. A character with no
            // ASCII base maps to '?'.
            char plain = Normalizer.normalize(String.valueOf((char) c), Normalizer.Form.NFD).charAt(0);
            charRemap[c - 192] = plain < 128 ? plain : '?';
        }
    }

    // a copy of another font with its own shader and size
    public FontData(String name, FontData base, int shader, float size) {
        this.name = name;
        // The arrays and the fallback are shared with base by reference, not copied, so any change
        // to base's glyphs or pages also shows in the derived font.
        pages = base.pages;
        fallback = base.fallback;
        glyphs = base.glyphs;
        monospaced = base.monospaced;
        charset = base.charset;
        columns = base.columns;
        glyphCount = base.glyphCount;
        defaultGlyph = base.defaultGlyph;
        cellWidth = base.cellWidth;
        cellHeight = base.cellHeight;
        advanceX = base.advanceX;
        advanceY = base.advanceY;
        shaderMode = shader;
        scale = size;
    }

    // a proportional font; the caller fills its pages (one per page of the sheet)
    public FontData(String name, int texture, SpriteData sheet, int shader, float size) {
        this.name = name;
        // There is always at least one page slot, even when the sheet reports zero pages.
        pages = new ItemInfo[Math.max(1, sheet.pageCount)];
        // extendedChars is used only when the sheet has extended glyphs, and it must already hold
        // that sheet's character list.
        glyphs = new GlyphTable(sheet, sheet.extendedGlyphs != null ? extendedChars : null);
        shaderMode = shader;
        scale = size;
    }

    // a monospaced font: the texture (width x height) holds rows of square cells; charset lists the
    // characters from cell firstCell on (null: the characters from 32 on, from cell 0)
    public FontData(String name, int texture, int width, int height, String charset, int firstCell, int rows,
                    float advanceX, float advanceY, int shader, float size) {
        this.name = name;
        // The texture id is masked to 0..255 so that it indexes textureTable.
        pages = new ItemInfo[] { GameEngine.textureTable[texture & 255] };
        monospaced = true;
        // Cells are square: height divided by rows gives both sides, and columns is how many such
        // squares fit across. For example, a 512x256 texture with 8 rows gives 32-pixel cells and
        // 16 columns.
        cellHeight = (float) height / rows;
        cellWidth = cellHeight;
        columns = (int) (width / cellWidth);
        if (charset != null) {
            // firstCell NUL characters pad the front of the charset, so a character's index in the
            // padded string equals its cell number.
            StringBuffer cells = new StringBuffer();
            for (int i = 0; i < firstCell; i++) {
                cells.append('\0');
            }
            this.charset = cells.append(charset).toString();
            glyphCount = this.charset.length();
            // defaultGlyph is the cell of the space, or 0 when the charset has no space (indexOf
            // gives -1).
            defaultGlyph = Math.max(0, this.charset.indexOf(' '));
        } else {
            // Without a charset, every cell of the grid counts as a glyph.
            glyphCount = columns * rows;
        }
        // The advance arguments are fractions of a cell and are stored in pixels.
        this.advanceX = cellWidth * advanceX;
        this.advanceY = cellHeight * advanceY;
        shaderMode = shader;
        scale = size;
    }

    // the unscaled width of the widest line; "&" and a digit select a colour, "&&" is an "&"
    public float measure(String text) {
        float widest = 0.0F;
        float width = 0.0F;
        measuredCount = 0;
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i);
            // A '&' consumes the next character. If that character is another '&', it is measured
            // as a normal glyph; otherwise the pair is a colour code and adds nothing. A '&' at
            // the very end of the text is measured as itself.
            if (c == '&' && ++i < text.length() && text.charAt(i) != '&') {
                continue;
            }
            // Only a carriage return starts a new line here.
            if (c == '\r') {
                widest = Math.max(widest, width);
                width = 0.0F;
                continue;
            }
            // Every measured character counts, including spaces and the '&' of "&&"; colour codes
            // and line breaks do not.
            measuredCount++;
            if (monospaced) {
                width += advanceX;
                continue;
            }
            short[] page = glyphs.latinGlyphs;
            int offset;
            // Characters above 384 use the extended table, indexed by their low 11 bits, or the
            // '?' glyph when the font has no extended table.
            if (c > 384) {
                if (glyphs.extendedGlyphs == null) {
                    offset = '?' * 8;
                } else {
                    page = glyphs.extendedGlyphs;
                    offset = (c & 0x7ff) * 8;
                }
            } else {
                // A font without full Latin glyphs draws an accented letter as its base letter,
                // taken from charRemap.
                if (c >= 192 && !glyphs.fullLatin) {
                    c = charRemap[c - 192];
                }
                offset = c * 8;
            }
            // A glyph's advance is its width (short 2) plus its x offset (short 4) in its 8-short
            // record; for example, width 10 and x offset 1 add 11.
            width += page[offset + 2] + page[offset + 4];
        }
        // The last line has no closing '\r', so it is compared with the widest line here.
        return Math.max(widest, width);
    }
}
