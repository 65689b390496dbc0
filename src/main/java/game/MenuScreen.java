package game;

import fight.util.MatchSetup;
import app.data.CompressedBlock;
import app.data.Choice;
import game.data.Label;
import app.data.Packet;
import app.data.Product;
import app.data.Stats;
import java.util.Vector;

/**
 * Every field is static, so one set of values is shared by every use of this class for as long as
 * the class stays loaded.
 */
public class MenuScreen extends ScriptLoader
{ 
    public static MatchView activeMenu;

    public static MatchSetup fontData;

    static int inputLocked;
    static int fallbackSelection;
    static Sprite currentTitle;
    static Sprite rightPanel;
    static int overlayX;
    static int overlayY;
    static int selectedIndex2;
    static boolean isWin;

    public static int arialFont;

    public static int miniFont;

    public static int symbolsFont;

    public static int colorFont;

    public static int redFont;
    
    public static int gameFont;
    
    public static int menuFont;
    
    public static int oreFont;
    public static int menuIndex;
    public static int gridX;
    public static int gridY;
    public static int pageOffset;
    public static int comboPosition;
    public static String menuTitle;
    public static float menuScale;
    static int cooldown;
    public static boolean menuVisible;
    public static boolean allColorsUnlocked;
    public static boolean comboPaused;
    public static boolean menuEnabled;
    public static boolean comboLocked;
    public static int idleTicks;
    static CompressedBlock lastReplay;
    public static int returnScreen;
    static boolean bossMode;

    public static int passwordTarget;

    public static long startTimeMillis;

    public static int loginMode;
    static float bonusPoints;
    static int deleteMedalCost;
    
    public static int comboFont;

    public static int cjkFont;

    public static int flagBonus;
    
    public static int ignoreIcon;

    public static int arcadeStage;

    static float scrollOffset;

    public static int[] comboMoves;
    private static int matchPhase;

    static String infoText;

    public static int lastReplayIndex;
    private static int hotspotCount;
    private static int lastPlayer;
    private static int countdown;
    private static CompressedBlock pendingReplay;

    private static boolean awaitingResult;

    private static int comboCount;
    private static int readyCountdown;
    private static boolean dataReady;

    private static int lineCount;

    private static int lineX;

    private static int lineY;

    private static int countdownTimer;

    private static boolean needsRefresh;
    
    private static boolean countingDown;
    public static int y;

    /**
     * Each menu is a single shared instance, created once when the class initializes. Static field
     * initializers run in source order, so these menus are built before the fields declared below
     * them are assigned.
     */
    static MatchView popupMenu  = new MatchView(null, 120,  90,  80, 145, 20, 0.32F, 3);

    static MatchView dialogMenu  = new MatchView(null,  25,  50, 270, 150, 25, 0.50F, 3);

    static MatchView sideMenu  = new MatchView(null,  25,  25, 135, 200, 20, 0.30F, 2);

    /**
     * localize runs only once, during class initialization. This title keeps whatever it returned
     * then and does not follow a later change of language. The same holds for every localized
     * title below.
     */
    static MatchView netplayOptionsMenu  = new MatchView(
                            localize("NETPLAY OPTIONS"),
                            25, 25, 190, 200, 25, 0.32F, 2);

    static MatchView bottomMenu  = new MatchView(null,  25, 170, 260, 100, 25, 0.40F, 3);

    static MatchView pauseMenu  = new MatchView(
                            localize("PAUSE MENU"),
                            25, 25, 200, 200, 25, 0.32F, 2);

    static MatchView trainingMenu  = new MatchView(
                            localize("TRAINING MENU"),
                            25, 25, 190, 200, 25, 0.32F, 2);

    static MatchView gameOptionsMenu  = new MatchView(
                            localize("GAME OPTIONS"),
                            25, 25, 190, 200, 25, 0.32F, 2);

    static MatchView controllerSetupMenu    = new MatchView(
                            localize("CONTROLLER SETUP"),
                            25, 25, 180, 200, 20, 0.27F, 2);

    static MatchView controllerMenu    = new MatchView(
                            localize("CONTROLLER"),
                            25, 180, 270,  60, 20, 0.27F, 2);

    static MatchView gamepadSetupMenu  = new MatchView(
                            localize("GAMEPAD SETUP"),
                            25,  25, 180, 125, 18, 0.22F, 2);

    static MatchView commandListsMenu  = new MatchView(
                            localize("COMMAND LISTS"),
                            25, 25, 200, 200, 25, 0.32F, 2);

    static MatchView tutorialsMenu = new MatchView(
                            localize("TUTORIALS"),
                            25, 25, 200, 200, 25, 0.32F, 2);

