package game;

class ScreenBuffer {
    /**
     * Each instance allocates its grid, line and width arrays up front, so these sizes are fixed
     * limits per buffer.
     */
    String[][] grid = new String[256][16];
    String[] lines = new String[100];
    int[] lineWidths = new int[100];
    
    /**
     * Shared by all instances: 32 rows of 100 entries (4*25).
     */
    static String[][] cache = new String[32][4*25];
    static int instanceCount;

    int             width;
    int             height;
    int             stride;
    int             offsetX, offsetY;
    int             clipX, clipY;
    boolean         dirty;
    boolean         visible;
    int             frameNo;
    int             tileW, tileH;
    public boolean         locked;
    public int             cursorX, cursorY;
    public int             scrollX, scrollY;
    public String          title;
    public int             flags;
    int             colorIndex;
    int             fontSize, lineHeight;
    int             padding, spacing;
    int             rows, cols;
    float           alpha, tint, fade;
    boolean         wrap;
    boolean         bold, italic, shadow, outline, mirrored, inverted;
    String          text;
    int             lineCount;
    boolean         softWrap;
    String          hint;
    int             maxLines;
    int             maxChars;
}
