/*
 * Global input, display and options state for a fighting game, plus the platform-independent logic
 * that turns raw input into per-player button bitmasks and key codes. Subclasses supply drawing,
 * storage, audio and platform services through the abstract methods. runFrame drives each frame:
 * updateInput polls pads through updatePad, setButtonState and clearButtonState, replays the touch
 * event updateTouchState queued via handleTouch, then feeds masks from local, network or replay
 * sources into updatePlayerInput one side at a time. updateTick then advances the menus or the
 * match, and drawFrame paints the soft pad, the text-entry keyboard and the chat panel. Almost all
 * state is static and shared by these steps, so the order of calls within a frame matters.
 */
package game;

import fight.util.GameClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public abstract class GameEngine {
    public static float[] customPalette;
    public static int buttonFourKey;
    public static int buttonL1Key;
    public static int buttonR1Key;
    public static int buttonL2Key;
    public static int buttonR2Key;
    public static int padMenuKey;
    public static int padBackKey;
    /**
     * Built lazily by the first updatePad in the order left, right, up, down, buttons one to four,
     * L1, L2, R1, R2, menu, back. setKeyHeld only records keys listed here, and keyName names
     * entry i with controllerButtonNames[i].
     */
    public static int[] keyCodes;
    public static String[] optionNames;
    public static float[][] rowLayouts;
    /**
     * updatePad only waits for key release or takes a key binding for the pad whose keyboard slot
     * equals this value.
     */
    public static int activeSlot;
    /**
     * Set by updatePlayerInput to the player index whose key is pending while screen 1 shows.
     */
    public static int pendingSlot;
    protected static app.data.FontData font;
    public static int padLeftKey;
    public static int padRightKey;
    public static int padUpKey;
    public static int padDownKey;
    public static int buttonOneKey;
    public static int buttonTwoKey;
    public static int buttonThreeKey;
    /**
     * Running sum and count of clamped frame times; runFrame averages them every 800 samples and
     * clears them when screen 1 opens.
     */
    private static int frameTimeCount;
    private static int frameTimeSum;
    /**
     * 0 targets 15 ms frames with one tick each; any other value targets 31 ms frames and runs two
     * ticks per frame.
     */
    private static int frameRateMode;
    private static long lastFrameTime;
    /**
     * -1 makes updatePadignore the active pad until every key in keyCodes is released, then resets
     * to 0; this keeps the press that ended a binding or the attract play from acting again.
     */
    public static int keyReleaseState;
    /**
     * Vertical drag position inside the open chat panel, 0 to about 90; drawFrame turns it into
     * how many of the newest lines to skip and resets it whenever the panel is not fully open.
     */
    public static float dragOffset;
    /**
     * Recomputed by every drawFrame and read by the next handleTouch, so touch hit areas always
     * match the last drawn HUD.
     */
    public static boolean showLeftHud;
    public static boolean showRightHud;
    public static boolean showMenuButton;
    public static boolean showSkipButton;
    public static boolean showPauseButton;
    /**
     * Extra ticks per frame for the current frame: a copy of extraTicks while screen 0 shows,
     * otherwise 0.
     */
    public static int replayFrames;
    public static int unusedCounterW;
    public static int halfScaleBanks;
    /**
     * Consumed and cleared once per updateInput: 1 freezes, 2 toggles, -1 unfreezes, 0 changes
     * nothing.
     */
    public static int freezeRequest;
    public static boolean matchFrozen;
    /**
     * Lets exactly one frozen frame run its input; updateInput clears it as it is used.
     */
    public static boolean stepOnce;
    protected static boolean showMusic = true;
    /**
     * setOptions sets this from the letter T and ties beginnerMode to it; only when true does
     * updateTouchState hit-test the soft buttons and drawFrame draw them.
     */
    protected static boolean isTouch = true;
    protected static boolean showWatermark = false;
    protected static boolean showOverlay = false;
    protected static boolean showCursor = false;
    /**
     * Set by every updateTick from MenuScreen.screenState; while true, touches do not reach the
     * on-screen keyboard.
     */
    protected static boolean inMenu = false;
    protected static boolean japaneseMode = false;
    public static boolean debugFlagA = false;
    public static boolean debugFlagB = false;
    public static boolean debugFlagC = false;
    /**
     * selectProfile switches this and reloads everything from the new file.
     */
    public static String optionsFileName = "Options";
    /**
     * One 16384-byte buffer shared by loadOptions, loadState and saveState; each resets offset to
     * 0 before use, so they must not overlap.
     */
    public static app.data.Packet optionsStore = new app.data.Packet(16384);
    /**
     * One letter per option (M, C, T, W, O); hasOption tests it with matchesFilter.
     */
    public static String optionFlags = "";
    public static String languageCode = "en";
    public static boolean debugFlagD = false;
    /**
     * normalizeLanguage only accepts the first four entries, so any other code, these last two
     * included, normalizes to "en".
     */
    static final String[] languageCodes = {"en", "pt", "es", "tr", "ja", "cn"};
    /**
     * Screen size in pixels; setResolution overwrites it, and layoutButtons derives buttonSize
     * from its ratio.
     */
    public static int screenWidth = 1280;
    public static int screenHeight = 720;
    /**
     * 1 when the resolution string ends with "f", else 0.
     */
    public static int screenFlip = 0;
    public static float dpiX = 160.0F;
    public static float dpiY = 160.0F;
    public static int frameRate = 100;
    public static String resolutionName = "";
    public static String pendingResolution = null;
    public static game.data.SettingsStore settingsStore = new game.data.SettingsStore();
    public static String[] resolutionNames = {"320x240", "480x320", "640x480", "800x480", "800x600", "960x540",
            "1024x768", "1280x720", "1280x800", "1920x1080", "2560x1440"};
    public static final int[] resolutionWidths = {320, 480, 640, 800, 960, 1024, 1280, 1920, 2560};
    /**
     * Indexed by texture ids; textureWidth masks the id with 255, so ids must stay below 256.
     */
    public static app.data.ItemInfo[] textureTable = new app.data.ItemInfo[256];
    public static float[] tempColor = new float[3];
    public static final float[] colorBlack = {0.0F, 0.0F, 0.0F, 1.0F};
    public static final float[] colorWhite = {1.0F, 1.0F, 1.0F, 1.0F};
    public static final float[] colorGray = {0.5F, 0.5F, 0.5F, 1.0F};
    public static final float[] colorRed = parseColor("FF2010F0");
    public static final float[] colorGreen = parseColor("FF78B83C");
    public static final float[] colorBlue = parseColor("FFBC7200");
    public static final float[] colorYellow = parseColor("FF00F2FF");
    public static final float[] colorPurple = parseColor("FFA864A8");
    public static final float[] colorSky = parseColor("FFF6CF6D");
    public static final float[] colorOrange = parseColor("FF2265F2");
    public static final float[][] slotColors = {colorBlack, colorRed, colorBlue, colorGreen, colorYellow, colorSky,
            colorPurple, colorWhite, colorOrange, colorGray, colorWhite, colorWhite, colorWhite, colorWhite,
            colorWhite, colorWhite};
    public static final float[][] cycleColors = {colorRed, colorBlue, colorGreen, colorSky, colorPurple,
            colorOrange, colorGray, colorRed, colorBlue, colorGreen, colorSky, colorPurple, colorOrange, colorGray,
            colorRed, colorBlue, colorGreen, colorSky, colorPurple, colorOrange, colorGray};
    private static float[] tmpColorA = new float[4];
    private static float[] tmpColorB = new float[4];
    public static final String[] shaderNames = {"tex", "neg", "gray", "alpha", "mask", "r2b", "b2g", "g2r", "b2r",
            "r2b2", "g2b", "trans", "white", "gold", "black", "demon", "angel", "god", "titan", "amul", "edit1",
            "edit2", "solid", "add", "amula", "edit1a", "edit2a"};
    /**
     * Page of keyboardLayout shown and typed on; handleKeyboardTouch moves it.
     */
    private static int keyboardPage = 0;
    /**
     * 3 for layouts without an accent page, 4 for those with one; the last page is always the
     * numbers page.
     */
    private static int keyboardPageCount = 3;
    /**
     * Top y of the keyboard as last drawn; handleKeyboardTouch uses it, so hit-testing follows the
     * last drawKeyboard.
     */
    private static float keyboardTop = 240.0F;
    /**
     * Row and column under the finger, -1 for none; the key there is drawn blue.
     */
    private static int hoverCol = -1;
    private static int hoverRow = -1;
    /**
     * Height of all four keyboard rows together, so each row is a quarter of it.
     */
    public static float keyRowHeight = 108.0F;
    /**
     * Left x of each chat tab, filled by drawFrame and read back by handleTouch for tab hits.
     */
    private static float[] keyColumnX = new float[32];
    /**
     * Each page has four rows of key labels, and a key's width is proportional to its label
     * length. The tokens "^^" (shift), "#1" (to the numbers page), "ab" (back to page 0), "\t\t"
     * (backspace), "ENT" (enter) and the spaced space label are actions; handleKeyboardTouch gives
     * any other single character to the game.
     */
    private static final String[][][] keyboardLayoutEn = {{{"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
            {"a", "s", "d", "f", "g", "h", "j", "k", "l"}, {"^^", "z", "x", "c", "v", "b", "n", "m", "\t\t"},
            {"#1", " SPACE ", ".", "?", "ENT"}},
            {{"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"}, {"A", "S", "D", "F", "G", "H", "J", "K", "L"},
            {"^^", "Z", "X", "C", "V", "B", "N", "M", "\t\t"}, {"#1", " SPACE ", ".", "?", "ENT"}},
            {{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"}, {"@", "#", "$", "%", "+", "-", "*", "/", "(", ")"},
            {"!", ":", ";", ",", "'", "<", ">", "_", "\\", "\t\t"}, {"ab", " SPACE ", ".", "?", "ENT"}}};
    /**
     * Four pages, lower, upper, accents and numbers; the two-letter accent key goes to page
     * keyboardPageCount - 2, here the accent page.
     */
    private static final String[][][] keyboardLayoutPt = {{{"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
            {"a", "s", "d", "f", "g", "h", "j", "k", "l", "\u00e7", "\u00c3\u00d5"},
            {"^^", "z", "x", "c", "v", "b", "n", "m", "\t\t"}, {"#1", " ESPA\u00c7O ", ".", "?", "ENT"}},
            {{"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"},
            {"A", "S", "D", "F", "G", "H", "J", "K", "L", "\u00c7", "\u00c3\u00d5"},
            {"^^", "Z", "X", "C", "V", "B", "N", "M", "\t\t"}, {"#1", " ESPA\u00c7O ", ".", "?", "ENT"}},
            {{"\u00e3", "\u00e1", "\u00e0", "\u00c3", "\u00c1", "\u00c0", "\u00c2", "\u00ed", "\u00cd"},
            {"\u00e9", "\u00ea", "\u00c9", "\u00ca", "\u00f5", "\u00f3", "\u00f4", "\u00d5", "\u00d3", "\u00d4"},
            {"^^", "\u00fa", "\u00fc", "\u00da", "\u00dc", ",", "!", ":", "\t\t"},
            {"#1", " ESPA\u00c7O ", ".", "?", "ENT"}},
            {{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "$"},
            {"@", "#", "%", "+", "-", "*", "/", "(", ")", "\u00c3\u00d5"},
            {"!", ":", ";", ",", "'", "<", ">", "_", "\\", "\t\t"}, {"ab", " ESPA\u00c7O ", ".", "?", "ENT"}}};
    private static final String[][][] keyboardLayoutTr = {{{"q", "w", "e", "r", "t", "y", "u", "\u0131", "o", "p",
            "\u011f", "\u00fc"},
            {"a", "s", "d", "f", "g", "h", "j", "k", "l", "\u015f", "i"},
            {"^^", "z", "x", "c", "v", "b", "n", "m", "\u00f6", "\u00e7", "\t\t"},
            {"#1", " BO\u015eLUK ", ".", "?", "ENT"}},
            {{"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "\u011e", "\u00dc"},
            {"A", "S", "D", "F", "G", "H", "J", "K", "L", "\u015e", "\u0130"},
            {"^^", "Z", "X", "C", "V", "B", "N", "M", "\u00d6", "\u00c7", "\t\t"},
            {"#1", " BO\u015eLUK ", ".", "?", "ENT"}},
            {{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"}, {"@", "#", "$", "%", "+", "-", "*", "/", "(", ")"},
            {"!", ":", ";", ",", "'", "<", ">", "_", "\\", "\t\t"}, {"ab", " BO\u015eLUK ", ".", "?", "ENT"}}};
    private static final String[][][] keyboardLayoutEs = {{{"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
            {"a", "s", "d", "f", "g", "h", "j", "k", "l", "\u00f1", "\u00e7", "\u00c1\u00d3"},
            {"^^", "z", "x", "c", "v", "b", "n", "m", "\t\t"}, {"#1", " ESPACIO", ".", "?", "ENT"}},
            {{"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"},
            {"A", "S", "D", "F", "G", "H", "J", "K", "L", "\u00c7", "\u00d1", "\u00c1\u00d3"},
            {"^^", "Z", "X", "C", "V", "B", "N", "M", "\t\t"}, {"#1", " ESPACIO", ".", "?", "ENT"}},
            {{"\u00e3", "\u00e1", "\u00e0", "\u00e4", "\u00c3", "\u00c1", "\u00c0", "\u00c2", "\u00c4", "\u00ed",
            "\u00ef"},
            {"\u00e9", "\u00ea", "\u00eb", "\u00c9", "\u00ca", "\u00cb", "\u00f6", "\u00f3", "\u00f4", "\u00d5",
            "\u00d3", "\u00d6"},
            {"^^", "\u00fa", "\u00fc", "\u00fb", "\u00da", "\u00dc", "\u00db", "\u00cd", "\u00cf", "\u00ce", "\u00c6",
            "\t\t"}, {"#1", " ESPACIO", ".", "?", "ENT"}},
            {{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "$"},
            {"@", "#", "%", "+", "-", "*", "/", "(", ")", "\u00c1\u00d3"},
            {"!", ":", ";", ",", "'", "<", ">", "_", "\\", "\t\t"}, {"ab", " ESPACIO", ".", "?", "ENT"}}};
    /**
     * Chosen by setLanguage; drawKeyboard and handleKeyboardTouch must read the same layout.
     */
    private static String[][][] keyboardLayout = keyboardLayoutEn;
    /**
     * Width of one soft-button grid cell; layoutButtons sets it to 108 * height / (2 * width),
     * e.g. 1280x720 gives 108 * 720 / 2560 = 30.375.
     */
    public static float buttonSize = 36.0F;
    public static float baseScale = 1.0F;
    /**
     * Scale of the left (scaleX) and right (scale) soft-button clusters in layoutButtons;
     * updateTouchState also hit-tests with scale.
     */
    public static float scaleX = 1.0F;
    public static float scale = 1.0F;
    public static int playerCount = 1;
    /**
     * 0 picks buttonsDefault, anything else buttonsAlt.
     */
    public static int layoutIndex = 0;
    /**
     * Alpha of every soft button drawn by updateOverlay.
     */
    public static float buttonAlpha = 0.7F;
    /**
     * Per touch slot (touchIds & 0xf): -1 holds nothing, 0 holds the direction group, 1 holds the
     * kind-1 button group. A finger keeps its group as it slides until it lifts.
     */
    public static int[] buttonPressState = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Scratch rectangles reused by updateOverlay for every button it draws.
     */
    private static float[] buttonUv = {0.0F, 0.0F, 0.0F, 0.0F};
    private static float[] buttonRect = {0.0F, 0.0F, 0.0F, 0.0F};
    public static float[] buttonScale = new float[32];
    /**
     * Loaded on the first drawFrame; until then textureWidth returns 1 for it.
     */
    static int iconsTexture = -1;
    /**
     * Positions of up to 16 pointers, indexed by touchIds[j] & 0xf.
     */
    public static float[] touchX = new float[16];
    public static float[] touchY = new float[16];
    public static int[] touchIds = new int[16];
    /**
     * The last press or release seen by updateTouchState, kept until the next updateInput passes
     * it to handleTouch; -1 means none.
     */
    public static int pendingTouchType = -1;
    public static int pendingTouchIndex = -1;
    public static int pendingTouchCount = 0;
    /**
     * Sixteen font slots; deriveFont and loadFont fill the first null slot, and reset empties them
     * all.
     */
    protected static app.data.FontData[] fonts = new app.data.FontData[16];
    /**
     * Soft buttons as used here: active and duration (kind: 0 directions, 1 action buttons, 2
     * specials) select them, hitType is the bitmask they press, power is the least computeDamage
     * score that counts, knockbackX/Y are grid offsets for layoutButtons, and startFrame/endFrame
     * are icon frames. Direction masks are 16, 32, 64, 128, with diagonals combining two (e.g. 96
     * = 32 | 64).
     */
    protected static app.data.Attack[] buttonsDefault = {new app.data.Attack(8, 40, 1, 1, -1.0F, 0.0F, 10),
            new app.data.Attack(9, 41, 2, 1, 0.0F, 1.0F, 10), new app.data.Attack(10, 42, 4, 1, 0.0F, -1.0F, 10),
            new app.data.Attack(11, 43, 8, 1, 1.0F, 0.0F, 10), new app.data.Attack(6, 38, 16, 0, -1.0F, 0.0F, 30),
            new app.data.Attack(2, 34, 32, 0, 1.0F, 0.0F, 30), new app.data.Attack(0, 32, 64, 0, 0.0F, -1.0F, 30),
            new app.data.Attack(4, 36, 128, 0, 0.0F, 1.0F, 30),
            new app.data.Attack(44, 44, 256, 2, -1.0F, -2.7F, 20),
            new app.data.Attack(45, 45, 512, 2, 1.0F, -2.9F, 20), new app.data.Attack(46, 46, 0, -1, 0.0F, 0.0F, 0),
            new app.data.Attack(1, 33, 96, 0, 1.0F, -1.0F, 30), new app.data.Attack(3, 35, 160, 0, 1.0F, 1.0F, 30),
            new app.data.Attack(5, 37, 144, 0, -1.0F, 1.0F, 30),
            new app.data.Attack(7, 39, 80, 0, -1.0F, -1.0F, 30),
            new app.data.Attack(14, 14, 3, 1, -1.4F, 1.2F, 30),
            new app.data.Attack(13, 13, 5, 1, -1.6F, -1.3F, 30)};
    /**
     * Differs from buttonsDefault only in the offsets of the entries at indices 0-3, 15 and 16.
     */
    protected static app.data.Attack[] buttonsAlt = {new app.data.Attack(8, 40, 1, 1, -1.3F, -0.7F, 10),
            new app.data.Attack(9, 41, 2, 1, -1.4F, 0.7F, 10),
            new app.data.Attack(10, 42, 4, 1, -0.1F, -0.85F, 10),
            new app.data.Attack(11, 43, 8, 1, -0.2F, 0.55F, 10),
            new app.data.Attack(6, 38, 16, 0, -1.0F, 0.0F, 30),
            new app.data.Attack(2, 34, 32, 0, 1.0F, 0.0F, 30), new app.data.Attack(0, 32, 64, 0, 0.0F, -1.0F, 30),
            new app.data.Attack(4, 36, 128, 0, 0.0F, 1.0F, 30),
            new app.data.Attack(44, 44, 256, 2, -1.0F, -2.7F, 20),
            new app.data.Attack(45, 45, 512, 2, 1.0F, -2.9F, 20), new app.data.Attack(46, 46, 0, -1, 0.0F, 0.0F, 0),
            new app.data.Attack(1, 33, 96, 0, 1.0F, -1.0F, 30), new app.data.Attack(3, 35, 160, 0, 1.0F, 1.0F, 30),
            new app.data.Attack(5, 37, 144, 0, -1.0F, 1.0F, 30),
            new app.data.Attack(7, 39, 80, 0, -1.0F, -1.0F, 30),
            new app.data.Attack(14, 14, 3, 1, 0.85F, 0.4F, 30),
            new app.data.Attack(13, 13, 5, 1, 0.95F, -1.0F, 30)};
    /**
     * Set by layoutButtons; every hit test and draw goes through this array.
     */
    protected static app.data.Attack[] activeButtons = buttonsDefault;
    public static int[][] padKeyMap = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 27, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 27, 0}};
    /**
     * For each pad, the key code at index i + 1 sets bit i of the mask updatePad builds; zero
     * entries test heldTable[0].
     */
    public static int[][] padFrameMap = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 27, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 27, 0}};
    /**
     * Held state per pad (0-3) and key code; key codes must be below 128.
     */
    protected static boolean[][] keyHeldTable = new boolean[4][128];
    /**
     * Analog x and y per pad in -1..1; d-pad keys override them in updatePad.
     */
    protected static float[][] padAxisTable = new float[4][2];
    public static String[] controllerButtonNames = {"D-Pad Left", "D-Pad Right", "D-Pad Up", "D-Pad Down",
            "A Button", "B Button", "X Button", "Y Button", "L1", "R1", "L2", "R2", "Back", "Menu"};
    public static String controllerLabel = "Controller";
    public static String escLabel = "ESC";
    public static String spaceLabel = "Space";
    public static String[] directionCodes = {"", "SL", "BS", "K", "PW", "L", "R", "U", "D"};
    public static int[] keyPressCounts = new int[15];
    public static String[] keyboardNames = {"Keyboard 1", "Keyboard 2"};
    public static String[] keyboardIds = {"KEYB1", "KEYB2"};
    public static int[] keyboardSlots = {0, 1};
    public static int keyboardSlotCount = 2;
    public static float[][] hudRects = {{10.0F, 74.0F, 44.0F, 18.0F}, {252.0F, 76.0F, 70.0F, 10.0F},
            {252.0F, 62.0F, 70.0F, 10.0F}, {252.0F, 45.0F, 70.0F, 10.0F}, {252.0F, 54.0F, 70.0F, 10.0F},
            {40.0F, 22.0F, 35.0F, 10.0F}, {50.0F, 8.0F, 40.0F, 12.0F}, {238.0F, 24.0F, 40.0F, 10.0F},
            {222.0F, 8.0F, 40.0F, 10.0F}, {192.0F, 150.0F, 40.0F, 10.0F}, {80.0F, 150.0F, 40.0F, 10.0F},
            {258.0F, 98.0F, 40.0F, 10.0F}};
    public static int[] defaultKeyCodes = {0, 10, 102, 96, 100, 99, 101, 103, 105, 32, 27, -1};
    public static String[] actionLabels = {"", "", "Left", "Right", "Jump", "Crouch", "(SL) Slash",
            "(BS) Big Slash", "(K) Kick", "(PW) Throw", "Recovery", "Block", "Meditate", "Pause", "Menu", "", "", ""};
    /**
     * The local button mask per player: bits 0-3 action buttons, bits 4-7 directions (0xF0), bits
     * 8-9 specials (0x300). Touch and pads edit it; updateInput copies it into frameMasks each
     * frame.
     */
    public static int[] lastButtonMasks = new int[4];
    /**
     * The mask each side last applied, so updatePlayerInput only sends changed bits.
     */
    public static int[] buttonMasks = new int[4];
    /**
     * Face-button bits of each pad on the last frame, so a held button fires once in menus.
     */
    public static int[] padLastButtons = new int[4];
    /**
     * Direction key code (5-8) each pad repeats in menus, and how many frames it has been held.
     */
    public static int[] padRepeatX = new int[4];
    public static int[] padRepeatY = new int[4];
    public static int[] padRepeatCountX = new int[4];
    public static int[] padRepeatCountY = new int[4];
    /**
     * One-shot key code per player, cleared once handled: 1-4 face buttons, 5-8 directions, 27
     * escape, 32 space, other values above 10 keyboard keys.
     */
    public static int[] pressedKeys = new int[4];
    /**
     * Bit mask each pad produced last frame in a match, so updatePad only sets or clears changed
     * bits.
     */
    public static int[] pendingKeyCodes = new int[4];
    /**
     * Top y of the chat panel in the 320x240 frame; 240 is fully hidden.
     */
    public static float panelY = 240.0F;
    /**
     * Up to 600 recorded input bytes: replayWrite is the length recorded, replayRead the playback
     * position.
     */
    public static byte[] replayBuffer = new byte[600];
    public static int replayRead = 0;
    public static int replayWrite = 0;
    /**
     * Masks applied this frame, copied from lastButtonMasks so recording and playback can replace
     * a side without touching the live input.
     */
    private static int[] frameMasks = new int[2];
    private static int[] networkMasks = new int[2];
    /**
     * Best and second-best hit of the last findButtonHit.
     */
    private static int hitSlotA = -1;
    private static int hitSlotB = -1;
    private static float hitScoreA = 0.0F;
    private static float hitScoreB = 0.0F;
    /**
     * Refreshed from BattleEngine.heroes in every updateInput.
     */
    Hero playerOneState;
    Hero playerTwoState;
    // platform state: OpenGL ES version * 100, the view's start state (0 first start, 1 running,
    // -1 stopped), the screen size kept from before setup (flag 0x4), the 3D camera
    public static int glVersion;
    public static int resizeMode;
    public static String forcedResolution;
    public static float[] cameraPos = new float[3];
    // text colours of the menus and the match HUD
    public static float[] highlightColor = colorYellow;
    public static float[] alertColor = colorRed;
    public static float[] accentColor = colorSky;
    public static float[] positiveColor = colorGreen;
    public static float[] negativeColor = colorRed;
    public static float[] noticeColor = colorOrange;
    public static float[] tooltipColor = {0.9F, 0.9F, 0.9F, 1.0F};
    public static float[] subtleColor = colorGray;
    public static float[] headerColor = colorSky;
    public static float[] disabledColor = colorGray;
    public static float[] plainColor = colorWhite;
    public static float[] nameColor = colorYellow;
    public static float[] hotColor = colorOrange;
    public static float[] coolColor = colorSky;
    public static float[] dimColor = colorGray;
    public static float[] drainColor = colorPurple;
    public static float[] barBackColor = colorBlack;
    public static float[] fadeColor = colorBlack;
    public static float[] primaryColor = colorWhite;
    public static float[] secondaryColor = colorSky;
    public static float[] mutedColor = colorGray;
    public static float[] overlayColor = {0.0F, 0.0F, 0.0F, 0.6F};
    public static float[] colorCyan = parseColor("FFFFFF00");
    public static float[] colorPrimary = colorSky;
    public static float[] colorSecondary = colorGray;
    public static float[] colorTertiary = colorPurple;
    public static float[] titleWinColor = colorYellow;
    public static float[] titleLoseColor = colorGray;
    public static float[] verdictWinColor = colorGreen;
    public static float[] verdictLoseColor = colorRed;
    public static float[][] entryColors = cycleColors;
    public static float[][] tierColors = {colorGray, colorGreen, colorSky, colorYellow, colorOrange, colorRed, colorPurple, colorWhite};
    // colours of the pad's coloured face buttons on the soft keys
    public static float[] greenButton = colorGreen;
    public static float[] redButton = colorRed;
    public static float[] blueButton = colorBlue;
    public static float[] yellowButton = colorYellow;
    // no code of this platform sets it: the game is never paused here, logins send the password
    public static boolean paused;
    // platform and build flags
    public static boolean hasKeyboard;
    public static boolean liteVersion;
    public static boolean demoMode;
    public static boolean trialMode;
    public static boolean betaBuild;
    public static boolean restricted;
    public static boolean offline;
    public static boolean noConnection;
    public static boolean adsDisabled;
    public static boolean videoAdReady;
    public static boolean forumUnlock;
    // the touch controls (isTouch): the pad setup shows the touch pad, the select offers Beginner Mode
    public static boolean beginnerMode = true;
    public static boolean allowRetire;
    public static boolean skipPrompt;
    public static boolean slowMode;
    public static String storeRegion = "";
    public static String[] iconNames;
    public static int[] icons = new int[32];
    public static String[] stageNames = {"", "", "", ""};
    // input settings and state of the menus
    public static boolean altHandMode;
    public static boolean compactButtons;
    public static boolean doubleTapSelect;
    public static boolean requireDoubleTap;
    public static boolean extendedControls;
    public static float stickCenter = 0.5F;
    public static float stickX = stickCenter;
    public static float stickY = stickCenter;
    public static int[] defaultActions = {0};
    public static int[] heldKeys = new int[4];
    public static int[] cursor = new int[2];
    public static int[] actionQueue = new int[16];
    public static int actionQueueLength;
    public static int actionTimer;
    public static int pendingKey = -1;
    public static int playerSide;
    public static int playbackSpeed;
    public static int extraTicks;
    public static int pushState;
    public static int desyncFlag;
    public static int layoutMode;
    public static int outlineStyle;

    /**
     * Hit-tests every active soft button of one kind with computeDamage and returns the OR of the
     * hitType of the two best scores at or above power, or 0 when none qualifies. E.g. a touch
     * scoring 0.9 on right (32) and 0.7 on up (64) returns 96.
     */
    private static int findButtonHit(float px, float py, float pz, int kind) {
        int k = 0;
        hitSlotA = k;
        hitSlotB = k;
        hitScoreA = 0;
        hitScoreB = 0;

        for (k = 0; k < activeButtons.length; k++) {
            app.data.Attack b = activeButtons[k];

            // Only buttons of the asked kind compete, so one touch can press one direction pair
            // and one action pair at once.
            if (!b.active || b.duration != kind) continue;

            float hit = b.computeDamage(px, py, pz);

            if (hit < b.power)
                continue;

            // keep the two best hits so a diagonal touch can press two buttons
            if (hit > hitScoreA) {
                hitSlotB = hitSlotA;
                hitScoreB = hitScoreA;
                hitSlotA = b.hitType;
                hitScoreA = hit;
            } else if (hit > hitScoreB) {
                hitScoreB = hit;
                hitSlotB = b.hitType;
            }
        }

        return hitSlotA | hitSlotB;
    }

    /**
     * Paints the four keyboard rows in a 300-unit-wide strip from x = 10, each key as wide as its
     * share of the row's label characters. E.g. a row "#1", " SPACE ", ".", "?", "ENT" has 14
     * characters, so a unit is about 21.4 and the space key is 150 wide. handleKeyboardTouch
     * repeats this width math, so both must change together.
     */
    private void drawKeyboard(float y) {
        keyboardTop = y;
        String[][] layout = keyboardLayout[keyboardPage];
        // With keyRowHeight 108 each row is 26.5 high after a 2-unit top margin.
        float rowH = (keyRowHeight - 2.0f) / 4.0f;
        float yy = y + 2.0f;

        fillRect(0.0F, y, 320.0F, keyRowHeight, ScriptLoader.color(0.2F, 0.2F, 0.2F, 1.0F));
        selectFont(MenuScreen.arialFont);
        for (int i = 0; i < 4; ) {
            String[] row = layout[i];
            float sum = 0.0F;
            int j;
            for (j = 0; j < row.length; ++j) {
                sum += row[j].length();
            }

            float charW = 300.0f / sum;
            float xx = 10.0f;
            for (j = 0; j < row.length; ++j) {
                String ch;
                float w = charW * row[j].length();
                float textScale = 0.3F;
                // Single characters are drawn larger; action tokens get readable labels, and any
                // other long label, such as the space label, is shown as is.
                if (row[j].length() == 1) {
                    ch = row[j];
                    textScale = 0.4F;
                } else if (!row[j].equals("ab")) {
                    if (!row[j].equals("#1")) {
                        if (!row[j].equals("\t\t")) {
                            if (row[j].equals("ENT")) {
                                ch = "ENTER";
                            } else {
                                ch = row[j];
                            }
                        } else {
                            ch = "Bksp";
                        }
                    } else {
                        ch = "#123";
                    }
                } else {
                    ch = "abcd";
                }
                if (i == hoverRow && j == hoverCol) {
                    fillRect(xx, yy, w - 2.0f, rowH - 2.0f, colorBlue);
                    if (ch.length() == 1) {
                        // enlarged preview above the pressed key
                        fillRect(xx - 4.0F, yy - rowH - 4.0F, w + 6.0F, rowH + 4.0F, colorBlack);
                        fillRect(xx - 2.0F, yy - rowH - 2.0F, w + 2.0F, rowH, colorBlue);
                        drawTextRun(ch, ScriptLoader.rect(xx, yy - rowH, w - 2.0F, rowH - 2.0f), null, 3, 0, 0.5F);
                    }
                } else {
                    fillRect(xx, yy, w - 2.0f, rowH - 2.0f, colorGray);
                }
                drawTextRun(ch, ScriptLoader.rect(xx, yy, w - 2.0f, rowH - 2.0f), null, 3, 0, textScale);
                xx += w;
            }
            ++i;
            yy += rowH;
        }
    }

    /**
     * Maps a point to a keyboard key and, when down is true, performs it. handleTouch passes false
     * on press (only highlight) and true on release (type), so a key acts when the finger lifts.
     */
    public static void handleKeyboardTouch(float px, float py, boolean down) {
        // Touches above the keyboard clear the highlight.
        if (py < keyboardTop) {
            hoverRow = -1;
            hoverCol = hoverRow;
            return;
        }
        // Rows are a quarter of keyRowHeight; a point below the last row is clamped to row 3.
        hoverRow = (int) ((py - keyboardTop) / (keyRowHeight / 4.0f));
        if (hoverRow > 3)
            hoverRow = 3;
        String[] layout = keyboardLayout[keyboardPage][hoverRow];
        float sum = 0.0F;
        int j;
        for (j = 0; j < layout.length; ++j) {
            sum += layout[j].length();
        }
        float charW = 300.0f / sum;
        float xx = 10.0f;
        for (j = 0; j < layout.length; ++j) {
            float w = charW * layout[j].length();
            if (px >= xx && px <= xx + w) {
                hoverCol = j;
                if (down) {
                    String ch = layout[j];
                    // After a character, the shifted page 1, or the accent page 2 on four-page
                    // layouts, falls back to page 0, like a one-shot shift.
                    if (ch.length() == 1) {
                        BattleEngine.handleKeyPress(ch.charAt(0));
                        if (keyboardPage == 1 || keyboardPage == 2 && keyboardPageCount > 3) {
                            keyboardPage = 0;
                        }
                    } else if (ch.equals("ab")) {
                        keyboardPage = 0;
                    } else if (ch.equals("#1")) {
                        keyboardPage = keyboardPageCount - 1;
                    } else if (ch.equals("^^")) {
                        // Parsed as (page & 1) ^ 1: page 0 goes to 1, 1 to 0, 2 to 1, 3 to 0.
                        keyboardPage = keyboardPage & 1 ^ 1;
                    } else if (!ch.equals("\u00c3\u00d5") && !ch.equals("\u00c1\u00d3")) {
                        if (ch.equals("\t\t")) {
                            BattleEngine.handleKeyPress(8);
                        } else if (ch.length() > 4) {
                            BattleEngine.handleKeyPress(32);
                        } else if (ch.length() > 2) {
                            BattleEngine.handleKeyPress(10);
                        }
                    } else {
                        keyboardPage = keyboardPageCount - 2;
                    }
                    hoverRow = -1;
                    hoverCol = -1;
                }
                return;
            }
            xx += w;
        }
    }

    /**
     * Takes a raw touch event: state 0 or 5 is a press, 1 or 6 a release (0 and 1 also force
     * pointer index 0), anything else a move. It queues presses and releases for handleTouch,
     * passes menu drags on, and rewrites lastButtonMasks[0] from the soft buttons under each of
     * the pressure pointers.
     */
    public static void updateTouchState(int state, int index, int pressure) {
        int pressed;
        int released;
        if (state == 5) {
            pressed = 1;
            released = 0;
        } else if (state == 6) {
            pressed = 0;
            released = 1;
        } else if (state == 1) {
            pressed = 0;
            released = 1;
            index = 0;
        } else if (state == 0) {
            pressed = 1;
            released = 0;
            index = 0;
        } else {
            pressed = 0;
            released = 0;
        }
        // Panel and menu tests use the first pointer only, read from slot 0 or 1.
        float px = touchX[touchIds[0] & 1];
        float py = touchY[touchIds[0] & 1];
        // A press or move at the right edge inside the open chat panel's 90-unit drag area scrolls
        // it and nothing else.
        if (ScriptLoader.menuState == 1 && px > 280.0F && py > panelY && py < panelY + 90.0F && released == 0) {
            dragOffset = py - panelY;
            return;
        }
        if (released != 0 || pressed != 0) {
            pendingTouchType = state;
            pendingTouchIndex = index;
            pendingTouchCount = pressure;
        }
        // Moves on menus only drag the menu; screen 12 goes on to the button hit tests as well.
        if (released == 0 && pressed == 0 && !MenuScreen.isScreen(0)) {
            MenuScreen.dragMenu(px, py);
            if (!MenuScreen.isScreen(12)) {
                return;
            }
        }
        int slot;
        // In a network match the local role picks the hero; offline it is hero 0.
        if (GameClient.matchState > 0)
            slot = GameClient.localPlayer.role;
        else
            slot = 0;
        if (slot >= 0) {
            Hero p = BattleEngine.heroes[slot];
            // While the hero is not controllable, a touch on a 28-unit strip at
            // TrainingHud.viewYOffset within the hero's 160-unit half (0-160 for hero 0) replaces
            // the whole mask. E.g. bitIndex 3 with lockTimer below 0 gives 11 | 4 = 15; a release
            // gives 0.
            if (isTouch && p != null && !p.controllable) {
                if (px > slot * 160) {
                    slot++;
                    if (px < slot * 160 && py > TrainingHud.viewYOffset && py < TrainingHud.viewYOffset + 28) {
                        lastButtonMasks[0] = pressed != 0 && p.lockTimer < 0 ? 11 | 1 << p.bitIndex - 1 : 0;
                        return;
                    }
                }
            }

            float s = buttonSize * scale;
            for (int j = 0; j < pressure; ++j) {
                // state is reused here as the pointer's slot in the touch arrays and
                // buttonPressState.
                state = touchIds[j] & 0xf;
                px = touchX[state];
                py = touchY[state];
                int bt1 = 0;
                int bt2 = 0;
                int bt3 = 0;
                if (released == 0) {
                    if (isTouch) {
                        // Button positions are stored 120 units higher than drawn (updateOverlay
                        // adds 120), so the touch is shifted to match.
                        bt1 = findButtonHit(px, py - 120.0F, s, 0);
                        bt2 = findButtonHit(px, py - 120.0F, s, 1);
                        bt3 = findButtonHit(px, py - 120.0F, s, 2);
                    }
                }
                if (released == 0) {
                    // A special-button hit replaces the whole mask.
                    if (bt3 > 0) {
                        lastButtonMasks[0] = bt3;
                    } else if (buttonPressState[state] < 0 && bt1 > 0) {
                        buttonPressState[state] = 0;
                        lastButtonMasks[0] &= -241;
                        lastButtonMasks[0] |= bt1;
                    } else if (buttonPressState[state] == 0) {
                        lastButtonMasks[0] &= -241;
                        lastButtonMasks[0] |= bt1;
                    } else if (buttonPressState[state] < 0 && bt2 > 0) {
                        buttonPressState[state] = 1;
                        lastButtonMasks[0] &= -16;
                        lastButtonMasks[0] |= bt2;
                    } else if (buttonPressState[state] == 1) {
                        lastButtonMasks[0] &= -16;
                        lastButtonMasks[0] |= bt2;
                    }
                } else if (j == index) {
                    bt2 = buttonPressState[state];
                    if (bt2 >= 0) {
                        lastButtonMasks[0] &= (bt2 == 0 ? -241 : -16);
                        buttonPressState[state] = -1;
                    }
                    lastButtonMasks[0] &= -769;
                }
            }
        }
    }

    /**
     * Applies one frame of input for one player index to the side in BattleEngine.currentSide,
     * which the caller sets. inputMask is the full button mask when hasInput is true;
     * pressedKeys[playerIndex] carries one-shot keys and is consumed here.
     */
    private void updatePlayerInput(int playerIndex, boolean hasInput, int inputMask) {
        int side = BattleEngine.currentSide;
        // Menu auto-repeat: a held X direction fires at counts 0, 20, 24, 28 and so on; Y uses >
        // 20, so it fires at 0, 24, 28 and so on.
        if (pressedKeys[playerIndex] == 0) {
            // auto-repeat for held pad directions
            if (padRepeatX[playerIndex] != 0) {
                if (padRepeatCountX[playerIndex] == 0 || padRepeatCountX[playerIndex] >= 20 && padRepeatCountX[playerIndex] % 4 == 0) {
                    pressedKeys[playerIndex] = padRepeatX[playerIndex];
                }
                ++padRepeatCountX[playerIndex];
            }
            if (padRepeatY[playerIndex] != 0) {
                if (padRepeatCountY[playerIndex] == 0 || padRepeatCountY[playerIndex] > 20 && padRepeatCountY[playerIndex] % 4 == 0) {
                    pressedKeys[playerIndex] = padRepeatY[playerIndex];
                }
                ++padRepeatCountY[playerIndex];
            }
        } else if (MenuScreen.isScreen(1)) {
            pendingSlot = playerIndex;
        }

        // In attract play (mode bit 0x100) on the game screen, any key opens screen 1 instead of
        // acting.
        if ((BattleEngine.state.mode & 0x100) != 0 && MenuScreen.screenState == 0 && pressedKeys[playerIndex] != 0) {
            MenuScreen.enterScreen(1);
            pressedKeys[playerIndex] = 0;
            // the key that ended the attract play is not also a press on the main menu
            keyReleaseState = -1;
            return;
        }

        // An open dialog takes the key when offline, when it is this side's turn, or for a
        // spectator (role below 0); the key is dropped either way.
        if (MenuScreen.activeDialog != null && (GameClient.matchState == 0 || GameClient.localPlayer.role == side || GameClient.localPlayer.role < 0)) {
            if (pressedKeys[playerIndex] != 0) {
                GameState.handleInput(pressedKeys[playerIndex], -1.0F, -1.0F);
            }
            pressedKeys[playerIndex] = 0;
        } else {

            // While a status message shows, only escape (27) and button 2 get through.
            if (GameClient.statusText != null && pressedKeys[playerIndex] != 27) {
                if (pressedKeys[playerIndex] != 2) {
                    pressedKeys[playerIndex] = 0;
                    return;
                }
            }

            if (MenuScreen.isScreen(0)) {
                if (hasInput) {
                    // These modes record every applied mask into the replay block before applying
                    // it.
                    if (BattleEngine.state.mode == 10 || GameClient.matchState == 2 || BattleEngine.state.mode == 24576 && BattleEngine.state.phase > 0 && BattleEngine.state.phase < 4 || BattleEngine.state.mode == 17) {
                        GameClient.replayBlock.writeVarInt(inputMask);
                    }

                    // Only changed bits become presses or releases, high bit first, with bit b
                    // sent as code b + 1. E.g. 0x10 to 0x30 gives changed 0x20, so
                    // handleKeyInput(6, 0x30).
                    int changed = buttonMasks[side] ^ inputMask;
                    if (changed != 0) {
                        for (int bit = 9; bit >= 0; bit--) {
                            if ((1 << bit & changed) != 0) {
                                if ((1 << bit & inputMask) != 0) {
                                    BattleEngine.handleKeyInput(bit + 1, inputMask);
                                } else {
                                    BattleEngine.releaseKey(bit + 1, inputMask);
                                }
                            }
                        }
                    }

                    buttonMasks[side] = inputMask;
                }

                // Codes above 10 are keyboard-style keys and go to the battle engine once.
                if (pressedKeys[playerIndex] > 10) {
                    BattleEngine.handleKeyInput(pressedKeys[playerIndex], 0);
                    pressedKeys[playerIndex] = 0;
                }
            } else if (pressedKeys[playerIndex] > 0) {

                // In menus button 2 acts as escape.
                if (pressedKeys[playerIndex] == 2)
                    pressedKeys[playerIndex] = 27;

                // During text entry only escape does something: it drops the pending action and
                // leaves entry mode.
                if (GameState.inputMode > 0) {
                    if (pressedKeys[playerIndex] == 27) {
                        GameState.state.pendingAction = null;
                        GameState.inputMode = 0;
                        GameState.menuState = 0;
                    }
                } else if (pressedKeys[playerIndex] == 27 || pressedKeys[playerIndex] == 32) {
                    BattleEngine.handleKeyInput(pressedKeys[playerIndex], 0);
                } else {
                    // Face buttons and directions (1-8) go to the menu.
                    MenuScreen.valueAtOrigin(pressedKeys[playerIndex]);
                }

                pressedKeys[playerIndex] = 0;
            }

        }
    }

    /**
     * Parses strings such as "1280x720" (width 1280, height 720, flip 0) or "800x480f" (flip 1).
     * Without an 'x' (char 120) after the first character nothing changes, so "" keeps the current
     * size. Non-numeric parts throw NumberFormatException.
     */
    public static void setResolution(String resolution) {
        int ws = resolution.indexOf(120);
        if (ws > 0) {
            screenWidth = Integer.parseInt(resolution.substring(0, ws));
            screenHeight = Integer.parseInt(resolution.substring(ws + 1, resolution.endsWith("f") ? resolution.length() - 1 : resolution.length()));
            screenFlip = resolution.endsWith("f") ? 1 : 0;
            resolutionName = resolution;
        }
    }

    /**
     * Records a key's held state only if the key is in keyCodes; it returns false before the first
     * updatePad builds that list. pad must be 0-3 and keyCode below 128.
     */
    public static boolean setKeyHeld(int keyCode, int pad, boolean held) {
        boolean found = false;
        if (keyCodes != null) {
            for (int lp = 0; lp < keyCodes.length; lp++) {
                if (keyCodes[lp] == keyCode) {
                    keyHeldTable[pad][keyCode] = held;
                    return true;
                }
            }
            return found;
        }

        return found;
    }

    /**
     * True when every character of mask occurs in s, or with a leading '!' when none does; an
     * empty mask is true. Any '*' makes it true, or false with a leading '!'. E.g. s "MCT": "MT"
     * true, "MW" false, "!W" true, "!M" false.
     */
    public static boolean matchesFilter(String s, String mask) {
        boolean any = true;
        int i = 0;
        if (mask.length() > 0 && mask.contains("*")) {
            if (mask.charAt(0) == '!')
                any = false;
            return any;
        }
        // a leading '!' turns "all characters present" into "no character present"
        boolean truth = true;
        if (mask.length() > 0 && mask.charAt(0) == '!') {
            truth = false;
            ++i;
        }
        for (int k = i; k < mask.length(); ++k) {
            if (s.indexOf(mask.charAt(k)) < 0) {
                any = true;
            } else {
                any = false;
            }
            if (any == truth)
                return false;
        }
        return true;
    }

    /**
     * Runs the queued press or release that updateInput passes on; moves do nothing. Tests in
     * order: chat tabs and the chat toggle, the left HUD escape button, the on-screen keyboard,
     * the skip, menu and speed buttons, then menu pointing. The first match wins.
     */
    public static void handleTouch(int state, int index, int pressure) {
        int released = 0;
        int pressed = 0;
        if (state == 5) {
            pressed = 1;
        } else if (state == 6) {
            released = 1;
        } else if (state == 1) {
            released = 1;
        } else if (state == 0) {
            pressed = 1;
        }
        float px = touchX[touchIds[0] & 1];
        float py = touchY[touchIds[0] & 1];
        int cutButtons;
        // These x positions mirror where drawFrame puts the left and right HUD buttons.
        if (showLeftHud && showRightHud) {
            cutButtons = 110;
        } else {
            cutButtons = 135;
        }
        int startX;
        if (showLeftHud && showRightHud) {
            startX = 160;
        } else {
            startX = 135;
        }
        // A release on the tab strip, within 16 units of panelY, hit-tests keyColumnX from the
        // last drawFrame with the same even column count (at least 6) and width.
        if (showRightHud && released != 0 && py > panelY - 16.0F && py < panelY + 16.0F) {
            int num = Math.max(ScriptLoader.entries.size(), 6);
            float colW = 250.0F / ((num & 1) != 0 ? num + 1 : num);
            int hit = -1;
            for (int j = 0; j < ScriptLoader.entries.size(); ++j) {
                if (px >= keyColumnX[j] && px <= keyColumnX[j] + colW) {
                    hit = j;
                    break;
                }
            }
            // The chat button, 50 units wide, toggles the panel before any tab hit counts.
            if (px > startX && px < startX + 50) {
                if (ScriptLoader.menuState != 1) {
                    openChat("");
                } else {
                    closeChat();
                }
                return;
            }
            if (ScriptLoader.menuState == 1 && hit >= 0) {
                ScriptLoader.selectedIndex = hit;
                ((game.data.MenuEntry) ScriptLoader.entries.get(hit)).unread = 0;
                ScriptLoader.currentCategory = ((game.data.MenuEntry) ScriptLoader.entries.get(ScriptLoader.selectedIndex)).label;
                return;
            }
        }
        // The left HUD button at the bottom (y > 224) is escape: as a typed key in text entry,
        // otherwise as a key for player 0 through setButtonState(2, 27), since pressedKeys uses
        // index 2 & 1 = 0.
        if (showLeftHud && released != 0 && py > 224.0F && px > cutButtons && px < cutButtons + 50) {
            if (GameState.inputMode != 0) {
                BattleEngine.handleKeyPress(27);
                return;
            } else {
                setButtonState(2, 27);
                return;
            }
        }
        // While typing in a match the keyboard takes every touch.
        if (GameState.inputMode != 0 && !inMenu) {
            if (pressed != 0) {
                handleKeyboardTouch(px, py, false);
            } else if (released != 0) {
                handleKeyboardTouch(px, py, true);
            }
            return;
        }
        if (showSkipButton && released != 0 && px < 100.0F && py < 25.0F) {
            BattleEngine.handleKeyInput(32, 0);
            return;
        }
        if (showMenuButton && released != 0 && px > 1.0F && px < 100.0F && py > 40.0F && py < 60.0F) {
            MenuScreen.handleMenuKey(32);
            return;
        }
        if (showPauseButton && released != 0 && px > 200.0F && px < 320.0F && py > 180.0F && py < 200.0F) {
            // Thirds of the speed bar: left of 220 slows, right of 290 speeds up, between sends 0.
            MenuScreen.adjustPlaybackSpeed(px < 220.0F ? -1 : px > 290.0F ? 1 : 0);
            return;
        }
        // On menus or dialogs a press moves the cursor and a release activates.
        if (!MenuScreen.isScreen(0) || MenuScreen.activeDialog != null) {
            if (pressed != 0) {
                MenuScreen.updateCursor(px, py);
            } else {
                if (released == 0) {
                    return;
                }
                MenuScreen.handlePointer(px, py);
            }
        }
    }

    // bytes are read as alpha, blue, green, red
    public static final float[] parseColor(String hex) {
        float[] color = new float[4];
        for (int i = 0; i < 4; i++) {
            color[3 - i] = Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16) / 255.0F;
        }
        return color;
    }

    /**
     * Codes -1 to -16 are buttons: -n sets bit n - 1 of the player's mask (e.g. -5 sets 16),
     * except -9, -10 and -11, which set the pairs 3, 5 and 10, -12, which queues escape, and -13,
     * which opens chat when connected or else queues space. Plain buttons also leave n in
     * pressedKeys, and codes 0 or above are stored as is, both at index playerIndex & 1. Input for
     * the opponent index is ignored.
     */
    public static void setButtonState(int playerIndex, int keyCode) {
        if (playerIndex == MenuScreen.opponentIndex)
            return;
        if (keyCode < 0 && -keyCode > 0 && -keyCode <= 16) {
            keyCode = -keyCode;
            int keyMask = 1 << keyCode - 1;
            switch (keyCode) {
                case 9:
                    lastButtonMasks[playerIndex] |= 3;
                    return;
                case 10:
                    lastButtonMasks[playerIndex] |= 5;
                    return;
                case 11:
                    lastButtonMasks[playerIndex] |= 10;
                    return;
                case 12:
                    pressedKeys[playerIndex] = 27;
                    return;
                case 13:
                    if (GameClient.isConnected()) {
                        openChat("");
                        return;
                    } else {
                        pressedKeys[playerIndex] = 32;
                        return;
                    }
                default:
                    lastButtonMasks[playerIndex] |= keyMask;
                    break;
            }
        }
        pressedKeys[playerIndex & 1] = keyCode;
    }

    /**
     * Clears the bits setButtonState set for the same code; -12 and -13 hold no bits. Non-button
     * codes and the opponent index do nothing.
     */
    public static void clearButtonState(int playerIndex, int keyCode) {

        if (playerIndex == MenuScreen.opponentIndex)
            return;

        if (keyCode >= 0 || -keyCode <= 0 || -keyCode > 16)
            return;

        keyCode = -keyCode;
        int bitMask = 1 << keyCode - 1;
        switch (keyCode) {
            default:
                break;
            case 9:
                bitMask = 3;
                break;
            case 10:
                bitMask = 5;
                break;
            case 11:
                bitMask = 10;
                break;
            case 12:
            case 13:
                return;
        }

        lastButtonMasks[playerIndex] &= ~bitMask;
    }

    /**
     * While the chat menu is open (menuState 1), key 5 selects the previous channel and 6 the
     * next, wrapping at both ends. E.g. 3 entries at index 0 with key 5 give -1, which wraps to 2.
     * At least one entry must exist.
     */
    public static void cycleChannel(int keyCode) {
        int index;
        int sz;

        if (GameState.menuState != 1)
            return;

        if (keyCode == 5) {
            index = GameState.selectedIndex - 1;
        } else if (keyCode == 6) {
            index = GameState.selectedIndex + 1;
        } else {
            index = GameState.selectedIndex;
        }
        sz = GameState.entries.size();

        if (index < 0) {
            if (sz > 0)
                index = sz - 1;
            else
                index = 0;
        } else if (index >= sz) {
            index = 0;
        }

        GameState.selectByName(((game.data.MenuEntry) GameState.entries.get(index)).label);
    }

    /**
     * Polls one pad per frame in one of three modes: waiting for all keys to be released
     * (keyReleaseState -1), binding a key while the menu asks for one (MenuScreen.lastIndex >= 0),
     * or normal play. padSlot is the keyboard slot this pad fills, -1 if none.
     */
    private void updatePad(int pad) {
        int i;
        int padSlot = -1;
        if (pad >= padFrameMap.length)
            return;
        for (i = 0; i < keyboardSlots.length; ++i) {
            if (keyboardSlots[i] == pad) {
                padSlot = i;
                break;
            }
        }
        if (keyCodes == null) {
            keyCodes = new int[]{
                    padLeftKey, padRightKey, padUpKey, padDownKey,
                    buttonOneKey, buttonTwoKey, buttonThreeKey,
                    buttonFourKey, buttonL1Key, buttonL2Key, buttonR1Key, buttonR2Key, padMenuKey, padBackKey
            };
        }
        boolean[] heldTable = keyHeldTable[pad];
        if (keyReleaseState < 0) {
            // wait until every key is released
            if (activeSlot == padSlot) {
                for (i = 0; i < keyCodes.length; ++i) {
                    if (heldTable[keyCodes[i]])
                        return;
                }
                keyReleaseState = 0;
            }
        } else if (MenuScreen.lastIndex >= 0) {
            if (activeSlot == padSlot) {
                i = 0;
                for (int j = 0; j < keyCodes.length; ++j) {
                    if (heldTable[keyCodes[j]])
                        i = keyCodes[j];
                }
                if (i != 0) {
                    MenuScreen.assignKey(i == padMenuKey || i == padBackKey ? 27 : i);
                    keyReleaseState = -1;
                }
            }
        } else {
            // D-pad keys override the analog stick at full deflection.
            float dx = padAxisTable[pad][0];
            float dy = padAxisTable[pad][1];
            if (heldTable[padLeftKey])
                dx = -1.0F;
            if (heldTable[padRightKey])
                dx = 1.0F;
            if (heldTable[padUpKey])
                dy = -1.0F;
            if (heldTable[padDownKey])
                dy = 1.0F;
            // In a match a stick past 0.25 sets bits 4-7 and held mapped keys set bits 0-12. Only
            // changed bits go to setButtonState or clearButtonState as code -(bit + 1), e.g. dx
            // -0.5 sets bit 4 and sends -5. Pads without a keyboard slot are not read here.
            if (MenuScreen.screenState == 0 && MenuScreen.activeDialog == null) {
                int smashMask = 0;
                int changed;
                if (padSlot >= 0) {
                    // The menu repeat state is cleared so a direction held when the match starts
                    // does not fire in the next menu.
                    padLastButtons[pad] = 0;
                    padRepeatY[pad] = 0;
                    padRepeatCountY[pad] = 0;
                    padRepeatX[pad] = 0;
                    padRepeatCountX[pad] = 0;
                    if (dx < -0.25F)
                        smashMask |= 1 << 4;
                    if (dx > 0.25F)
                        smashMask |= 1 << 5;
                    if (dy < -0.25F)
                        smashMask |= 1 << 6;
                    if (dy > 0.25F)
                        smashMask |= 1 << 7;
                    for (i = 0; i < padFrameMap[pad].length - 1; ++i) {
                        if (heldTable[padFrameMap[pad][i + 1]])
                            smashMask |= 1 << i;
                    }

                    changed = pendingKeyCodes[pad] ^ smashMask;
                    for (i = 0; i < padFrameMap[pad].length - 1; ++i) {
                        if (((1 << i) & changed) == 0)
                            continue;
                        if (((1 << i) & smashMask) != 0)
                            setButtonState(padSlot, -i - 1);
                        else
                            clearButtonState(padSlot, -i - 1);
                    }

                    pendingKeyCodes[pad] = smashMask;
                }
            } else {

                // In menus a lighter 0.1 deadzone picks repeat codes 5-8 (left, right, up, down)
                // for updatePlayerInput to fire.
                if (dx < -0.1F) {
                    padRepeatX[pad] = 5;
                } else if (dx > 0.1F) {
                    padRepeatX[pad] = 6;
                } else {
                    padRepeatX[pad] = 0;
                    padRepeatCountX[pad] = 0;
                }
                if (dy < -0.1F) {
                    padRepeatY[pad] = 7;
                } else if (dy > 0.1F) {
                    padRepeatY[pad] = 8;
                } else {
                    padRepeatY[pad] = 0;
                    padRepeatCountY[pad] = 0;
                }
                i = 0;
                // One face button per frame, lowest first, and it fires only on the frame its bit
                // turns on. This uses the pad number rather than padSlot as the player index.
                if (heldTable[buttonOneKey])
                    i = 1;
                else if (heldTable[buttonTwoKey])
                    i = 2;
                else if (heldTable[buttonThreeKey])
                    i = 4;
                else if (heldTable[buttonFourKey])
                    i = 8;
                if ((i & 1) != 0 && (padLastButtons[pad] & 1) == 0) {
                    setButtonState(pad, 1);
                } else if ((i & 2) != 0 && (padLastButtons[pad] & 2) == 0) {
                    setButtonState(pad, 2);
                } else if ((i & 4) != 0 && (padLastButtons[pad] & 4) == 0) {
                    setButtonState(pad, 3);
                } else if ((i & 8) != 0 && (padLastButtons[pad] & 8) == 0) {
                    setButtonState(pad, 4);
                }
                padLastButtons[pad] = i;
            }
        }
    }

    /**
     * Opens chat text entry of up to 50 characters only when connected, and not while the overlay
     * option is on during an online match. It selects "Common" or "Room" first, then the room or
     * the opponent's channel in a match; outside a match it selects the player's own channel,
     * named from MenuScreen.currentTitle when the name is shorter than 4.
     */
    public static void openChat(String txt) {
        if (!GameClient.isConnected())
            return;
        if (showOverlay && GameClient.matchState == 2)
            return;
        GameState.startTextEntry("", txt, 1, 50);
        GameState.menuState = 1;
        GameState.messageTimer = -1;
        ScriptLoader.hasProductD();
        GameState.selectByName(GameClient.roomMode == 0 ? "Common" : "Room");
        if (GameClient.matchState > 0) {
            if (GameClient.roomMode == 1) {
                GameState.selectByName("Room");
            } else {
                GameState.selectByName(GameClient.remotePlayer.name);
            }
        } else {
            if (!MenuScreen.isScreen(11))
                MenuScreen.loadOptionList();
            if (GameState.playerName.length() < 4)
                GameState.playerName = MenuScreen.currentTitle;
            GameState.selectByName(GameState.playerName);
        }
    }

    /**
     * Ends text entry and returns the chat menu and input to their idle states.
     */
    public static void closeChat() {
        GameState.startTextEntry(null, null, 0, 0);
        GameState.menuState = 0;
        GameState.messageTimer = -1;
        GameState.inputMode = 0;
        GameState.state.pendingAction = null;
    }

    /**
     * Reads the option letters back; saveOptions writes the same letters.
     */
    public static void setOptions(String str) {
        showMusic = str.contains("M");
        showCursor = str.contains("C");
        isTouch = str.contains("T");
        beginnerMode = isTouch;
        showWatermark = str.contains("W");
        showOverlay = str.contains("O");
        optionFlags = str;
    }

    public static boolean hasOption(String s) {
        return matchesFilter(optionFlags, s);
    }

    // what the platform offers besides the options: "S" its game services (player stats)
    public static String platformFeatures = "";

    public static boolean hasFeature(String s) {
        return hasOption(s) || platformFeatures.contains(s);
    }

    /**
     * Case-insensitive match against the first four codes, e.g. "PT" gives "pt" and "ja" gives
     * "en".
     */
    public static String normalizeLanguage(String lang) {
        for (int i = 0; i < 4; ++i) {
            if (lang.equalsIgnoreCase(languageCodes[i]))
                return languageCodes[i];
        }
        return "en";
    }

    /**
     * Places every soft button's hit box (centre hitX/hitY, size hitWidth/hitHeight) from its grid
     * offsets. Cells are buttonSize wide and 36 high, times scale on the right and scaleX on the
     * left. The "I" option raises both clusters by 5.
     */
    public static void layoutButtons() {
        float b2;
        app.data.Attack b;
        int cy;
        activeButtons = layoutIndex == 0 ? buttonsDefault : buttonsAlt;
        buttonSize = 108.0F * screenHeight / (2.0F * screenWidth);
        float bw = buttonSize;
        float by = buttonSize;
        int n = activeButtons.length;
        if (hasOption("I")) {
            cy = 110;
        } else {
            cy = 115;
        }
        // kinds 1 and 2 sit on the right side, the rest on the left
        float x = 315.0F - 1.5f * by * scale;
        float y = cy - 1.5f * 36.0F * scale;
        for (int i = 0; i < n; ++i) {
            b = activeButtons[i];
            if (b.duration != 1)
                if (b.duration != 2) continue;
            b2 = scale;
            b.hitX = x + b.knockbackX * by * b2 - 0.0F;
            b.hitY = y + b.knockbackY * 36.0F * b2;
            b.hitWidth = b2 * bw;
            b.hitHeight = b2 * 36.0F;
            buttonScale[i] = 1.0F;
        }
        x = 5.0f + 1.5f * by * scaleX;
        // The +5 and -5 cancel, so the left centre sits 1.5 cells in from x = 5 at the same height
        // as the right.
        y = cy + 5 - 1.5f * 36.0F * scaleX - 5.0F;
        for (int i = 0; i < n; ++i) {
            b = activeButtons[i];
            if (b.duration != 1)
                if (b.duration != 2) {
                    b2 = b.knockbackX;
                    float b3 = scaleX;
                    b.hitX = x + b2 * by * b3 + 0.0F;
                    b.hitY = y + b.knockbackY * 36.0F * b3;
                    b.hitWidth = b3 * bw;
                    b.hitHeight = b3 * 36.0F;
                    buttonScale[i] = 1.0F;
                }
        }

        // Entries 15 and 16 always get icon frames 14 and 13, whichever set is active.
        activeButtons[15].startFrame = 14;
        activeButtons[16].startFrame = 13;
    }

    // the pad options changed in the menus: lay the pad out again and save them with the rest
    public static void saveSettings() {
        layoutButtons();
        ScriptLoader.saveConfig();
    }

    /**
     * English and Turkish get three keyboard pages, Portuguese and Spanish four with an accent
     * page. The page in use is not reset here.
     */
    public static void setLanguage(String lang) {
        languageCode = normalizeLanguage(lang);
        if (languageCode.equals("tr")) {
            keyboardLayout = keyboardLayoutTr;
            keyboardPageCount = 3;
        } else if (languageCode.equals("pt")) {
            keyboardLayout = keyboardLayoutPt;
            keyboardPageCount = 4;
        } else if (languageCode.equals("es")) {
            keyboardLayout = keyboardLayoutEs;
            keyboardPageCount = 4;
        } else {
            keyboardLayout = keyboardLayoutEn;
            keyboardPageCount = 3;
        }
        if (languageCode.equals("ja")) {
            japaneseMode = true;
        } else {
            japaneseMode = false;
        }
    }

    /**
     * Rebuilds optionFlags from the five options in the fixed order M, C, T, W, O, so letters
     * setOptions received for other options are dropped.
     */
    public static void saveOptions() {
        StringBuffer buf = new StringBuffer();
        if (showMusic)
            buf.append("M");
        if (showCursor)
            buf.append("C");
        if (isTouch)
            buf.append("T");
        if (showWatermark)
            buf.append("W");
        if (showOverlay)
            buf.append("O");
        optionFlags = buf.toString();
    }

    /**
     * Animates and draws the soft buttons over the game or screen 12, where the specials at
     * indices 8 and 9 are disabled. The chat panel fully open (panelY <= 16) hides them. It
     * returns false only when another screen shows.
     */
    private boolean updateOverlay() {
        boolean didDraw = false;
        float bs = ScriptLoader.textureWidth(iconsTexture) / 8.0f;
        if (MenuScreen.isScreen(12)) {
            activeButtons[8].active = false;
            activeButtons[9].active = false;
        } else if (!MenuScreen.isScreen(0)) {
            return didDraw;
        }

        if (panelY <= 16.0F)
            return true;

        float[] color = { 1.0F, 1.0F, 1.0F, buttonAlpha };
        for (int i = 0; i < activeButtons.length; ++i) {
            boolean pressed;
            app.data.Attack attack = activeButtons[i];
            if (attack.active) {
                // A button counts as pressed only when every bit of its hitType is set, so a
                // diagonal needs both direction bits.
                pressed = (attack.hitType & lastButtonMasks[0]) == attack.hitType;
                // Pressed buttons grow 5% per frame up to 1.12 and shrink back 3% per frame to 1;
                // only kind 1 uses this, and kind 2 pulses with GameState.pulse.
                if (pressed)
                    buttonScale[i] = Math.min((buttonScale[i] * 1.05f), 1.12f);
                else
                    buttonScale[i] = Math.max(buttonScale[i] * 0.97f, 1.0f);
                float s = attack.duration == 1 ? buttonScale[i] : 1.0f;
                if (attack.duration == 2) {
                    s *= 1.0f + GameState.pulse * .2f;
                }
                buttonRect[2] = attack.hitWidth * s;
                buttonRect[3] = attack.hitHeight * s;
                buttonRect[0] = attack.hitX - (attack.hitWidth * s) / 2.0F;
                buttonRect[1] = (attack.hitY - (s * attack.hitHeight) / 2.0F) + 120;
                if (attack.startFrame < 0) continue;
                // icons sheet is an 8x8 grid
                int frame = pressed ? attack.endFrame : attack.startFrame;
                // Frame f sits at column f & 7 and row f >> 3, e.g. frame 13 at column 5, row 1.
                // The half-unit inset and the size bs - 1 keep sampling inside the cell.
                buttonUv[0] = (frame & 7) * bs + 0.5f;
                buttonUv[1] = (frame >> 3) * bs + 0.5f;
                buttonUv[2] = bs - 1.0f;
                buttonUv[3] = bs - 1.0f;
                drawSprite(iconsTexture, buttonRect, buttonUv, color, 0);
            }
        }
        return true;
    }

    public abstract float drawTextRun(String text, float[] rect, float[] color, int align, int flags, float size);

    public abstract int openTextField(int x, int y, int width, int height);

    /**
     * Puts a FontData built on slot index's font into the first free slot, makes it current and
     * returns the slot, or -1 when all 16 are used.
     */
    public int deriveFont(String name, int index, int flags, float size) {
        for (int i = 0; i < fonts.length; ++i) {
            if (fonts[i] == null) {
                font = new app.data.FontData(name, fonts[index], flags, size);
                fonts[i] = font;
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads a font into the first free slot from one of three sources: atlas frames in a Chunk
     * (data), a sprite sheet file (firstIndex below 0) or a grid texture. Each glyph uses 8
     * shorts: x, y, width, height + 2, x offset, y offset. If a slot with the same name comes
     * before any free slot, only its first page texture is reloaded and that slot returned.
     */
    public int loadFont(String name, String file, String charCodes, int firstIndex, int group, float offsetX, float offsetY, int templateIndex, float fontScale, int w, int h, Object data) {
        int i;
        Chunk chunk;

        chunk = data == null ? null : (Chunk) data;
        for (i = 0; i < fonts.length; ++i) {
            if (fonts[i] == null) {
                if (data != null) {
                    Viewport[] vps = chunk.frames;
                    int length = charCodes.length();
                    app.data.SpriteData font = new app.data.SpriteData();
                    for (int j = 0; j < length; ++j) {
                        char c = charCodes.charAt(j);
                        int base = c * 8;
                        font.latinGlyphs[base + 0] = (short) vps[firstIndex + j].x;
                        font.latinGlyphs[base + 1] = (short) vps[firstIndex + j].y;
                        font.latinGlyphs[base + 2] = (short) vps[firstIndex + j].width;
                        font.latinGlyphs[base + 3] = (short) (vps[firstIndex + j].height + 2);
                        font.latinGlyphs[base + 4] = (short) offsetX;
                        font.latinGlyphs[base + 5] = (short) offsetY;
                    }
                    GameEngine.font = new app.data.FontData(name, -1, font, templateIndex, fontScale);
                    GameEngine.font.pages[0] = textureTable[chunk.textureIds[vps[firstIndex].texture]];
                } else {
                    int tex;
                    if (firstIndex < 0) {
                        app.data.SpriteData font = ScriptLoader.loadSpriteSheet(file);
                        app.data.FontData.extendedChars = ScriptLoader.extraChars;
                        // Sheet fonts shift all 384 Latin glyphs and every extended glyph by the
                        // given offsets.
                        for (int j = 0; j < 384; ++j) {
                            font.latinGlyphs[j * 8 + 4] += (short) offsetX;
                            font.latinGlyphs[j * 8 + 5] += (short) offsetY;
                        }
                        if (font.extendedGlyphs != null)
                            for (int j = 0; j < font.extendedGlyphs.length; j += 8) {
                                font.extendedGlyphs[j + 4] += (short) offsetX;
                                font.extendedGlyphs[j + 5] += (short) offsetY;
                            }
                        GameEngine.font = new app.data.FontData(name, 0, font, templateIndex, fontScale);
                        int j = font.pageCount;
                        // A sheet with several pages loads textures named file + "1" up to file +
                        // pageCount.
                        if (j <= 1) {
                            GameEngine.font.pages[0] = textureTable[ScriptLoader.display.loadTexture(file, false, 0)];
                        } else {
                            for (int k = 1; k <= j; ++k) {
                                GameEngine.font.pages[k - 1] = textureTable[ScriptLoader.display.loadTexture(file + k, false, 0)];
                            }
                        }
                    } else {
                        tex = ScriptLoader.display.loadTexture(file, false, 0);
                        font = new app.data.FontData(name, tex, w, h, charCodes, firstIndex, group, offsetX, offsetY, templateIndex, fontScale);
                    }
                }
                // font here is the static field, which every branch above has set to the new
                // FontData, so loading a font also makes it current.
                fonts[i] = font;
                return i;
            }
            if (!fonts[i].name.equals(name)) continue;
            fonts[i].pages[0] = textureTable[chunk == null ? loadTexture(file, false, 0) : chunk.textureIds[chunk.frames[firstIndex].texture]];
            return i;
        }
        return -1;
    }

    public abstract int loadTexture(String name, boolean repeat, int flags);

    public abstract int readStoredBytes(String name, byte[] buffer);

    public abstract int saveFile(String name, byte[] data, int offset, int length, int mode);

    public abstract int storeBlob(String name, byte[] data, int length, boolean append);

    public abstract int loadQueued(boolean loadNext);

    public abstract OutputStream openOutput(String name, boolean append);

    /**
     * Reads the options file into optionsStore and applies resolution, language and country.
     * pendingResolution, when already set, overrides the stored "RESOL" and is used up here. The
     * language defaults to the system locale's and the country to "ZZ".
     */
    public void loadOptions() {
        optionsStore.size = readStoredBytes(optionsFileName, optionsStore.data);
        optionsStore.offset = 0;

        // Set first so that an empty or unparsable resolution leaves the name matching the current
        // size.
        resolutionName = screenWidth + "x" + screenHeight;

        if (pendingResolution == null)
            pendingResolution = optionsStore.getStringFrom("RESOL", "", 0);

        GameState.state.language = normalizeLanguage(optionsStore.getStringFrom("LG", Locale.getDefault().getLanguage(), 0));

        setLanguage(GameState.state.language);
        setResolution(pendingResolution);

        pendingResolution = null;

        GameClient.countryCode = optionsStore.getStringFrom("COUNTRY", "ZZ", 0);

        for (int i = 0; i < app.data.Product.count; ++i) {
            app.data.Product product = app.data.Product.products[i];
            // "!" marks a missing key: a missing, disabled product is skipped. Any other product
            // is marked enabled and purchased with the stored quantity, or 1 when the value is
            // missing or not a number.
            String value = optionsStore.getStringFrom(product.id, "!", 0);
            if (value.equals("!")) {
                if (!product.enabled)
                    continue;
            }

            try
            {
                product.quantity = Integer.parseInt(value);
            }
            catch (Exception ex)
            {
                product.quantity = 1;
            }

            product.enabled = true;
            product.purchased = true;
        }
    }

    public abstract void fillRect(float x, float y, float w, float h, float[] color);

    // a Sprite's label names its font (Sprite.text, e.g. "mini"): the font of that name is used
    public void useFont(String name) {
        for (int i = 0; i < fonts.length; ++i) {
            if (fonts[i] != null && fonts[i].name != null && fonts[i].name.equals(name)) {
                selectFont(i);
            }
        }
    }

    public void selectFont(int num) {
        if (num >= 0 && num < fonts.length) {
            if (fonts[num] != null) {
                font = fonts[num];
            }
        }
    }

    public abstract void drawSprite(int texture, float x, float y, float w, float h, float z, float[] uv, float angle, float[] color, int flags);

    public abstract void playSound(int id, int priority);

    /**
     * Both slots must be filled; the fallback copies the source font with its scale times factor.
     */
    public void setFallbackFont(int target, int source, int flags, float factor) {
        app.data.FontData def = fonts[source];
        fonts[target].fallback = new app.data.FontData(def.name, def, flags, def.scale * factor);
    }

    public void loadSoundGroup(int group, boolean load) {
    }

    public abstract void drawBatch(int texture, float[] vertices, int offset, int count, int mode, float[] color, int flags);

    public abstract void drawSprite(int texture, float[] rect, float[] uv, float[] color, int flags);

    public void drawSprite(int texture, FloatRect r, float[] uv, float[] color, int flags) {
        drawSprite(texture, new float[] {r.x, r.y, r.width, r.height}, uv, color, flags);
    }

    // its one call is the options' Reset choice (MenuScreen.resetButton), which no menu builds
    public void reset(int a, int b) {
    }

    /**
     * Fills p from the options file and returns true on success. A failed read clears p's
     * properties and returns false, as does an empty or missing file.
     */
    public final boolean loadState(fight.util.ComboEntry p) {
        boolean didLoad = false;
        optionsStore.offset = 0;
        if ((optionsStore.size = readStoredBytes(optionsFileName, optionsStore.data)) > 0) {
            // the key/value reader stops at a key of length 0
            optionsStore.data[Math.min(optionsStore.size, optionsStore.data.length - 1)] = 0;
            try {
                p.read(optionsStore);
                didLoad = true;
            } catch (Exception e) {
                e.printStackTrace();
                p.properties.clear();
            }
        }
        return didLoad;
    }

    public abstract boolean isProductOwned(app.data.Product product);

    public boolean allowInput(boolean enabled, int code) {
        return false;
    }

    /**
     * Empties every font slot, so the next loadFont or deriveFont starts again at slot 0.
     */
    public void reset() {
        for (int i = 0; i < fonts.length; ++i) {
            fonts[i] = null;
        }
    }

    public abstract void stopSound(int id);

    public abstract void playMusic(int track, int action);

    /**
     * Writes p from offset 0, so offset ends as the byte count stored.
     */
    public final void saveState(fight.util.ComboEntry p) {
        optionsStore.offset = 0;
        p.write(optionsStore);
        storeBlob(optionsFileName, optionsStore.data, optionsStore.offset, false);
    }

    /**
     * Advances one tick; v says whether this tick is drawn. Effects only update on drawn ticks,
     * and while menuCursor counts down each tick drops both players' pending keys.
     */
    public void updateTick(boolean v) {
        // text entry uses the platform's own field over the menus, the engine's keyboard in a match
        inMenu = MenuScreen.screenState != 0;
        if (MenuScreen.menuCursor > 0) {
            --MenuScreen.menuCursor;
            pressedKeys[0] = 0;
            pressedKeys[1] = 0;
        }
        if (MenuScreen.hasActiveMenu()) {
            MenuScreen.updateMenu();
        } else {
            // Phase 1 becomes 2 exactly once, turning dummy recording on as play starts.
            if (MatchState.phase == 1) {
                BattleEngine.setDummyRecording(true);
                MatchState.phase = 2;
            }
            if (v) {
                BattleEngine.updateEffects();
            }
        }
        GameState.drawFrame(v);
        if (v) {
            drawFrame();
        }
    }

    public abstract void quit();

    public abstract void unloadTexture(int group);

    public void selectFont(String name) {
        for (int i = 0; i < fonts.length; ++i) {
            if (fonts[i] == null || !fonts[i].name.equals(name)) continue;
            font = fonts[i];
            break;
        }
    }

    public boolean canRepeat(int key, int player) {
        return true;
    }

    /**
     * Monospaced fonts measure length * advanceX * scale, e.g. 5 characters at advance 8 and scale
     * 0.5 give 20. Otherwise one character above 0x7F sends the whole string to the fallback font.
     */
    public float textWidth(String text) {
        if (!font.monospaced) {
            if (font.fallback != null) {
                // non-ASCII text is measured with the fallback font
                for (int j = 0; j < text.length(); ++j) {
                    char c = text.charAt(j);
                    if (c > '\u007f') {
                        return font.fallback.measure(text) * font.fallback.scale;
                    }
                }
            }
            return font.measure(text) * font.scale;
        }
        return text.length() * font.advanceX * font.scale;
    }

    public abstract void onResume();

    public abstract void reloadTextures(int group);

    public boolean allowRepeat(int key, int player) {
        return true;
    }

    public abstract InputStream openFile(String name);

    public abstract String getLocalAddress();

    public boolean isValidSlot(int slot) {
        return true;
    }

    /**
     * Unloaded textures (negative ids) report width 1 so callers can still divide by it.
     */
    public int textureWidth(int id) {
        return id < 0 ? 1 : textureTable[id & 255].width;
    }

    public abstract String getPlatformName();

    public void logError(String tag) {
    }

    public void setFrameRateMode(int mode) {
        frameRateMode = mode;
    }

    public abstract void playVideo(String name);

    public abstract boolean isNetworkAvailable();

    public abstract int findTexture(String name);

    public abstract boolean hasAudio();

    public abstract InputStream openAsset(String name);

    /**
     * Returns "<None>" for keys not in keyCodes or before the first updatePad builds it.
     */
    public String keyName(int keyCode) {
        if (keyCodes != null) {
            for (int i = 0; i < keyCodes.length; ++i) {
                if (keyCodes[i] != keyCode) continue;
                return controllerButtonNames[i];
            }
        }
        return "<None>";
    }

    public boolean isTouchEnabled() {
        return true;
    }

    public abstract String openUrl(String name);

    public abstract void openLocal(String name);

    public abstract String textOf(Object field);

    public abstract boolean isSignedIn();

    public abstract boolean openService(int view);

    public abstract boolean showAchievements();

    public abstract void submitScore(int board, int score);

    // the options file and the saved settings are loaded before the game's view is made
    public void init() {
        ScriptLoader.setDisplay(this, 0);
        loadOptions();
        ScriptLoader.loadConfig(GameClient.localPlayer);
    }

    // a save profile is an options file of its own; "" keeps the current one
    public void selectProfile(String name) {
        if (name.length() > 0 && !name.equals(optionsFileName)) {
            optionsFileName = name;
            init();
        }
    }

    // loads up to count queued textures and sounds at once
    public void flush(int count) {
        while (count-- > 0 && loadQueued(true) > 0) {
        }
    }

    public void setRegion(String region) {
    }

    public void dismissNotice(app.data.Product product) {
    }

    public boolean isDemo() {
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isTrusted(String name) {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    /**
     * Gathers one frame of input in a fixed order: pads, then the queued touch, then freeze
     * requests, then the network tick with this frame's local mask, and finally the masks applied
     * per side for the match state. currentSide is changed for each updatePlayerInput call and
     * restored afterwards.
     */
    public void updateInput() {
        int i, p;

        // Pads are only polled once a left key is configured.
        if (padLeftKey > 0) {
            for (i = 0; i < 4; ++i) {
                updatePad(i);
            }
        }
        if (pendingTouchType >= 0 && pendingTouchIndex >= 0) {
            int type = pendingTouchType;
            int index = pendingTouchIndex;
            int count = pendingTouchCount;
            pendingTouchType = -1;
            pendingTouchIndex = -1;
            pendingTouchCount = 0;
            handleTouch(type, index, count);
        }
        int side = BattleEngine.currentSide;
        int player = MenuScreen.activePlayer;
        GameState.refreshFlag = false;
        switch (freezeRequest) {
            case 1: {
                matchFrozen = true;
                break;
            }
            case 2: {
                matchFrozen = !matchFrozen;
                break;
            }
            case -1: {
                matchFrozen = false;
                break;
            }
        }
        freezeRequest = 0;
        // muted stops masks reaching the match; stepOnce lifts it for one frame.
        boolean muted = matchFrozen;
        if (stepOnce) {
            stepOnce = false;
            muted = false;
        }
        frameMasks[0] = lastButtonMasks[0];
        frameMasks[1] = lastButtonMasks[1];
        // The local mask is sent as 0 while a dialog shows.
        int netState = GameClient.tick(MenuScreen.activeDialog == null ? frameMasks[player] : 0);
        playerOneState = BattleEngine.heroes[0];
        playerTwoState = BattleEngine.heroes[1];
        // Online match: netState 0 drops to offline, and 2 delivers both sides' masks, which are
        // applied together so both peers step the same frame. Keys above 10 still act locally in
        // between.
        if (GameClient.matchState == 2) {
            if (netState == 0) {
                GameClient.matchState = 0;
            } else if (netState == 2) {
                for (i = 0; i < 2; ++i) {
                    BattleEngine.currentSide = i;
                    networkMasks[i] = GameClient.readStoredInt(i);
                    updatePlayerInput(player, true, networkMasks[i]);
                }
                BattleEngine.currentSide = side;
                GameState.refreshFlag = true;
            }
            if (pressedKeys[player] > 10) {
                BattleEngine.currentSide = side < 0 ? 0 : side;
                updatePlayerInput(player, false, 0);
            }
        } else if (GameClient.matchState == 1) {
            BattleEngine.currentSide = GameClient.localPlayer.role;
            updatePlayerInput(player, false, 0);
            GameState.refreshFlag = netState == 2 && GameClient.statusText == null;
        } else if ((BattleEngine.state.mode & 0x1000) != 0 || BattleEngine.state.phase == 101) {
            if (MenuScreen.isScreen(0) && !muted && GameClient.statusText == null) {
                for (i = 0; i < 2; ++i) {
                    BattleEngine.currentSide = i;
                    p = GameClient.replayBlock.readVarInt();
                    updatePlayerInput(i, true, p);
                    BattleEngine.heroes[i].inputCode = p;
                }
                ++GameClient.replayBlock.frame;
                GameState.refreshFlag = true;
            } else {
                updatePlayerInput(player, false, 0);
            }
            BattleEngine.currentSide = side;
        } else {
            // In mode 32, with both heroes at stateCode 1, the local player's input can drive the
            // other hero. controlMode 2 records it up to 600 frames and gives the player's own
            // side no input; controlMode 3 plays the recording back in a loop.
            if (!muted && MenuScreen.screenState == 0 && BattleEngine.state.mode == 32) {
                if (playerOneState.stateCode == 1 && playerTwoState.stateCode == 1) {
                    playerOneState = BattleEngine.heroes[player];
                    playerTwoState = BattleEngine.heroes[player ^ 1];
                    if (playerTwoState.controlMode == 2 && playerTwoState.controllable) {
                        // record the player's input for later playback
                        replayBuffer[replayWrite++] = BattleEngine.recordInput(playerTwoState, lastButtonMasks[player]);
                        if (replayWrite >= 600) {
                            playerTwoState.controllable = false;
                        }
                        frameMasks[player ^ 1] = lastButtonMasks[player];
                        frameMasks[player] = 0;
                    } else if (playerTwoState.controlMode == 3) {
                        byte index = replayBuffer[replayRead++];
                        // Playback wraps at the recorded length, sending index 0 on the wrapping
                        // frame.
                        if (replayRead >= replayWrite) {
                            replayRead = 0;
                            index = 0;
                        }
                        frameMasks[player ^ 1] = BattleEngine.buildComboMask(BattleEngine.heroes[1], index);
                    }
                }
            }
            // A pause during play mutes masks, but the updatePlayerInput below still runs so keys
            // can reach menus.
            if (!muted) {
                muted = GameState.pauseState != 0 && MenuScreen.screenState == 0;
            }
            for (i = 0; i < 2; ++i) {
                BattleEngine.currentSide = i;
                if (!muted) {
                    updatePlayerInput(i, true, frameMasks[i]);
                    continue;
                }
                updatePlayerInput(i, false, 0);
            }
            BattleEngine.currentSide = side;
            GameState.refreshFlag = !muted;
        }
    }

    /**
     * Runs one frame: input, one or more ticks with only the last drawn, the message overlay, then
     * sleeping to the frame target while tracking whether the game keeps up.
     */
    public void runFrame() {
        long t;
        int target;
        int step;
        GameState.clearText();
        updateInput();
        // extraTicks (a replay's Playback Speed, set by the menus as the replay resumes) runs that
        // many more ticks a frame while the match shows
        replayFrames = MenuScreen.isScreen(0) ? extraTicks : 0;
        if (frameRateMode == 0) {
            // With extraTicks n the frame runs n + 1 ticks, each after the first reading input
            // again. E.g. n = 2 gives tick, input, tick, input, drawn tick.
            if (replayFrames > 0) {
                step = replayFrames - 1;
                updateTick(false);
                for (target = 0; target <= step; ++target) {
                    updateInput();
                    updateTick(target == step);
                }
            } else {
                updateTick(true);
            }
        } else {
            updateTick(false);
            updateTick(true);
        }
        if (GameState.messageBuffer.length() > 0) {
            ScriptLoader.setFont(MenuScreen.miniFont);
            ScriptLoader.drawTextRect(GameState.messageBuffer.toString(), GameState.newBounds(1.0F, 1.0F, 320.0F, 240.0F), null, 0, 0.7F);
        }
        Thread.yield();
        long now = System.currentTimeMillis();
        if (frameRateMode == 0) {
            target = 15;
        } else {
            target = 31;
        }
        t = now - lastFrameTime;
        // Samples are only taken in uninterrupted offline play (gap below 250 ms, no menu, mode
        // not 256, nothing loading, not paused).
        if (t < 250L && MenuScreen.screenState == 0 && GameState.state.mode != 256 && loadQueued(false) == 0 && GameState.pauseState == 0 && GameClient.matchState == 0) {
            // average the frame time and offer speed options when the game falls behind
            frameTimeSum = (int) (frameTimeSum + Math.max(target, Math.min(100L, t)));
            ++frameTimeCount;
            int average = frameTimeSum / frameTimeCount;
            if (frameTimeCount % 800 == 799) {
                frameTimeCount = 0;
                frameTimeSum = 0;
                if (average <= target + 2) {
                    GameState.state.soundFlags = frameRateMode == 0 ? 255 : 15;
                } else if (GameState.audio.activeCount > 0 && (GameState.state.soundFlags & 1) == 0) {
                    GameState.startDialog(GameState.localize("Game is running slow.\rDisable all sounds for speed?"), 100, 0, 50);
                    GameState.state.soundFlags |= 1;
                } else if (frameRateMode == 0 && (GameState.state.soundFlags & 2) == 0) {
                    GameState.startDialog(GameState.localize("Game is running slow.\rSwitch to 30 FPS Mode?"), 200, 0, 50);
                    GameState.state.soundFlags = 15;
                }
            }
        } else if (MenuScreen.screenState == 1) {
            frameTimeCount = 0;
            frameTimeSum = 0;
        }
        // Sleeps off what remains of the 15 or 31 ms target, measured from the end of the last
        // frame.
        if (t < target) {
            try {
                Thread.sleep(target - t);
            } catch (Exception e) {
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Draws the platform overlay for a frame: soft buttons, the sliding chat panel with its lines
     * and tabs, the HUD buttons and the keyboard. It also sets the HUD flags and keyColumnX that
     * handleTouch reads on the next frame.
     */
    public void drawFrame() {
        if (iconsTexture < 0) {
            iconsTexture = loadTexture("icons", true, 0);
        }
        if (isTouch && !GameState.state.netReady && GameState.state.online && !GameState.blockInput) {
            updateOverlay();
        }
        if (ScriptLoader.menuState > 0) {
            // panelY eases toward its target each frame: 16 (tall panel, when M is on and variant
            // 0) or 124 when the chat is open, 216 for menuState above 1, and 240 when closed.
            panelY = ScriptLoader.approach(panelY, ScriptLoader.menuState == 1 ? showMusic && ScriptLoader.state.variant == 0 ? 16 : 124 : 216, 0.3f);
        } else {
            panelY = ScriptLoader.approach(panelY, 240.0f, 0.3f);
        }
        if (panelY < 240.0f) {
            if (ScriptLoader.menuState != 1) {
                dragOffset = 0.0f;
            }
            drawSprite(iconsTexture, ScriptLoader.rect(10.0f, panelY - 8.0f, 300.0f, 125.0f), ScriptLoader.rect(0.0f, 384.0f, 512.0f, 200.0f), null, 0);
            game.data.MenuEntry menu = (game.data.MenuEntry) ScriptLoader.entries.get(ScriptLoader.selectedIndex);
            float top = panelY;
            float[] rc = ScriptLoader.rect(20.0f, (ScriptLoader.menuState == 1 ? 10 : 1) + top, 280.0f, 16.0f);
            int i = menu.count - 1 - (int) (dragOffset * menu.count / 90.0f);
            float cy = ScriptLoader.menuState == 1 && showMusic && ScriptLoader.state.variant == 0 ? 120.0f : 240.0f;
            ScriptLoader.setFont(MenuScreen.miniFont);
            while (rc[1] < cy && i >= 0) {
                if (i >= 0) {
                    String item = menu.lines[i];
                    // Own lines are yellow and the opponent's white. In Common or Room, other
                    // lines get a palette colour hashed from their first two characters, so those
                    // lines need at least two.
                    drawTextRun(item, rc, item.startsWith(GameClient.localPlayer.name) ? ScriptLoader.color(1.0f, 1.0f, 0.0f, 1.0f) : (GameClient.remotePlayer.name.length() > 1 && item.startsWith(GameClient.remotePlayer.name) ? colorWhite : (ScriptLoader.currentCategory != null && (ScriptLoader.currentCategory.equals("Common") || ScriptLoader.currentCategory.equals("Room")) ? GameState.paletteColors[(item.charAt(0) + item.charAt(1) * 13) % GameState.paletteColors.length] : colorWhite)), 2, 0, 0.85f);
                    rc[1] = rc[1] + 10.0f;
                    --i;
                }
            }
        }
        showLeftHud = false;
        showRightHud = false;
        if (showMusic) {
            if (ScriptLoader.menuState > 0 || GameClient.isConnected()) {
                showRightHud = true;
            }
            // The left HUD button only shows with the panel closed, on the game screen, on certain
            // menus or with a status shown. Typing in a match forces it unless the chat button
            // shows.
            if (MenuScreen.screenState == 0 || MenuScreen.screenState == 11 || MenuScreen.screenState == 14 || GameClient.statusText != null
                    || MenuScreen.activeMenu != null && MenuScreen.screenState != 3 && MenuScreen.screenState != 4
                    && MenuScreen.screenState != 17 && MenuScreen.screenState != 5 && MenuScreen.screenState != 6
                    && MenuScreen.screenState != 18 && MenuScreen.activeMenu.itemCount <= 0) {
                showLeftHud = ScriptLoader.menuState == 0;
            }
            if (GameState.inputMode != 0 && !inMenu) {
                if (!showRightHud) {
                    showLeftHud = true;
                }
                // The keyboard sits right under the open panel or at the bottom of the screen.
                drawKeyboard(ScriptLoader.menuState == 1 ? (panelY + 224.0f) - keyRowHeight : 240.0f - keyRowHeight);
            }
        } else if (ScriptLoader.menuState > 0) {
            showRightHud = true;
        }
        int i;
        if (showRightHud && showLeftHud) {
            i = 110;
        } else {
            i = 135;
        }
        if (showLeftHud) {
            drawSprite(iconsTexture, ScriptLoader.rect(i, 227.0f, 50.0f, 13.0f), ScriptLoader.rect(360.0f, 620.0f, 125.0f, 24.0f), null, 0);
            i += 50;
        }
        if (showRightHud) {
            drawSprite(iconsTexture, ScriptLoader.rect(i, panelY - 13.0f, 50.0f, 13.0f), ScriptLoader.rect(360.0f, 590.0f, 125.0f, 24.0f), null, 0);
        }
        if (showRightHud && panelY < 240.0f && ScriptLoader.menuState == 1) {
            ScriptLoader.setFont(MenuScreen.miniFont);
            // Tabs use an even column count of at least 6, split around a 50-unit gap. E.g. 6 tabs
            // are 41.67 wide at x 10, 51.7, 93.3, 185, 226.7 and 268.3 with text scale 0.7.
            int num = Math.max(6, ScriptLoader.entries.size());
            if ((num & 1) != 0) {
                ++num;
            }
            float colW = 250.0F / num;
            float sc = Math.max(0.5F, 4.2F / num);
            float cx = 10.0F;
            int j = 0;
            // tabs are split in two halves with a gap for the buttons
            while (j < num) {
                if (j == num / 2) {
                    cx += 50.0F;
                }
                keyColumnX[j] = cx;
                ++j;
                cx += colW;
            }
            j = ScriptLoader.entries.size() - 1;
            while (j >= 0) {
                String txt = ((game.data.MenuEntry) ScriptLoader.entries.get(j)).label;
                if (txt != null) {
                    float[] rc = ScriptLoader.rect(keyColumnX[j], panelY - 10.0f, 2.0f + colW, 12.0f);
                    drawSprite(iconsTexture, rc, ScriptLoader.rect(260.0f, ScriptLoader.selectedIndex == j ? 590 : 620, 100.0f, 24.0f), null, 0);
                    rc[0] = rc[0] + 1.5f;
                    // Tabs with unread messages are tinted by GameState.dimLevel; read ones are
                    // white when selected, else gray.
                    float[] clr = ((game.data.MenuEntry) ScriptLoader.entries.get(j)).unread == 0 ? (ScriptLoader.selectedIndex == j ? colorWhite : colorGray) : ScriptLoader.color(GameState.dimLevel, GameState.dimLevel, GameState.dimLevel, 1.0f);
                    if (txt.equals("Common") || txt.equals("Room")) {
                        txt = app.data.Label.intern(txt).alias;
                    }
                    drawTextRun(txt, rc, clr, 2, 0, sc);
                }
                --j;
            }

            // The drag handle at the right edge moves down with dragOffset, over the area
            // updateTouchState treats as dragging.
            drawSprite(iconsTexture, ScriptLoader.rect(290.0f, panelY - 10.0f + dragOffset, 32.0f, 32.0f), ScriptLoader.rect(449.0f, 321.0f, 62.0f, 62.0f), null, 0);
        }
        GameState.flushMessages();
    }
}