    static MatchView creditsMenu    = new MatchView(localize("CREDITS"),
                            0,  0, 320, 240, 25, 0.32F, 2);

    static MatchView listMenu    = new MatchView(null,  25,  60, 200, 150, 24, 0.32F, 2);

    static MatchView wideMenu    = new MatchView(null,  25,  50, 270, 200, 28, 0.35F, 2);

    static MatchView playerStatsMenu    = new MatchView(
                            localize("PLAYER STATS"),
                            25, 25, 190, 200, 25, 0.32F, 2);

    static MatchView extraContentMenu = new MatchView(
                            localize("EXTRA CONTENT"),
                            25, 25, 190, 200, 25, 0.32F, 2);

    static MatchView createRoomMenu = new MatchView(
                            localize("CREATE A ROOM"),
                            25,  25, 190, 200, 23, 0.32F, 2);

    static MatchView menuPanel    = new MatchView(localize("MENU"),
                            25, 25, 160, 200, 24, 0.30F, 2);

    /**
     * Starts at 0, while nextScreen, actionId and lastIndex start at -1.
     */
    public static int screenState = 0;

    public static int nextScreen = -1;

    public static int actionId = -1;

    /**
     * Holds exactly two entries, at indices 0 and 1. Any other index throws
     * ArrayIndexOutOfBoundsException. cursorX and cursorY have the same size.
     */
    public static int[] playerChoices = new int[2];

    public static int[] cursorX = new int[2];

    public static int[] cursorY = new int[2];

    public static int lastIndex = -1;

    /**
     * These text fields start as the empty string rather than null, so length(), equals() or
     * concatenation work on them before any input arrives. currentSubtitle, hintText and the other
     * String fields without an initializer start as null.
     */
    public static String userName     = "";

    public static String authToken     = "";

    public static String newPassword     = "";

    public static String email = "";

    public static String passwordInput     = "";

    public static String chatText = "";

    public static boolean mergeSave = false;

    public static boolean hasEmail = false;

    /**
     * A field with no initializer starts at the Java default: null for arrays, Vectors and other
     * objects, 0 for numbers and false for booleans. It must be assigned before it is
     * dereferenced.
     */
    public static float[][] layoutGrid;

    /**
     * Raw Vector: elements come back as Object and must be cast to their real type when read.
     * Vector's own methods are synchronized, but a sequence of calls on it is not atomic.
     */
    public static Vector gameModes;

    public static Vector comboList;

    public static Vector loadedRecords;

    public static Vector historyList;

    private static Slot[] hotspots;

    private static StringBuffer keysBuffer;

    public static String currentSubtitle;

    private static String currentHint;

    private static String hintText2;

    public static int activePlayer;

    public static int opponentIndex;

    static int focusedIndex;

    public static int comboCount2;

    public static int[] comboBonusTable;

    /**
     * A static final field with no initializer must be assigned exactly once during static
     * initialization, or the class does not compile. After that the array reference cannot change,
     * though its elements can still be overwritten. This applies to each final array in the class.
     */
    private static final Label[] beginnerModeLabels;

    private static final Label[] controlModeLabels;

    private static final Label[] presetItems;

    private static final Label[] opacityOptions;

    private static final Label[] frameRateOptions;

    private static final Label[] typeOptions;

    private static final Label[] sideOptions;

    private static final Label[] languageOptions;

    private static final Label[] walkLeftKeyOptions;

    private static final Label[] walkRightKeyOptions;

    private static final Label[] crouchKeyOptions;

    private static final Label[] jumpKeyOptions;

    private static final Label[] slashKeyOptions;

    private static final Label[] bigSlashKeyOptions;

    private static final Label[] kickKeyOptions;

    private static final Label[] throwKeyOptions;

    private static final Label[] blockKeyOptions;

    private static final Label[] recoveryKeyOptions;

    private static final Label[] menuKeyOptions;

    private static final Label[] meditateKeyOptions;

    private static final Label[] chatKeyOptions;

    public static final Label[] roundOptions;

    private static final int[] hintOrder;

    private static int[] fighterTextIds;

    private static Label[] fighterNames;

    private static int[] fighterIds;

    private static int[] colorIndex;

    private static Choice[] fighterMenuItems;

    private static Choice[] fighterSlotButtons;

    static final Label[] nameLabels;

    static final Label[] nameFields;

    static final Label[] passwordFields;

    private static Choice playerStatsItem;

    private static Choice restorePurchasesItem;

    private static Choice creditsItem2;

    private static Choice quitItem;

    private static Choice extraContentItem;

    private static Choice medals2500Button;

    private static Choice getMedalsItem;

