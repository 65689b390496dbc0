/*
 * Holds one fighter's AI script state: a 256-by-16 command table, up to 100 script lines with
 * their widths, and counters, timers, range flags and wait state. Hero creates one per fighter as
 * aiState. scriptLog and scriptSlot are static, so every instance shares the 32 log rows.
 */
package game;

class ScreenBuffer {
    String[][] commandTable = new String[256][16];
    String[] script = new String[100];
    /**
     * Parallel to script, with one width per line index.
     */
    int[] lineWidths = new int[100];
    
    /**
     * Each row has 4 * 25 = 100 columns, the same count as the script array.
     */
    static String[][] scriptLog = new String[32][4*25];
    static int scriptSlot;

    int             commandCount;
    int             counter;
    int             counterMax;
    int             delayFrames, difficulty;
    int             heldKey, holdTicks;
    boolean         canHit;
    boolean         enemyFree;
    int             holdTimerMax;
    int             level, minHits;
    public boolean         holdFlag;
    public int             mode, moveKind;
    public int             patternIndex, phase;
    public String          moveTag;
    public int             prepareTicks;
    int             rangeIndex;
    int             repeatCounter, scriptLen;
    int             scriptPos, stepIndex;
    int             timer, waitDelay;
    float           distance, walkTarget, wallDist;
    boolean         holding;
    boolean         inMeleeRange, inRange, inRangeFar, queueFlag, tooClose, tooFar;
    String          queue;
    int             waitMode;
    boolean         waiting;
    String          waitFor;
    int             zoneHits;
    int             waitValue;
}