    private static Choice backButton3;

    private static Choice emailButton;

    private static Choice removeAdsButton;

    private static Choice colorEditItem;

    private static Choice tryAgainButton;

    private static Choice medals1Button;

    private static Choice decreaseDifficultyItem;

    private static Choice continueSaveButton;

    private static Choice maxPowerItem;

    private static Choice endArcadeItem;

    private static Choice continueItem;

    private static Choice createItem;

    private static Choice roomsButton;

    private static Choice roomNameItem;

    private static Choice joinRoomItem;

    private static Choice roomPasswordItem;

    private static Choice restartItem;

    private static Choice playbackSpeedItem;

    private static Choice cancelButton;

    private static Choice gamepadSetupItem;

    private static Choice commandListItem;

    private static Choice selectCourseItem;

    private static Choice blankButton;

    private static Choice backButton2;

    private static Choice arcadeGameItem;

    private static Choice bossBattleItem;

    private static Choice endingTheatreItem;

    private static Choice netPlayItem;

    private static Choice aiItem;

    private static Choice vsComputerItem;

    private static Choice tutorialItem;

    private static Choice trainingItem;

    private static Choice optionsItem;

    private static Choice journeyModeItem;

    private static Choice singlePlayerItem;

    private static Choice multiPlayerItem;

    private static Choice bluetoothModeItem;

    private static Choice player1SideItem;

    private static Choice creditsItem;

    private static Choice resolutionButton;

    private static Choice colorButton;

    protected static Choice frameDelayItem;

    protected static Choice backButton;

    protected static Choice flagItem;

    protected static Choice optionButtonB;

    protected static Choice winQuotesItem;

    protected static Choice exitButton;

    private static Choice listButton;

    private static Choice flagButton;

    private static Choice classButton;

    private static Choice basicsItem;

    private static Choice editFighterButton;

    private static Choice continueJourneyItem;

    private static Choice changeFighterItem;

    private static Choice statsButton;

    private static Choice saveButton;

    private static Choice endJourneyItem;

    private static Choice continueJourneyButton;

    private static Choice combosItem;

    private static Choice fighterTagItem;

    private static Choice fighter1Button;

    private static Choice fighter2Button;

    protected static Choice difficultyOption;

    private static Choice cameraOption;

    private static Choice speedOption;

    private static Choice comboTargetItem;

    protected static Choice extraButton;

    private static Choice comboChallengeItem;

    private static Choice comboItem1;

    private static Choice comboItem2;

    private static Choice comboItem3;

    protected static Choice customQuotesItem;

    private static Vector itemQueue;

    private static Choice[] menuItems;

    private static Choice[] buttonList;

    private static Choice[] courseButtons;

    private static Choice[] menuItemsB;

    private static Choice[] titleItems;

    private static Choice[] pauseMenuItems;

    private static Choice[] emptyItems;

    private static Choice[] fighterMenuItems2;

    private static Choice[] createRoomItems;

    private static Choice[] fightMenuItems;

    private static Choice[] comboMenuItems;

    private static Choice[] replayMenuItems;

    private static Choice[] controllerItems;

    private static Choice[] gamepadItems;

    private static Choice[] leaderboardMenuItems;

    /**
     * Follows the same rule as the other final arrays: assigned once while the class initializes,
     * with contents that stay writable.
     */
    static final int[] valueTable;

    static final int[] indexTable;

    static Choice[] itemGroup;

    static Choice[] buttonGroup;

    private static Choice[] emptySlotItems;

    private static Choice[] comboMenuItems2;

    private static Choice[] fighterNameButtons;

    private static Choice[] comboButtons;

    private static String[] labelStrings;

    private static int[][] keyBindingTable;

    private static Product lastSelectedFighter;

    public static String hintText;

    public static float menuSpacing;

    private static Packet lobbyList;

    static String filterTags[];

    public static String filterString;

    public static int idleThreshold;

    static String fontName;

    static String background;

    private static int comboNameCache;

    private static String[][] labelStrings2;

    static Stats fighterList;

    static int[] defaultStats;

    private static String pendingUpload;

    static String leaderboardKey;

    private static final String[] countryCodes;

    private static final String[] rankNames;

    static String[] dialogOptions;

    static Choice[] continueButtons;

    private static String[] infoLinesText;

    private static final int[] cursorIndexMap;

    static final int[] fighterGridX;

    static final int[] fighterGridY;

    private static float[] floatScratch;

    public static String hintText2Value;

    public static int toastTimer;

    public static int hintCount;

    public static int toastStyle;

    public static String detailText;

    public static Vector menuQueue;

    public static boolean coinsAwarded;

    static Vector queuedItems;

}
