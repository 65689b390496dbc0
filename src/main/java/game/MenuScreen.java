package game;

import fight.util.ComboEntry;
import fight.util.GameBase;
import fight.util.GameClient;
import fight.util.MatchSetup;
import app.data.Choice;
import app.data.CompressedBlock;
import app.data.Label;
import app.data.Packet;
import app.data.PlayerState;
import app.data.Product;
import app.data.Stats;
import app.data.StringList;
import app.data.StringListArray;
import app.data.StringListSet;

import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

// This class is responsible for...
//   -Using key, mouse, and touch input to modify the menu sprites and make selections
//   -Setting values in BattleEngine to start and run a battle
// menus, fighter selection, combo records and leaderboards

/**
 * Every field is static, so one set of values is shared by every use of this class for as long as
 * the class stays loaded.
 * Static menu state and input dispatch for all menu screens. Every field is shared, so each action
 * overwrites what earlier screens left behind.
 * Builds each menu screen and its sprites. screenState is the screen now shown. nextScreen is the
 * one requested, with -1 meaning none. refreshScreen moves from one to the other.
 */
public class MenuScreen extends ScriptLoader
{ 
    // menu
    public static MatchView activeMenu;

    public static MatchSetup currentRoom;

    static int inputLocked;
    static int fallbackSelection;
  static Sprite leftPanel;
    static Sprite rightPanel;
    static int overlayX;
    static int overlayY;
    static int selectedRecordIndex;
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
    //combo menu options
    public static int comboPosition;
    public static String menuTitle;
    public static float menuScale;
    static int cooldown;
  public static boolean introShown;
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

    public static int tutorialFont;

  // how the attract play's CPU sides press their keys
  public static DemoSettings demoSettings = new DemoSettings();

    public static int flagBonus;
    
    public static int ignoreIcon;

    public static int arcadeStage;

    static float scrollOffset;

    public static int[] comboMoves;
    static int matchPhase;

    static String infoText;

    public static int lastReplayIndex;
    private static int hotspotCount;
   private static int lastSlot;
    private static int countdown;
    private static CompressedBlock pendingReplay;

    private static boolean awaitingResult;

    private static int comboCount;
    private static int readyCountdown;
    private static boolean dataReady;

    private static int lineCount;

    private static int lineX;

    private static int lineY;

   private static int coinAnimTicks;

    private static boolean needsRefresh;
    
   private static boolean coinAnimating;
	public static int menuCursor;

    // panels
    /**
     * Each menu is a single shared instance, created once when the class initializes. Static field
     * initializers run in source order, so these menus are built before the fields declared below
     * them are assigned.
     */
  static MatchView largeMenuButton = new MatchView(null, 120, 90, 80, 145, 20, 0.32F, 3);

  static MatchView mainMenu = new MatchView(null, 25, 50, 270, 150, 25, 0.5F, 3);

  static MatchView backMenu = new MatchView(null, 25, 25, 135, 200, 20, 0.3F, 2);

    /**
     * localize runs only once, during class initialization. This title keeps whatever it returned
     * then and does not follow a later change of language. The same holds for every localized
     * title below.
     */
  static MatchView netplayMenu = new MatchView(label("NETPLAY OPTIONS"), 25, 25, 190, 200, 25, 0.32F, 2);

  static MatchView lobbyMenu = new MatchView(null, 25, 170, 260, 100, 25, 0.4F, 3);

    static MatchView pauseMenu  = new MatchView(
                            label("PAUSE MENU"),
                            25, 25, 200, 200, 25, 0.32F, 2);

    static MatchView trainingMenu  = new MatchView(
                            label("TRAINING MENU"),
                            25, 25, 190, 200, 25, 0.32F, 2);

    static MatchView gameOptionsMenu  = new MatchView(
                            label("GAME OPTIONS"),
                            25, 25, 190, 200, 25, 0.32F, 2);

    static MatchView controllerSetupMenu    = new MatchView(
                            label("CONTROLLER SETUP"),
                            25, 25, 180, 200, 20, 0.27F, 2);

    static MatchView controllerMenu    = new MatchView(
                            label("CONTROLLER"),
                            25, 180, 270,  60, 20, 0.27F, 2);

    static MatchView gamepadSetupMenu  = new MatchView(
                            label("GAMEPAD SETUP"),
                            25,  25, 180, 125, 18, 0.22F, 2);

  static MatchView commandListMenu = new MatchView(label("COMMAND LISTS"), 25, 25, 200, 200, 25, 0.32F, 2);

    static MatchView tutorialsMenu = new MatchView(
                            label("TUTORIALS"),
                            25, 25, 200, 200, 25, 0.32F, 2);

    static MatchView creditsMenu    = new MatchView(label("CREDITS"),
                            0,  0, 320, 240, 25, 0.32F, 2);

  static MatchView bannerPanel = new MatchView(null, 25, 60, 200, 150, 24, 0.32F, 2);

  static MatchView gameMenu = new MatchView(null, 25, 50, 270, 200, 28, 0.35F, 2);

    static MatchView playerStatsMenu    = new MatchView(
                            label("PLAYER STATS"),
                            25, 25, 190, 200, 25, 0.32F, 2);

    static MatchView extraContentMenu = new MatchView(
                            label("EXTRA CONTENT"),
                            25, 25, 190, 200, 25, 0.32F, 2);

  static MatchView createRoomLayout = new MatchView(label("CREATE A ROOM"), 25, 25, 190, 200, 23, 0.32F, 2);

  static MatchView mainMenu2 = new MatchView(label("MENU"), 25, 25, 160, 200, 24, 0.3F, 2);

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

    // Start as empty strings rather than null, since they are passed straight to the connect
    // and join calls and compared with equals.
    //Login
    /**
     * These text fields start as the empty string rather than null, so length(), equals() or
     * concatenation work on them before any input arrives. currentSubtitle, hintText and the other
     * String fields without an initializer start as null.
     */
  public static String userName = "";

	public static String authToken = "";

    public static String newPassword = "";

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
    public static float[][] choiceColors = new float[16][4];

    /**
     * Raw Vector: elements come back as Object and must be cast to their real type when read.
     * Vector's own methods are synchronized, but a sequence of calls on it is not atomic.
     */
    public static Vector rooms = new Vector();

    public static Vector comboList = new Vector();

    public static Vector loadedRecords = new Vector();

    public static Vector historyList = new Vector();

    private static Slot[] hotspots = new Slot[8];

    /**
     * 128 is only the starting capacity; the buffer grows for longer content.
     */
    private static StringBuffer keysBuffer = new StringBuffer(128);

    public static String currentTitle = "";

    private static String currentSubtitle = "";

    private static String currentHint = "";

    public static int activePlayer = 0;

    //final menu screens options
    /**
     * This field and the next two start at -1, which is not a valid array index.
     */
    public static int opponentIndex = -1;

    static int focusedIndex = -1;

    public static int cjkFont = -1;

    public static int[] statusIcons = new int[2];

    /**
     * A static final field with no initializer must be assigned exactly once during static
     * initialization, or the class does not compile. After that the array reference cannot change,
     * though its elements can still be overwritten. This applies to each final array in the class.
     */
    private final static Label beginnerModeLabels[] = {
        label("Beginner"), label("Normal")
    };

    private static final Label[] controlModeLabels = {
        label("Normal"), label("Arcade")
    };

    /**
     * These are steps of 5 from 25 to 110, giving (110 - 25) / 5 + 1 = 18 labels. That is the
     * count of 18 passed with this array for Button Size and Pad Size.
     */
    private static final Label[] presetItems = {
        label("25"), label("30"), label("35"), label("40"), label("45"), label("50"), label("55"), label("60"), 
        label("65"), label("70"), label("75"), label("80"), label("85"), label("90"), label("95"), label("100"), label("105"), label("110")
    };

    /**
     * These are steps of 10 from 40 to 100, giving seven labels. That matches the count of 7 given
     * with the Opacity item.
     */
    private static final Label[] opacityOptions = {
        label("40"), label("50"), label("60"), label("70"), label("80"), label("90"), label("100")
    };

    private static final Label[] frameRateOptions = {
        label("60"), label("30")
    };

    private static final Label[] typeOptions = {
        label("A"), label("B")
    };

    private static final Label[] sideOptions = {
        label("Player 1"), label("Player 2")
    };

    private static final Label[] languageOptions = {
        label("English"), label("Português"), label("Español"), label("Türkçe"), label("Japanese"), label("Chinese")
    };

    /**
     * Each key array from here to chatKeyOptions holds a single label. Each is paired with a count
     * of 1 in controlMenuItems.
     */
    private final static Label[] walkLeftKeyOptions = {
        label("SEL_KEY_4")
    };

    private final static Label[] walkRightKeyOptions = {
        label("SEL_KEY_6")
    };

    private final static Label[] crouchKeyOptions = {
        label("SEL_KEY_2")
    };

    private final static Label[] jumpKeyOptions = {
        label("SEL_KEY_8")
    };

    private final static Label[] slashKeyOptions = {
        label("SEL_KEY_A")
    };

    private final static Label[] bigSlashKeyOptions = {
        label("SEL_KEY_B")
    };

    private final static Label[] kickKeyOptions = {
        label("SEL_KEY_C")
    };

    private final static Label[] throwKeyOptions = {
        label("SEL_KEY_D")
    };

    private final static Label[] blockKeyOptions = {
        label("SEL_KEY_BLOCK")
    };

    private final static Label[] recoveryKeyOptions = {
        label("SEL_KEY_RECOVERY")
    };

    private final static Label[] menuKeyOptions = {
        label("SEL_KEY_MENU")
    };

    private final static Label[] meditateKeyOptions = {
        label("SEL_KEY_MEDITATE")
    };

    private final static Label[] chatKeyOptions = {
        label("SEL_KEY_CHAT")
    };

    public final static Label[] roundOptions = {
        label("1 Round"), label("3 Rounds"), label("5 Rounds")
    };

    /**
     * The first nine entries hold 0 to 8 in a fixed order, each once. The last four are zero fill.
     */
    private static final int[] hintOrder = {2, 0, 1, 8, 3, 4, 6, 7, 5, 0, 0, 0, 0};

    private static int[] fighterTextIds = new int[10];

    static Label[] fighterNames = new Label[10];

    private static int[] fighterIds = new int[10];

    private static int[] colorIndex = new int[10];

    private static Choice[] fighterMenuItems = new Choice[12];

    private static Choice[] fighterSlotButtons = new Choice[100];

    static final Label nameLabels[] = {
        label("SEL_GAMER_ID")
    };

    static final Label nameFields[] = {
        label("SEL_ROOM_ID")
    };

    static final Label passwordFields[] = {
        label("SEL_ROOM_PASS")
    };

    private static Choice playerStatsItem = new Choice(label(("__PLAYER_STATS__")), defaultOptions, 0, -18);

    private static Choice restoreItem = new Choice(label(("__RESTORE_PURCHASED_ITEMS__")), defaultOptions, 0, -25);

    private static Choice creditsItem = new Choice(label(("CREDITS")), defaultOptions, 0, -15);

    private static Choice quitItem = new Choice(label(("QUIT GAME")), defaultOptions, 0, 6);

    private static Choice extraContentItem = new Choice(label(("EXTRA CONTENT")), defaultOptions, 0, 12);

    /**
     * This shares its last value, -84, with skipAndContinueItem below, under a different label.
     */
    private static Choice saveAndExitItem = new Choice(label("Save && Exit"), defaultOptions, 0, -84);

    private static Choice getMedalsItem = new Choice(label(("Get Medals")), defaultOptions, 0, -87);

    private static Choice watchVideoItem = new Choice(label(("Watch Video")), defaultOptions, 0, -99);

    private static Choice emailButton = new Choice(label(("Register your E-mail")), defaultOptions, 0, -101);

    private static Choice removeAdsButton = new Choice(label(("REMOVE ADS")), defaultOptions, 0, -88);

    private static Choice colorEditItem = new Choice(label(("COLOR EDIT")), defaultOptions, 0, 11);

    private static Choice tryAgainButton = new Choice(label("Try again"), defaultOptions, 0, -86);

    private static Choice skipAndContinueItem = new Choice(label("Skip && Continue"), defaultOptions, 0, -84);

    private static Choice decreaseDifficultyItem = new Choice(label(("Decrease Difficulty")),defaultOptions, 0, -91);

    private static Choice halfHealthItem = new Choice(label(("%50 Health")), defaultOptions, 0, -92);

    private static Choice maxPowerItem = new Choice(label(("MAX Power Bar")), defaultOptions, 0, -93);

    private static Choice endArcadeItem = new Choice(label(("End Arcade Mode")), defaultOptions, 0, -85);

    /**
     * RECORD A COMBO in comboMenuItems carries the same -4.
     */
    private static Choice continueItem = new Choice(label(("Continue")), defaultOptions, 0, -4);

    private static Choice createItem = new Choice(label(("CREATE")), defaultOptions, 0, -9);

    private static Choice roomsButton = new Choice(label(("SEARCH")), defaultOptions, 0, -10);

    private static Choice roomNameItem = new Choice(label(("Room Name")), nameFields, 1, 0);

    /**
     * This carries the same -12 as the LEADERBOARDS entry in menuItemsB.
     */
    private static Choice joinRoomItem = new Choice(label(("Join with Room ID")), defaultOptions, 0, -12);

    private static Choice roomPasswordItem = new Choice(label(("Room Password")), passwordFields, 1, 0);

    private static Choice restartItem = new Choice(label(("Restart")), defaultOptions, 0, -16);

    private static Choice playbackSpeedItem = new Choice(label(("Playback Speed")), playbackSpeedOptions, playbackSpeedOptions.length, 0);

    private static Choice likeMatchItem = new Choice(label(("Like this Match")), defaultOptions, 0, -21);

    private static Choice gamepadSetupItem = new Choice(label(("Gamepad Setup")), defaultOptions, 0, -3);

    private static Choice commandListItem = new Choice(label(("Command List")), defaultOptions, 0, -5);

    /**
     * This carries the same -10 as roomsButton (SEARCH).
     */
    private static Choice selectCourseItem = new Choice(label(("Select Course")), defaultOptions, 0, -10);

    /**
     * This one instance ends or pads most of the menu arrays below. Every slot refers to the same
     * object, so any state set on it shows in each of those menus.
     */
    private static Choice backItem = new Choice(label("Back"), defaultOptions, 0, -6);

    /**
     * The Set Defaults entries in controllerItems, gamepadItems and controlMenuItems carry the
     * same -1.
     */
    private static Choice backToMainMenuItem = new Choice(label("Back to Main Menu"), defaultOptions, 0, -1);

    private static Choice arcadeGameItem = new Choice(label(("ARCADE GAME")), defaultOptions, 0, 0);

    private static Choice bossBattleItem = new Choice(label(("BOSS BATTLE")), defaultOptions, 0, 14);

    private static Choice endingTheatreItem = new Choice(label(("ENDING THEATRE")), defaultOptions, 0, 17);

    private static Choice netPlayItem = new Choice(label(("NET PLAY")), defaultOptions, 0, 3);

    private static Choice twoPlayersItem = new Choice(label(("2 PLAYERS")), defaultOptions, 0, 1);

    private static Choice vsComputerItem = new Choice(label(("VS COMPUTER")), defaultOptions, 0, 10);

    private static Choice tutorialItem = new Choice(label(("TUTORIAL")), defaultOptions, 0, 8);

    private static Choice trainingItem = new Choice(label(("TRAINING")), defaultOptions, 0, 4);

    private static Choice optionsItem = new Choice(label(("OPTIONS")), defaultOptions, 0, 5);

    private static Choice journeyModeItem = new Choice(label(("JOURNEY MODE")), defaultOptions, 0, 9);

    /**
     * singlePlayerItem through player2SideItem run from -110 to -114 in declaration order.
     */
    private static Choice singlePlayerItem = new Choice(label(("SINGLE PLAYER")), defaultOptions, 0, -110);

    private static Choice multiPlayerItem = new Choice(label(("MULTI PLAYER")), defaultOptions, 0, -111);

    private static Choice bluetoothModeItem = new Choice(label(("BLUETOOTH MODE")), defaultOptions, 0, -112);

    private static Choice player1SideItem = new Choice(label(("PLAYER 1 SIDE")), defaultOptions, 0, -113);

    private static Choice player2SideItem = new Choice(label(("PLAYER 2 SIDE")), defaultOptions, 0, -114);

    private static Choice statusItem = new Choice(label(("Status")), statusOptions, statusOptions.length, 0);

    private static Choice frameRateItem = new Choice(label(("FrameRate")), frameRateOptions, 2, 0);

    protected static Choice frameDelayItem = new Choice(label(("Frame Delay")), frameDelayOptions, frameDelayOptions.length, 0);

    protected static Choice regionChoice = new Choice(label(("Region")), regionOptions, regionOptions.length, 0);

    protected static Choice flagItem = new Choice(label(("Flag")), defaultOptions, 0, 0);

    protected static Choice systemChoice = new Choice(label("System"), systemOptions, systemOptions.length, 0);

    protected static Choice winQuotesItem = new Choice(label(("WIN QUOTES")), defaultOptions, 0, -19);

    protected static Choice fightLogItem = new Choice(label(("FIGHT LOG")), defaultOptions, 0, -11);

    private static Choice resolutionItem = new Choice(label(("Resolution")), defaultOptions, 0, 0);

    private static Choice fullScreenItem = new Choice(label(("Full Screen")), toggleOptions, 2, 0);

    private static Choice languageItem = new Choice(label(("Language")), languageOptions, 4, 0);

    private static Choice basicsItem = new Choice(label(("BASICS")), defaultOptions, 0, -7);

    private static Choice leaderboardsItem = new Choice(label(("LEADERBOARDS")), defaultOptions, 0, -13);

    private static Choice continueJourneyItem = new Choice(label(("Continue Journey")), defaultOptions, 0, -82);

    private static Choice changeFighterItem = new Choice(label(("Create/Change Fighter")), defaultOptions, 0, -81);

    private static Choice statsButton = new Choice(label(("UPGRADES")), defaultOptions, 0, -83);

    private static Choice saveButton = new Choice(label(("__SAVE__")), defaultOptions, 0, -90);

    private static Choice endJourneyItem = new Choice(label(("End This Journey")), defaultOptions, 0, -80);

    private static Choice exitJourneyItem = new Choice(label(("Exit")), defaultOptions, 0, -89);

    private static Choice combosItem = new Choice(label(("COMBOS")), defaultOptions, 0, 13);

    private static Choice fighterTagItem = new Choice(label(("FighterTag")), nameLabels, 1, 0);

    private static Choice fighter1Button = new Choice(label(("Fighter 1")), (Label[])null, 0, 0);

    private static Choice fighter2Button = new Choice(label(("Fighter 2")), (Label[])null, 0, 0);

    protected static Choice opponentStateOption = new Choice(label(("Opponent State")), opponentStateOptions, opponentStateOptions.length, 0);

    private static Choice startingPositionOption = new Choice(label(("Starting Position")), startingPositionOptions, startingPositionOptions.length, 0);

    private static Choice speedOption = new Choice(label(("Starting Health")), startingHealthOptions, startingHealthOptions.length, 0);

    private static Choice comboTargetItem = new Choice(label(("Combo Target")), comboTargetOptions, comboTargetOptions.length, 0);

    protected static Choice stageChoice = new Choice(label(("Stage")), defaultOptions, 0, 0);

    /**
     * The value is written as an offset from -100. Here -100 + 310 gives 210, and the next two
     * items get 211 and 212.
     */
    private static Choice comboChallengeItem = new Choice(label("COMBO CHALLENGE"), defaultOptions, 0, -100 + 310);

    private static Choice recordComboItem = new Choice(label("RECORD A COMBO"), defaultOptions, 0, -100 + 311);

    private static Choice onlineCombosItem = new Choice(label("ONLINE COMBOS"), defaultOptions, 0, -100 + 312);

    /**
     * The value -11 is also used by fightLogItem, both Select Combo entries and
     * Customize.
     */
    private static Choice comboLogItem = new Choice(label("COMBO LOG"), defaultOptions, 0, -11);

    protected static Choice customQuotesItem = new Choice(label(("CUSTOM QUOTES")), toggleOptions, 2, 1);

    private static Vector itemQueue = new Vector();

    private static Choice[] menuItems,
            buttonList = new Choice[16], courseButtons,
            netplayItems, titleItems, pauseMenuItems, emptyItems, optionItems, createRoomItems, fightMenuItems, comboMenuItems, replayMenuItems, controllerItems, gamepadItems, leaderboardMenuItems;















    /**
     * Follows the same rule as the other final arrays: assigned once while the class initializes,
     * with contents that stay writable.
     */
    /**
     * menuOrderMap and menuIndexMap undo each other. For every i from 1 to 13,
     * menuOrderMap[menuIndexMap[i]] == i; for example, menuIndexMap[1] is 6 and menuOrderMap[6] is
     * 1. Positions 0 and 1 both map to 0, and menuIndexMap[0] is -1, so 0 has no position of its
     * own. Editing one table without the other breaks this pairing.
     */
    static final int[] menuOrderMap = {0, 0, 5, 6, 7, 8, 1, 2, 3, 4, 9, 10, 11, 12, 13};

    /**
     * This is the inverse of menuOrderMap for 1 to 13. It has 14 entries against menuOrderMap's
     * 15.
     */
    static final int[] menuIndexMap = {-1, 6, 7, 8, 9, 2, 3, 4, 5, 10, 11, 12, 13, 14};

    static Choice[] controlMenuItems,
            arcadeItems;


    private static Choice[] emptySlotItems,
            comboMenuItems2,
            fighterNameButtons = new Choice[10],
            comboButtons = new Choice[32];




    private static String labelStrings[] = new String[4];

    private static int[][] offeredRewards = new int[8][2];

    private static Product activeScreen = null;

    public static String hintText;

    public static float menuSpacing;

    private static Packet lobbyList;

    static String filterTags[];

    public static String filterString;

    public static int idleThreshold;

    static String fontName;

    static String background;

  private static int endingCharacter;

   private static String[][] comboNames;

    static Stats fighterSnapshot;

  static int[] statPoints;

    private static String pendingUpload;

    static String leaderboardKey;

    private static final String[] countryCodes;

    private static final String[] rankNames;

    static String[] dialogOptions;

    static Choice[] continueButtons;

    private static String[] infoLinesText;

    private static final int[] cursorIndexMap;

    //players options
    static final int[] fighterGridX;

    static final int[] fighterGridY;

    private static float[] paletteBuffer;

	public static String toastText;

    public static int toastTimer;

    public static int toastId;

    public static int toastStyle;

   public static String statusText;

    public static Vector shopLines;

    public static boolean coinsAwarded;

    static Vector flagEntries;

    public static boolean strictMode;
   public static int focusedButton;
  static int screenTicks;
  public static int selectTimer;
  public static int menuRow;
  private static Choice secretItem;
  private static Choice rateGameItem;
  private static Choice volumeItem;

    // used as MenuScreen.x by MatchView, TrainingHud, GameActivityBase and BattleAi
    public static int bgScrollX;
    public static int bgScrollY;
    public static int cardSide;
    public static float creditsScroll;
    public static int helpOffset = -1;
    public static int helpCount;
    public static Vector newsItems = new Vector();
    public static String rewardText = "";
    public static int rewardIcon;
    public static int rewardFlags;
    public static int rewardSound;
    public static String tickerText;
    public static float tickerX;
    public static float tickerWidth;
    public static int timeLeft = -1;
    public static Object touchTarget;
    public static int trainingSelection;
    public static int[] trainingValues = new int[6];
    public static int demoTimer;
    public static boolean demoLoop;
    public static Label[] sideNames = new Label[2];
    public static Label[] sideTitles = new Label[2];
    public static Label[] fighterTitles = new Label[10];
    public static int popupIndex = -1;
    public static int overlayDepth;
    public static boolean playbackMode;
    public static boolean comboChallenge;
    public static int dialogFighter = -1;

    // The choices the menu arrays below list. The training and combo menus find the dummy and
    // power settings by these label keys (trainingMenu.indexOf("Powers 1"), "Action 1",
    // "Action 2").
    private static final Label[] actionOptions = Label.internAll(new String[] { "0", "1", "2", "3" }, 4);
    private static final Label[] levelOptions = Label.internAll(new String[] { "1", "2", "3", "4" }, 4);
    private static Choice p1PowerChoice = new Choice(label("Powers 1"), levelOptions, 4, 0);
    private static Choice p2PowerChoice = new Choice(label("Powers 2"), levelOptions, 4, 0);
    private static Choice dummyActionChoice = new Choice(label("Action 1"), actionOptions, 4, 0);
    private static Choice dummyAction2Choice = new Choice(label("Action 2"), actionOptions, 4, 0);
    private static Choice dummyBlockChoice = new Choice(label("Block"), toggleOptions, 2, 0);
    private static Choice dummyTechChoice = new Choice(label("Tech"), toggleOptions, 2, 0);
    private static Choice dummyStanceChoice = new Choice(label("Stance"), opponentStateOptions, opponentStateOptions.length, 0);
    private static Choice dummyLevelChoice = new Choice(label("Level"), levelOptions, 4, 0);
    private static Choice controlModeItem = new Choice(label("Control Mode"), controlModeLabels, 2, 0);
    // create room: the names parse as the rounds to win (currentRoom.rounds)
    private static Choice roundSelect = new Choice(label("Rounds"), Label.internAll(new String[] { "1", "3", "5" }, 3), 3, 1);
    private static Choice modeSelect = new Choice(label("Mode"), controlModeLabels, 2, 0);
    private static Choice timeSelect = new Choice(label("Time"), Label.internAll(new String[] { "99", "60", "30" }, 3), 3, 0);
    private static Choice speedSelect = new Choice(label("Speed"), playbackSpeedOptions, 2, 0);
    private static Choice fighterSelect = new Choice(label("Fighter"), fighterNames, 0, 0);
    private static Choice roomExtraItem = new Choice(label("Boss Powers"), toggleOptions, 2, 0);
    private static Choice sharedSetupItem = new Choice(label("Side"), sideOptions, 2, 0);
    static {
        // Java runs static initializers in text order, so every Choice field declared above
        // already exists when these arrays take it. A field moved below this block would be
        // rejected as a forward reference. If it were reached through the class name instead, it
        // would be read as null.
        menuItems = new Choice[]{
            journeyModeItem,
            singlePlayerItem,
            multiPlayerItem,
            netPlayItem,
            trainingItem,
            tutorialItem,
            optionsItem,
            playerStatsItem,
            colorEditItem,
            creditsItem,
            extraContentItem,
            quitItem
        };
        // Course n carries 57 + n, so 1.BASIC OFFENSE gets 58 and 6.BLOCKING gets 63. The shared
        // backToMainMenuItem closes the list.
        courseButtons = new Choice[]{
            new Choice(label(("1.BASIC OFFENSE")), defaultOptions, 0, 58),
            new Choice(label(("2.BASIC DEFENSE")), defaultOptions, 0, 59),
            new Choice(label(("3.SPECIALS AND POWERS")), defaultOptions, 0, 60),
            new Choice(label(("4.COMBO SYSTEM")), defaultOptions, 0, 61),
            new Choice(label(("5.RECOVERY")), defaultOptions, 0, 62),
            new Choice(label(("6.BLOCKING")), defaultOptions, 0, 63),
            backToMainMenuItem
        };
        // This array has sixteen entries, the length of buttonList and of the first dimension of
        // menuBoxes. The repeated frameDelayItem and backItem slots are the same objects, not
        // copies.
        netplayItems = new Choice[]{
            new Choice(label(("RANKED MATCH")), defaultOptions, 0, -8),
            new Choice(label(("CREATE A ROOM")), defaultOptions, 0, -22),
            new Choice(label(("JOIN A ROOM")), defaultOptions, 0, -20),
            new Choice(label(("REPLAY CHANNEL")), defaultOptions, 0, -17),
            new Choice(label(("LEADERBOARDS")), defaultOptions, 0, -12),
            statusItem,
            fighterSelect,
            frameDelayItem,
            frameDelayItem,
            frameDelayItem,
            frameDelayItem,
            frameDelayItem,
            fightLogItem,
            backItem,
            backItem,
            backItem
        };
        // These run from -201 to -204 in list order.
        titleItems = new Choice[]{
            new Choice(label("Rematch"), defaultOptions, 0, -201),
            new Choice(label("Change Fighter"), defaultOptions, 0, -202),
            new Choice(label("End Versus Play"), defaultOptions, 0, -203),
            new Choice(label("Upload Last Match"), defaultOptions, 0, -204)
        };
        pauseMenuItems = new Choice[]{
            continueItem,
            gamepadSetupItem,
            commandListItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem
        };
        emptyItems = new Choice[0];
        optionItems = new Choice[]{
            fighterTagItem,
            gamepadSetupItem,
            sharedSetupItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem,
            backItem
        };
        createRoomItems = new Choice[]{
            createItem,
            roomNameItem,
            roundSelect,
            fighterSelect,
            modeSelect,
            timeSelect,
            speedSelect,
            roomExtraItem,
            roomPasswordItem,
            backItem
        };
        fightMenuItems = new Choice[]{
            continueItem,
            new Choice(label(("Restart Fight")), defaultOptions, 0, -2),
            commandListItem,
            fighter1Button,
            fighter2Button,
            dummyActionChoice,
            dummyAction2Choice,
            dummyBlockChoice,
            p1PowerChoice,
            p2PowerChoice,
            dummyTechChoice,
            dummyStanceChoice,
            sharedSetupItem,
            dummyLevelChoice,
            opponentStateOption,
            startingPositionOption,
            speedOption,
            stageChoice,
            comboTargetItem,
            controlModeItem,
            gamepadSetupItem,
            backToMainMenuItem
        };
        comboMenuItems = new Choice[]{
            new Choice(label(("RECORD A COMBO")), defaultOptions, 0, -4),
            new Choice(label(("Select Combo")), defaultOptions, 0, -11),
            opponentStateOption,
            startingPositionOption,
            speedOption,
            comboTargetItem,
            fighter1Button,
            fighter2Button,
            p1PowerChoice,
            p2PowerChoice,
            controlModeItem,
            gamepadSetupItem,
            commandListItem,
            backToMainMenuItem
        };
        replayMenuItems = new Choice[]{
            continueItem,
            new Choice(label("Select Combo"), defaultOptions, 0, -11),
            commandListItem,
            stageChoice,
            controlModeItem,
            gamepadSetupItem,
            backItem
        };
        controllerItems = new Choice[]{
            new Choice(label("Customize"), defaultOptions, 0, -11),
            new Choice(label("Set Defaults"), defaultOptions, 0, -1),
            backItem
        };
        gamepadItems = new Choice[]{
            new Choice(label("Type"), typeOptions, 2, 15),
            new Choice(label("Button Size"), presetItems, 18, 15),
            new Choice(label("Pad Size"), presetItems, 18, 15),
            new Choice(label("Opacity"), opacityOptions, 7, 3),
            new Choice(label("Set Defaults"), defaultOptions, 0, -1),
            backItem
        };
        // These run from -301 to -303, followed by the shared backItem.
        leaderboardMenuItems = new Choice[]{
            new Choice(label("ACHIEVEMENTS"), defaultOptions, 0, -301),
            new Choice(label("LEADERBOARDS (RANKED)"), defaultOptions, 0, -302),
            new Choice(label("LEADERBOARDS (ETERNAL)"), defaultOptions, 0, -303),
            backItem
        };
        controlMenuItems = new Choice[]{
            new Choice(label("Side"), sideOptions, 2, 0),
            new Choice(label("Controller"), defaultOptions, 2, 0),
            new Choice(label("Walk Left"), walkLeftKeyOptions, 1, 0),
            new Choice(label("Walk Right"), walkRightKeyOptions, 1, 0),
            new Choice(label("Jump"), jumpKeyOptions, 1, 0),
            new Choice(label("Crouch"), crouchKeyOptions, 1, 0),
            new Choice(label("SL (Slash)"), slashKeyOptions, 1, 0),
            new Choice(label("BS (Big Slash)"), bigSlashKeyOptions, 1, 0),
            new Choice(label("K  (Kick)"), kickKeyOptions, 1, 0),
            new Choice(label("PW (Throw)"), throwKeyOptions, 1, 0),
            new Choice(label("SL+BS (Recovery)"), recoveryKeyOptions, 1, 0),
            new Choice(label("SL+K (Block)"), blockKeyOptions, 1, 0),
            new Choice(label("BS+PW (Meditate)"), meditateKeyOptions, 1, 0),
            new Choice(label("Pause/Menu"), menuKeyOptions, 1, 0),
            new Choice(label("Chat/Options"), chatKeyOptions, 1, 0),
            new Choice(label("DETECT CONTROLLERS"), defaultOptions, 0, -2),
            new Choice(label("Set Defaults"), defaultOptions, 0, -1), backItem
        };
        // Reward label k carries -71 - k, running from -71 for SMENU_REWARDS0 to -75 for
        // SMENU_REWARDS4.
        arcadeItems = new Choice[]{
            new Choice(label("SMENU_REWARDS0"), defaultOptions, 0, -71),
            new Choice(label("SMENU_REWARDS1"), defaultOptions, 0, -72),
            new Choice(label("SMENU_REWARDS2"), defaultOptions, 0, -73),
            new Choice(label("SMENU_REWARDS3"), defaultOptions, 0, -74),
            new Choice(label("SMENU_REWARDS4"), defaultOptions, 0, -75),};
        // Slot n carries 109 + n, running from 110 for slot 1 to 114 for slot 5.
        emptySlotItems = new Choice[]{
            new Choice(label("1. <EMPTY SLOT>"), defaultOptions, 0, 110),
            new Choice(label("2. <EMPTY SLOT>"), defaultOptions, 0, 111),
            new Choice(label("3. <EMPTY SLOT>"), defaultOptions, 0, 112),
            new Choice(label("4. <EMPTY SLOT>"), defaultOptions, 0, 113),
            new Choice(label("5. <EMPTY SLOT>"), defaultOptions, 0, 114),
            backItem
        };
        comboMenuItems2 = new Choice[]{
            comboChallengeItem,
            recordComboItem,
            onlineCombosItem,
            comboLogItem,
            backItem
        };

        // These assignments run after all the menu arrays are built, as the last step of
        // initializing this class.
        hintText = "";
        menuSpacing = 320.0F;
        lobbyList = new Packet();
        filterTags = new String[16];
        filterString = "";
        idleThreshold = 6400;
        fontName = "tile";
        background = "splash";
        endingCharacter = -1;
        comboNames = new String[10][10];
        fighterSnapshot = new Stats();
        statPoints = new int[6];
        pendingUpload = "";
        leaderboardKey = "";
        // There are three strings of two-letter codes, the same number as the entries in rankNames
        // below. Every code, the last one included, is followed by a comma. A new code needs its
        // own trailing comma to keep that form.
        countryCodes = new String[]{"US,BR,CA,ZZ,AR,ZA,MX,PY,DO,SV,PE,PA,CR,CO,BO,",
                "DE,PL,FR,IT,RU,GR,PT,AE,SK,GB,CZ,SE,SA,RS,CH,IL,RO,IE,HU,ES,BG,NO,TR,BE,EG,NL,",
                "JP,AZ,KR,CN,TW,TH,AU,MY,MM,PK,VN,PH,SG,IN,IR,IQ,ID,NZ,HK,KH,"};
        rankNames = new String[]{
            "US", "EU", "AS"
        };
        dialogOptions = new String[32];
        continueButtons = new Choice[16];
        infoLinesText = new String[8];
        // cursorIndexMap holds each of 0 to 9 once. Taking fighter indices in its order visits the
        // fighterGridX and fighterGridY cells row by row, left to right. Index 7 is (0,0), 0 is
        // (1,0), 1 is (0,1) and 2 is (1,1), ending with 9 at (1,4).
        cursorIndexMap = new int[]{7, 0, 1, 2, 3, 4, 5, 6, 8, 9};
        // With fighterGridY, this places ten fighters on two columns and five rows, and each cell
        // is used exactly once. The ten entries match the ten slots of the fighter arrays above.
        fighterGridX = new int[]{1, 0, 1, 0, 1, 0, 1, 0, 0, 1};
        fighterGridY = new int[]{0, 1, 1, 2, 2, 3, 3, 0, 4, 4};
        paletteBuffer = new float[8];
        toastText = "";
        toastTimer = 0;
        toastId = 0;
        toastStyle = 0;
        statusText = "";
        shopLines = new Vector();
        coinsAwarded = true;
        // 100 is only the initial capacity; the Vector grows past 100 entries when needed.
        flagEntries = new Vector(100);
    }

    public static void labelFreeSlot() {
        profile.currentSave.reset();
        int i = 0;
        // Expects the current save to be one of the five slots. The label shows that slot's
        // position counted from 1.
        while (i < 5 && profile.savedPlayers[i] != profile.currentSave) {
            i++;
        }
        emptySlotItems[i].value = label(String.format(localize("%d. <EMPTY SLOT>"), new Object[]{i + 1}));
    }

    public static void toggleMute() {
        // Names are stored as ":name:" entries, so matching the colons keeps "bob" from matching
        // inside ":bobby:".
        String gamer = ":" + currentTitle + ":";
        if (GameClient.localPlayer.muted.contains(gamer)) {
            GameClient.localPlayer.muted = GameClient.localPlayer.muted.replace(gamer, "");
        } else if (countChar(GameClient.localPlayer.muted, ':') / 2 >= 10) {
            startDialog(String.format(localize("YOU CAN'T MUTE\rMORE THAN %d GAMERS!"), new Object[]{Integer.valueOf(10)}), 10, 0);
            return;
        } else {
            GameClient.localPlayer.muted += gamer;
        }
        if (GameClient.roomMode == 0) {
            loadOptionList();
        } else {
            loadRooms((Packet) null);
        }
    }

    // Letter grade, with its colour code, for a rating value
    private static String ratingLabel(int p) {
        String t = "";
        // The result is a colour code followed by a grade. For example, 62 gives "&3B-", and
        // anything of 160 or more gives "&2S".
        if (p < 35) {
            t = t + "&9D";
        } else if (p < 45) {
            t = t + "&4C-";
        } else if (p < 50) {
            t = t + "&4C";
        } else if (p < 60) {
            t = t + "&4C+";
        } else if (p < 65) {
            t = t + "&3B-";
        } else if (p < 70) {
            t = t + "&3B";
        } else if (p < 85) {
            t = t + "&8B+";
        } else if (p < 100) {
            t = t + "&8A-";
        } else if (p < 130) {
            t = t + "&1A";
        } else if (p < 160) {
            t = t + "&1A+";
        } else {
            t = t + "&2S";
        }
        return t;
    }

    private static void highlightSlot(int i) {
        // The slot that matches opponentIndex is drawn in position 2, and the others at their own
        // index. For example, x = 2*80+7 = 167.
        Sprite.define(i + 32, (opponentIndex == i ? 2 : i) * 80 + 7, 280, 75, 80, 35, 37, 3, 0).glowRadius = 0.45f;
        Sprite.script(i + 32, "SetAlpha(0) ( SetAlpha(+0.05) Q)20 :L1 Q If state(1) >>L1 SetAlpha(1) ( SetAlpha(-0.05) Q)20 ...");
        refreshFighterSlot(i, false);
    }

    public static void onLevelUp() {
        MatchState.levelText = String.format(localize("LEVEL %d"), new Object[]{Integer.valueOf(profile.currentSave.level)});
        // Integer division gives one reward row per 20 levels. For example, levels 40 to 59 all
        // give id 1.
        int id = (profile.currentSave.level / 20) - 1;
        if (id >= 0 && id < levelRewards.length) {
            int colorIdx = levelRewards[id][0];
            int paletteIdx = levelRewards[id][1];
            toastText = "";
            // Unlocks every item whose level has been reached. If several unlock at once, the
            // toast shows the last one.
            for (int i = 0; i < unlockLevels.length; i++) {
                int hintLvl = unlockLevels[i];
                if (hintLvl > 0 && profile.currentSave.level >= hintLvl && !isUnlocked(i)) {
                    unlockedCharacters[i] = 1;
                    toastText = formatText("%s Unlocked!", unlockKinds[i]).replace("%s", unlockNames[i]).toUpperCase();
                    toastTimer = 28;
                    toastId = i + 210;
                    toastStyle = 0;
                    readShort();
                    if (i == 8) {
                        trackEvent(null, 1, paletteIdx);
                    }
                }
            }
            // A colour reward only sets the toast when no unlock already claimed it this level.
            if (paletteIdx > 0 && colorLevels[colorIdx] < paletteIdx) {
                colorLevels[colorIdx] = paletteIdx;
                if (toastText.length() == 0) {
                    toastText = localize("&1%s&5 Color Unlocked!").replace("%s", tierNames[paletteIdx].name);
                    toastId = colorIdx + 210;
                    toastTimer = 28;
                    toastStyle = BattleEngine.paletteDrawMode(profile.playerSide ^ 1, 0);
                }
            }
        } else {
            toastText = localize("New Color Obtained!");
            toastId = profile.fighters[opponentIndex] + 210;
            toastTimer = 14;
            toastStyle = 5120;
        }
        // The flag is cleared before saving, so the stored state no longer holds a pending
        // level-up.
        profile.currentSave.pendingLevelUp = 0;
        saveConfig();
    }

    private static void updateSlotLabel(int slot) {
        int fighter = profile.fighters[slot];
        slotConfigs[slot].customColor = heroes[slot].pressState;
        if (!isUnlocked(fighter)) {
            // For a locked fighter, the label sprite (slot*2+40) is only selected, and no colour
            // label is built.
            Sprite.hide((slot * 2) + 40);
            return;
        }
        String colorName;
        if (slotConfigs[slot].palette > 0) {
            colorName = tierNames[slotConfigs[slot].palette].name;
            if (colorName.contains(" ")) {
                // Keeps only the first word of the palette name. 32 is the space character.
                colorName = colorName.substring(0, colorName.indexOf(32, 0));
            }
        } else if (slotConfigs[slot].customColor > 0) {
            colorName = String.format(localize("Custom %d"), new Object[]{Integer.valueOf(slotConfigs[slot].customColor)});
            comboPosition = 0;
            loadCustomColors(slot);
        } else {
            // Colour indices are 0-based but shown from 1.
            colorName = String.format(localize("Color %d"), new Object[]{Integer.valueOf(profile.colorIndices[slot] + 1)});
        }
        Sprite s = createMenu((slot * 2) + 40, colorName, GameEngine.colorYellow, 130, 110, false, 3);
        s.glowRadius = 0.0f;
    }

    // Counts down; at 860 the pending link is opened, at 0 the next match is picked
    public static void tickUpload() {
        // The countdown only advances while nothing is paused, no dialog is open and no message is
        // showing.
        if (focusedIndex > 0 && !GameState.paused && activeDialog == null && GameState.message == null) {
            // after the play time, the rate prompt (or the server's info list) comes first
            if (canShowRatePrompt())
                return;
            focusedIndex--;
            if (focusedIndex == 860) {
                if (pendingUpload.length() > 0) {
                    if (pendingUpload.startsWith("http")) {
                        display.openUrl(pendingUpload);
                    } else {
                        display.openLocal(pendingUpload);
                    }
                    // Opened links are added to filterString, separated by "|".
                    filterString += "|" + pendingUpload;
                    // and are no longer pending: the next visit's idle tick goes on to the info lines
                    pendingUpload = "";
                    return;
                }
                loadConfig(false);
                return;
            } else if (focusedIndex == 0) {
                // Set to -1 so later calls skip the countdown until it is armed again.
                focusedIndex = -1;
                if (!skipNextMatch) {
                    startNextMatch();
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    private static void loadCustomColors(int i) {
        // the side's custom colour as the select screen's colour button set it (pressState)
        slotConfigs[i].customColor = heroes[i].colorSlot = heroes[i].pressState;
        // customColor is 1-based, and 0 means no custom colour.
        comboMoves = profile.customColors[profile.fighters[i]][slotConfigs[i].customColor - 1];
        // the colour edit's bars show these values (trainingValues) and its row (trainingSelection)
        trainingValues = comboMoves;
        float[] colors = profile.slotColors[i];
        scaleParams(colors, comboMoves, 0);
        // The fighter sprite id is slot*10 + 10 + fighter. The draw mode carries the slot in steps
        // of 256.
        if (Sprite.isActive((i * 10) + 10 + profile.fighters[i])) {
            Sprite.sprites[(i * 10) + 10 + profile.fighters[i]].drawMode = (i * 256) + 5120;
            Sprite.sprites[(i * 10) + 10 + profile.fighters[i]].colorOverride = colors;
        }
        // Sprites 2 and 3 share one colour array. Only sprite 2's activity is checked before both
        // are changed.
        if (Sprite.isActive(2)) {
            Sprite.sprites[2].drawMode = (i * 256) + 5120;
            Sprite.sprites[2].colorOverride = colors;
            Sprite.sprites[3].drawMode = (i * 256) + 6400;
            Sprite.sprites[3].colorOverride = colors;
        }
    }

    public static void buildFlagList() {
        // The trailing comma makes "US" match only a whole code inside the comma-separated groups.
        String flag = GameClient.countryCode.toUpperCase() + ",";
        flagEntries.setSize(0);
        for (int i = 0; i < countryCodes.length; i++) {
            // Only the first group that holds the player's code is recorded, and only while no
            // group is set yet.
            if (GameEngine.showWatermark && countryCodes[i].contains(flag) && GameClient.localPlayer.flagGroup < 0) {
                GameClient.localPlayer.flagGroup = i;
                regionChoice.selected = i;
            }
            StringTokenizer st = new StringTokenizer(countryCodes[i], ",");
            while (st.hasMoreTokens()) {
                Label lab = new Label();
                String code = st.nextToken();
                // The player's own code is left out here and inserted at index 0, so it is listed
                // first and selected.
                if (!flag.startsWith(code)) {
                    lab.name = "flags/" + code.toLowerCase();
                    lab.alias = lab.name;
                    flagEntries.add(lab);
                }
            }
        }
        Label current = new Label();
        current.name = "flags/" + GameClient.countryCode.toLowerCase();
        current.alias = current.name;
        flagEntries.insertElementAt(current, 0);
        flagItem.options = new Label[flagEntries.size()];
        flagEntries.toArray(flagItem.options);
        flagItem.sizes = new int[flagEntries.size()];
        flagItem.first = flagEntries.size();
        flagItem.visibleCount = flagItem.first;
        flagItem.selected = 0;
    }

    private static void confirmRevert(int i) {
        // A save ahead of its save point needs confirmation before reverting. Otherwise it is
        // restored at once.
        if (profile.currentSave.diff(profile.currentSave.savePoint) > 0) {
            dialogOptions[0] = "&1" + localize("REVERT") + " &4" + String.format(localize("LEVEL %d"), new Object[]{Integer.valueOf(profile.currentSave.savePoint.level)});
            dialogOptions[1] = localize("Cancel");
            startList(localize("Your stats will be reverted back\rto the last save point. Will you exit?"), dialogOptions, 2, 1990, 1, 50);
            return;
        }
        profile.currentSave.revert();
        profile.currentSave.pendingLevelUp = 0;
        profile.levelProgress = 0.0f;
        profile.levelProgressShown = 0.0f;
        ScriptLoader.saveConfig();
        enterScreen(i);
    }

    private static void cycleSelection(int s) {
        if (s < 0) {
            // Selection wraps around both ends. With s = 0 only the preview sprite is refreshed.
            profile.portraitIndex += s;
            if (profile.portraitIndex < 0) {
                profile.portraitIndex = Portraits.count - 1;
            }
            Sprite.hide(27);
        } else if (s > 0) {
            profile.portraitIndex += s;
            if (profile.portraitIndex >= Portraits.count) {
                profile.portraitIndex = 0;
            }
            Sprite.hide(27);
        }
        int st = hintOrder[profile.portraitIndex];
        // The sheet has 4 cells of 256x96 per row. For example, st=5 gives srcX 256 and srcY 96.
        Sprite.sprites[31].frames[0].left = (st & 3) * 256;
        Sprite.sprites[31].frames[0].top = (st / 4) * 96;
        Sprite.sprites[31].label = Portraits.names[profile.portraitIndex];
        Sprite.sprites[31].labelX = -50.0f;
        Sprite.sprites[31].labelY = 10.0f;
    }

    public static boolean canShowRatePrompt() {
        // A negative count turns the prompt off for good.
        if (profile.ratePromptCount < 0) {
            return false;
        }
        int nominal;
        if (GameEngine.hasOption("B")) {
            nominal = 600;
        } else {
            // The low 15 bits count earlier prompts, n. The threshold is (2n+7)*3600, so n=0 gives
            // 25200 and n=1 gives 32400.
            nominal = (((profile.ratePromptCount & 32767) * 2) + 7) * 60 * 60;
        }
        if (playTime > nominal && countdown <= 0) {
            if (infoText != null) {
                if (Product.totalCredits() >= 2) {
                    // With at least 2 credits, the prompt is turned off permanently instead of
                    // shown.
                    profile.ratePromptCount = -1;
                    return false;
                }
                startList(infoText, infoLinesText, lineCount, lineX, lineY, 30);
                profile.ratePromptCount++;
                playTime = 0;
                return true;
            } else if (!(GameClient.updateUrl.length() <= 5 || (profile.ratePromptCount & 32768) != 0)) {
                startDialog(localize("Are you enjoying Norvovia?\rPlease rate us to support our development."), 400, 0, 50);
                profile.ratePromptCount++;
                playTime = 0;
                return true;
            }
        }
        return false;
    }

    public static void showUploadDialog() {
        dialogOptions[0] = "&1" + localize("YES");
        dialogOptions[1] = "&2" + localize("SAVE");
        dialogOptions[2] = "&4" + localize("NO");
        startList(localize("Upload this combo?"), dialogOptions, 3, 1900, 2, 15);
    }

	static int handlePointer(float pointerX, float pointerY, int action) {
		// -1000 means no button was resolved. 128 is the common return for input this method
		// consumed itself.
		int buttonId = -1000;

		// menuCursor is set to 20 or 100 after an upgrade pick (the -71 to -76 case), and while it
		// is positive every pointer event is ignored. Taps are also ignored on the opponent's side
		// unless a coordinate is negative.
		if (activeMenu == null || activeSide == opponentIndex && pointerX >= 0 && pointerY >= 0 || menuCursor > 0) {
			return 128;
		}
		if (handleHotspotClick(pointerX, pointerY, true)) {
			return 128;
		}
		int direction = 1;

		// Step values when clicking MatchView
		if (leftPanel != null && action == 0) {
			// Check left button
			boolean isLeft = leftPanel.containsPoint(pointerX, pointerY);
			if (!isLeft && rightPanel != null) {
				// Check right button
				isLeft = rightPanel.containsPoint(pointerX, pointerY);
				direction = -1;
			}
			if (!isLeft) {
				buttonId = activeMenu.handleInput(pointerX, pointerY, 0);
			}
			Choice item = activeMenu.itemAt(activeMenu.selectedIndex);
			if (isLeft || buttonId != 128) {
				// Check for left button and locked item
				if (!isLeft || isLeft && item.first > 0) {
					// This passes 1 for the right arrow, 0 for the left arrow and -1 for a list
					// tap.
					setupChoiceButtons(item, isLeft ? (direction < 0 ? 1 : 0) : -1);
					playSound(24);
				}
			}
			if (isLeft) {
				if (!GameEngine.isTouch && direction < 0) {
					BattleEngine.handleKeyInput(27, 0);
				} else if (screenState == 1) {
					buttonId = fallbackSelection;
					// Setting action to -1 keeps the per-screen handlers below from treating an
					// arrow press as a tap on a row, which is action 0.
					action = -1;
				} else {
					buttonId = activeMenu.stepMenuValue(direction);
					action = -1;
				}
				playSound(24);
			}

		} else {
			// Handle input normally
			buttonId = activeMenu.handleInput(pointerX, pointerY, action);
			// Handle back button
			if (buttonId == -102) {
				BattleEngine.handleKeyInput(27, 0);
				return 128;
			}
		}

		// Handle specific button actions
		switch (screenState) {
		// On screen 11, actions above 4 update the focused name first, then fall through to the
		// shared touch handler.
		case 11:
			if (action > 4) {
				updateFocusedName();
			}
			// falls through
		case 35:
		case 36:
		case 20:
		case 14:
		case 1:
			if (handleMenuSelection(pointerX, pointerY, action, buttonId) == 128) {
				return 128;
			}
			break;
		case 13:
		case 37:
		case 15:
		case 19:
		case 23:
		case 32:
		case 30:
		case 21:
		case 29:
		case 22:
		case 7:
		case 9:
		case 8:
			switch (buttonId) {
			case -715:
			case -714:
			case -713:
			case -712:
			case -711:
			case -710:
			case -709:
			case -708:
			case -707:
			case -706:
			case -705:
			case -704:
			case -703:
			case -702:
			case -701:
			case -700:
				// Add the picked tag to the filter once
				lastTag = filterTags[-buttonId - 700];
				if (!filterString.contains(lastTag)) {
					filterString = filterString + "|" + lastTag;
				}
				tagAdded = true;
				enterScreen(100);
				return buttonId;
			case -93:
			case -92:
			case -91:
				// The price is checked before anything is charged. -91 to -93 become purchase
				// types 1 to 3.
				if (state.coins < retryMedals) {
					showNotEnoughMedals(21);
					return buttonId;
				} else {
					state.coins -= (float) retryMedals;
				}
				state.purchaseType = -buttonId - 90;
				if (state.continues > 0) {
					state.continues--;
				}
				saveGame();
				enterScreen(2);
				return buttonId;
			case -90:
				// first drops to -1 once saved, so a second press only plays the refusal sound.
				if (saveButton.first < 0) {
					playSound(55);
				} else {
					// Free saves are spent first, and 1000 medals are charged only when none are
					// left.
					if (state.fighter.gold > 0 || state.coins >= 1000) {
						playSound(28);
						if (state.fighter.gold > 0) {
							state.fighter.gold--;
						} else {
							state.coins -= 1000;
						}
						state.fighter.status = 0;
						state.fighter.commit();
						state.needsSave = 1;
						saveGame();
						saveButton.first = -1;
						// The subtitle reads "N Saves Left" above one, "1 Save Left" at one, and
						// is empty at zero.
						saveButton.caption = state.fighter.gold > 1 ? String.format(localize("%d Saves Left"),
								new Object[]{Integer.valueOf(state.fighter.gold)}) : state.fighter.gold == 1 ? localize(
										"1 Save Left") : "";
								saveButton.value.alias = localize("SAVED");
								display.submitScore(1, state.fighter.score);
								refreshScreen();
					} else {
						showNotEnoughMedals(23);
					}
				}
				return buttonId;
			case -89:
				confirmRevert(23);
				return buttonId;
			case -88:
				setSubtitle(Product.ultimateUnlock, "");
				return buttonId;
			case -87:
				mainMenu.layoutReady = 23;
				enterScreen(34);
				return buttonId;
			case -86:

				if (state.mode == 1041) {
					// The price is 1500 above level 1200 and 1000 otherwise. Banked medals are
					// halved, so 800 becomes 400.
					float cost = state.fighter.level > 1200 ? 1500 : 1000;
					if (state.coins < cost) {
						showNotEnoughMedals(21);
						return buttonId;
					} else {
						state.coins -= cost;
					}
					state.bankedMedals /= 2f;
					state.purchaseType = 1;
					saveGame();
					enterScreen(3);
				} else {
					state.continues--;
					enterScreen(3);
				}
				return buttonId;
			case -85:
				state.arcadeWins = 0;
				saveGame();
				enterScreen(18);
				return buttonId;
			case -84:

				if (state.mode == 1041) {
					// 2500 medals buy a full restore: banked medals return to the purse and the
					// active fighter refills to 100. A pending boss is cancelled in exchange for
					// one stat point.
					if (state.coins < 2500) {
						showNotEnoughMedals(screenState);
						return buttonId;
					} else {
						state.coins -= 2500;
					}
					state.coins += state.bankedMedals;
					state.bankedMedals = 0;
					heroes[activePlayer].life = 100;
					heroes[activePlayer].hitCount = 0;
					heroes[activePlayer].power = 100;
					heroes[activePlayer].stamina = 100;
					if (state.fighter.bossId > 0) {
						state.fighter.bossId = 0;
						state.fighter.bossFlag = 0;
						state.fighter.values[randomRange(0, 3)]++;
						playSound(20);
					}
					state.fighter.vitality = 100;
					state.fighter.status = 0;
					state.fighter.commit();
					saveGame();
					enterScreen(23);
				} else {
					if (state.coins < continueMedals) {
						showNotEnoughMedals(21);
						return buttonId;
					} else {
						state.coins -= (float) continueMedals;
					}
					// This sets one bit per unlocked opponent character, so character 5 sets 0x20.
					// Java masks the shift count to 5 bits, so character ids must stay below 32 or
					// they reuse a low bit.
					state.arcadeWins |= 1 << state.characters[opponentIndex]; 
					saveGame();
					enterScreen(2);
				}
				return buttonId;
			case -83:
				enterScreen(33);
				return buttonId;
			case -82:
				opponentIndex = activePlayer ^ 1;
				// A boss row applies only on every 20th level. Level 60 reads soulEaterRows[2],
				// and only a row whose [3] is 1 starts a fight, against the id in [1].
				if (state.fighter.level / 20 - 1 >= 0 && state.fighter.level / 20 - 1 < soulEaterRows.length &&
						state.fighter.level % 20 == 0 && soulEaterRows[state.fighter.level / 20 - 1][3] == 1) {
					state.fighter.bossId = state.fighter.level / 20 - 1 < soulEaterRows.length ? soulEaterRows[state.fighter.level / 20 - 1][1] : 0;
					state.fighter.bossFlag = 1;
					startDialog(localize("Are you ready to fight a &1SOUL EATER&7?\rIf you lose this match you will never\ruse your character again!"), 1970, 1, 30);
				} else {
					state.fighter.bossId = 0;
					state.fighter.bossFlag = 0;
					enterScreen(3);
				}
				return buttonId;
			case -81:
				enterScreen(32);
				return buttonId;
			case -80:
				state.bankedMedals = 0;
				enterScreen(18);
				return buttonId;
			case -76:
			case -75:
			case -74:
			case -73:
			case -72:
			case -71:
				int[] current = offeredRewards[-buttonId - 71];
				menuCursor = fastMode ? 20 : 100;
				if (current[0] == 106) {
					playSound(39);
					rollRewardItems();
					return 128;
				} else if (current[0] == 115) {
					// Only the first profile using the opponent's character gets its palette
					// reset. Entries 0 to 5 come from defaultStats, and 6 and 7 are fixed at 1 and
					// 0.
					for (int i = 0; i < 5; i++) {
						PlayerState state = GameState.state.profiles[i];
						if (state != null && state.characterId == GameState.state.characters[opponentIndex]) {
							for (int j = 0; j < 6; j++) {
								state.palette[j] = statPoints[j];
							}
							state.palette[6] = 1;
							state.palette[7] = 0;
							break;
						}
					}
				}
				else if (applyUpgrade(current[0], current[1]) < 0
						&& arcadeItems[-buttonId - 71].caption.length() == 0) {
					arcadeItems[-buttonId - 71].caption = localize("Reached MAX");
					arcadeItems[-buttonId - 71].value.alias = localize("Skip && Continue");
					playSound(55);
					return buttonId;
				}
				state.fighter.bossId = 0;
				state.fighter.bossFlag = 0;
				state.fighter.status = 0;
				// The profile is committed only up to level 101, but match state is always
				// updated.
				if (state.fighter.level <= 101) {
					state.fighter.commit();
				}
				saveGame();
				// Auto-levelup
				if (fastMode && debugMode) {
					rollRewardItems();
					state.fighter.level += 20;
					state.fighter.totalPoints += 400;
					state.fighter.score += 400;
					onLevelUp();
					playSound(26);
					return buttonId;
				}
				toastText = "";
				toastId = 0;
				// Above level 1200, an upgrade pick other than a palette reset offers to store the
				// colour in one of three custom slots.
				if (state.fighter.level > 1200 && current[0] != 115) {
					dialogOptions[0] = localize("NO");
					dialogOptions[1] = "&1"+String.format(localize("Custom %d"), 1);
					dialogOptions[2] = "&2"+String.format(localize("Custom %d"), 2);
					dialogOptions[3] = "&3"+String.format(localize("Custom %d"), 3);
					startList(localize("Save this color?"), dialogOptions, 4, 5000, 0, 20);
				} else {
					enterScreen(23);
				}
				return buttonId;
			case -25 :
				resetFighters();
				if( hasEmail)
					GameClient.startConnect(userName, authToken, "PUSH|0");
				return buttonId;
			case -22 :
				if( nameFields[0].alias.equals(nameFields[0].name) ) {
					// The default room name is the user name, or "ROOM" if the name is shorter
					// than 3 characters, plus the rank name. A negative rank uses rankNames[0].
					nameFields[0].alias = (userName.length() < 3 ? localize("ROOM") : userName)
							+ " " + rankNames[ GameClient.localPlayer.rank < 0 ? 0 : GameClient.localPlayer.rank];
				}
				// An alias equal to its name is the untouched placeholder, so it is cleared before
				// editing.
				if( passwordFields[0].alias.equals(passwordFields[0].name)) {
					passwordFields[0].alias = "";
				}
				backMenu.setItems(36, emptyItems, 0);
				enterScreen(37);
				return buttonId;
			case -21 :
				likeProfile();
				likeMatchItem.first = -2;
				return buttonId;
			case -20 :
				mainMenu2.itemCount = 0;
				buttonList[mainMenu2.itemCount++] = roomsButton;
				buttonList[mainMenu2.itemCount++] = fighterSelect;
				buttonList[mainMenu2.itemCount++] = joinRoomItem;
				buttonList[mainMenu2.itemCount++] = backItem;
				mainMenu2.setItems(20, buttonList, mainMenu2.itemCount);
				mainMenu2.title = label("JOIN A ROOM");
				mainMenu2.layoutReady = 15;
				backMenu.setItems(36, emptyItems, 0);
				enterScreen(20);
				return buttonId;
			case -19:
				setFighterList(1, 250, label("WIN QUOTES"));
				comboButtons[0] = customQuotesItem;
				mainMenu2.layoutReady = 15;
				return buttonId;
			case -18 : 
				if( display.isSignedIn()) {
					playerStatsItem.first = 0;
					playerStatsMenu.setItems(29, leaderboardMenuItems, leaderboardMenuItems.length);
					enterScreen(29);
				}
				else {
					playerStatsItem.first = -1;
					playSound(55);
				}
				return buttonId;
			case -17:
				enterScreen(31);
				return buttonId;
			case -16 : 
				resetSelection();
				// the replay plays again from its first frame, the match from its first round
				GameClient.replayBlock.reset();
				BattleEngine.resetRound();
				enterScreen(0);
				return buttonId;
			case -15 :
				enterScreen(25);
				return buttonId;
			case -13:
				sendRequest("LB|J");
				return buttonId;
			case -12:
				sendRequest("LB|TOP;0");
				return buttonId;
			case -11:
				enterScreen(28);
				return buttonId;
			case -10:
				enterScreen(19);
				return buttonId;
			case -9:
				activePlayer = 0;
				opponentIndex = -1;
				activeSide = 0;
				state.mode = 6; 
				matchPhase = 0;
				GameClient.errorText = null;
				GameClient.roomMode = 1;
				currentRoom = new MatchSetup();
				currentRoom.filter = nameFields[0].alias;
				// The password is empty when its field was left untouched or blank. Any password
				// forces mode 0.
				currentRoom.key = passwordFields[0].name.equals(passwordFields[0].alias) || passwordFields[0].alias.length() == 0 ? "" 
					: normalizeName(passwordFields[0].alias);
				if (currentRoom.key.length() > 0) {
					modeSelect.selected = 0;
				}
				// The selected round option's name must parse as an integer, or parseInt throws.
				currentRoom.rounds = Integer.parseInt(roundSelect.options[roundSelect.selected].name);
				currentRoom.mode = modeSelect.selected;
				currentRoom.players[0] = GameClient.localPlayer;
				currentRoom.time = timeSelect.selected;
				currentRoom.speed = speedSelect.selected;
				currentRoom.timeLimit = timeSelect.selected;
				currentRoom.regionCode = GameClient.countryCode.toLowerCase();
				GameClient.localPlayer.fighterId = fighterIds[fighterSelect.selected];
				GameClient.startCreateRoom(userName, authToken, currentRoom.encode(false));
				return buttonId;
			case -8:
				activePlayer = 0;
				opponentIndex = -1;
				activeSide = 0;
				state.mode = 6;
				matchPhase = 0;
				GameClient.errorText = null;
				GameClient.roomMode = 0;
				enterScreen(11);
				return buttonId;
			case -7:
				// Index 0 yields 0, and any other row stores its fighter id plus one. Row 2 gives
				// fighterIds[1] + 1.
				pageOffset = (activeMenu.selectedIndex > 0 ? fighterIds[activeMenu.selectedIndex-1] + 1 : 0);
				enterScreen(10);
				return buttonId;
			case -6:
				if (screenState == 13 || screenState == 21 || screenState == 23) {
					if (state.mode == 4096) {
						enterScreen(returnScreen != screenState ? returnScreen : 1);
					} else {
						enterScreen(1);
					}
				}
				else {
					BattleEngine.handleKeyInput(27, 0);
				}
				return buttonId;
			case -5:
				enterScreen(9);
				return buttonId;
			case -4 :
				if ( (state.mode & 0x20) != 0 || state.mode == 24576 ) {
					applyActionSelection();
				}
				enterScreen(0);
				return buttonId;
			case -3:
				enterScreen(GameEngine.showCursor ? 26 : 12);
				return buttonId;
		case -2:
			applyActionSelection();
			resetSelection();
			// the fight starts over (training keeps its match while its options are open)
			BattleEngine.resetRound();
			enterScreen(0);
			return buttonId;
			case -1 :
				if (state.mode == 17 && state.arcadeWins != 0) {
					startDialog(localize("Your Arcade game progess will be lost.\rWill you exit?"), 300, 1, 50);
				} else if (state.mode == 1041 && screenState == 13) {
					confirmRevert(1);
				} else {
					enterScreen(1);
				}
				return buttonId;
			case -203 : 
			case -202 : 
			case -201 : 
				// Online, a vote counts only once and only for a seated player. Offline, it always
				// counts. -201 to -203 store votes 1 to 3.
				if (GameClient.matchState > 0 && GameClient.localPlayer.vote == 0 && GameClient.localPlayer.role >= 0) {
					GameClient.localPlayer.vote = -buttonId - 200;
					lastReplay = null;
					gameMenu.itemCount = 3;
				}
				else if (GameClient.matchState == 0) {
					GameClient.localPlayer.vote = -buttonId - 200;
					lastReplay = null;
					gameMenu.itemCount = 3;
				}
				// the rematch screen (MatchView) reads the vote as syncValue
				GameClient.localPlayer.syncValue = GameClient.localPlayer.vote;
				return buttonId;
			case -204:
				uploadRecord(lastReplay);
				lastReplay = null;
				gameMenu.itemCount = 3;
				gameMenu.selectedIndex = 0;
				return buttonId;
			case -303 : 
				// Sound 55 is played here, as on every refused action in this method.
				if(!display.openService(1))  
					playSound(55);
				return buttonId;
			case -302 : 
				if(!display.openService(0))
					playSound(55);
				return buttonId;
			case -301 : 
				if(!display.showAchievements())
					playSound(55);
				return buttonId;
			case -99 : {
				updateFreeMedalsTimer();
				if (watchVideoItem.first < 0) {
					playSound(55);
				} else {
					reloadRecords();
				}
				return buttonId;
			}
			case -101 : 
				openScreen(3002);
				return buttonId;
			case 12:
				// EXTRA CONTENT of the options: the list, as the main menu's item opens it
				enterScreen(30);
				return buttonId;
			case 400:
				// RATE THIS GAME: what the rate prompt's YES does
				openScreen(400);
				return buttonId;
			case 58 : case 59 : case 60 : case 61 : case 62 : case 63 :
				
				// Outside debug, a course opens only below courseList.unlockedCount and when its
				// button's first is not negative.
				if( !debugMode && (buttonId - 58 >= countBits(state.tutorialMask) + 1 || courseButtons[buttonId - 58].first < 0) ) {
					playSound(55);
					startDialog(localize("Complete previous course to unlock!"), 250, 0);
				}
				else {
					arcadeStage = buttonId - 58;
					activePlayer = 0;
					opponentIndex = 1;
					activeSide = 0;
					state.mode = 512;
					GameClient.errorText = null;
					resetSelection();
					// the course's lesson starts (as TUTORIAL starts the first)
					resetMatch();
					enterScreen(0);
				}
				return buttonId;
			case 110 :
			case 111 :
			case 112 :
			case 113 :
			case 114 :
				// Buttons 110 to 114 select profile slots 0 to 4. An empty slot gets a fresh
				// PlayerState, and a characterId below zero marks it as new.
				state.saveIndex = state.fighterSlot = state.profileIndex = buttonId - 110;
				if (state.profiles[buttonId - 110] == null) {
					state.profiles[buttonId - 110] = new PlayerState();
				}
				MatchState.select(state.profiles[buttonId - 110]);
				if (state.fighter.characterId < 0) {
					state.fighter.create();
					state.arcadeProgress = 0;
					activePlayer = GameEngine.playerSide;
					opponentIndex = activePlayer ^ 1;
					activeSide = activePlayer;
					applyControlMode(heroes[activePlayer], true);
					playerChoices[opponentIndex] = 0;
					state.selectedColor = playerChoices[activePlayer] < 0 ? -1 
							: heroes[activePlayer].colorIndex;
					state.roundWins[0] = 0;
					state.roundWins[1] = 0;
					state.lastResult = -1;
					state.needsSave = 1;
					enterScreen(2);
				} else if (state.fighter.status < 0) {
					if (debugMode) {
						playSound(28);
						state.fighter.status = 0;
					} else {
						// Integer division truncates toward zero. Level 410 gives 5000 + 5 * 200 =
						// 6000, and level 100 gives 5000 + (-1) * 200 = 4800, so fighters below
						// level 160 cost less than 5000.
						deleteMedalCost = 5000 + (state.fighter.level - 160)
								/ 50 * 200;
						dialogOptions[0] = "&1"
								+ localize("DELETE");
						dialogOptions[1] = "&5"
								+ localize("REVIVE")
								+ " &4"
								+ String.format(localize("%d Medals"),
										deleteMedalCost);
						dialogOptions[2] = localize("Cancel");
						startList(
								localize("This fighter is lost forever!\rDo you wish to delete?"),
								dialogOptions, 3, 1975, 1, 20);
					}
				} else {
					dialogOptions[0] = localize("Select");
					dialogOptions[1] = "&1"+localize("DELETE");
					startList(state.fighter.name, dialogOptions, 2, 1980, 0, 20);
				}
				return buttonId;
			default:
				return buttonId;
			}
		case 10:
			if (gridX >= 0) {
				switch (action) {
				case 7:
					activeMenu.selectedIndex = Math.max(0, activeMenu.selectedIndex - 1);
					break;
				case 8:
					activeMenu.selectedIndex = Math.min(gridY - 1,
							activeMenu.selectedIndex + 1);
					break;
				}
				if (action == 0) {
					// The row index is the pointer Y relative to the list, divided by rowHeight.
					// It is accepted only below gridY.
					int i = (int) ((pointerY - activeMenu.top - activeMenu.scrollOffset) / activeMenu.rowHeight);
					if (i >= 0 && i < gridY) {
						activeMenu.selectedIndex = i;
					}
				}
			}
			break;

		case 6 :
			// Outside a win, a key action 1 to 4 or a tap with positive X closes result sprites 2,
			// 9, 10 and 11.
			if (!isWin && (action > 0 && action < 5 || action == 0 && pointerX > 0) ){
				Sprite.destroy(2);
				Sprite.destroy(9);
				Sprite.destroy(10);
				Sprite.destroy(11); 
				if( nextScreen != 0)
					enterScreen(0);
			} 
			break;
	
		case 17 :
			enterScreen(1);
			playSound(1100);
			break;
		
		case 27: {
			switch (action) {
			case 7:
				activeMenu.selectedIndex = Math.max(0,activeMenu.selectedIndex - 1);
				break;
			case 8:
				activeMenu.selectedIndex = Math.min(historyList.size() - 1,activeMenu.selectedIndex + 1);
				break;
			}
			if (action == 0) {
				// Rows here are 20 px with a 4 px bias. An offset of 45 selects row (45 + 4) / 20
				// = 2. Taps at x 180 or beyond never select a row.
				int i = (int) ((pointerY - activeMenu.top - activeMenu.scrollOffset + 4) / 20);
				if (pointerX < 180 && i >= 0 && i < historyList.size()) {
					activeMenu.selectedIndex = i;
				}
			}
			{
				int j = 40;
				// Sprites 40 to 43 are this screen's buttons. The first one hit consumes the
				// event.
				while (j < 44) {
					Sprite sp = Sprite.sprites[j];
					if (sp != null && sp.hitTest(pointerX, pointerY, action)) {
						switch (j) {
						case 40:
							sendRequest("LB|TOP;0");
							break;
						case 41:
							// The list starts 11 places above the player's own ranking and never
							// below 0.
							sendRequest("LB|MY;"+Math.max(0, GameClient.localPlayer.rank - 11));
							break;
						case 42:
							sendRequest("LB|FAV");
							break;
						case 43 :
							if(isTrialReady() && activeMenu.selectedIndex < historyList.size()) {
								pendingReplay = null;
								GameClient.startDownload(userName, authToken, ((ComboEntry) historyList.get(activeMenu.selectedIndex)).replayId, 'D');
							}
							break;
						}
						return 128;
					}

					j++;
				}
			}
			break;
		}
		case 31: {
			if (loadedRecords.size() > 0) {
				switch (action) {
				case 7:
					activeMenu.selectedIndex = Math.max(0,activeMenu.selectedIndex - 1);
					break;
				case 8:
					activeMenu.selectedIndex = Math.min(
							loadedRecords.size() - 1,
							activeMenu.selectedIndex + 1);
					break;
				}

				if (action == 0) {
					int i = (int) ((pointerY - activeMenu.top - activeMenu.scrollOffset + 4) / 20);
					if (pointerX < 180 && i >= 0 && i < loadedRecords.size()) {
						activeMenu.selectedIndex = i;
					}
				}
			}

			int j = 40;
			while (j < 44) {
				Sprite sp = Sprite.sprites[j];
				if (sp != null && sp.hitTest(pointerX, pointerY, action)) {
					CompressedBlock rep;

					String query;
					switch (j) {
					case 40:
						if (activeMenu.selectedIndex < loadedRecords.size()) {
							selectedRecordIndex = activeMenu.selectedIndex;
							rep = (CompressedBlock) loadedRecords
									.get(activeMenu.selectedIndex);
							CompressedBlock full = rep;
							for (int k = 0; k < comboList.size(); k++) {
								if (((CompressedBlock) comboList.get(k)).id
										.equals(rep.id)) {
									full = (CompressedBlock) comboList.get(k);
									break;
								}
							}
							// A dataSize of 0 means only the listing is held locally. The full
							// block is downloaded, and pendingReplay keeps it until the download
							// completes.
							if (full.dataSize == 0) {
								pendingReplay = full;
								GameClient.startDownload(userName, authToken,
										full.id, 'd');
							} else {
								playReplay(31, full);
							}
						}
						break;
					case 41:
						sendRequest(state.mode == 24576 ? "REP|m;20" 
								: "REP|c;20");
						query = null;
						Sprite.script(j, query).pressState = -1;
						break;
					case 42:
						sendRequest(state.mode == 24576 ? "REP|M;20" 
								: "REP|C;20");
						query = null;
						Sprite.script(j, query).pressState = -1;
						break;
					case 43:
						query = localize("SEARCH BY FIGHTERTAG:");
						addTextEntry(query, "", 4, 15);
						query = null;
						Sprite.script(j, query).pressState = -1;
						break;
					}
					return 128;
				}

				j++;
			}
			break;
		}
		case 33:
		case 34: {
			switch (action) {
			case 7:
				activeMenu.selectedIndex = Math.max(0, activeMenu.selectedIndex - 1);
				break;
			case 8:
				activeMenu.selectedIndex = Math.min(shopLines.size() - 1, activeMenu.selectedIndex + 1);
				break;
			}
			if (action == 0) {
				int i = (int) ((pointerY - activeMenu.top - activeMenu.scrollOffset + 4) / 20);
				if (pointerX < 180 && i >= 0 && i < shopLines.size()) {
					activeMenu.selectedIndex = i;
				}
			}
			int j = 40;
			while (j < 44) {
				Sprite sp = Sprite.sprites[j];
				if (sp == null || !sp.hitTest(pointerX, pointerY, action)) {
					j++;
					continue;
				}
				switch (j) {
				case 40: {
					if (screenState == 34) {
						if (mainMenu.selectedIndex >= 0 && mainMenu.selectedIndex < itemQueue.size()) {
							setSubtitle((Product) itemQueue.get(mainMenu.selectedIndex), "");
						}
						break;
					}
					// Each shop row holds item id and price
					int[] items;
					// Rows are three ints wide; only the id at +0 and the price at +1 are read.
					// Levels above 1200 use the high table.
					if (state.fighter.level > 1200) {
						items = shopItemsHigh;
					} else {
						items = shopItems;
					}
					int row = activeMenu.selectedIndex;
					int itemId = items[row * 3 + 0];
					int price = items[row * 3 + 1];
					// Ids of 100 or more are single items. Buying the one already in stats[5] is
					// refused, and these ids pass 0 to applyUpgrade instead of 1.
					if (itemId >= 100 && state.fighter.values[5] == itemId) {
						playSound(55);
						break;
					}
					if (price > state.coins) {
						playSound(55);
						showNotEnoughMedals(33);
						break;
					}
					if (applyUpgrade(itemId, itemId >= 100 ? 0 : 1) < 0) {
						startDialog(localize("Reached MAX"), 10, 0);
						playSound(55);
						break;
					}
					// A negative bonusPoints means no purchase is tracked yet. It records the
					// medals held at the first purchase, and once 5000 have been spent since then
					// the hint appears.
					if (bonusPoints < 0) {
						bonusPoints = state.coins;
					}
					playSound(25);
					state.coins -= (float) price;
					if (bonusPoints - state.coins >= 5000) {
						toastText = localize("FREE SAVE POINT EARNED!");
						toastId = 286;
					}
					break;
				}
				case 41:
					enterScreen(screenState == 33 ? 23 : activeMenu.layoutReady);
					break;
				default:
					break;
				}
				return 128;
			}
			break;
		}

		case 2:
			if (handleMenuInput(pointerX, pointerY, action) != 0) {
				return 128;
			}
			break;
			
		case 28: 
			if (comboList.size() == 0) {
				return 128;
			}
			switch (action) {
			case 7:
				activeMenu.selectedIndex = Math.max(0, activeMenu.selectedIndex - 1);
				break;
			case 8:
				activeMenu.selectedIndex = Math.min(comboList.size() - 1, activeMenu.selectedIndex + 1);
				break;
			}
			if (action == 0) {
				int i = (int) ((pointerY - activeMenu.top - activeMenu.scrollOffset + 4) / 20);
				// Select menu item on pointer hit
				if (pointerX < 180 && i >= 0 && i < comboList.size()) {
					activeMenu.selectedIndex = i;
				}
			}
			{
				int j = 40;
				while (j < 44) {
					Sprite sp = Sprite.sprites[j];
					// Skip buttons that are missing or not hit
					if (sp == null || !sp.hitTest(pointerX, pointerY, action)) {
						j++;
						continue;
					}
					switch (j) {
					case 40:
						selectedRecordIndex = activeMenu.selectedIndex;
						if (playReplay(28, null)) {
							activeMenu.selectedIndex = 0;
						}
						break;
					case 41: 
						// Delete selected replay
						if (comboList.size() > 0 && activeMenu.selectedIndex < comboList.size()) {
							startDialog(
									new StringBuilder(String.valueOf(localize("Delete Replay ")))
									.
									append(((CompressedBlock) comboList.get(activeMenu.selectedIndex)).label.substring(0, 15).
											replace("&0", "&7")).
											append(" ?").toString(), 1100, 1,
											0);
						}
						break;
					case 42: 
						// Edit Description
						selectedRecordIndex = activeMenu.selectedIndex;
						addTextEntry("Enter a Description", ((CompressedBlock) comboList.get(selectedRecordIndex)).id, 4, 15);
						break;
					case 43: 
						// Save Record to online server
						if (state.mode == 24576 && allColorsUnlocked) {
							startDialog(localize("Reset all combo completion states?"), 2150, 1, 35);
						} else if (userName.equals("") || GameBase.validateUsername(userName) != null
								|| authToken.equals("")) {
							enterScreen(11);
						} else {
							uploadRecord((CompressedBlock) comboList.get(activeMenu.selectedIndex));
						}
						Sprite.script(j, (String) null).pressState = -1;
						break;
					default:
					}
					return 128;
				}

				j++;
			}
			break;

		case 12:
		case 26:
			switch (buttonId) {
			case -11:
				enterScreen(12);
				return 128;
			case -6:
				if (!GameEngine.isTouch && (GameEngine.hasKeyboard || GameEngine.showCursor) && screenState == 12) {
					enterScreen(26);
					return 128;
				}
				enterScreen(state.mode == 0 ? 7 : (state.mode & 0x20) == 0 ? 13 : 8);
				return 128;
			case -2 :
				if (!GameEngine.isTouch) {
					ScriptLoader.saveConfig();
					// With more than two keyboard slots, player one moves to slot 2. With fewer
					// than three, they fall back to slot 0.
					if (GameEngine.keyboardSlots[0] < 2 && GameEngine.keyboardSlotCount > 2) {
						GameEngine.keyboardSlots[0] = 2;
						controlMenuItems[1].selected = 2;
						GameEngine.activeSlot = 0;
					}
					else if (GameEngine.keyboardSlots[0] > 1 && GameEngine.keyboardSlotCount < 3){
						GameEngine.keyboardSlots[0] = 0;
						controlMenuItems[1].selected = 0;
						GameEngine.activeSlot = 0;
					}
					if (GameEngine.keyboardSlots[1] < 2 && GameEngine.keyboardSlotCount > 3) {
						GameEngine.keyboardSlots[1] = 3;
					}
					else if (GameEngine.keyboardSlots[1] > 1 && GameEngine.keyboardSlotCount < 3){
						// Player two takes the other of slots 0 and 1, so slot 0 gives 1.
						GameEngine.keyboardSlots[1] = (GameEngine.keyboardSlots[0] + 1) % 2;
					}
					refreshPadSettings();
				}
				break;
			case -1 : 
				if (GameEngine.isTouch) {
					// The touch pad resets to a centred stick, 0.7 opacity and layout 0.
					GameEngine.stickX = GameEngine.stickCenter;
					GameEngine.stickY = GameEngine.stickCenter;
					GameEngine.buttonAlpha = 0.7f;
					GameEngine.layoutIndex = 0;
					GameEngine.saveSettings();
					GameEngine.layoutButtons();
					refreshPadSettings();
				} else {
					int[] padKeys = GameEngine.padFrameMap[GameEngine.keyboardSlots[GameEngine.activeSlot]];
					int[] customKeys = GameEngine.padKeyMap[GameEngine.keyboardSlots[GameEngine.activeSlot]];
					// Index 0 is skipped. Only keys 1 and up are restored from padKeyMap, and
					// their labels are refreshed.
					for (int i = 1; i < customKeys.length; i++) {
						padKeys[i] = customKeys[i];
						controlMenuItems[menuIndexMap[i]].options[0].alias = display.keyName(customKeys[i]);
					}
				}
				return 128;
			case 128 : 
				return 128;
			default:
				return buttonId;
			}
			break;
		default : 
			break;
		}
		return 128;
}

    static int applyUpgrade(int upgradeId, int amount) {
        int maxLevel;
        if (state.fighter.level < 1201) {
            maxLevel = 25;
        } else {
            maxLevel = 99;
        }
        int maxPower;
        if (ScriptLoader.state.fighter.level < 1201) {
            maxPower = 40;
        } else {
            maxPower = 99;
        }
        int returnVal = 0;
        if (amount > 0) {
            if (state.fighter.values[upgradeId] >= maxLevel) {
                state.fighter.values[upgradeId] = maxLevel;
                return -1;
            }
            state.fighter.values[upgradeId] = Math.min(maxLevel, state.fighter.values[upgradeId] + amount);
        } else {
            switch (upgradeId) {
            case 100:
                if (state.fighter.level + 30 >= 1200) {
                    return -1;
                }
                state.fighter.health += 600.0f;
                state.fighter.stamina += 300.0f;
                state.fighter.level += 30;
                onLevelUp();
                break;
            case 101:
            case 102:
            case 103:
                upgradeId = ((upgradeId - 101) + 1) * 5;
                if (state.fighter.values[4] >= maxPower) {
                    state.fighter.values[4] = maxPower;
                    return -1;
                }
                state.fighter.values[4] = Math.min(maxPower, upgradeId + state.fighter.values[4]);
                break;
            case 104:
            case 105:
            case 109:
            case 110:
            case 111:
            case 112:
            case 114:
                state.fighter.values[5] = upgradeId;
                break;
            case 107:
                int[] iArr = state.fighter.values;
                iArr[0] = (int) (((float) iArr[0]) * 0.75f);
                iArr = state.fighter.values;
                iArr[1] = (int) (((float) iArr[1]) * 0.75f);
                iArr = state.fighter.values;
                iArr[2] = (int) (((float) iArr[2]) * 0.75f);
                iArr = state.fighter.values;
                iArr[3] = (int) (((float) iArr[3]) * 0.75f);
                state.fighter.values[5] = 107;
                break;
            case 108:
                state.fighter.values[5] = 108;
                break;
            case 113:
                state.fighter.charges++;
                break;
            default:
                break;
            }
        }
        return returnVal;
    }

    public static int addReplay(CompressedBlock mode, boolean isReTry) {
        int idx = 0;
        loadReplays();
        if (isReTry) {
            // 已保存过的相同录像：返回其序号+1
            for (int i = 0; i < comboList.size(); i++) {
                if (mode.isSameDataAs((CompressedBlock) comboList.get(i))) {
                    selectedRecordIndex = idx;
                    return idx + 1;
                }
                idx++;
            }
        } else if (GameClient.matchState > 0 && !(GameClient.localPlayer.role < 0)
                && !currentSubtitle.contains(GameClient.remotePlayer.name)) {
            currentSubtitle += GameClient.remotePlayer.name;
        }
        idx = 0;
        CompressedBlock record = new CompressedBlock(16384);
        Packet out = new Packet(16384);
        if (mode.tag == 'M') {
            mode.id = isReTry && mode.id != null ? mode.id : formatDateWith(System.currentTimeMillis(), "yyMMddkkmmss");
            mode.tag = (char) 77;
            mode.kind = isReTry ? mode.kind : activePlayer;
            mode.comment = isReTry ? mode.comment : state.arenaState.toString();
            if (!isReTry && userName.length() > 0) {
                mode.name = userName;
            }
        } else {
            mode.id = mode.id == null ? formatDate(System.currentTimeMillis()) : mode.id;
            mode.kind = isReTry ? mode.kind : state.gameMode == 0 ? 1 : state.gameMode == 1 ? 2 : state.gameMode == 2 ? 3 : 4;
            mode.saved = isReTry ? mode.saved : 0;
            mode.duration = (int) (isReTry ? mode.duration : state.matchTime);
            mode.flags = isReTry ? mode.flags : state.gameMode >= 0 ? heroes[0].ruleFlags | heroes[1].ruleFlags : 0;
            mode.bonus = isReTry ? mode.bonus : 0;
            if (!isReTry && userName.length() > 0 && !mode.name.equals(userName)
                    && !mode.title.equals(userName)) {
                mode.name = userName;
            }
        }
        mode.writeTo(out);
        record.copyFrom(mode);
        record.setData(out.data, 16384, true);
        comboList.add(0, record);
        if (GameClient.roomCode.length() > 0 && GameClient.localPlayer.role == 0) {
            lastReplay = record;
        } else if (GameClient.roomCode.length() == 0 && (GameClient.options & 1) == 0 && !isReTry
                && GameClient.localPlayer.role == (state.gameMode & 1) && GameClient.rematches < 2 && mode.duration >= 35) {
            lastReplay = record;
        }
        flushReplays(out);
        selectedRecordIndex = 0;
        return idx;
    }

    private static int registerFighter(String sessionName, String zoneCode, int rank) {
        int style = 0;
        int idx3;
        for (idx3 = 0; idx3 < backMenu.itemCount; idx3++) {
            // 已有同名条目则直接返回其序号
            if (fighterSlotButtons[idx3].value.alias.equals(sessionName)) {
                return idx3;
            }
        }
        MatchView matchView = backMenu;
        idx3 = matchView.itemCount;
        matchView.itemCount = idx3 + 1;
        Choice choice = fighterSlotButtons[idx3];
        if (choice == null) {
            choice = new Choice(label("_NORVOVIA" + idx3), defaultOptions, 0, idx3 + 20);
            fighterSlotButtons[idx3] = choice;
        }
        choice.value.alias = sessionName;
        String code = ":" + sessionName + ":";
        if (GameClient.localPlayer.favorites.contains(code)) {
            choice.width = statusIcons[1];
        } else {
            choice.width = 255;
            choice.hint = zoneCode.length() > 2 ? "flags/" + flagName(zoneCode.substring(0, 2)) : "flags/zz";
        }
        int i = choice.width;
        choice.width = i | (GameClient.localPlayer.ignored.contains(code) ? ignoreIcon << 8 : 0);
        i = choice.width;
        choice.width = i | (GameClient.localPlayer.muted.contains(code) ? flagBonus << 16 : 0);
        choice.padding = zoneCode.length() > 2 ? Integer.parseInt(zoneCode.substring(2)) : style;
        choice.height = rank;
        choice.caption = null;
        return idx3;
    }

    private static int addMenuButtons(Choice[] list, int k) {
        if (hasAds() && !GameEngine.adsDisabled) {
            if (list != null && GameEngine.videoAdReady) {
                updateFreeMedalsTimer();
                watchVideoItem.value = label("&3" + localize("Watch Video"));
                list[k] = watchVideoItem;
                k++;
            }
            if (canRemoveAds()) {
                int level = Product.purchaseLevel();
                if (level < 2) {
                    removeAdsButton.value = label("&3" + localize("REMOVE ADS"));
                    removeAdsButton.caption = localize("Complete Unlock!");
                    if (list != null) {
                        list[k] = removeAdsButton;
                        k++;
                    }
                } else if (level >= 2) {
                    hideAdPrompts();
                }
            }
        }
        return k;
    }

    static Sprite createMenu(int id, String label, float[] color, int yPos, int backY,
            boolean hideBack, int width) {
        Sprite bg = Sprite.sprites[id];
        int xVal = yPos / 10;
        Sprite.loadTexture("menus", 0);
        Sprite.define(id, 0, 520, 640, 92, (yPos * 132) / 160, 22,
                id < 42 ? 0 : 4, 0);
        // the sprite read above is null the first time the slot is used: take the one made
        bg = Sprite.sprites[id];
        copyVector(bg.shadowColor, color);
        if (width > 0) {
            Sprite.setTextWithFont(id, label, width);
        } else {
            bg.fontIndex = 0;
            bg.lines[0] = label;
        }
        bg.text = "mini";
        bg.keyChar = '\u0003';
        Sprite.script(id, "X0 A-" + yPos + " Y" + backY + " SetFont(menu) (A+10 IX+17Y+7PT0Q)" + xVal
                + " :L1 IX+17Y+7PT0Q If state(1) >>L1 (A-10 IX+17Y+7PT0Q)" + xVal + " ...")
                .anchor = id < 42 ? 1 : -1;
        if (hideBack) {
            Sprite.sprites[id < 42 ? 44 : 45].state = -1;
        }
        return bg;
    }

    public static void loadFonts() {
        display.reset();
        if (GameEngine.languageCode.equals("cn")) {
            background = "splash_cn";
            fontName = "tile_cn";
            cjkFont = display.loadFont("chinese", "font_cn", null, -1, -1, -1.0f, 0.0f, 0, 1.0f,
                    2048, 2048, null);
        } else if (GameEngine.languageCode.equals("ja")) {
            cjkFont = display.loadFont("japanese", "font_jap", null, -1, -1, -1.0f, 0.0f, 0, 1.2f,
                    2048, 2048, null);
        } else {
            cjkFont = -1;
        }
        display.loadTexture(background, true, 0); // 背景图
        arialFont = display.loadFont("arial", "impact", null, -1, -1, 1.0f, 0.0f, 0, 1.0f, 512, 512,
                null);
        colorFont = display.loadFont("clrfnt", "colorfnt", null, -1, -1, -2.5f, -1.0f, 0, 0.55f, 512,
                512, null);
        redFont = display.loadFont("red", "fontred", null, -1, -1, 0.0f, 0.0f, 0, 0.35f, 512, 512, null);
        oreFont = display.loadFont("ore", "fontore", null, -1, -1, 0.0f, 0.0f, 0, 0.225f, 512, 512, null);
        gameFont = display.deriveFont("game", oreFont, 0, 0.225f);
        if (GameEngine.screenHeight <= 320) {
            miniFont = display.loadFont("mini", "mini", null, -1, -1, 0.0f, 0.0f, 0, 0.5f, 256, 256, null);
        } else {
            miniFont = display.deriveFont("mini", arialFont, 0, 0.225f);
        }
        if (cjkFont >= 0) {
            display.setFallbackFont(arialFont, cjkFont, 0, 1.2f);
            display.setFallbackFont(colorFont, cjkFont, 0, 0.7f);
            display.setFallbackFont(miniFont, cjkFont, 0, 0.3f);
            display.setFallbackFont(redFont, cjkFont, 0, 0.6f);
            display.setFallbackFont(oreFont, cjkFont, 0, 0.25f);
            menuFont = display.deriveFont("menu", cjkFont, 0, 0.25f);
            tutorialFont = display.deriveFont("tutorial", cjkFont, 0, 0.7f);
        } else if (!GameEngine.languageCode.equals("en")) {
            menuFont = display.deriveFont("menu", arialFont, 0, 0.2f);
            tutorialFont = display.deriveFont("tutorial", colorFont, 0, 0.55f);
            display.setFallbackFont(redFont, colorFont, 0, 1.0f);
        } else {
            menuFont = display.deriveFont("menu", oreFont, 0, 0.225f);
            tutorialFont = display.deriveFont("tutorial", colorFont, 0, 0.55f);
        }
        symbolsFont = display.loadFont("symbols", "icons",
                "^]>)|(<[ABCDEFGH89632147 =QWKLMN????????TYUI#$", 8, 16, 1.0f, 1.0f, 0, 0.5f,
                512, 1024, null);
        display.loadTexture(fontName, false, 0);
        display.loadTexture("menus", false, 0);
        display.loadTexture("bgsel", false, 0);
        for (int i = 0; i < 16; i++) {
            if (Chunk.pool[i] == null) {
                Chunk.pool[i] = new Chunk();
            }
        }
        if (Chunk.pool[15].textureIds == null) {
            loadSprites(15, "fxsp", 1.0f);
            Chunk.pool[15].textureIds[0] = display.loadTexture("fx1", false, 0);
            Chunk.pool[15].textureIds[1] = display.loadTexture("fx2", false, 0);
            Chunk.pool[15].textureIds[2] = display.loadTexture("fx3", false, 0);
        }
        // the fighter icons the lobby and room cards draw are on fx2, before any fight loads the HUD
        TrainingHud.atlas = Chunk.pool[15].textureIds[1];
        statusIcons[0] = display.loadTexture("star0", false, 0);
        statusIcons[1] = display.loadTexture("star1", false, 0);
        flagBonus = display.loadTexture("mute", false, 0);
        ignoreIcon = display.loadTexture("ignore", false, 0);
        for (int i2 = 0; i2 < 16; i2++) {
            ScriptEngine.imageTable[i2] = display.loadTexture("vsbg" + i2, false, 0);
        }
        comboFont = display.loadFont("combo", null, "0123456789H ", 220, -1, 1.0f, 0.0f, 0, 0.5f, 0, 0,
                Chunk.pool[15]);
        GameClient.localPlayer.unreadCount = 0;
        copyVector(choiceColors[6], GameEngine.mutedColor);
        copyVector(choiceColors[3], GameEngine.highlightColor);
        copyVector(choiceColors[1], GameEngine.secondaryColor);
        copyVector(choiceColors[2], GameEngine.accentColor);
        copyVector(choiceColors[5], GameEngine.alertColor);
        copyVector(choiceColors[0], GameEngine.primaryColor);
        copyVector(choiceColors[4], GameEngine.highlightColor);
        copyVector(choiceColors[7], GameEngine.overlayColor);
    }

    private static void saveReplay(char tag) {
        CompressedBlock lv = GameClient.replayBlock;
        int characterIdA = state.characters[0];
        int characterIdB = state.characters[1];
        int levelA = heroes[0].level;
        int levelB = heroes[1].level;
        int maxMove = state.stageId;

        int flagA = heroes[0].revives > 0 ? -1 : state.characterFlags[0];
        int MaxTag = state.roundLimit;

        int flagB = heroes[1].revives > 0 ? -1 : state.characterFlags[1];
        int fruitIntro = heroes[0].stance;
        int superIntro = heroes[1].stance;

        lv.writeHeader(characterIdA, characterIdB, levelA, levelB, maxMove, flagA, flagB, MaxTag,
                (heroes[0].boosted ? 0x40 : 0) |
                fruitIntro | (superIntro << 3) |
                (heroes[1].boosted ? 0x80 : 0), 0);
        if (tag == 67) {
            GameClient.replayBlock.comment = heroes[0].name + "|" + heroes[1].name;
        }
        GameClient.replayBlock.tag = tag;
    }

    public static void startFade(float duration, boolean isOut, boolean playSound) {
        state.pendingCoins += duration;
        needsRefresh = playSound;
        coinAnimating = isOut;
        coinAnimTicks = coinsAwarded ? 110 : 200;
        dataReady = needsRefresh;
    }

    static void removeReplay(int index) {
        comboList.remove(index);
        if (index >= activeMenu.selectedIndex) {
            activeMenu.selectedIndex = Math.max(0, index - 1);
        }
        saveReplays();
        flushReplays(null);
    }

    private static void setFighterList(int idx2, int key, Label label) {
        for (int i = 0; i < idx2; i++) {
            comboButtons[i] = backItem;
        }
        for (int i2 = 0; i2 < 10; i2++) {
            if (isUnlocked(i2)) {
                if (fighterNameButtons[i2] == null) {
                    fighterNameButtons[i2] = new Choice(label(""), defaultOptions, 0, 0);
                }
                comboButtons[idx2] = fighterNameButtons[i2];

                comboButtons[idx2].value = Label.intern("FIGHTER_FULLNAMES" + i2);
                comboButtons[idx2].value.alias = fighterNames[i2].alias;
                comboButtons[idx2].first = 0;
                comboButtons[idx2].visibleCount = 0;
                comboButtons[idx2].selected = key + i2;
                comboButtons[idx2].caption = "";
                idx2++;
            }
        }
        comboButtons[idx2] = backItem;
        mainMenu2.setItems(20, comboButtons, idx2 + 1);
        mainMenu2.title = label;
        enterScreen(20);
    }

    private static void loadFighter(int ofs, PlayerState fd, int style) {
        heroes[ofs].skin = style;
        heroes[ofs].currentSkin = style;
        heroes[ofs].baseSkin = style;
        heroes[ofs].level = fd.level;
        heroes[ofs].stance = fd.stance;
        heroes[ofs].revives = (fd.values[5] == 107 || fd.values[5] == 108) ? 0 : fd.values[6];
        heroes[ofs].buffType = fd.values[5] == 107 ? 2 : fd.values[5] == 108 ? 3 : 0;
        state.characterFlags[ofs] = fd.values[7];
        state.characters[ofs] = fd.characterId;

        copyInto(state.fighterStats[ofs], fd.stats, 0);
    }

    private static void loadFont(int level, String bg, float[] offset, int r14) {
        Sprite bgs = Sprite.sprites[level + 40];
        copyVector(bgs.shadowColor, offset);
        Sprite.setTextWithFont(level + 40, bg, r14);
        Sprite.script(level + 40, (String) null).anchor = -1;
    }

    public static void updateButtonState(int i, boolean v) {
        int i2 = -1;
        int i3 = 0;
        switch (i) {
        case 29:
            playerStatsItem.first = !v ? -1 : i3;
            break;
        case 50:
            colorEditItem.first = v ? 0 : i2;
            if (!v) {
                colorEditItem.caption = state.insaneEndings != 0
                        ? String.format(localize("%d Insane Endings Left"),
                                Integer.valueOf(10 - countBits(state.insaneEndings)))
                        : Product.unlockAll.available ? localize("Unlock") : localize("Locked");
                break;
            }
            colorEditItem.caption = "";
            break;
        default:
            break;
        }
    }

    static void flushReplays(Packet out) {
        CompressedBlock lv;
        String name_B;
        // 超过50条时截断并重写；否则把新录像追加到文件
        if (comboList.size() > 50) {
            while (comboList.size() > 50) {
                comboList.remove(comboList.size() - 1);
            }
            saveReplays();
        } else if (out != null) {
            try {
                OutputStream output = display.openOutput("replays.bin", true);
                output.write(out.data, 0, 16384);
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 1; i <= comboList.size(); i++) {
            lv = (CompressedBlock) comboList.get(i - 1);
            if (lv.tag == 77) {
                buildRecordText(i, lv);
            } else {
                String str = lv.kind == 1 ? " &1" : lv.kind == 3 ? " &3" : lv.kind == 4 ? " &9" : " &2";
                if (lv.kind == 2) {
                    name_B = "&1";
                } else if (lv.kind == 3) {
                    name_B = "&3";
                } else if (lv.kind == 4) {
                    name_B = "&9";
                } else {
                    name_B = "&2";
                }
                String level = lv.id;
                level = level.replace("_", "");
                lv.label = "&3" + i + " &0" + level + str + lv.name + "&4 vs " + name_B
                        + lv.title + " " + ratingLabel(lv.duration);
                lv.caption = null;
                lv.saved = state.savedReplays.contains(lv.id) ? 1 : 0;
            }
        }
    }

    private static void setSubtitle(Product slot, String title) {
        if (title.length() == 0) {
            if (slot == null) {
                slot = activeScreen;
            }
            display.dismissNotice(slot);
            activeScreen = null;
        } else {
            activeScreen = slot;
            playSound(28);
            showTransientText(title, 500, 1500);
        }
    }

    public static void unlockAchievement(Product slot, boolean fromArena) {
        if (slot != null) {
            slot.purchased = true;
            if (fromArena) {
                if (slot.consumable) {
                    slot.quantity++;
                } else {
                    slot.quantity = 1;
                }
            }
            if (slot == Product.fullPack || slot == Product.proPack || slot == Product.basicPack
                    || slot == Product.plusPack || slot == Product.unlockAll || slot == Product.largeCoins
                    || slot == Product.restoreUnlocks) {
                boolean isBossUnlock = slot == Product.unlockAll;
                boolean unlockAllId = slot != Product.restoreUnlocks;
                unlocksChanged = true;
                if (!isBossUnlock && slot != Product.basicPack) {
                    Product.fighterPack.purchased = true;
                }
                for (int i2 = 0; i2 < 10; i2++) {
                    if (isBossUnlock) {
                        fighterRank[i2] = 6;
                        fighterRating[i2] = rankValue(fighterBase[i2], 1);
                        state.unlockedFighters = 1023;
                    } else {
                        Product aAValue = Product.find("unlock_" + fighterIds[i2]);
                        if (unlockAllId || (aAValue != null && aAValue.purchased)) {
                            fighterRank[i2] = Math.max(isBossUnlock ? 6 : 4, fighterRank[i2]);
                            fighterRating[i2] = rankValue(fighterBase[i2], 1);
                        }
                    }
                }
                if (fromArena) {
                    if (slot != Product.proPack && slot != Product.plusPack && slot != Product.fullPack
                            && slot != Product.unlockAll) {
                        if (slot == Product.largeCoins) {
                            state.coins += 100000.0f;
                            if (bonusPoints > 0.0f) {
                                bonusPoints += 100000.0f;
                            }
                        }
                    } else {
                        bossBattleItem.first = isBossUnlock ? 0 : bossBattleItem.first;
                        bossBattleItem.visibleCount = bossBattleItem.first;
                    }
                }
                enterState(slot, fromArena);
            } else if (slot == Product.firstFighterUnlock || slot == Product.fourthFighterUnlock
                    || slot == Product.thirdFighterUnlock || slot == Product.secondFighterUnlock
                    || slot == Product.fifthFighterUnlock || slot == Product.fighterPack) {
                for (int i3 = 0; i3 < 10; i3++) {
                    if (slot.id.equals("unlock_" + fighterIds[i3])) {
                        fighterRating[i3] = rankValue(fighterBase[i3], 1);
                        fighterRank[i3] = Math.max(4, fighterRank[i3]);
                    }
                }
                enterState(slot, fromArena);
            } else if (slot == Product.refreshUnlocks) {
                unlocksChanged = true;
                enterState(slot, fromArena);
            } else if ((slot == Product.smallCoins || slot == Product.extraCoins) && fromArena) {
                startFade(5000.0f, true, true);
                if (bonusPoints > 0.0f) {
                    bonusPoints += 5000.0f;
                }
                playSound(26);
            } else if (slot == Product.mediumCoins && fromArena) {
                startFade(20000.0f, true, true);
                if (bonusPoints > 0.0f) {
                    bonusPoints += 20000.0f;
                }
                playSound(26);
            }
            addMenuButtons((Choice[]) null, 0);
        }
    }

    private static void setTitle(Label label) {
        if (label != null && label.alias.length() >= 10) {
            setFont(colorFont);
            menuTitle = label.alias;
            menuScale = display.textWidth(label.alias);
        } else {
            menuTitle = null;
        }
    }

    public static void onChoiceChanged(Choice item, int index) {
        if (item == onlineChallengeItem) {
            if (state.mode == 17) {
                if (index == 0) {
                    GameClient.resetMatch();
                } else {
                    GameClient.localPlayer.selection = state.selectedValue;
                    matchPhase = 17;
                    connectOnline(0);
                }
            }
        } else if (item == statusItem) {
            state.selectedValue = index;
            if (GameClient.isConnected()) {
                GameClient.localPlayer.selection = index;
            }
        } else if (item == flagItem) {
            String flagCode = flagItem.options[flagItem.selected].name;
            // the last two characters of the entry hold the country code
            GameClient.countryCode = flagCode.substring(flagCode.length() - 2).toUpperCase();
        } else if (item == resetButton) {
            display.reset(0, 0);
        } else if (item == resolutionItem || item == fullScreenItem) {
            profile.resolution = new StringBuilder(String.valueOf(activeMenu.getValue("Resolution"))).append(fullScreenItem.selected == 0 ? "" : "f").toString();
        } else if (item == languageItem) {
            profile.language = GameEngine.languageCodes[index];
        } else if (item == frameRateItem) {
            profile.frameSkip = index;
            display.setFrameRateMode(profile.frameSkip);
        } else if (item == fighter1Button) {
            state.playerSlots[0] = fighterIds[index];
            refreshSelection();
        } else if (item == fighter2Button) {
            state.playerSlots[1] = fighterIds[index];
            refreshSelection();
        } else if (item == stageChoice) {
            if (state.sideCount != stageChoice.selected) {
                state.sideCount = stageChoice.selected;
                refreshSelection();
            }
        } else if (item.value.name.equals("Side")) {
            GameEngine.activeSlot = index;
            controlMenuItems[1].selected = GameEngine.keyboardSlots[index];
            refreshSlotLabels();
        } else if (item.value.name.startsWith("Type")) {
            GameEngine.layoutIndex = gamepadSetupMenu.indexOf("Type");
            GameEngine.saveSettings();
        } else if (item.value.name.startsWith("Pad")) {
            GameEngine.scaleX = Float.parseFloat(gamepadSetupMenu.getValue("Pad")) / 100.0F;
            GameEngine.saveSettings();
        } else if (item.value.name.startsWith("Controller")) {
            GameEngine.keyboardSlots[GameEngine.activeSlot] = index;
            // the other side may not use the same controller
            if (GameEngine.keyboardSlots[GameEngine.activeSlot ^ 0x01] == index) {
                GameEngine.keyboardSlots[GameEngine.activeSlot ^ 0x01] = (GameEngine.keyboardSlots[GameEngine.activeSlot ^ 0x01] + 0x01) % GameEngine.keyboardSlotCount;
            }
            for (int i = 0; i < lengthOf(GameEngine.padRepeatX); i++) {
                GameEngine.padRepeatX[i] = 0;
                GameEngine.padRepeatY[i] = 0;
                GameEngine.padRepeatCountX[i] = 0;
                GameEngine.padRepeatCountY[i] = 0;
            }
            item.selected = index;
            refreshSlotLabels();
        } else if (item.value.name.startsWith("Button")) {
            GameEngine.scale = Float.parseFloat(gamepadSetupMenu.getValue("Button")) / 100.0F;
            GameEngine.saveSettings();
        } else if (item.value.name.startsWith("Opacity")) {
            GameEngine.buttonAlpha = Float.parseFloat(gamepadSetupMenu.getValue("Opacity")) / 100.0F;
            GameEngine.saveSettings();
        }
    }

    public static void applyControlMode(Hero hero, boolean isActive) {
        Choice choice;
        if (!isActive) {
            choice = offToggle;
        } else if (GameEngine.showMusic) {
            choice = arcadeToggle;
        } else {
            choice = onToggle;
        }
        String selection = choice.options[choice.selected].name;
        if (selection.equals("Choose")) {
            playerChoices[hero.slot] = -1;
            hero.controlMode = 0x05;
        } else {
            playerChoices[hero.slot] = 0;
            hero.controlMode = selection.equals("On") ? 0 : (selection.equals("Arcade") ? 0x06 : 0x05);
        }
    }

    static void sendRequest(String key) {
        if (checkFighterTag(11)) {
            if (validateFighterTag()) {
                GameClient.startConnect(userName, authToken, key);
            }
            if (key.startsWith("LB|")) {
                leaderboardKey = key;
            }
        }
    }

    public static void recordInput(String label, int idx) {
        if (state.phase > 100) {
            GameClient.replayBlock.extraSize++;
            state.inputLog.append(label).append('\r');
        } else if (state.phase >= 1 && state.phase <= 3) {
            if (strictMode) {
                // replaying: the input has to match the recorded one
                if (GameClient.replayBlock.extraSize < lengthOf(GameClient.replayBlock.extraBytes)) {
                    if (GameClient.replayBlock.extraBytes[GameClient.replayBlock.extraSize] != (byte) idx) {
                        endSession(8);
                    } else {
                        GameClient.replayBlock.extraSize++;
                    }
                }
            } else {
                if (state.phase > 1) {
                    state.inputLog.append(label).append('\r');
                }
                GameClient.replayBlock.extraBytes[GameClient.replayBlock.extraSize++] = (byte) idx;
                if (GameClient.replayBlock.extraSize > 10 && heroes[activePlayer].controlFlag == 0) {
                    endSession(8);
                }
            }
        }
    }

    /** Handles a server message, dispatched by its type code. */
    public static void handleMessage(String msgId, Packet packet, String roomName) {
        int successResult = 1;
        if (msgId.equals("T")) {
            if (GameClient.roomMode == 1) {
                loadRooms(packet);
                if (packet.getString("NAME", null) != null) {
                    enterScreen(36);
                }
            } else {
                loadOptionList();
                userName = GameClient.localPlayer.name;
                nameLabels[0].alias = userName;
                backMenu.setItems(0x0b, fighterSlotButtons, backMenu.itemCount);
                int iconY = (int) (backMenu.selectedIndex * backMenu.rowHeight + backMenu.scrollOffset);
                if (iconY > backMenu.height || iconY < 0) {
                    backMenu.scrollOffset = -Math.max(0.0F, Math.min(backMenu.selectedIndex * backMenu.rowHeight, backMenu.maxScroll));
                }
                if (GameClient.localPlayer.level > 5) {
                    showLevelNotice(null, 3, GameClient.localPlayer.level);
                }
                if (!hasEmail) {
                    if (screenState == 0x0b) {
                        enterScreen(15);
                    } else {
                        GameClient.resetMatch();
                    }
                }
                boolean needsSave = loadAccount(packet);
                int coinBonus = packet.getInt("COINS+", -1, 0x06);
                if (coinBonus > 0) {
                    startFade(coinBonus, true, true);
                    coinsAwarded = true;
                }
                if (needsSave) {
                    readTokens();
                }
            }
        } else if (msgId.equals("C")) {
            matchPhase = state.mode == 6 ? matchPhase : (GameClient.roomMode == 2 ? 1041 : 17);
            playSound(GameClient.tournamentId.length() > 0 ? 43 : 14);
            state.mode = 6;
            resetBattleStats();
            activePlayer = 0;
            opponentIndex = -1;
            tickDelay = 0;
            GameClient.remotePlayer.state = 0;
            currentTitle = GameClient.remotePlayer.name;
            readyCountdown = 0;
            if (screenState == 0) {
                GameClient.sendRefresh();
            } else {
                Sprite.hide(40);
                Sprite.hide(41);
                Sprite.hide(42);
                Sprite.hide(43);
                enterScreen(14);
            }
        } else if (msgId.equals("G")) {
            int localIdx = GameClient.localPlayer.role;
            int remoteIdx = localIdx ^ 0x01;
            state.playerSlots[remoteIdx] = GameClient.remotePlayer.fighterId < 0 ? remoteIdx : GameClient.remotePlayer.fighterId;
            state.playerSlots[localIdx] = GameClient.localPlayer.fighterId < 0 ? localIdx : GameClient.localPlayer.fighterId;
            state.sideKeys[localIdx] = GameClient.localPlayer.sideKey;
            state.sideKeys[remoteIdx] = 0;
            heroes[localIdx].boost = GameClient.localPlayer.boost;
            heroes[remoteIdx].boost = 0;
            heroes[remoteIdx].meter = heroes[localIdx].meter = 0;
            heroes[localIdx].tagged = GameClient.localPlayer.deviceFlag.contains("T");
            heroes[remoteIdx].tagged = GameClient.remotePlayer.deviceFlag.contains("T");
            GameClient.startMatch(localIdx + 1, false);
        } else if (!msgId.equals("N")) {
            if (msgId.equals("R")) {
                playSound(0x1A);
            } else if (msgId.equals("S")) {
                logScriptError(new StringBuilder(String.valueOf(userName)).append(" ==RESULTS==").toString());
                if (GameClient.localPlayer.role < 0) {
                    if (screenState != 0x24 && screenState != 4) {
                        if (state.roundResult >= 0) {
                            addReplay(GameClient.replayBlock, false);
                        }
                        enterScreen(4);
                    } else {
                        GameClient.statusText = localize("Get ready for the next battle!");
                    }
                } else {
                    int winnerSlot = Integer.parseInt(packet.getString("WINNER", "-1"));
                    String victory = packet.getString("VICTOR", "");
                    boolean localWon = winnerSlot == GameClient.localPlayer.role;
                    if (victory.length() > 0 && victory.equals(GameClient.localPlayer.name)) {
                        localWon = true;
                    }
                    if (victory.length() > 0 && victory.equals(GameClient.remotePlayer.name)) {
                        localWon = false;
                    }
                    int scoreDelta = Integer.parseInt(packet.getString("WSCORE", "0"));
                    if (scoreDelta < 0) {
                        scoreDelta = -scoreDelta;
                    }
                    String scoreMsg = packet.getString("WMSG", "");
                    int newScore = GameClient.localPlayer.score + (localWon ? scoreDelta : -scoreDelta);
                    currentHint = scoreMsg.length() > 0 ? localize(scoreMsg) : (String.format(localize("SCORE: %d"), newScore));
                    if (scoreDelta != 0 && winnerSlot >= 0) {
                        currentHint += "(" + (localWon ? "+" : "-") + scoreDelta + ")";
                    }
                    if (screenState == 4) {
                        updateResultText();
                    }
                    if (screenState == 22) {
                        enterScreen(11);
                    } else if ((screenState == 0 || screenState == 2) && (state.timerA < 0.1F || state.timerB < 0.0F)) {
                        if (screenState == 0) {
                            state.roundResult = victory.equals(GameClient.localPlayer.name) ? GameClient.localPlayer.role : GameClient.remotePlayer.role;
                            if (GameClient.syncLevel == 2) {
                                state.speedScale = -2.0F;
                            }
                            addReplay(GameClient.replayBlock, false);
                            if (GameClient.syncLevel == 2) {
                                try (OutputStream replayFile = ScriptLoader.display.openOutput("DESYNC" + ((CompressedBlock) comboList.get(0)).id + ".bin", false)) {
                                    GameClient.writeReplayStreams(replayFile);
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (scoreMsg.length() > 0) {
                            String scoreParam = packet.getString("PARAM", "");
                            startDialog(localize(scoreMsg).replace("%d", scoreParam).replace("%s", scoreParam), 50, 0);
                        }
                        enterScreen(11);
                        waitTicks = 0;
                        GameClient.matchState = 0;
                    }
                }
                awaitingResult = false;
            } else if (msgId.equals("M")) {
                String message = packet.getString("MSG", "");
                int messageType = packet.getInt("ERR", 0, 0x06);
                String action = packet.getString("HINT", "");
                String url = packet.getString("LINK", "");
                String favorites = packet.getString("FAVLIST", "");
                String ignoreList = packet.getString("IGNORELST", "");
                boolean needsRefresh = false;
                if (ignoreList.length() > 0) {
                    GameClient.localPlayer.ignored = ignoreList;
                    needsRefresh = true;
                }
                if (url.length() > 0) {
                    linkOpened = false;
                    linkUrl = url;
                }
                if (message.length() > 1 || action.length() > 1) {
                    GameClient.statusText = null;
                }
                if (action.length() == 0) {
                    int squadSize = packet.getInt("HASH", 0, 0x06);
                    if (squadSize != 0) {
                        GameClient.localPlayer.hash = squadSize;
                    }
                } else {
                    if (action.equals("TAGEXISTS") || action.equals("EEXIST")) {
                        authToken = "";
                        newPassword = "";
                        GameClient.localPlayer.properties.remove("PWD");
                        startDialog(localize(message), 50, screenState == 0x0b ? messageType : 0);
                        return;
                    } else if (action.equals("INVALIDPASS")) {
                        if (GameEngine.paused) {
                            startDialog(localize("Please use a different FighterTag for this region."), 50, 15);
                            openLogin("");
                            return;
                        }
                        dialogOptions[0] = "&1" + localize("Try again");
                        dialogOptions[1] = "&4" + localize("Forgot Password");
                        dialogOptions[2] = "&7" + localize("Cancel");
                        startList(localize(message), dialogOptions, 3, 3005, 0, 30);
                        return;
                    } else if (action.equals("EUPDATE")) {
                        GameClient.localPlayer.properties.put("EMAIL", email);
                        readTokens();
                        emailButton.first = -2;
                    } else if (action.equals("UPDATE")) {
                        if (packet.getString("ACK", null) == null) {
                            return;
                        }
                        linkOpened = false;
                        linkUrl = GameClient.updateUrl;
                        if (linkUrl.length() > 0) {
                            messageType = 100;
                        } else {
                            messageType = 0x10;
                        }
                    } else if (action.equals("RESET")) {
                        enterScreen(messageType);
                        startDialog(localize(message), 500, 0);
                        return;
                    } else if (action.equals("KICK")) {
                        enterScreen(messageType);
                        startDialog(localize(message), 500, 0);
                        return;
                    } else if (action.equals("PUSHOK")) {
                        if (hasEmail) {
                            hasEmail = GameClient.takePendingResponse().equals("PUSH|0");
                        }
                        loadAccount(packet);
                        if (GameEngine.pushState == 0) {
                            playSound(0x19);
                        }
                        return;
                    } else if (action.equals("ROOMC")) {
                        GameClient.statusText = localize("Joining Room...");
                        GameClient.startJoinRoom(userName, authToken, packet.getString("ROOMID", "0"), currentRoom.key);
                        backMenu.setItems(0x24, emptyItems, 0);
                        return;
                    } else if (action.equals("ROOML")) {
                        loadRoomList(packet);
                        enterScreen(0x23);
                        return;
                    } else if (action.equals("PASSCH")) {
                        newPassword = passwordInput;
                        authToken = hashString(newPassword);
                        GameClient.localPlayer.properties.put("PWD6", newPassword);
                        GameClient.localPlayer.properties.put("PWD", authToken);
                        readTokens();
                        playSound(0x19);
                    } else if (action.equals("EMAIL")) {
                        loginMode = 1;
                        GameClient.localPlayer.properties.put("EMAIL", email);
                        GameClient.localPlayer.properties.put("PRESET", "1");
                        playSound(0x19);
                        readTokens();
                        emailButton.first = -2;
                    } else if (action.equals("PASSRESET")) {
                        loginMode = 2;
                        GameClient.localPlayer.properties.put("EMAIL", email);
                        GameClient.localPlayer.properties.put("PRESET", "2");
                        GameClient.localPlayer.properties.remove("PWD");
                        GameClient.localPlayer.properties.remove("PWD6");
                        authToken = newPassword = "";
                        readTokens();
                        emailButton.first = -2;
                    } else if (action.equals("LB")) {
                        leaderboardKey = GameClient.takePendingResponse();
                        if (leaderboardKey.startsWith("LB|TOP;0") || leaderboardKey.startsWith("LB|MY") || leaderboardKey.startsWith("LB|J") || leaderboardKey.startsWith("LB|FAV")) {
                            lobbyList.copyFrom(packet);
                            enterScreen(27);
                        } else {
                            loadLeaderboard(packet);
                        }
                        return;
                    } else if (action.equals("REP")) {
                        readRecords(packet);
                        return;
                    } else if (action.equals("LIKE")) {
                        ScriptLoader.logScriptError("LIKES:" + packet.getInt("LIKED", -1, 0x06));
                        return;
                    } else if (action.equals("DOWN")) {
                        int payloadOffset = packet.findKey("RAW", 0x06);
                        if (payloadOffset > 0 && Packet.valueLength > 100) {
                            packet.offset = payloadOffset;
                            if (pendingReplay != null) {
                                pendingReplay.readFrom(packet);
                                playReplay(31, addReplay(pendingReplay, true) == 0 ? pendingReplay : null);
                            } else {
                                int payloadEnd = packet.size - 0x04;
                                int downloaded = 0;
                                while (packet.offset < payloadEnd) {
                                    CompressedBlock replay = new CompressedBlock();
                                    replay.readFrom(packet);
                                    if (replay.id.length() == 0) {
                                        break;
                                    }
                                    if (replay.isSameBucket(GameClient.versionNumber) && addReplay(replay, true) == 0) {
                                        downloaded++;
                                    }
                                }
                                if (downloaded > 0) {
                                    startDialog(downloaded > 1 ? String.format(localize("%d Replays downloaded.\rWatch now?"), downloaded) : localize("Download Complete.\rWatch this replay now?"), 1200, 0, 0);
                                } else {
                                    startDialog(localize("No New Replay Found!"), 500, 0);
                                }
                                playSound(0x1C);
                            }
                        } else {
                            if (screenState != 0x1B) {
                                startDialog(localize("DIFFERENT VERSION.\rCAN NOT PLAY THIS REPLAY!"), 500, 0);
                            } else {
                                startDialog(localize("This gamer didn't upload\ra replay yet!"), 500, 0);
                            }
                            playSound(0x37);
                        }
                        return;
                    } else if (action.equals("UP")) {
                        String doneMsg = localize("Upload Complete!");
                        int savedMode = state.mode == 24576 ? 0x76E : (checkFighterTag(0x0b) ? 0x6C5 : 0);
                        startDialog(doneMsg, 500, savedMode);
                        playSound(0x1C);
                        return;
                    }
                }
                if (favorites.length() > 0) {
                    GameClient.localPlayer.favorites = favorites.length() < 2 ? "" : favorites;
                } else {
                    successResult = needsRefresh ? 1 : 0;
                }
                if (successResult != 0) {
                    if (screenState == 0x0b || screenState == 0x24) {
                        if (GameClient.roomMode == 0) {
                            loadOptionList();
                        } else {
                            loadRooms((Packet) null);
                        }
                    }
                } else if (messageType == 0x0b && state.mode == 17) {
                    connectOnline(GameClient.roomMode);
                    if (screenState == 14) {
                        enterScreen(2);
                    }
                } else if (message.length() > 0) {
                    startDialog(localize(message).replace("%s", packet.getString("PARAM", "")), 500, messageType);
                }
            } else if (msgId.equals("A")) {
                int chatOffset = packet.findKey("CHAT", 0x06);
                String chatText = "";
                if (chatOffset > 0) {
                    chatText = Packet.readUtf8(packet.data, chatOffset, Packet.valueLength);
                }
                String senderName = packet.getString("MSGID", "");
                String chatRoom = packet.getString("ROOM", senderName);
                String muteList = GameClient.localPlayer.muted;
                if (muteList.contains(":" + senderName + ":")) {
                    logScriptError("MUTED:" + senderName + ":" + chatText);
                } else {
                    if (senderName.equals("Server")) {
                        String serverParam = packet.getString("PARAM", "");
                        if (chatText.equals("You win! You won %d points.") && serverParam.length() > 0 && state.speedScale >= 35.0F) {
                            startFade(Math.min(90, Math.max(35, Integer.parseInt(serverParam))) / 0x02, true, true);
                        }
                        chatText = localize(chatText);
                        if (serverParam.length() > 0) {
                            chatText = chatText.replace("%s", serverParam).replace("%d", serverParam);
                        }
                    } else {
                        currentTitle = senderName;
                    }
                    if (GameClient.matchState > 0 && GameClient.localPlayer.role >= 0 && !senderName.equals(GameClient.remotePlayer.name)) {
                        if (senderName.equals("Server")) {
                            battle.showTextBanner(chatText, 0);
                            postChat(senderName, senderName, "Server", chatText);
                        } else {
                            postChat(senderName, GameClient.localPlayer.name, chatRoom, chatText);
                            if (chatRoom.equals("Room")) {
                                int playerIdx = GameClient.indexOfPlayer(senderName);
                                if (playerIdx >= 0) {
                                    battle.showTextBanner("&" + (playerIdx + 0x01) + senderName + ": &7" + chatText, -50);
                                }
                            } else if (!chatRoom.equals("Common")) {
                                battle.showTextBanner(localize("%s sent you a message.").replace("%s", senderName), -50);
                            }
                        }
                    } else if (dialogStep == 0) {
                        int chatIdx = postChat(senderName, GameClient.localPlayer.name, chatRoom, chatText);
                        if (chatRoom.equals("Common") && ((game.data.MenuEntry) entries.get(chatIdx)).count > 1) {
                            playSound(4);
                        } else {
                            lastChatRoom = chatRoom;
                            dialogStep = 2;
                            roundStartTick = 0;
                            state.pendingCommand = null;
                            playSound(5);
                        }
                    } else {
                        postChat(senderName, GameClient.localPlayer.name, chatRoom, chatText);
                        lastChatRoom = chatRoom;
                    }
                }
            } else if (msgId.equals("W")) {
                String captcha = packet.getString("CAPT", "");
                if (captcha.length() > 0) {
                    startTextEntry(localize("ENTER THE TEXT YOU SEE:"), "", 4, 10);
                    state.captchaValue = display.loadTexture(captcha, true, 0);
                } else {
                    startDialog(localize("Can't register to server!"), 500, 15);
                    playSound(0x37);
                }
            } else if (msgId.equals("m")) {
                int bestPing = GameClient.getBestPing();
                if (bestPing > 0 && readyCountdown >= 0) {
                    readyCountdown++;
                    if (bestPing > GameClient.tournamentMaxPing) {
                        if (readyCountdown == 10) {
                            setSoftKey(1, localize("READY"), GameEngine.colorGreen, 1);
                            startDialog(localize("Connection is too slow with this player.\rAre you sure you want to play?"), 2300, 1, 10);
                            readyCountdown = -1;
                        }
                    } else if (readyCountdown > 4) {
                        setSoftKey(1, localize("READY"), GameEngine.colorGreen, 1);
                        readyCountdown = -1;
                    }
                }
            } else if (msgId.equals("K")) {
                readyCountdown = -1;
            }
        }
    }

    private static void selectListEntry(String msgIds, String messageId) {
        StringTokenizer tokenizer = new StringTokenizer(msgIds, ":");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.length() > 0x04) {
                int idx = findKeyValue(token, "ZZ1", 0);
                if (token.equals(messageId)) {
                    backMenu.selectedIndex = idx;
                }
            }
        }
    }
	
	static void showPasswordPrompt(boolean confirm) {
		newPassword = GameClient.localPlayer.getString("PWD6", "");
		// With no stored password, only the error code is shown.
		if(newPassword.length() == 0) {
			playSound(55);
		} else {
			if(loginMode != 0) {
				startDialog(localize("Please check your e-mail to\rreceive your new password."), 20, 0);
			} else if(email.length() > 4 && email.contains("@")) {
				String text = localize("YOUR PASSWORD AND E-MAIL ADDRESS:")
						+ "\r&1" + newPassword + "\r&2" + email;
				if(confirm) {
					dialogOptions[0] = "&2" + localize("Change Password");
					dialogOptions[1] = "&4" + localize("Switch User");
					dialogOptions[2] = localize("Cancel");
					startList( text, dialogOptions, 3, 3020, 0, 30);
				} else {
					startDialog(text, 60, 0);
				}
			} else if(hasEmail && confirm) {
				dialogOptions[0] = "&4" + localize("Register E-mail");
				dialogOptions[1] = "&2" + localize("Change Password");
				dialogOptions[2] = localize("Cancel");
				startList("&4" + localize("Register your e-mail and win " + 500 + " medals!") + "\r&7" + localize("YOUR PASSWORD:") + "\r&1" + newPassword, dialogOptions, 3, 3030, 0, 30);
			} else {
				startDialog( localize("YOUR PASSWORD:") + "\r&1" + newPassword, 20, 0);
			}
			// The password is cleared once the message text is built, so it does not stay in the
			// static field.
			newPassword = "";
		}
	}
	
	private static void setupOverlay(boolean fadeOut, int drawMode) {
		Sprite.loadTexture(fontName, 0);
		Sprite.define(0, 0, 0, 512, 256, 160, 80, 0, 0).drawMode = drawMode;
		if(fadeOut) {
			Sprite.script(0, "SetAlpha(1) :L1 Q If state(1) >>L1 ( SetAlpha(-0.05) Q)20 ...");
			Bounds rect = Sprite.sprites[0].frames[0];
			rect.left = (float)overlayX;
			rect.top = (float)overlayY;
			rect.right = 1024.0F;
			rect.bottom = 1024.0F;
		}
		
	}
	
	/**
	 * dest needs six entries and src needs entries index..index+5. For example, 50 gives 0.5 in
	 * the first four, 20 gives 1.3 in dest[4], and 100 gives 0.5 in dest[5].
	 */
	public static void scaleParams(float[] dest, int[] src, int index) {
		dest[0] = (float)src[index + 0] * 0.01F;
		dest[1] = (float)src[index + 1] * 0.01F;
		dest[2] = (float)src[index + 2] * 0.01F;
		dest[3] = (float)src[index + 3] * 0.01F;
		dest[4] = 1.0F + (float)src[index + 4] * 0.015F;
		dest[5] = (float)src[index + 5] * 0.005F;
	}
	
	public static boolean handleHotspotClick(float mouseX, float mouseY, boolean confirm) {
		boolean hit = false;
		
		// Only the first matching slot in array order is handled. Slots after it keep their
		// previous hover value.
		for(int index = 0; index < hotspotCount; ++index) {
			Slot slot = hotspots[index];
			slot.hover = 0;
			// Bounds are x, y, width, height. Left and top are inclusive, right and bottom
			// exclusive, so x 10 with width 20 hits from 10 up to but not including 30.
			if(screenState == slot.screen && mouseX >= slot.bounds[0] && mouseY >= slot.bounds[1] && mouseX < slot.bounds[0] + slot.bounds[2] && mouseY < slot.bounds[1] + slot.bounds[3]) {
				if(confirm) {
					// short actions are numeric ids, longer ones are passed on with the fighter tag filled in
					if(slot.action.length() < 6) {
						// Actions shorter than six characters must be plain integers, or parseInt
						// throws.
						activateFighter(Integer.parseInt(slot.action));
					} else {
						display.openUrl(slot.action.replace("$TAG$", userName));
					}
					
					slot.hover = 0;
				} else {
					slot.hover = 1;
				}
				
				hit = true;
				break;
			}
		}
		
		return hit;
	}
	
	static boolean onFighterChosen(int fighterId, int slot, int playerSlot) {
		boolean disabled = false;
		if(GameClient.matchState > 0 && GameClient.localPlayer.role == slot) {
			GameClient.setInputState(1, -1, true);
			if(heroes[slot].stage > 0) {
				heroes[slot].choice = 0;
				state.levels[slot] = 0;
			} else if(heroes[slot].choice > 0) {
				String code = "";
				// The choice is 1-based here, because 0 means no combo.
				int[] combo = state.customColors[fighterId][heroes[slot].choice - 1];

				// encode the chosen combo as six letters
				for(int i = 0; i < 6; ++i) {
					// Each combo value maps to a letter in steps of five: 0..4 give 'A', 12 gives
					// 'C'. The combo row must hold at least six values.
					code = new StringBuilder(String.valueOf(code)).append((char)(combo[i] / 5 + 'A')).toString();
				}

				heroes[slot].code = code;
				state.levels[slot] = 0;
				GameClient.sendCommand(1, "T", code);
			}

			if(GameClient.replayMode) {
				GameClient.localPlayer.name = userName.length() > 0 ? userName : fighterNames[fighterId].alias;
				GameClient.sendCommand(1, "UN", GameClient.localPlayer.name);
				GameClient.sendCommand(1, "RN", roomName.alias);
				GameClient.sendCommand(1, "BSS", bossName.alias);
				GameClient.sendCommand(1, "ABG", arenaName.alias);
			}

			GameClient.sendIntCommand(1, "F", fighterId);
			GameClient.sendIntCommand(1, "I", heroes[slot].fighterId);
			GameClient.sendIntCommand(1, "IH", GameEngine.optionFlags.contains("T") ? 1 : 0);
			GameClient.sendIntCommand(1, "S", heroes[slot].stage);
			GameClient.sendIntCommand(1, "C", heroes[slot].choice);
			GameClient.sendIntCommand(1, "L", state.levels[slot]);
			int current = customQuotesItem.selected;
		}

		if(GameClient.matchState > 0 && state.characters[slot] == GameClient.localPlayer.characterIndex) {
			ComboEntry entry;
			if( playerSlot == GameClient.localPlayer.role) {
				entry = GameClient.localPlayer;
			} else {
				entry = GameClient.remotePlayer;
			}
			
			entry.savedLevel = state.levels[slot];
			entry.savedChoice = heroes[slot].choice;
		}

		if(state.arcadeWins == 0 || slot == opponentIndex || GameClient.matchState > 0) {
			playSound(fighterId + 44);
		}

		if( state.arcadeWins == 0 && state.mode == 17 && slot == activePlayer) {
			state.lastSlot = slot;
			state.lastLevel = heroes[slot].choice;
			state.lastStage = heroes[slot].stage;
			state.lastFighter = state.characters[slot];
			state.lastFighterLevel = state.levels[slot];
			state.lastRevert = bossMode ? 1 : 0;
		} else if(state.mode == 17 && bossMode && slot == opponentIndex) {
			int stage = heroes[activePlayer].stage;
			// Raises the opponent up to two stages above the active player, capped by the
			// fighter's maximum. If that maximum is below the current stage, the stage itself is
			// the upper bound, so the range is never inverted: stage 5 with max 6 gives 5..6, and
			// with max 3 gives 5..5.
			int capped = Math.min(stage + 2, maxLevels[state.characters[opponentIndex]]);
			int upper = capped < stage ? stage : capped;
			heroes[opponentIndex].stage = randomRange(stage, upper);
		}

		activateSlot(slot, fighterId);
		cursorY[slot] = 0;
		// Each slot owns the sprite pair 40+2*slot and 41+2*slot, so slot 0 has 40 and 41, and
		// slot 1 has 42 and 43.
		Sprite.sprites[slot * 2 + 40].glowRadius = playerSlot > 0 ? 0.45F : 0.0F;
		Sprite.sprites[slot * 2 + 41].glowRadius = 0.0F;
		if( slot == 0) {
			menuIndex = playerSlot;
		}

		if((state.mode & 0x8000) != 0) {
			state.rosterIndex = randomRange(0, roster.count - 1);
			BattleEngine.resetRound();
			endingCharacter = state.characters[activePlayer];
			enterScreen(6);
			playerChoices[0] = 0;
			playerChoices[1] = 0;
		} else if(state.mode == 1041) {
			startTextEntry(applyPingTokens("Enter Your Fighter's Name:", fighterNames[fighterId]), userName, 4, 15);
		} else if(state.mode == 2048) {
			Sprite.hide(30);
			Sprite.hide(31);
			Sprite.hide(32);
			Sprite.hide(33);
			int[] colors = colorPalettes[state.characters[activePlayer]];
			int labelY;
			if(state.characters[ activePlayer] == 4) {
				labelY = 240;
			} else {
				labelY = 230;
			}
			
			Sprite.loadTexture("coloredit0", 1000);
			// The last argument differs per player: player 0 gives 5120 and player 1 gives 5376.
			Sprite.define(2, colors[0], colors[1], colors[2], colors[3], colors[2] / 2, colors[3] / 2, 9, activePlayer * 256 + 5120);
			Sprite.script(2, "X0 A-80 Y" + labelY + " (Q)5 (A+26 IP0Q)10 :L1 IP0Q If state(1) >>L1 (A-30 IP0Q)10 ... ");
			Sprite.loadTexture("coloredit1", 1000);
			Sprite.define(3, colors[0] / 2, colors[1] / 2, colors[2] / 2, colors[3] / 2, colors[2] / 2, colors[3] / 2, 9, 5888);
			Sprite.script(3, "X0 A-80 Y" + labelY + " (Q)5 (A+26 IP0Q)10 :L1 IP0Q If state(1) >>L1 (A-30 IP0Q)10 ... ");
			Sprite.sprites[34].lines[0] = localize("EDIT COLOR");
			refreshCharacterSlot(slot, false);
			loadCustomColors(activePlayer);
		} else {
			// When both players have confirmed, the menu goes straight to power select and skips
			// the rest of this method.
			if(playerChoices[0] == 1 && playerChoices[1] == 1) {
				Sprite.sprites[34].lines[0] = localize("POWER SELECT");
				Sprite.sprites[34].color[1] = 0.0F;
				// both players picked the same fighter and level: move the second one to the next level
				if( state.characters[0] == state.characters[1] && state.levels[0] == state.levels[1]) {
					int[] moves = colorPalettes[state.characters[0]];
					// Wraps around the fighter's move count: with 3 moves, level 2 becomes 0.
					state.levels[1] = (state.levels[0] + 1) % unlockedColors[state.characters[0]];
					Sprite.sprites[state.characters[1] + 20].drawMode = moves[state.levels[1]];
				}

				for(int playerId = 0; playerId < 2; ++playerId) {
					heroes[playerId].pendingHits = 0;
					heroes[playerId].pendingBlocks = 0;
					createMoveButton(playerId * 2 + 40, false);
					createMoveButton(playerId * 2 + 41, false);
					if(GameClient.matchState > 0 && playerId != GameClient.localPlayer.role) {
						Sprite.sprites[playerId * 2 + 40].state = -1;
						Sprite.sprites[playerId * 2 + 41].state = -1;
					} else if((GameEngine.showMusic || GameEngine.showCursor || playerSlot == 0 || menuIndex == 0 || GameClient.matchState != 0) && ((state.mode & 0x10) == 0 || playerId != opponentIndex)) {
						refreshCharacterSlot(playerId, false);
					}
				}

				if(GameClient.matchState > 0) {
					cooldown = 15000;
				}
				return disabled;
			}

			if((state.mode & 0x10) != 0) {
				// Flips between slots 0 and 1 to get the other player.
				int playerId = slot ^ 1;
				if((state.mode & 1) != 0) {
					if( state.retryCount == 0) {
						pickRandomStage();
					}

					inputLocked = 1;
					resetBattleSide(playerId);
					disabled = false;
				} else {
					disabled = true;
				}

				Sprite sprite = Sprite.script(45, (String)null);
				sprite.selectedItem = -1;
				sprite.glowRadius = 0.45F;
			}
		}

		return disabled;
	}
	
	public static boolean playReplay(int screen, CompressedBlock replay) {
		boolean started = false;
		CompressedBlock selected;
		// A null replay means the entry selected in comboList is played.
		if(replay == null) {
			selected = (CompressedBlock)comboList.get(selectedRecordIndex + 0);
		} else {
			selected = replay;
		}
		
		// Only replays tagged 'C' are version-checked, and ignoreVersion skips the check.
		if(selected.tag == 'C' && !selected.isSameBucket(GameBase.parseVersion(GameClient.clientVersion)) && !ignoreVersion) {
			startDialog(localize("DIFFERENT VERSION.\rCAN NOT PLAY THIS REPLAY!"), 500, 0);
			playSound(55);
		} else {
			TrainingHud.setNames(selected.name, selected.title);
			loadReplayRecord(selected);
			if( GameClient.replayBlock.bodySize <= 0) {
				startDialog(localize("INVALID REPLAY FILE!"), 500, 0);
				playSound(32);
			} else {
				if(selected.tag == 'M') {
					activePlayer = selected.minLevel == 1 ? 1 : 0;
					opponentIndex = activePlayer ^ 1;
					resetBattleStats();
					enterScreen(0);
					state.playTimer = 99;
					state.mode = 24576;
					lastReplayIndex = selectedRecordIndex;
				} else {
					enterScreen(3);
				}

				// The return screen is recorded only when playback actually starts.
				returnScreen = screen;
				started = true;
			}
		}

		return started;
	}
	
	private static void saveReplays() {
		try {
			OutputStream stream = display.openOutput("replays.bin", false);
			Packet packet = new Packet(16384);

			// Written from last to first so that loadReplays, which inserts at the front, restores
			// the list order. Every record takes the full 16384 bytes, however much writeTo
			// filled.
			for(int index = comboList.size() - 1; index >= 0; --index) {
				CompressedBlock replay = (CompressedBlock)comboList.get(index);
				packet.offset = 0;
				replay.writeTo(packet);
				stream.write(packet.data, 0, 16384);
			}

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private static void loadReplays() {
		// Loads only into an empty list, so repeated calls do not duplicate replays.
		if(comboList.size() == 0) {
			// The length returned by this first call sizes the buffer for the second call.
			int length = display.readStoredBytes("replays", (byte[])null);
			if(length > 0) {
				Packet packet = new Packet(length);
				display.readStoredBytes("replays", packet.data);
				// the records' strings are read within the bytes read
				packet.size = length;
				int count = length / 16384;

				for(int index = 0; index < count; ++index) {
					// Replays are stored as fixed 16384-byte records, and a trailing partial
					// record is ignored: 40000 bytes gives count 2. Inserting each at index 0
					// undoes the reverse order used by saveReplays, so [A,B,C] written as C,B,A
					// loads back as [A,B,C].
					CompressedBlock replay = new CompressedBlock(packet.data, index * 16384, length);
					packet.offset = index * 16384;
					replay.readFrom(packet);
					comboList.add(0, replay);
				}
			}

		}
	}
	
	private static void updateInternetUnlock() {
		// Two or more sessions clear both flags, whatever the display mode.
		if(Session.count() >= 2) {
			GameEngine.debugFlagB = false;
			GameEngine.debugFlagA = false;
		} else if(GameEngine.hasOption("M")) {
			boolean offline;
			if(display.isNetworkAvailable()) {
				offline = false;
			} else {
				offline = true;
			}

			// Reacts only when the state changes, so each message appears once per change and not
			// on every call.
			if( offline != GameEngine.debugFlagB) {
				GameEngine.debugFlagB = offline;
				if(offline) {
					int icon;
					if(!isFighterLocked(state.characters[0])) {
						icon = 1;
					} else {
						icon = 0;
					}

					startDialog( localize("Please enable your Internet Connection\rto be able to unlock\r&4All Game Content."), 500, icon);
				} else {
					startDialog(localize("All game content is unlockable."), 500, 0);
					unlockAllContent();
				}

				refreshMenu();
			}

		}
	}
	
	private static String buildVerdictText() {
		// The buffer is shared, so it is emptied before each build.
		keysBuffer.setLength(0);
		if(currentHint.length() > 0) {
			keysBuffer.append("&7").append(currentHint).append("\r");
		} else {
			// The score is shown scaled by 100, so 0.87 shows as 87.
			keysBuffer.append("&7").append(String.format(localize("SCORE: %d"), (int)( state.scoreValue * 100.0F))).append("\r");
		}

		if( state.scoreValue > 0.0F) {
			// The grade uses the truncated score, so 2.7 is graded as 2.
			keysBuffer.append("&7").append(localize("GRADE:")).append(" ").append(ratingLabel((int)state.scoreValue)).append("\r");
		}

		// Masking with 1 keeps the winner index at 0 or 1.
		String comboText = getComboText(heroes[state.winnerIndex & 1].verdictIndex);
		String verdict;
		if(comboText.length() == 0) {
			verdict = localize("Dull Fight");
		} else {
			verdict = comboText;
		}

		keysBuffer.append("&7").append(localize("VERDICT:")).append(" &4").append(verdict).append("\r");
		return keysBuffer.toString();
	}
	
	private static final void sortRankings() {
		int size = historyList.size();
		// Lists with fewer than two entries are left as they are.
		if(size >= 2) {
			boolean swapped = true;

			// bubble sort by rank, ascending, over the whole list (pages and 'I' ranks arrive unsorted)
			while(swapped) {
				swapped = false;

				for(int index = 1; index < size; ++index) {
					ComboEntry current = (ComboEntry)historyList.get(index);
					ComboEntry previous = (ComboEntry)historyList.get(index - 1);
					if( previous.rank > current.rank) {
						historyList.set(index, previous);
						historyList.set(index - 1, current);
						swapped = true;
					}
				}
			}
		}

	}
	
	private static boolean setupFighterMenu() {
		int count = 2;
		// A save is usable only when it exists and both its index and lives are non-negative. The
		// first such save replaces an unusable current one.
		if(state.fighter == null || state.fighter.index < 0 || state.fighter.lives < 0) {
			state.saveIndex = -1;

			for(int index = 0; index < 5; ++index) {
				PlayerState save = state.profiles[index];
				if(save != null && save.index >= 0 && save.lives >= 0) {
					state.saveIndex = index;
					break;
				}
			}
		}

		if( state.saveIndex < 0) {
			// no usable save: take the first free slot
			for(int index = 0; index < 5; ++index) {
				PlayerState save = state.profiles[index];
				if(save == null || save.index < 0) {
					if(save == null) {
						state.profiles[index] = new PlayerState();
					}

					state.saveIndex = index;
					break;
				}
			}

			MatchState.select(state.profiles[state.saveIndex]);
			buttonList[0] = changeFighterItem;
			if(GameClient.networkRequired) {
			     buttonList[1] = leaderboardsItem;
			} else {
			     // Without the network, the edit button is left out and the next button goes into
			     // position 1.
			     count = 1;
			}
			
			changeFighterItem.value = label("Create a Fighter");
			state.fighter.index = -1;
		} else {
			MatchState.select(state.profiles[state.saveIndex]);
			buttonList[0] = continueJourneyItem;
			if(GameClient.networkRequired) {
			     buttonList[1] = leaderboardsItem;
			} else {
			     count = 1;
			}
			
			buttonList[count++] = statsButton;
			buttonList[count++] = changeFighterItem;
			if(state.fighter.level > 100 && state.fighter.difference(state.fighter.stats) > 5) {
				buttonList[count++] = saveButton;
				// The text depends on the remaining saves: more than one shows the count, one
				// shows "1 Save Left", and none shows a price of 1000 medals.
				saveButton.caption = state.fighter.gold > 1
						? String.format(localize("%d Saves Left"), state.fighter.gold)
								: state.fighter.gold == 1
								? localize("1 Save Left")
										: String.format(localize("%d Medals"), 1000);
				saveButton.selected = 0;
				saveButton.value.alias = localize("SAVE");
				// The warning threshold rises by 50 each time it is shown. With warnCount 2, it
				// triggers once the level exceeds the stats count by 100 or more.
				if(state.fighter.level - state.fighter.stats.count >= state.warnCount * 50) {
					saveButton.value.alias = "&1" + localize("SAVE");
					++state.warnCount;
					startDialog(localize("&4WARNING!&7\rIf you lose a fight in Journey Mode,\ryour stats will be reverted back to last save point!\rSo please SAVE wisely!"), 40, 0);
				}
			}

			changeFighterItem.value = label("Create/Change Fighter");
			fighterSnapshot.copyFrom(state.fighter);
			bonusPoints = -1.0F;
		}

		// The back button always goes last, which is why count + 1 items are passed on.
		buttonList[count] = backToMainMenuItem;
		int shown = addMenuButtons(buttonList, count + 1);
		mainMenu2.setItems(23, buttonList, shown);
		mainMenu2.selectedIndex = 0;
		return true;
	}
	
	private static boolean setupResultMenu() {
		boolean valid = true;
		// Counts as not authenticated only when there have been no turns and the stats differ by
		// at most 5.
		boolean authenticated = state.fighter.turns == 0 && state.fighter.difference(state.fighter.stats) <= 5 ? false : true;
		bannerPanel.itemCount = 0;
		tryAgainButton.value = label("Try again");
		state.retryCount = 0;
		if(state.mode == 17) {
			if(state.arcadeWins != 0) {
				setupOverlay(true, 0);
				int count;
				// With continues left, both prices are halved: 500 and 250 instead of 1000 and
				// 500.
				if(state.continues > 0) {
					continueButtons[0] = tryAgainButton;
					tryAgainButton.caption = state.continues == 1 ? localize("1 Continue") : String.format(localize("%d Continues"), state.continues);
					continueMedals = 500;
					retryMedals = 250;
					count = 1;
				} else {
					continueMedals = 1000;
					retryMedals = 500;
					count = 0;
				}

				if(state.characters[state.winnerIndex] != 8) {
					continueButtons[count] = skipAndContinueItem;
					skipAndContinueItem.caption = String.format(localize("%d Medals"), continueMedals);
					++count;
				}

				continueButtons[count++] = decreaseDifficultyItem;
				decreaseDifficultyItem.caption = String.format(localize("%d Medals"), retryMedals);
				continueButtons[count++] = halfHealthItem;
				halfHealthItem.caption = decreaseDifficultyItem.caption;
				continueButtons[count++] = maxPowerItem;
				maxPowerItem.caption = decreaseDifficultyItem.caption;
				continueButtons[count++] = endArcadeItem;
				bannerPanel.setItems(21, continueButtons, count);
				bannerPanel.selectedIndex = 0;
			} else {
				// With no ready players, the match is abandoned and the method reports failure.
				enterScreen(18);
				abandonMatch();
				valid = false;
			}
		} else {
			if(!hasEnoughScore() && state.totalScore < 1000.0F) {
				authenticated = false;
			}

			if(authenticated) {
				buttonList[bannerPanel.itemCount++] = tryAgainButton;
				if(state.fighter.saveCount == 0) {
					tryAgainButton.value = label("Continue Journey");
				}
			}

			// Above level 1200 a continue costs 1500 medals instead of 1000 (as -86 charges).
			float price = state.fighter.level > 1200 ? 1500.0F : 1000.0F;
			tryAgainButton.caption = String.format(localize("%d Medals"), (int)price);
			toastText = "";
			toastId = 0;
			if(authenticated) {
				saveAndExitItem.caption = String.format(localize("%d Medals"), 2500);
				buttonList[bannerPanel.itemCount++] = saveAndExitItem;
			}

			buttonList[bannerPanel.itemCount++] = state.fighter.turns == 1 ? endJourneyItem : exitJourneyItem;
			bannerPanel.setItems(21, buttonList, bannerPanel.itemCount);
			bannerPanel.selectedIndex = 0;
			Sprite.destroy(0);
		}

		return valid;
	}
	
	private static boolean validateFighterTag() {
		boolean valid = false;
		// When no network is required, this returns false without prompting.
		if( GameClient.networkRequired) {
			// Valid only with a non-empty name that findPlayer does not return, and a non-empty
			// token. Otherwise the player is asked for a tag.
			if(!userName.equals("") && GameBase.validateUsername(userName) == null && !authToken.equals("")) {
				valid = true;
			} else {
				startTextEntry(localize("ENTER YOUR FIGHTERTAG:"), userName, 2, 15);
			}
		}

		return valid;
	}
	
	private static void updateSlotButtons() {
		for(int index = 0; index < 10; ++index) {
			// Bit i of arcadeWins controls sprite 50+i, so the grid tables need at least ten
			// entries.
			if((state.arcadeWins & 1 << index) != 0 && state.mode == 17) {
				Sprite.define(index + 50, 940, 425, 80, 80, 40, 40, 3, 0);
				int gridX = fighterGridX[index];
				int gridY = fighterGridY[index];
				Sprite sprite = Sprite.sprites[index + 50];
				// Cells are 32 pixels apart, so grid cell (2,1) is placed at (208, 114.5).
				sprite.posX = (float)(gridX * 32 + 144);
				sprite.posY = 82.5F + (float)(gridY * 32);
			} else {
				Sprite.destroy(index + 50);
			}
		}

	}
	
	

   /**
    * Rewrites the control menu from the current device's layout. Items 2 onward get key names,
    * item 1 gets the device list, and items 13 and 14 get a visibility value of 1 or -1.
    */
   private static void refreshSlotLabels() {
      int visibility = 1;
      int[] layout = GameEngine.padFrameMap[GameEngine.keyboardSlots[GameEngine.activeSlot]];

      // The loop starts at 1 and writes item i + 1, so items 0 and 1 are never touched here.
      for(int i = 1; i < lengthOf(GameEngine.padFrameMap[0]); ++i) {
         controlMenuItems[i + 1].options[0].alias = display.keyName(layout[menuOrderMap[i + 1]]);
         controlMenuItems[i + 1].selected = 0;
      }

      controlMenuItems[1].options = Label.internAll(GameEngine.keyboardNames, GameEngine.keyboardSlotCount);
      controlMenuItems[1].first = GameEngine.keyboardSlotCount;
      // the last two entries are hidden unless the extended layouts are available
      if(!GameEngine.extendedControls || GameEngine.keyboardSlots[GameEngine.activeSlot] < 2) {
         visibility = -1;
      }

      controlMenuItems[13].first = visibility;
      controlMenuItems[14].first = visibility;
   }

   private static void applyPowerSelection() {
      Hero dummy = BattleEngine.heroes[1];
      if(trainingMenu.indexOf("Powers 1") >= 0) {
         if(BattleEngine.heroes[0].body != null) {
            BattleEngine.setMoveSet(BattleEngine.heroes[0], p1PowerChoice.selected);
            BattleEngine.setMoveSet(BattleEngine.heroes[1], p2PowerChoice.selected);
         } else {
            heroes[0].moveSet = p1PowerChoice.selected;
            heroes[1].moveSet = p2PowerChoice.selected;
         }

         int first = fighterIds[fighter1Button.selected];
         int second = fighterIds[fighter2Button.selected];
         // These checks must run before the slots are overwritten below. A change on either side
         // restarts the round, so a change on both sides calls resetRound twice.
         if(state.characters[0] != first) {
            BattleEngine.resetRound();
         }

         if(state.characters[1] != second) {
            BattleEngine.resetRound();
         }

         state.characters[0] = first;
         state.characters[1] = second;
         // Both sides go back to palette 0 every time this runs.
         state.colors[0] = 0;
         state.colors[1] = 0;
         TrainingHud.setNames(charNames[state.characters[0]], charNames[state.characters[1]]);
         // same fighter on both sides: give the second one the next palette
         if(first == second && heroes[0].pressCount == 0 && heroes[1].pressCount == 0) {
            // colors[0] is always 0 at this point, so this is 1 % unlockedColors: 1 with
            // four palettes, and 0 (the same palette) with only one.
            state.colors[1] = (state.colors[0] + 1) % unlockedColors[first];
         }
      }

      // This runs even when there is no "Powers 1" entry, so the dummy's 32 flags and side 1's
      // held keys are always cleared.
      for(int i = 0; i < 32; ++i) {
         dummy.flags[i] = false;
      }

      GameEngine.heldKeys[1] = 0;
   }

   private static void applyActionSelection() {
      int side = activeSide;
      Hero dummy = BattleEngine.heroes[1];

      for(int i = 0; i < 32; ++i) {
         dummy.flags[i] = false;
      }

      BattleEngine.heroes[0].actionLocked = false;
      GameEngine.heldKeys[1] = 0;
      // This clears the dummy's flags again and can reset the round before the dummy setup below.
      applyPowerSelection();
      state.dummyAction = dummyActionChoice.selected;
      // In mode 24576 only the power and fighter choices apply, and no dummy action is set up.
      if(state.mode != 24576) {
         int action1 = trainingMenu.indexOf("Action 1");
         int action2 = trainingMenu.indexOf("Action 2");
         // Index 2 queues a single action 0. Index 3 only restarts the action timer, which is
         // restarted below for every index anyway.
         if(action1 == 2) {
            GameEngine.actionQueue[0] = 0;
            GameEngine.actionQueueLength = 1;
         } else if(action1 == 3) {
            GameEngine.actionTimer = 0;
         }

         BattleEngine.heroes[0].actionLocked = false;
         dummy.actionLocked = true;
         dummy.pendingMove = action1;
         dummy.pendingMove2 = action2;
         state.dummyBlock = dummyBlockChoice.selected;
         state.dummyTech = dummyTechChoice.selected;
         state.dummyStance = dummyStanceChoice.selected;
         applyControlMode(heroes[0], false);
         state.trainingActive = true;
         GameEngine.actionTimer = 0;
         // This uses side ^ 1, the side opposite the current one, not always heroes[1].
         heroes[side ^ 1].aiState.level = dummyLevelChoice.selected;
      }
   }

   /**
    * Combo names are read from disk only while comboNames[0][0] is null. After that, only the
    * learned counts are rebuilt.
    */
   private static void loadComboNames() {
      if(comboNames[0][0] == null) {
         for(int fighter = 0; fighter < 10; ++fighter) {
            if(isUnlocked(fighter)) {
               boolean exists = openSaved("combo_" + characterPrefixes[fighter] + ".bin");
               Packet packet = new Packet(4096);
               packet.size = 4096;
               int count = 0;
               if(exists) {
                  try {
                     // Each record is a 4096-byte block. The offset is reset because the same
                     // packet is reused for every record.
                     while(readBytes(packet.data, 4096) > 0) {
                        packet.offset = 0;
                        comboNames[fighter][count++] = packet.readPlainString();
                     }
                  } catch(Exception e) {
                     e.printStackTrace();
                  }
               }

               // unused slots hold an entry that matches no combo
               for(; count < 10; ++count) {
                  comboNames[fighter][count] = ";";
               }
            }
         }
      }

      int button = 0;

      for(int fighter = 0; fighter < 10; ++fighter) {
         if(isUnlocked(fighter)) {
            int learned = 0;
            int total = 0;

            // total always reaches 10, so 3 learned names shows "3/10".
            for(int i = 0; i < 10; ++i) {
               ++total;
               if(state.learnedCombos.contains(comboNames[fighter][i])) {
                  ++learned;
               }
            }

            // The button index only advances for usable fighters, so comboButtons follows the
            // order of usable fighters, not fighter numbers.
            comboButtons[button++].caption = total > 0?learned + "/" + total:"";
         }
      }
   }

   private static void showFavouriteMenu() {
      // Titles shorter than 2 characters get no list.
      if(currentTitle.length() >= 2) {
         String key = ":" + currentTitle + ":";
         labelStrings[0] = new StringBuilder("&1").append(GameClient.localPlayer.favorites.contains(key)?localize("UNFAVOURITE"):localize("FAVOURITE")).toString();
         int count;
         if(GameClient.roomMode == 1) {
            // In room mode 1, KICK is offered only when the local user is players[0] and the
            // focused name is someone else.
            if(currentRoom.players[0] != null && userName.equals(currentRoom.players[0].name) && !currentTitle.equals(userName)) {
               labelStrings[1] = "&4" + localize("KICK");
               count = 2;
            } else {
               count = 1;
            }
         } else {
            labelStrings[1] = new StringBuilder("&2").append(GameClient.localPlayer.ignored.contains(key)?localize("UNIGNORE"):localize("IGNORE")).toString();
            count = 2;
         }

         // MUTE comes after the tagged entries and CANCEL, untagged, comes last. For example, room
         // mode 1 without kick gives FAVOURITE, MUTE, CANCEL, which is 3 entries.
         labelStrings[count] = new StringBuilder("&3").append(GameClient.localPlayer.muted.contains(key)?localize("UNMUTE"):localize("MUTE")).toString();
         labelStrings[count + 1] = localize("CANCEL");
         startList(currentTitle, labelStrings, count + 2, 7500, 0, 10);
      }
   }

   private static void refreshPadSettings() {
      // The extra 0.01 stops float error from truncating one step low: 0.69999 × 100 + 0.01 gives
      // 70, not 69.
      gamepadSetupMenu.selectValue("Pad", String.valueOf((int)(GameEngine.scaleX * 100.0F + 0.01F)));
      gamepadSetupMenu.selectValue("Button", String.valueOf((int)(GameEngine.scale * 100.0F + 0.01F)));
      gamepadSetupMenu.selectValue("Opacity", String.valueOf((int)(GameEngine.buttonAlpha * 100.0F + 0.01F)));
      gamepadSetupMenu.setSelection("Type", GameEngine.layoutIndex);
   }

   private static void updateFocusedName() {
      // The index is checked first so itemAt is never called at or past itemCount.
      if((activeMenu.selectedIndex < backMenu.itemCount?backMenu.itemAt(activeMenu.selectedIndex):null) == null) {
         currentTitle = "";
      } else {
         currentTitle = backMenu.itemAt(activeMenu.selectedIndex).value.alias;
      }

      // The title is split at the first space (32). State 36 keeps the text after the space, and
      // other states keep the text before it. A part shorter than 4 characters clears the name, so
      // "Ab Cdef" gives "Cdef" in state 36 and "" otherwise. Titles without a space are kept
      // whole.
      int space = currentTitle.indexOf(32, 0);
      if(space > 0) {
         if(screenState == 36) {
            currentTitle = currentTitle.substring(space + 1);
         } else {
            currentTitle = currentTitle.substring(0, space);
         }

         if(currentTitle.length() < 4) {
            currentTitle = "";
         }
      }

      focusedName = currentTitle;
   }

   static void loadOptionList() {
      int count = GameClient.localPlayer.getInt("COUNT", 0);
      String current;
      // The selected name is read before itemCount is reset, so the selection can be found again
      // after the rebuild.
      if(fighterSlotButtons[backMenu.selectedIndex] == null) {
         current = "";
      } else {
         current = fighterSlotButtons[backMenu.selectedIndex].value.alias;
      }

      backMenu.itemCount = 0;

      for(int i = 0; i < count; ++i) {
         // Missing entries fall back to "Slasher" plus the index, with flag "ZZ0".
         String name = GameClient.localPlayer.getString("OP" + i, "Slasher" + i);
         int index = registerFighter(name, GameClient.localPlayer.getString("FLG" + i, "ZZ0"), GameClient.playerRatings[i]);
         if(name.equals(current)) {
            backMenu.selectedIndex = index;
         } else if(name.contains(" ") && name.equals(current + " ")) {
            backMenu.selectedIndex = index;
         }
      }

      removeName(GameClient.localPlayer.favorites, current);
      removeName(GameClient.localPlayer.ignored, current);
      removeName(GameClient.localPlayer.muted, current);
      // This clamps the index to the last entry after the list shrinks. An empty list leaves the
      // index unchanged.
      if(backMenu.selectedIndex >= backMenu.itemCount && backMenu.itemCount > 0) {
         backMenu.selectedIndex = backMenu.itemCount - 1;
      }
   }

   private static void updateResultText() {
      // The hint is used once and cleared at the end, so later calls do nothing until a new hint
      // is set.
      if(currentHint.length() != 0) {
         // '+' marks a win, '-' a loss
         boolean won = currentHint.indexOf(43, 0) > 1;
         // Only a mark at index 2 or later counts. A '+' or '-' in the first two characters is
         // ignored.
         boolean lost = currentHint.indexOf(45, 0) > 1;

         Sprite verdict = Sprite.sprites[5];
         if(verdict != null) {
            verdict.lines[0] = buildVerdictText();
            copyVector(verdict.color, won?GameEngine.verdictWinColor:GameEngine.verdictLoseColor);
            verdict.state = 2;
         }

         Sprite title = Sprite.sprites[3];
         if(title != null) {
            // Anything but a win uses the lose tint, including the tournament and empty titles.
            title.lines[0] = won?localize("YOU WIN"):lost?localize("YOU LOSE"):GameClient.tournamentFlag != 0?GameClient.tournamentId.toUpperCase():"";
            copyVector(title.color, won?GameEngine.titleWinColor:GameEngine.titleLoseColor);
            title.state = 2;
         }

         Sprite banner = Sprite.sprites[2];
         if(banner != null) {
            banner.state = 2;
         }

         currentHint = "";
      }
   }

   private static void resetBattleStats() {
      for(int i = 0; i < 2; ++i) {
         Hero hero = heroes[i];
         hero.comboHits = 0;
         hero.damageDealt = 0;
         hero.damageTaken = 0;
         hero.throwCount = 0;
      }
   }

   /**
    * Always returns 0. The menu only moves while cursorTracking is set.
    */
   public static int updateCursor(float x, float y) {
      if(cursorTracking && activeMenu != null) {
         activeMenu.scrollX = x;
         activeMenu.scrollY = y;
         activeMenu.columnX = x;
         activeMenu.columnY = y;
         activeMenu.prevScrollY = y;
      }

      return 0;
   }

   // key: 0 = touch/mouse at (x, y), 1 = confirm, 5/6 = left/right, 7/8 = up/down
   private static int handleMenuInput(float x, float y, int key) {
      // the side whose input this is
      int side = activeSide;
      // Returns 128 without doing anything while the slotLabels sprite has focus, and 0 otherwise.
      boolean swapped = false;
      int result;
      if(Sprite.isFocused(actionId)) {
         result = 128;
      } else {
         // When this side's choice is exactly one ahead of the other's and mode bit 0x4000 is set,
         // input goes to the other side. swapped flips it back near the end.
         if(playerChoices[side] == playerChoices[side ^ 1] + 1 && (state.mode & 0x4000) != 0) {
            side ^= 1;
            swapped = true;
         }

         int col = 0;
         int row = 0;
         boolean confirm = key == 0 && Sprite.sprites[side + 44].containsPoint(x, y) || key == 1;

         if(playerChoices[side] == 0) {
            // The grid has 2 columns by 5 rows of 32-pixel cells starting at (128, 66). x = 170, y
            // = 140 gives column 1, row 2. The cast truncates toward zero, so points up to 32
            // pixels left of or above the grid still give 0.
            col = (int)((x - 128.0F) / 32.0F);
            row = (int)((y - 66.0F) / 32.0F);
            if(key > 4) {
               col = cursorX[side];
               row = cursorY[side];
               switch(key) {
               case 5:
                  // & 1 wraps the column: 0 - 1 gives 1, and 1 + 1 gives 0.
                  col = col - 1 & 1;
                  break;
               case 6:
                  col = col + 1 & 1;
                  break;
               case 7:
                  if(--row < 0) {
                     row = 4;
                  }
                  break;
               case 8:
                  if(++row > 4) {
                     row = 0;
                  }
                  break;
               default:
                  break;
               }

               cursorX[side] = col;
               cursorY[side] = row;
            } else if(col < 0 || col > 1 || row < 0 || row > 4) {
               // outside the grid: palette / alternate buttons
               for(int button = 40; button < 44; button += 2) {
                  if(Sprite.sprites[button].hitTest(x, y, key)) {
                     int player;
                     if(key > 0) {
                        player = side;
                     } else if(button < 42) {
                        player = 0;
                     } else {
                        player = 1;
                     }

                     int alternates = unlockedColors[state.characters[player]];
                     if(state.mode == 2048) {
                        heroes[player].pressState++;
                        if(heroes[player].pressState > 3) {
                           heroes[player].pressState = 1;
                        }
                     } else if(heroes[player].pressCount == 0) {
                        if(heroes[player].pressState > 0) {
                           heroes[player].pressState++;
                           if(heroes[player].pressState > 3) {
                              heroes[player].pressState = 0;
                              if(alternates > 0 && (state.mode & 0x400) == 0) {
                                 heroes[player].pressCount = 1;
                              }
                           }
                        } else {
                           // With four palettes, a press after palette 3 wraps back to 0. It then
                           // enters the extra palette states if extraPalettes is set, or otherwise
                           // alternate 1 when alternates exist and mode bit 0x400 is clear.
                           state.colors[player]++;
                           if(state.colors[player] == unlockedColors[state.characters[player]]) {
                              if(extraPalettes) {
                                 heroes[player].pressState = 1;
                              } else if(alternates > 0 && (state.mode & 0x400) == 0) {
                                 heroes[player].pressCount = 1;
                              }

                              state.colors[player] = 0;
                           }
                        }
                     } else {
                        heroes[player].pressCount++;
                        heroes[player].pressState = 0;
                        state.colors[player] = 0;
                        // After the last alternate, the count returns to 0 (plain palettes). In
                        // mode 17 with wrapAlternates it restarts at alternate 1 instead.
                        if(heroes[player].pressCount > alternates) {
                           heroes[player].pressCount = state.mode == 17 && bossMode?1:0;
                        }
                     }

                     // Each player owns ten portrait sprites starting at player * 10 + 10, so
                     // player 1 with slot 3 uses sprite 23.
                     Sprite.sprites[player * 10 + 10 + state.characters[player]].drawMode = paletteFor(player, heroes[player].pressCount);
                     updateSlotLabel(player);
                     break;
                  }
               }
            } else {
               cursorX[side] = col;
               cursorY[side] = row;
            }
         }

         if(playerChoices[side] == 0 && (col >= 0 && col <= 1 && row >= 0 && row <= 4 || confirm)) {
            int previous = state.characters[side];
            int fighter = cursorIndexMap[cursorY[side] * 2 + cursorX[side]];
            if(confirm) {
               // The opponent side may pick any fighter unless mode bit 0x4000 is set. Otherwise
               // only usable slots are accepted.
               boolean allowed = side == opponentIndex && (state.mode & 0x4000) == 0?true:isUnlocked(fighter);
               if(cooldown == 0 && !isUnlocked(fighter)) {
                  // pick a random usable fighter instead
                  int randomFighter;
                  // This loop needs at least one usable fighter among the values randomRange(0, 8)
                  // can return, or it never ends.
                  for(randomFighter = fighter; !isUnlocked(randomFighter); randomFighter = randomRange(0, 8)) {
                  }

                  state.characters[side] = randomFighter;
                  refreshFighterSlot(side, false);
                  previous = fighter;
                  fighter = randomFighter;
                  allowed = true;
               }

               // A pick for any seat other than the local one is always accepted.
               if(GameClient.matchState > 0 && side != GameClient.localPlayer.role) {
                  allowed = true;
               }

               // Mode 32768 also needs the fighter's unlock bit, so fighter 3 needs bit value 8.
               if(state.mode == 32768 && (state.unlockMask & 1 << fighter) == 0) {
                  allowed = false;
               }

               Product product = Product.featured;
               // When a pick is refused offline, the featured product is offered and the side is
               // remembered. In every other case sound 55 plays.
               if(!allowed && (!freePlay || product == null || !product.purchased)) {
                  if(GameClient.matchState == 0) {
                     if(product != null && (product.available || freePlay)) {
                        applyProduct(product, "");
                        lastSlot = side;
                     } else {
                        playSound(55);
                     }
                  } else {
                     playSound(55);
                  }
               } else {
                  Sprite.sprites[previous + (side * 10 + 10)].state = -1;
                  if(onFighterChosen(fighter, side, key)) {
                     swapped = true;
                  }
               }
            } else if(fighter != previous) {
               // Moving onto another cell only previews that fighter and does not register a pick.
               Sprite.sprites[previous + (side * 10 + 10)].state = -1;
               state.characters[side] = fighter;
               refreshFighterSlot(side, true);
               playSound(27);
               refreshCharacterSlot(side, true);
            }
         } else if(playerChoices[side] == 1 && playerChoices[side ^ 1] >= 1) {
            // Side 0 uses buttons 40 and 41, and side 1 uses buttons 42 and 43.
            Sprite first = Sprite.sprites[side * 2 + 40];
            Sprite second = Sprite.sprites[side * 2 + 41];
            if(key == 0) {
               for(int button = side * 2 + 40; button < side * 2 + 42; ++button) {
                  if(Sprite.sprites[button].containsPoint(x, y)) {
                     playSound(27);
                     createMoveButton(button, true);
                  }
               }
            } else if(key != 7 && key != 8) {
               if(key == 5 || key == 6) {
                  playSound(27);
                  createMoveButton(side * 2 + 40 + cursorY[side], true);
               }
            } else {
               // Up and down move the 0.45 highlight to the other button of the pair.
               Sprite.sprites[side * 2 + 40 + cursorY[side]].glowRadius = 0.0F;
               Sprite.sprites[side * 2 + 40 + (cursorY[side] ^ 1)].glowRadius = 0.45F;
               cursorY[side] ^= 1;
               playSound(27);
            }

            if(confirm) {
               confirmPlayer(side);
               first.glowRadius = 0.0F;
               second.glowRadius = 0.0F;
            }
         } else if(playerChoices[0] == 4 && playerChoices[1] == 4) {
            boolean start = false;
            if(key == 0) {
               // A tap left of 110 picks the previous stage, right of 210 the next stage, and
               // anywhere between starts the match.
               if(x < 110.0F) {
                  cycleStage(-1);
               } else if(x > 210.0F) {
                  cycleStage(1);
               } else {
                  start = true;
               }
            } else {
               switch(key) {
               case 1:
                  start = true;
                  break;
               case 5:
               case 7:
                  cycleStage(-1);
                  break;
               case 6:
               case 8:
                  cycleStage(1);
                  break;
               default:
                  break;
               }
            }

            if(start) {
               playerChoices[0] = 3;
               playerChoices[1] = 3;
               cooldown = -1;
               // The round is reset before phase 3 begins.
               BattleEngine.resetRound();
               enterPhase(3);
               playSound(24);
               if(GameClient.matchState > 0) {
                  GameClient.sendCommand(2, "P", BattleEngine.heroes[side].moveSet + "");
                  GameClient.sendIntCommand(2, "B", BattleEngine.state.stageId);
               }
            }
         } else if(playerChoices[side] < 0) {
            Sprite first = Sprite.sprites[side * 2 + 40];
            Sprite second = Sprite.sprites[side * 2 + 41];
            if(key == 0) {
               for(int button = side * 2 + 40; button < side * 2 + 42; ++button) {
                  Sprite sprite = Sprite.sprites[button];
                  if(sprite.containsPoint(x, y)) {
                     // a tap on an unhighlighted button only highlights it when double taps are required
                     confirm = sprite.glowRadius > 0.1F || !GameEngine.requireDoubleTap;
                     sprite.glowRadius = 0.45F;
                     if(sprite == first) {
                        second.glowRadius = 0.0F;
                        break;
                     }

                     first.glowRadius = 0.0F;
                     break;
                  }
               }
            } else if(key == 7 || key == 8) {
               if(first.glowRadius == 0.0F) {
                  first.glowRadius = 0.45F;
                  second.glowRadius = 0.0F;
               } else {
                  first.glowRadius = 0.0F;
                  second.glowRadius = 0.45F;
               }

               playSound(27);
               confirm = false;
            }

            if(confirm) {
               playerChoices[side] = 0;
               if(GameEngine.altHandMode) {
                  // The highlighted button decides the result. If neither is highlighted, for
                  // example a confirm key before any highlight, the second button's code is used.
                  heroes[side].resultCode = first.glowRadius > 0.1F?0:5;
               } else {
                  heroes[side].resultCode = first.glowRadius > 0.1F?5:6;
               }

               // In mode 17, progress is raised to 1 only when it is below 2, so later progress is
               // kept.
               if(state.progress < 2 && state.mode == 17) {
                  state.progress = 1;
               }

               if(state.mode == 17) {
                  state.chosenResult = heroes[side].resultCode;
               }

               first.glowRadius = 0.0F;
               second.glowRadius = 0.0F;
               Sprite.hide(side * 2 + 40);
               Sprite.hide(side * 2 + 41);
               playSound(24);
               if(playerChoices[0] == 0 && playerChoices[1] == 0) {
                  Sprite.sprites[34].lines[0] = localize("SLASHER SELECT");
                  playSound(1101);
               }

               // A nonzero cooldown stops unusable slots from being replaced with a random
               // fighter.
               cooldown = 30000;
               refreshCharacterSlot(side, true);
            }
         } else if(playerChoices[side] == 1 && state.mode == 2048) {
            if(key == 0 && x > 200.0F && y > 55.0F && y < 163.0F) {
               // There are six 18-pixel rows starting at y = 55, so y = 100 gives position 2. Taps
               // right of x = 250 add 5 and other taps subtract 5, kept within 0 to 100.
               // comboMoves needs at least 6 entries.
               comboPosition = (int)((y - 55.0F) / 18.0F);
               if(x > 250.0F) {
                  comboMoves[comboPosition] = Math.min(100, comboMoves[comboPosition] + 5);
               } else {
                  comboMoves[comboPosition] = Math.max(0, comboMoves[comboPosition] - 5);
               }
            } else if(Sprite.sprites[44].containsPoint(x, y)) {
               playSound(27);
               // A tap on sprite 44 is handled as the confirm key.
               key = 1;
            }

            switch(key) {
            case 1:
               // Confirm only acts for side 0. It returns to fighter select with the cursor on the
               // current fighter's grid cell.
               if(side == 0) {
                  playerChoices[0] = 0;
                  cursorX[side] = fighterGridX[state.characters[0]];
                  cursorY[side] = fighterGridY[state.characters[0]];
                  Sprite.hide(2);
                  Sprite.hide(3);
                  Sprite.script(30, (String)null);
                  Sprite.script(31, (String)null);
                  Sprite.script(32, (String)null);
                  refreshCharacterSlot(side, true);
                  Sprite.sprites[34].lines[0] = localize("SLASHER SELECT");
                  int[] offset = portraitOffsets[state.characters[side]];
                  Sprite.script(state.characters[0] + 10,
                        "X0 Y" + offset[1] + " A" + (offset[0] - 100)
                        + " SetBlend(0) SetAlpha(0) (SetAlpha(+0.1) A+10 Q)10 :L1 Q If state(1) >>L1 (A-5 Q)30 ...");
                  // Returns here without applying combo settings.
                  return 0;
               }
               break;
            case 5:
               comboMoves[comboPosition] = Math.max(0, comboMoves[comboPosition] - 5);
               break;
            case 6:
               comboMoves[comboPosition] = Math.min(100, comboMoves[comboPosition] + 5);
               break;
            case 7:
               --comboPosition;
               if(comboPosition < 0) {
                  comboPosition = comboMoves.length - 1;
               }
               break;
            case 8:
               ++comboPosition;
               if(comboPosition >= comboMoves.length) {
                  comboPosition = 0;
               }
               break;
            default:
               break;
            }

            // Every other input in this state, even an unhandled key, applies the combo settings.
            dataReady = true;
            applyComboSettings(side);
         }

         if(swapped) {
            side ^= 1;
         }

         result = 0;
      }

      return result;
   }
    
    // Handles a menu action picked by touch at (x, y) when inputType is 0, or the given selection otherwise.
    // Returns 128 when no action applies.
    private static int handleMenuSelection(final float x, final float y, final int inputType, int selectorLeft) {
        // In state 1 every call starts by setting focusedIndex to 900.
        if (MenuScreen.screenState == 1) {
            MenuScreen.focusedIndex = 900;
        }
        // Only sprites 40..45 are tested. In states 11, 36, 14 and 35, the first hit always
        // returns 128 and consumes the input. In any other state a hit falls through to the list
        // handling below.
        for (int i = 40; i < 46; ++i) {
            // Empty sprite slots are skipped.
            final Sprite sprite = Sprite.sprites[i];
            if (sprite != null && sprite.hitTest(x, y, inputType)) {
                // States 11 and 36 share the soft keys. In 36 the target comes from
                // currentRoom.members at the hudY row. In 11 it comes from currentTitle and the kind
                // of the backMenu row.
                if (MenuScreen.screenState == 11 || MenuScreen.screenState == 36) {
                    switch (i) {
                        case 40:
                            if (MenuScreen.screenState == 36) {
                                final fight.util.ComboEntry comboEntry = MenuScreen.currentRoom.players[MenuScreen.activeMenu.selectedIndex];
                                if (comboEntry != null) {
                                    MenuScreen.currentTitle = comboEntry.name;
                                    // Status 3, 4 or 5 requests an add with last argument 1,
                                    // status 2 sends a challenge, and any other status shows a
                                    // message.
                                    if (comboEntry.state == 3 || comboEntry.state == 4 || comboEntry.state == 5) {
                                        GameClient.requestAddPlayer(comboEntry.name, true, 1);
                                    }
                                    else if (comboEntry.state == 2) {
                                        GameClient.sendChallenge(MenuScreen.currentTitle);
                                    }
                                    else {
                                        GameEngine.openChat("");
                                    }
                                    break;
                                }
                                break;
                            }
                            else {
                                // If no name is held yet and the hudY row is in range,
                                // updateFocusedName gets a chance to fill currentTitle before it
                                // is read. If it is still empty, the tap only plays sound 55.
                                if (MenuScreen.currentTitle.equals("") && MenuScreen.activeMenu.selectedIndex < MenuScreen.activeMenu.itemCount) {
                                    updateFocusedName();
                                }
                                final app.data.Choice choice = MenuScreen.backMenu.itemAt(MenuScreen.backMenu.selectedIndex);
                                // A missing backMenu row gives kind -1, which falls to the message
                                // branch.
                                int kind;
                                if (choice != null) {
                                    kind = choice.padding;
                                }
                                else {
                                    kind = -1;
                                }
                                if (MenuScreen.currentTitle.equals("")) {
                                    playSound(55);
                                }
                                else if (kind == 3 || kind == 4 || kind == 5) {
                                    GameClient.requestAddPlayer(MenuScreen.currentTitle, true, 0);
                                }
                                else if (kind == 2) {
                                    GameClient.sendChallenge(MenuScreen.currentTitle);
                                }
                                else {
                                    GameEngine.openChat("");
                                }
                                // After acting, sprite 40's label is cleared and its highlight
                                // reset to -1.
                                Sprite.script(40, (String)null).highlight = -1;
                                break;
                            }
                            
                        case 41:
                            if (MenuScreen.screenState == 36) {
                                final fight.util.ComboEntry comboEntry2 = MenuScreen.currentRoom.players[MenuScreen.activeMenu.selectedIndex];
                                // Only status 3, 4 or 5 leads to an add request, here with last
                                // argument 0. Any other status, or a null entry, does nothing.
                                if (comboEntry2 == null || comboEntry2.state != 3 && comboEntry2.state != 4 && comboEntry2.state != 5) {
                                    break;
                                }
                                GameClient.requestAddPlayer(comboEntry2.name, true, 0);
                            }
                            else {
                                GameClient.sendQuickMatch();
                                GameClient.statusText = localize("Searching Opponent...");
                                Sprite.script(i, (String)null).highlight = -1;
                                MenuScreen.currentTitle = "";
                            }
                            Sprite.script(i, (String)null).highlight = -1;
                            break;
                            
                        case 42:
                            if (MenuScreen.screenState == 36) {
                                // In state 36 the mode cycles over 0 and 1, for example 1 → 2 % 2
                                // = 0. Elsewhere it cycles over 0, 1 and 2. The result indexes
                                // statusOptions and modeColors, and it must be set before netMode
                                // and the soft key read it.
                                GameClient.localPlayer.mode++;
                                GameClient.localPlayer.mode %= 2;
                                MatchState.netMode = GameClient.localPlayer.mode;
                                setSoftKey(2, MenuScreen.statusOptions[GameClient.localPlayer.mode].alias, MenuScreen.modeColors[GameClient.localPlayer.mode], 6);
                                GameClient.sendPing();
                            }
                            else {
                                GameClient.localPlayer.mode++;
                                GameClient.localPlayer.mode %= 3;
                                MatchState.netMode = GameClient.localPlayer.mode;
                                setSoftKey(2, MenuScreen.statusOptions[GameClient.localPlayer.mode].alias, MenuScreen.modeColors[GameClient.localPlayer.mode], 6);
                                GameClient.sendPing();
                            }
                            break;
                            
                        case 43:
                            updateFocusedName();
                            showFavouriteMenu();
                            break;
                    }
                    return 128;
                }
                else if (MenuScreen.screenState == 14) {
                    switch (i) {
                        case 41:
                            // Both READY and decline act only while matchState is 0. Otherwise the
                            // tap is consumed with no effect.
                            if (GameClient.matchState == 0) {
                                GameClient.sendRefresh();
                                setSoftKey(1, localize("READY"), GameEngine.colorGreen, 1);
                            }
                            break;
                        case 42:
                            if (GameClient.matchState == 0) {
                                GameClient.sendDecline("");
                            }
                            break;
                        case 43:
                            showFavouriteMenu();
                            break;
                    }
                    return 128;
                }
                else if (MenuScreen.screenState == 35) {
                    switch (i) {
                        case 40:
                            // The bounds check keeps the Vector lookup in range. A setup whose
                            // password is longer than one character asks for it first, with
                            // passwordTarget -3 marking what the text input is for.
                            if (MenuScreen.activeMenu.selectedIndex >= 0 && MenuScreen.activeMenu.selectedIndex < MenuScreen.rooms.size()) {
                                MenuScreen.currentRoom = (fight.util.MatchSetup) MenuScreen.rooms.get(MenuScreen.activeMenu.selectedIndex);
                                if (MenuScreen.currentRoom.key.length() > 1) {
                                    MenuScreen.passwordTarget = -3;
                                    startTextEntry(localize("Enter Room Password"), "", 256, 15);
                                    break;
                                }
                                GameClient.startJoinRoom(MenuScreen.userName, MenuScreen.authToken, String.valueOf(MenuScreen.currentRoom.serial), "");
                            }
                            break;
                        case 41:
                            GameClient.startConnect(MenuScreen.userName, MenuScreen.authToken, "ROOML|1");
                            break;
                    }
                    return 128;
                }
            }
        }
        if (inputType == 0) {
            // Row under the pointer inside the current menu
            final int row = (int)((MenuScreen.activeMenu.columnY - MenuScreen.activeMenu.top - MenuScreen.activeMenu.scrollOffset) / MenuScreen.activeMenu.rowHeight);
            // The pointer is also rejected if it lies left or right of the column band from
            // originX to originX + itemWidth.
            if (row < 0 || row >= MenuScreen.activeMenu.itemCount || MenuScreen.activeMenu.columnX < MenuScreen.activeMenu.left || MenuScreen.activeMenu.columnX > MenuScreen.activeMenu.left + MenuScreen.activeMenu.width) {
                return 128;
            }
            MenuScreen.activeMenu.selectedIndex = row;
            final app.data.Choice rowChoice = MenuScreen.activeMenu.itemAt(row);
            // Only lockState 0 and -1 pass. A -1 row stays selectable so its case can explain the
            // lock, as action 14 and action 17 do with a popup and sound 55.
            if (rowChoice.first > 0 || rowChoice.first < -1) {
                return 128;
            }
            int selectedAction = rowChoice.selected;
            // In states 1 and 20 with doubleTapSelect on, a tap only records the action in
            // fallbackSelection and performs nothing.
            if ((MenuScreen.screenState == 1 || MenuScreen.screenState == 20) && GameEngine.doubleTapSelect) {
                MenuScreen.fallbackSelection = selectedAction;
                return 128;
            }
            // From here on selectorLeft holds the row's action code, not its row index, and the
            // switch below dispatches on that code.
            selectorLeft = selectedAction;
        }
        else if (selectorLeft >= 0 && selectorLeft < MenuScreen.activeMenu.itemCount) {
            final app.data.Choice keyChoice = MenuScreen.activeMenu.itemAt(selectorLeft);
            if (keyChoice.first > 0 || keyChoice.first < -1) {
                return 128;
            }
        }
        // Actions 0..10 share this reset of both players and the round timer. Action 14 lies
        // outside this range, so none of it runs for 14, even though 14 later continues as action
        // 0.
        if (selectorLeft >= 0 && selectorLeft <= 10) {
            MatchState.introTimer = 0;
            MatchState.roundsToWin = 2;
            if (selectorLeft == 9 && MatchState.fighter.level == 0) {
                MatchState.fighter.create();
            }
            // The translated pattern must keep %d for String.format.
            MatchState.levelText = String.format(localize("LEVEL %d"), MatchState.fighter.level);
            MatchState.elapsedTime = 0;
            MenuScreen.heroes[0].cpuControlled = GameEngine.isTouch;
            MenuScreen.heroes[1].cpuControlled = GameEngine.isTouch;
            MenuScreen.heroes[0].hitCount = 0;
            MenuScreen.heroes[1].hitCount = 0;
            MenuScreen.heroes[0].practiceMode = 0;
            MenuScreen.heroes[1].practiceMode = 0;
            MenuScreen.playerChoices[0] = 0;
            MenuScreen.playerChoices[1] = 0;
            MenuScreen.cooldown = -1;
        }
        switch (selectorLeft) {
            case -15: {
                enterScreen(25);
                break;
            }
            case -114:
            case -113: {
                // -113 maps to 0 and -114 maps to 1 (-selectorLeft - 113). gameMode becomes 6 only
                // when pairing starts; otherwise it is reset to 0.
                if (!GameClient.startPairing(-selectorLeft - 113)) {
                    startDialog("Can't start Bluetooth Connection.\rPlease try again later.", 50, 1);
                    MatchState.mode = 0;
                    break;
                }
                MatchState.mode = 6;
                // the two devices play as a room (roomMode 1) with the room settings' defaults
                currentRoom = new MatchSetup();
                resetBattleStats();
                break;
            }
            case -12: {
                MenuScreen.passwordTarget = -4;
                startTextEntry(localize("Enter Room ID"), "", 256, 5);
                break;
            }
            case -10: {
                GameClient.localPlayer.fighterId = MenuScreen.fighterIds[fighterSelect.selected];
                // backMenu is emptied to 0 items before connecting, so stale rows don't show while
                // the list reloads.
                MenuScreen.backMenu.setItems(35, MenuScreen.emptyItems, 0);
                GameClient.startConnect(MenuScreen.userName, MenuScreen.authToken, "ROOML|0");
                break;
            }
            case -99: {
                updateFreeMedalsTimer();
                // updateFreeMedalsTimer runs even when the resume is refused.
                if (MenuScreen.watchVideoItem.first < 0) {
                    playSound(55);
                    break;
                }
                resumeGame();
                break;
            }
            case -88: {
                setSubtitle(Product.ultimateUnlock, "");
                break;
            }
            case -11: {
                enterScreen(28);
                break;
            }
            case -7: {
                enterScreen(9);
                break;
            }
            case -6: {
                // Returns to whatever screen the current hudY menu names as its backScreen.
                enterScreen(MenuScreen.activeMenu.backScreen);
                break;
            }
            case -87: {
                // Sets mainMenu's back target to 20 before switching, so backing out of 34 lands
                // on 20.
                mainMenu.backScreen = 20;
                enterScreen(34);
                break;
            }
            case -110: {
                MenuScreen.buttonList[0] = MenuScreen.journeyModeItem;
                MenuScreen.buttonList[1] = MenuScreen.arcadeGameItem;
                MenuScreen.buttonList[2] = MenuScreen.comboChallengeItem;
                MenuScreen.buttonList[3] = MenuScreen.combosItem;
                MenuScreen.buttonList[4] = MenuScreen.bossBattleItem;
                MenuScreen.buttonList[5] = MenuScreen.vsComputerItem;
                MenuScreen.comboChallengeItem.caption = localize("New");
                MenuScreen.bossBattleItem.caption = "";
                // The item is unlocked first, and the loop relocks it if any of the first 10
                // shadowBossesBeaten entries is 0. It ends unlocked only when all 10 are nonzero.
                MenuScreen.bossBattleItem.first = 0;
                for (int k = 0; k < 10; ++k) {
                    if (MenuScreen.shadowBossesBeaten[k] == 0) {
                        MenuScreen.bossBattleItem.caption = localize("Locked");
                        MenuScreen.bossBattleItem.first = -1;
                    }
                }
                MenuScreen.buttonList[6] = MenuScreen.endingTheatreItem;
                if (MatchState.arcadeCleared == 0) {
                    MenuScreen.endingTheatreItem.caption = localize("Locked");
                    MenuScreen.endingTheatreItem.first = -1;
                }
                else {
                    MenuScreen.endingTheatreItem.caption = "";
                    MenuScreen.endingTheatreItem.first = 0;
                }
                // TRAINING (action 4) is in no list the menus build: it goes here, before Back
                MenuScreen.buttonList[7] = MenuScreen.trainingItem;
                MenuScreen.buttonList[8] = MenuScreen.backItem;
                // buttonList needs room for at least 8 entries here. The count returned by
                // filterItems, not 8, is what the menu shows.
                final int visibleCount = addMenuButtons(MenuScreen.buttonList, 9);
                MenuScreen.mainMenu2.setItems(20, MenuScreen.buttonList, visibleCount);
                // activeMenu takes the menuId of the menuItems entry at the current hudY row, so
                // hudY must still be the menu that was tapped.
                MenuScreen.mainMenu2.menuId = MenuScreen.menuItems[MenuScreen.activeMenu.selectedIndex].selected;
                MenuScreen.mainMenu2.refresh();
                enterScreen(20);
                break;
            }
            case -111: {
                MenuScreen.buttonList[0] = MenuScreen.twoPlayersItem;
                MenuScreen.buttonList[1] = MenuScreen.vsComputerItem;
                MenuScreen.buttonList[2] = MenuScreen.bluetoothModeItem;
                MenuScreen.buttonList[3] = MenuScreen.backItem;
                MenuScreen.mainMenu2.setItems(20, MenuScreen.buttonList, 4);
                MenuScreen.mainMenu2.menuId = MenuScreen.menuItems[MenuScreen.activeMenu.selectedIndex].selected;
                enterScreen(20);
                break;
            }
            case -112: {
                // itemCount serves as the write cursor and ends at 6, which is then passed as the
                // item count.
                MenuScreen.mainMenu2.itemCount = 0;
                MenuScreen.buttonList[MenuScreen.mainMenu2.itemCount++] = MenuScreen.player1SideItem;
                MenuScreen.buttonList[MenuScreen.mainMenu2.itemCount++] = MenuScreen.player2SideItem;
                MenuScreen.buttonList[MenuScreen.mainMenu2.itemCount++] = MenuScreen.sfxOptions;
                MenuScreen.buttonList[MenuScreen.mainMenu2.itemCount++] = MenuScreen.musicOptions;
                MenuScreen.buttonList[MenuScreen.mainMenu2.itemCount++] = MenuScreen.vibrationItem;
                MenuScreen.buttonList[MenuScreen.mainMenu2.itemCount++] = MenuScreen.backItem;
                MenuScreen.mainMenu2.setItems(20, MenuScreen.buttonList, MenuScreen.mainMenu2.itemCount);
                MenuScreen.mainMenu2.menuId = MenuScreen.menuItems[MenuScreen.activeMenu.selectedIndex].selected;
                enterScreen(20);
                GameEngine.settingsStore.schedule(500);
                break;
            }
            case 3: {
                opponentIndex = -1;
                MatchState.roundWins[0] = 0;
                MatchState.roundWins[1] = 0;
                GameClient.errorText = null;
                enterScreen(15);
                break;
            }
            case 1: {
                MenuScreen.activePlayer = 0;
                MenuScreen.opponentIndex = -1;
                MenuScreen.viewPlayer = 0;
                MatchState.mode = 10;
                applyControlMode(MenuScreen.heroes[0], true);
                // Player 1 starts with the same choice as player 0.
                MenuScreen.playerChoices[1] = MenuScreen.playerChoices[0];
                MenuScreen.cooldown = -1;
                MenuScreen.heroes[0].cpuControlled = GameEngine.isTouch;
                MenuScreen.heroes[1].cpuControlled = GameEngine.isTouch;
                MenuScreen.heroes[0].hitCount = 0;
                MenuScreen.heroes[1].hitCount = 0;
                MenuScreen.heroes[0].practiceMode = 0;
                MatchState.roundWins[0] = 0;
                MatchState.roundWins[1] = 0;
                resetBattleStats();
                enterScreen(2);
                break;
            }
            case 4: {
                MenuScreen.viewPlayer = 0;
                MenuScreen.activePlayer = 0;
                MenuScreen.opponentIndex = 1;
                MatchState.mode = 32;
                MatchState.arcadeRound = 0;
                MenuScreen.heroes[MenuScreen.opponentIndex].difficulty = 1;
                MenuScreen.heroes[MenuScreen.opponentIndex].cpuControlled = GameEngine.isTouch;
                resetMatch();
                enterScreen(8);
                break;
            }
            case 9:
            case 14:
            case 0: {
                // Action 14 is checked for its lock, then rewritten to 0, so it ends with gameMode
                // 17 but with bossMode set.
                if (selectorLeft == 14) {
                    if (MenuScreen.bossBattleItem.first < 0) {
                        startDialog(localize("Beat all 'Shadow Boses'\rin Journey Mode"), 30, 0);
                        playSound(55);
                        break;
                    }
                    MenuScreen.bossMode = true;
                    selectorLeft = 0;
                }
                else {
                    MenuScreen.bossMode = false;
                    MenuScreen.idleThreshold = 7000;
                }
                // Action 0 (and 14) gives gameMode 17. Action 9 gives 1041.
                MatchState.mode = ((selectorLeft == 0) ? 17 : 1041);
                MenuScreen.activePlayer = GameEngine.pendingSlot;
                // XOR with 1 picks the other slot: 0 → 1, 1 → 0.
                MenuScreen.opponentIndex = (MenuScreen.activePlayer ^ 0x1);
                MenuScreen.viewPlayer = MenuScreen.activePlayer;
                applyControlMode(MenuScreen.heroes[MenuScreen.activePlayer], true);
                MenuScreen.playerChoices[MenuScreen.opponentIndex] = 0;
                // A negative choice for the active player gives difficulty -1 and, below, a
                // cooldown of 15000 instead of 30000.
                MatchState.selectedDifficulty = ((MenuScreen.playerChoices[MenuScreen.activePlayer] < 0) ? -1 : MenuScreen.heroes[MenuScreen.activePlayer].difficulty);
                MatchState.roundWins[0] = 0;
                MatchState.roundWins[1] = 0;
                MatchState.lastWinner = -1;
                GameClient.errorText = null;
                if (selectorLeft == 9) {
                    enterScreen(23);
                }
                else {
                    MenuScreen.cooldown = ((MenuScreen.playerChoices[MenuScreen.activePlayer] < 0) ? 15000 : 30000);
                    enterScreen(2);
                }
                // matchPhase is set only for gameMode 17 with GameFlags.pending nonzero, so action
                // 9 never sets it.
                if (MatchState.mode == 17 && onlineChallengeItem.selected != 0) {
                    MenuScreen.matchPhase = 17;
                }
                break;
            }
            case 5: {
                enterScreen(7);
                break;
            }
            case 6: {
                enterScreen(16);
                break;
            }
            case 7: {
                enterScreen(29);
                break;
            }
            case 8: {
                GameClient.errorText = null;
                // Below storyProgress 3 the match starts directly with player 0 against player 1.
                // From 3 on, menu 19 is shown with no opponent set.
                if (MatchState.storyProgress < 3) {
                    arcadeStage = 0;
                    activePlayer = 0;
                    opponentIndex = 1;
                    MenuScreen.viewPlayer = 0;
                    MatchState.mode = 512;
                    resetMatch();
                    enterScreen(0);
                    break;
                }
                opponentIndex = -1;
                enterScreen(19);
                break;
            }
            case 10: {
                MenuScreen.activePlayer = GameEngine.pendingSlot;
                MenuScreen.opponentIndex = (MenuScreen.activePlayer ^ 0x1);
                MenuScreen.viewPlayer = MenuScreen.activePlayer;
                MatchState.mode = 16400;
                MenuScreen.heroes[MenuScreen.opponentIndex].difficulty = 1;
                MenuScreen.heroes[MenuScreen.opponentIndex].cpuControlled = true;
                applyControlMode(MenuScreen.heroes[MenuScreen.activePlayer], true);
                MenuScreen.playerChoices[MenuScreen.opponentIndex] = 0;
                MatchState.roundWins[0] = 0;
                MatchState.roundWins[1] = 0;
                MenuScreen.cooldown = -1;
                enterScreen(2);
                break;
            }
            case 11: {
                if (MenuScreen.trainingUnlocked) {
                    MenuScreen.activePlayer = 0;
                    MenuScreen.opponentIndex = 1;
                    MenuScreen.viewPlayer = 0;
                    MatchState.mode = 2048;
                    MenuScreen.playerChoices[0] = 0;
                    MenuScreen.heroes[0].practiceMode = 1;
                    // the colour edit works on custom colour 1 (the colour button cycles 1 to 3)
                    MenuScreen.heroes[0].pressState = 1;
                    MenuScreen.heroes[0].hitCount = 0;
                    // The combo list comes from the first entry for player 0's selected fighter,
                    // and the position restarts at 0.
                    MenuScreen.comboMoves = MatchState.customColors[MatchState.characters[0]][0];
                    MenuScreen.comboPosition = 0;
                    MatchState.roundWins[0] = 0;
                    GameClient.errorText = null;
                    MenuScreen.cooldown = -1;
                    enterScreen(2);
                    break;
                }
                final String unlockText = localize("Complete &1Arcade Mode&7 on &2'Insane'&7\rDifficulty with all fighters or\rreach &4Level 1200&7 in &1Journey Mode&7.");
                // dialogOptions must hold at least 2 entries. Without the purchase option, the
                // same text appears as a plain popup.
                if (canPurchaseUnlock()) {
                    MenuScreen.dialogOptions[0] = localize("Complete Unlock!");
                    MenuScreen.dialogOptions[1] = localize("Back");
                    startList(unlockText, MenuScreen.dialogOptions, 2, 1500, 1, 50);
                    break;
                }
                startDialog(unlockText, 50, 0);
                break;
            }
            case 12: {
                enterScreen(30);
                break;
            }
            case 210: {
                MenuScreen.activePlayer = GameEngine.pendingSlot;
                MenuScreen.opponentIndex = (MenuScreen.activePlayer ^ 0x1);
                MenuScreen.viewPlayer = MenuScreen.activePlayer;
                MatchState.mode = 24576;
                MenuScreen.heroes[MenuScreen.activePlayer].difficulty = 5;
                MenuScreen.heroes[MenuScreen.opponentIndex].difficulty = 5;
                MenuScreen.heroes[MenuScreen.opponentIndex].cpuControlled = true;
                MatchState.roundWins[0] = 0;
                MatchState.roundWins[1] = 0;
                MenuScreen.cooldown = -1;
                // Entering with allColorsUnlocked true always clears comboList.
                MenuScreen.comboList.clear();
                MenuScreen.allColorsUnlocked = true;
                MenuScreen.comboPaused = false;
                MenuScreen.comboLocked = false;
                setFighterList(0, 220, label("COMBO CHALLENGE"));
                loadComboNames();
                break;
            }
            case 13: {
                MenuScreen.activePlayer = GameEngine.pendingSlot;
                MenuScreen.opponentIndex = (MenuScreen.activePlayer ^ 0x1);
                MenuScreen.viewPlayer = MenuScreen.activePlayer;
                MatchState.mode = 24576;
                MenuScreen.heroes[MenuScreen.activePlayer].difficulty = 5;
                MenuScreen.heroes[MenuScreen.opponentIndex].difficulty = 5;
                MenuScreen.heroes[MenuScreen.opponentIndex].cpuControlled = true;
                MenuScreen.playerChoices[MenuScreen.activePlayer] = 0;
                MenuScreen.playerChoices[MenuScreen.opponentIndex] = 0;
                MatchState.roundWins[0] = 0;
                MatchState.roundWins[1] = 0;
                MenuScreen.cooldown = -1;
                // comboList is cleared only when leaving the allColorsUnlocked mode, so a list
                // built under actions 13, 211 or 212 survives between them.
                if (MenuScreen.allColorsUnlocked) {
                    MenuScreen.comboList.clear();
                }
                MenuScreen.allColorsUnlocked = false;
                MenuScreen.comboLocked = false;
                MenuScreen.comboMenuItems2[0] = MenuScreen.recordComboItem;
                MenuScreen.comboMenuItems2[1] = MenuScreen.onlineCombosItem;
                MenuScreen.comboMenuItems2[2] = MenuScreen.comboLogItem;
                MenuScreen.comboMenuItems2[3] = MenuScreen.backItem;
                MenuScreen.mainMenu2.setItems(20, MenuScreen.comboMenuItems2, 4);
                enterScreen(20);
                break;
            }
            case 211: {
                if (MenuScreen.allColorsUnlocked) {
                    MenuScreen.comboList.clear();
                }
                MenuScreen.allColorsUnlocked = false;
                MenuScreen.comboLocked = false;
                // 211 sets comboPaused (a recorded combo asks to be saved, Select Combo lists the
                // saved ones) and 212 clears it (the online list). Both leave allColorsUnlocked false.
                MenuScreen.comboPaused = true;
                enterScreen(2);
                break;
            }
            case 17: {
                // Locked until arcadeCleared is nonzero, with the popup and sound 55 in its place.
                if (MatchState.arcadeCleared == 0) {
                    startDialog(localize("Finish Arcade Mode to Unlock"), 30, 0);
                    playSound(55);
                    break;
                }
                MenuScreen.activePlayer = 0;
                MenuScreen.opponentIndex = -1;
                MenuScreen.playerChoices[0] = 0;
                MenuScreen.playerChoices[1] = 0;
                MatchState.mode = 32768;
                enterScreen(2);
                break;
            }
            case 212: {
                if (MenuScreen.allColorsUnlocked) {
                    MenuScreen.comboList.clear();
                }
                MenuScreen.allColorsUnlocked = false;
                MenuScreen.comboLocked = false;
                MenuScreen.comboPaused = false;
                enterScreen(31);
                break;
            }
            // A default placed mid-switch is still taken only when no case label matches, so the
            // 220..231 and 250..261 cases below it keep working. This branch returns directly, so
            // the screenState 1 label update at the end is skipped for these codes.
            default: {
                // Codes 20..127 stand for list rows, with row index = code - 20; for example, code
                // 23 reads members[3] or backMenu item 3.
                if (selectorLeft >= 20 && selectorLeft < 128) {
                    if (MenuScreen.screenState == 35) {
                        // A row past the end of rooms leaves currentRoom null.
                        if (MenuScreen.activeMenu.selectedIndex < MenuScreen.rooms.size()) {
                            MenuScreen.currentRoom = (fight.util.MatchSetup) MenuScreen.rooms.get(MenuScreen.activeMenu.selectedIndex);
                        }
                        else {
                            MenuScreen.currentRoom = null;
                        }
                    }
                    else if (MenuScreen.screenState == 36) {
                        final fight.util.ComboEntry comboEntry3 = MenuScreen.currentRoom.players[selectorLeft - 20];
                        // The player's own entry, or an empty slot, gets no per-player soft keys.
                        if (comboEntry3 != null && !comboEntry3.name.equals(MenuScreen.userName)) {
                            if (comboEntry3.state == 3 || comboEntry3.state == 4 || comboEntry3.state == 5) {
                                setSoftKey(0, localize("WAIT TURN"), GameEngine.colorPurple, 1);
                                setSoftKey(1, localize("SPECTATE"), GameEngine.colorBlue, 3);
                                // The OPTIONS key is set only if sprite 43 is not already active.
                                if (!Sprite.isActive(43)) {
                                    setSoftKey(3, localize("OPTIONS"), GameEngine.colorOrange, 4);
                                }
                                MenuScreen.dialogTarget = comboEntry3.name;
                            }
                            else if (comboEntry3.state == 2) {
                                setSoftKey(0, localize("FIGHT"), GameEngine.colorRed, 1);
                                if (!Sprite.isActive(43)) {
                                    setSoftKey(3, localize("OPTIONS"), GameEngine.colorOrange, 4);
                                }
                                Sprite.hide(41);
                                MenuScreen.dialogTarget = comboEntry3.name;
                            }
                            else {
                                setSoftKey(0, localize("SEND MESSAGE"), GameEngine.colorWhite, 1);
                                if (!Sprite.isActive(43)) {
                                    setSoftKey(3, localize("OPTIONS"), GameEngine.colorOrange, 4);
                                }
                                Sprite.hide(41);
                                MenuScreen.dialogTarget = comboEntry3.name;
                            }
                        }
                        else {
                            Sprite.hide(40);
                            Sprite.hide(41);
                            Sprite.hide(43);
                        }
                    }
                    else {
                        final app.data.Choice roomChoice = MenuScreen.backMenu.itemAt(selectorLeft - 20);
                        if (roomChoice != null) {
                            final int roomKind = roomChoice.padding;
                            if (roomKind == 3 || roomKind == 4 || roomKind == 5) {
                                setSoftKey(0, localize("SPECTATE"), GameEngine.colorBlue, 1);
                            }
                            else if (roomKind == 2) {
                                setSoftKey(0, localize("CHALLENGE"), GameEngine.colorYellow, 1);
                            }
                            else {
                                setSoftKey(0, localize("SEND MESSAGE"), GameEngine.colorWhite, 1);
                            }
                            updateFocusedName();
                        }
                    }
                    MenuScreen.activeMenu.highlighted = MenuScreen.activeMenu.selectedIndex;
                }
                return selectorLeft;
            }
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 231: {
                // The fighter index is code - 220, covering 0..11. For example, 225 selects
                // fighter 5.
                MatchState.characters[MenuScreen.activePlayer] = selectorLeft - 220;
                // The stage is drawn with bounds 0 and stages.count - 1. It must be set before
                // StageLoader.load reads it.
                MatchState.stageId = randomRange(0, MenuScreen.stages.count - 1);
                StageLoader.load();
                MenuScreen.idleThreshold = 7000;
                enterScreen(28);
                MenuScreen.heroes[0].practiceMode = 0;
                MenuScreen.heroes[1].practiceMode = 0;
                MenuScreen.heroes[0].hitCount = 0;
                MenuScreen.heroes[1].hitCount = 0;
                MenuScreen.allColorsUnlocked = true;
                MenuScreen.comboCount = 0;
                break;
            }
            case 250:
            case 251:
            case 252:
            case 253:
            case 254:
            case 255:
            case 256:
            case 257:
            case 258:
            case 259:
            case 260:
            case 261: {
                // passwordTarget carries the fighter index 0..11 here. For example, 253 selects
                // fighter 3.
                MenuScreen.passwordTarget = selectorLeft - 250;
                // A stored quote shorter than 4 characters is replaced by that fighter's default
                // before it is offered as the initial text.
                if (MenuScreen.winQuotes[MenuScreen.passwordTarget].length() < 4) {
                    MenuScreen.winQuotes[MenuScreen.passwordTarget] = BattleEngine.defaultTaunts[MenuScreen.passwordTarget];
                }
                // The name is substituted with replace, so a translation must keep the literal %s.
                startTextEntry(localize("ENTER WIN QUOTE FOR %s:").replace("%s", MenuScreen.fighterNames[MenuScreen.passwordTarget].alias), MenuScreen.winQuotes[MenuScreen.passwordTarget], 256, 40);
                break;
            }
        }
        // Reached only by cases that break out of the switch, not by the default branch.
        if (MenuScreen.screenState == 1) {
            Sprite.script(5, "SetAlpha(1) ( SetAlpha(-0.05) Q)20 ...");
        }
        return selectorLeft;
    }
    
    /**
     * Binds each menu to its screen id and item array. mainMenu and creditsMenu start with 0
     * items.
     */
    public static void initMenus() {
        MenuScreen.gameMenu.setItems(22, MenuScreen.titleItems, MenuScreen.titleItems.length);
        MenuScreen.controllerMenu.setItems(26, MenuScreen.controllerItems, MenuScreen.controllerItems.length);
        MenuScreen.controllerSetupMenu.setItems(12, MenuScreen.controlMenuItems, MenuScreen.controlMenuItems.length);
        MenuScreen.gamepadSetupMenu.setItems(12, MenuScreen.gamepadItems, MenuScreen.gamepadItems.length);
        MenuScreen.mainMenu.setItems(2, MenuScreen.emptyItems, 0);
        MenuScreen.netplayMenu.setItems(15, MenuScreen.netplayItems, MenuScreen.netplayItems.length);
        MenuScreen.tutorialsMenu.setItems(19, MenuScreen.courseButtons, MenuScreen.courseButtons.length);
        MenuScreen.bannerPanel.setItems(21, MenuScreen.arcadeItems, MenuScreen.arcadeItems.length);
        MenuScreen.creditsMenu.setItems(25, MenuScreen.emptyItems, 0);
        MenuScreen.createRoomLayout.setItems(37, MenuScreen.createRoomItems, MenuScreen.createRoomItems.length);
        // Without texts, control item 1 takes the first default action; otherwise the controller
        // labels are rebuilt.
        if (!GameEngine.isTouch) {
            MenuScreen.controlMenuItems[1].selected = GameEngine.defaultActions[0];
        }
        else {
            refreshSlotLabels();
        }
        // modeColors must have at least 4 slots. Entries 0..2 are the ones indexed by
        // localPlayer.mode in the soft keys.
        copyVector(MenuScreen.modeColors[0], GameEngine.colorGreen);
        copyVector(MenuScreen.modeColors[1], GameEngine.colorCyan);
        copyVector(MenuScreen.modeColors[2], GameEngine.colorGray);
        copyVector(MenuScreen.modeColors[3], GameEngine.colorWhite);
    }
    

   public static void enterScreen(int screen) {
      int defaultGroup = 1;
      if(screen == 100) {
         if(display.textOf(inputField).length() > 0 && !inputBusy) {
            submitInput();
         }
      } else if(countdown <= 0 && checkFighterTag(screen)) {
         if(screenState == 33 && bonusPoints > 0.0F && screen != 34) {
            startDialog(localize("Do you confirm all of your upgrades?"), 4010, 1, 20);
         } else if(screenState == 36 && screen == 35) {
            startDialog(localize("Leave the room?"), 3760, 1, 20);
         } else {
            // These redirects must run in this order. With bit 0x400 set, screen 11 becomes 23
            // before the connection check could send it to 36.
            if(screen == 11 && (state.mode & 0x400) != 0) {
               screen = 23;
            }

            if(screen == 11 && GameClient.roomMode == 1) {
               screen = 36;
            }

            if(screen == 36 && GameClient.roomMode == 0) {
               screen = 11;
            }

            if(screen == 15 && (state.mode & 0x400) != 0) {
               screen = 23;
            }

            if(screen == 36) {
               if(GameClient.collectEntries((ComboEntry[])null) > 0 || GameClient.localPlayer.state == 7) {
                  GameClient.statusText = localize("Get ready for the next battle!");
               }
            } else if((screen == 11 || screen == 15 || screen == 23 || screen == 1 || screen == 28 && state.mode == 24576 && allColorsUnlocked) && isIdleCheckEnabled() && idleTicks > idleThreshold) {
               startNextMatch();
               idleTicks = 0;
               if(allColorsUnlocked) {
                  screen = 28;
               } else if(screen != 11 && screen != 15) {
                  if(screen == 1) {
                     screen = 1;
                  } else {
                     screen = 23;
                  }
               } else {
                  screen = 15;
               }
            }

            if(screen == 4) {
               if(isIdleCheckEnabled()) {
                  // While inputDelay is positive, enterScreen ignores every request except 100.
                  countdown = 80;
                  idleTicks = 0;
                  awaitingResult = state.mode == 6 && GameClient.isConnected() && GameClient.collectEntries(null) > 0;
               }
            } else if(screen == 23) {
               resetMenuState();
               resetSelection();
            } else if(screen == 11) {
               resetMenuState();
            } else if(screen != 1 && screen != 16 && screen != 23 && screen != 15) {
               if(screen == 0 && screenState == 8) {
                  saveGame();
               } else if(screen == 28 || screen == 31) {
                  // Re-entering the current screen sets the return target to 1, so going back
                  // cannot land on the same screen.
                  returnScreen = screenState != screen?screenState:1;
               }
            } else {
               resetMenuState();
               GameClient.disconnect();
               // a request left unanswered ("Connecting...") must not hold the menu's input
               GameClient.statusText = null;
            }

            // From any screen but 0, and for any target but 17, the change is only queued with a
            // 10-tick transition. A repeated request for the already queued target does nothing
            // here.
            if(screenState != 0 && screen != 17) {
               if(nextScreen != screen) {
                  nextScreen = screen;
                  menuCursor = 10;
                  GameEngine.cursor[0] = 0;
                  GameEngine.cursor[1] = 0;
                  hintText = "";
                  if(screen == 2) {
                     Sprite.hide(1);
                     Sprite.hide(2);
                     Sprite.hide(3);
                     Sprite.hide(4);
                     Sprite.hide(40);
                     Sprite.hide(49);
                     Sprite.hide(50);
                  } else {
                     // The hidden range starts at 0 when entering screen 0 or leaving screen 17;
                     // otherwise it starts at 1.
                     Sprite.hideRange(screen == 0 || screenState == 17?0:defaultGroup, 60);
                  }
               }
            } else {
               nextScreen = screen;
               menuCursor = 10;
               GameEngine.cursor[0] = 0;
               GameEngine.cursor[1] = 0;
               refreshScreen();
            }

            // Screens 16 and 17 keep their current buttons.
            if(screen != 17 && screen != 16) {
               updateButtons();
            }
         }
      }

   }

   static void drawCoinBalance(int x, int y, int align) {
      // While the animation runs, the countdown continues even when showCoins is off.
      if(coinAnimating && coinAnimTicks > 0) {
         --coinAnimTicks;
      } else if(!coinsAwarded) {
         return;
      }

      // Once the countdown is below 100, a tenth of the pending coins moves each frame: 100
      // pending becomes 90, then 81. When 10 or fewer remain, the rest is added at once and the
      // animation ends.
      if(coinAnimTicks < 100 && state.pendingCoins > 0.0F) {
         if(state.pendingCoins <= 10.0F) {
            state.coins += state.pendingCoins;
            state.pendingCoins = 0.0F;
            coinAnimTicks = 0;
            coinAnimating = false;
            coinsAwarded = true;
            // Saving waits until the transfer finishes, so the stored balance includes every
            // pending coin.
            if(needsRefresh) {
               needsRefresh = false;
               ScriptLoader.saveConfig();
            }
         } else {
            // Move a tenth of the pending coins into the balance each frame
            float step = state.pendingCoins / 10.0F;
            state.coins += step;
            state.pendingCoins -= step;
         }
      }

      String coinText;
      if(state.pendingCoins == 0.0F) {
         coinText = String.valueOf((int)state.coins);
      } else {
         coinText = String.format("%d &1(+%d)", new Object[]{Integer.valueOf((int)state.coins), Integer.valueOf((int)state.pendingCoins)});
      }

      setFont(arialFont);
      // The width is estimated at the same 0.2 scale that drawText uses. With a nonzero align,
      // the text is placed against the 320 width and the icon sits 18 units to its left.
      float estimatedWidth = display.textWidth(coinText) * 0.2F;
      display.drawSprite(Chunk.pool[15].textureIds[0], bounds(align == 0?x:320 - x - estimatedWidth - 18.0F, y, 20.0F, 20.0F), Chunk.pool[15].frames[280].uv(), null, 0);
      drawText(coinText, bounds(align == 0?x + 18:320 - x - estimatedWidth, y, 320.0F, 20.0F), GameEngine.colorCyan, 2, 0.2F);
   }

   private static void buildRecordText(int ranking, CompressedBlock record) {
      // keysBuffer is shared, so it is cleared before the title is built and again before the tag
      // letters.
      keysBuffer.setLength(0);
      if(ranking > 0) {
         keysBuffer.append("&3").append(ranking).append(" &0");
      } else {
         keysBuffer.append("&0");
      }

      keysBuffer.append(record.name).append(" &1").append(record.hits).append(" ").append(localize("HITS")).append(" &2").append(record.damage).append(" ").append(localize("DMG")).append(" &5").append(record.points).append(" ").append("PTS");
      if(state.verifiedRecords.contains(record.id)) {
         keysBuffer.append(" &1").append(localize("OK!"));
      }

      record.title = keysBuffer.toString();
      keysBuffer.setLength(0);

      for(int iter = 0; iter < record.tagCount; ++iter) {
         // Tags are read as unsigned bytes. Values without a case add no letter, and tagText
         // becomes null when no letter was added.
         switch(record.tags[iter] & 255) {
         case 9:
            keysBuffer.append("G");
            break;
         case 10:
            keysBuffer.append("K");
            break;
         case 28:
         case 29:
            keysBuffer.append("#");
            break;
         case 30:
         case 31:
            keysBuffer.append("$");
            break;
         case 32:
            keysBuffer.append("N");
         }
      }

      if(keysBuffer.length() > 0) {
         record.tagText = keysBuffer.toString();
      } else {
         record.tagText = null;
      }

   }

   static void refreshCharacterSlot(int slot, boolean showButtons) {
      int character = state.characters[slot];
      Sprite button = Sprite.script(slot + 44, (String)null);
      button.facing = slot == 0?1:-1;
      button.progress = 0.0F;
      hintText = "";
      statusText = "";
      if(!isUnlocked(character)) {
         Product product = Product.current;
         button.caption = product != null && product.unlockable?localize("Unlock"):localize("LOCKED");
         // A locked button stays enabled only in the active slot, and only while no online players
         // are present.
         if(GameClient.collectEntries(null) > 0 || activePlayer != slot) {
            Sprite.destroy(slot + 44);
         }

         int orderIndex = 0;

         // This looks for the character among the first ten unlockOrder entries and falls back to
         // index 0 if it is absent. The loop always ends after a single pass through the hint
         // logic.
         while(true) {
            if(orderIndex >= 10) {
               orderIndex = 0;
            } else if(unlockOrder[orderIndex] != character) {
               ++orderIndex;
               continue;
            }

            if(slot == activePlayer) {
               // Only the first applicable reason is shown, checked in this order: no connection,
               // then lite version, then no release yet.
               if(GameEngine.noConnection) {
                  hintText = localize("Please enable your\r&4Internet Connection");
                  break;
               }

               if(GameEngine.liteVersion) {
                  hintText = localize("&4Available in\r&1FULL VERSION");
                  break;
               }

               if(releaseState[character] < 0) {
                  hintText = localize("COMING SOON");
                  break;
               }

               int endings = countBits(state.arcadeClears);
               if(character == 8) {
                  // Endings left is 7 minus the number of set arcade-clear bits, so 3 clears show
                  // 4.
                  hintText = localize("WAYS TO UNLOCK:&7\r\r1-Beat &4Arcade Mode&7\rwith &2Any 7 Fighters&7\r&9Endings Left: ") + (7 - endings);
               } else {
                  hintText = localize("WAYS TO UNLOCK:&7\r\r1-Beat &4Arcade Mode&7\rwith &2'") + unlockHints[orderIndex];
               }

               hintText = hintText + String.format(localize("&7\r\r2-Play &1Journey Mode&7 till\r&5Level %d&7\r\r"), new Object[]{Integer.valueOf(unlockLevels[character])});
               if(hasUnlockOption()) {
                  hintText = hintText + (GameEngine.forumUnlock?localize("3-&2Join Forums and Post"):localize("3-&2Complete Unlock"));
               }
            }
            break;
         }
      } else {
         button.caption = localize("Select");
         if(bossMode) {
            statusText = bossVariations[character] < 6?localize("Beat &1Bosses&7 in &4Journey Mode&7\rto &2unlock&7 more boss variations"):localize("All Boss Variations Unlocked");
         } else if(activePlayer == slot && (state.arcadeClears & 1 << character) != 0) {
            if(!Product.current.restricted) {
               statusText = localize("Arcade Mode Complete");
               if(colorLevels[character] < applyUpgrade(colorModes[character], 1)) {
                  statusText = statusText + String.format(localize("\r&4Finish again to unlock Color%d"), new Object[]{Integer.valueOf(colorLevels[character] + 1)});
               } else {
                  statusText = statusText + localize("\r&5All Colors Unlocked");
               }
            }
         } else if(slot == 0 && state.mode == 32768 && (state.arcadeClears & 1 << character) == 0) {
            statusText = localize("Finish Arcade Mode to Unlock");
         }
      }

      button.lines[0] = button.caption;
      if(showButtons) {
         updateSlotLabel(slot);
      }

   }

   private static void readRecords(Packet packet) {
      // If the packet has no DATA section, the loaded records are left untouched.
      int offset = packet.findKey("DATA", 6);
      if(offset >= 0) {
         packet.offset = offset;
         // The old list is snapshotted before it is cleared, so a record whose id was already
         // loaded keeps its existing object. Only new records are initialised from the two leading
         // bytes.
         CompressedBlock[] previous = new CompressedBlock[loadedRecords.size()];
         loadedRecords.toArray(previous);
         int size = loadedRecords.size();
         loadedRecords.setSize(0);
         int count = packet.readShort();

         for(int i1 = 0; i1 < count; ++i1) {
            String id = packet.readString();
            String name = packet.readString();
            String kind = packet.readString();
            int firstValue = packet.readSignedByte();
            int secondValue = packet.readSignedByte();
            int index = 0;

            // Reuse an already loaded record with the same id
            CompressedBlock record;
            while(true) {
               if(index >= size) {
                  record = null;
                  break;
               }

               record = previous[index];
               if(record.id.equals(id)) {
                  break;
               }

               ++index;
            }

            if(record == null) {
               record = new CompressedBlock();
               record.writeHeader(firstValue, secondValue, 0, 0, 0, 0, 0, 0, 0, 0);
            }

            record.id = id;
            record.name = name;
            if(kind.equals("M") || kind.equals("m")) {
               record.kind = 'M';
               record.opponent = "";
               record.winner = packet.readSignedByte();
               record.damage = packet.readInt();
               record.hits = packet.readInt();
               record.points = packet.readInt();
               int tagCount = packet.readSignedByte() & 255;
               record.tagCount = Math.min(tagCount, record.tags.length);

               // Every tag byte is read, even past the array length, so that the packet position
               // stays aligned. Only the first tags.length values are stored.
               for(int tag = 0; tag < tagCount; ++tag) {
                  int tagValue = packet.readSignedByte();
                  if(tag < record.tags.length) {
                     record.tags[tag] = (byte)tagValue;
                  }
               }

               buildRecordText(-1, record);
            } else {
               record.kind = 'C';
               record.opponent = kind;
               record.messageId = packet.readShort();
               record.level = packet.readSignedByte() & 255;
               // Only the low four bits hold the winner, and the values 1 and 2 choose which name
               // gets the &1 marker.
               record.winner = packet.readSignedByte() & 15;
               packet.readSignedByte();
               record.title = levelLabel(record.level) + (record.winner == 1?" &1":" &2") + record.name + "&7 vs " + (record.winner == 2?" &1":" &2") + record.opponent;
               record.tagText = null;
               record.owned = state.ownedRecords.contains(record.id)?1:0;
               String message = localize(messageText(record.messageId));
               if(message.length() > 0) {
                  record.title = record.title + " &0\"" + message + "\"";
               }
            }

            // Every entry ends with one byte that is skipped, whatever its kind.
            packet.readSignedByte();
            loadedRecords.add(record);
         }

         mainMenu.reset();
         // This scrolls to the end of the list at 20 units per record; for example, 12 records
         // with a menu height of 150 give 90.
         mainMenu.scrollY = Math.max(0, count * 20 - activeMenu.height);
         return;
      }
   }

   private static void onProductUpdated(Product product, boolean refresh) {
      // Nothing happens until the popup menu and the first choice exist. Without refresh, only the
      // flags and the unlock table are updated.
      if(largeMenuButton != null && menuItems[0] != null) {
         GameEngine.liteVersion = false;
         GameEngine.noConnection = false;
         if(refresh) {
            dataReady = true;
            saveConfig();
         }

         fillUnlockTable(50, unlockFlags);
         if(refresh) {
            refreshProducts();
         }

         if(isScreen(2) && refresh) {
            refreshFighterSlot(lastSlot, false);
            refreshFighterSlot(lastSlot, true);
            refreshCharacterSlot(lastSlot, true);
         }

         if(refresh) {
            enterScreen(26);
            hintText = "";
         }
      }

   }

   private static void setupChoiceButtons(Choice choice, int which) {
      leftPanel = Sprite.sprites[40];
      String caption;
      if(choice.first <= 0) {
         caption = localize("Select");
      } else {
         caption = localize("Change");
      }

      if(!GameEngine.compactButtons) {
         setButton(0, caption, GameEngine.colorPrimary, 1);
         setButton(1, localize("Back"), GameEngine.colorSecondary, 2);
         rightPanel = Sprite.sprites[41];
      } else if(choice.first < 3) {
         setButton(0, caption, choice.first != 0?GameEngine.colorCyan:GameEngine.colorPrimary, 1);
         Sprite.sprites[41].state = -1;
         rightPanel = null;
      } else {
         // A negative which sets both buttons, while 0 or 1 sets only that one.
         if(which < 0 || which == 0) {
            setButton(0, localize("Next"), GameEngine.colorSecondary, 1);
         }

         if(which < 0 || which == 1) {
            setButton(1, localize("Previous"), GameEngine.colorTertiary, 2);
         }

         rightPanel = Sprite.sprites[41];
      }

   }

   public static void uploadRecord(CompressedBlock record) {
      Packet packet = new Packet(16384);
      record.writeTo(packet);
      GameClient.startUpload(userName, authToken, packet, 'U');
   }

   public static void promoteSelectedCombo(String id) {
      // selectedRecordIndex must be a valid index into comboList. The record moves to the front under
      // its new id before the list is stored.
      CompressedBlock record = (CompressedBlock)comboList.get(selectedRecordIndex);
      record.id = id;
      comboList.remove(record);
      comboList.add(0, record);
      flushReplays((Packet)null);
      refreshComboList();
   }

   public static int handlePointer(float pointerX, float pointerY) {
      // 128 is returned when no pointer handler ran, for example while a dialog is open or
      // pointers are disabled.
      int result = 128;
      if(activeDialog != null) {
         dialogPointer(0, pointerX, pointerY);
      } else if(pointerEnabled) {
         if(activeMenu != null) {
            // A drag of under 2 counts as a tap. The drag state is cleared on every release,
            // whether it was a tap or not.
            if(activeMenu.dragDistance < 2.0F) {
               Arena.focusedPlayer = focusedButton >= 0?activePlayer:(GameClient.collectEntries(null) > 0?GameClient.localPlayer.role:0);
               result = handlePointer(pointerX, pointerY, 0);
            }

            activeMenu.touchX = 0.0F;
            activeMenu.touchY = 0.0F;
            activeMenu.startX = 0.0F;
            activeMenu.startY = 0.0F;
            activeMenu.dragSpeed = 0.0F;
            activeMenu.dragDistance = 0.0F;
         } else {
            result = handlePointer(pointerX, pointerY, 0);
         }
      }

      return result;
   }

   static Sprite createMoveButton(int id, boolean toggle) {
      int side;
      // Ids below 42 use fighter 0 and direction 1; the rest use fighter 1 and direction -1.
      if(id < 42) {
         side = 0;
      } else {
         side = 1;
      }

      Hero fighter = heroes[side];
      int character = state.characters[side];
      String[] labels = specialLabels[character];
      Sprite previous = Sprite.sprites[id];
      Sprite button = Sprite.define(id, 0, 520, 640, 92, 150, 22, id < 42?0:4, 0);
      int loadout;
      // Even ids control loadout bit 0 and odd ids control bit 1, and toggling flips only that
      // bit: loadout 2 becomes 3 on an even id and 0 on an odd one.
      if((id & 1) == 0) {
         if(toggle) {
            loadout = fighter.loadout & 2 | fighter.loadout & 1 ^ 1;
         } else {
            loadout = fighter.loadout;
         }

         setLabelColor(button.labelId, GameEngine.highlightColor);
         // Bit 0 picks label 0 or 1 here, while bit 1 picks label 2 or 3 below.
         button.lines[0] = labels[loadout & 1].replace('\r', ' ');
      } else {
         if(toggle) {
            loadout = fighter.loadout & 1 | (fighter.loadout >> 1 ^ 1) << 1;
         } else {
            loadout = fighter.loadout;
         }

         setLabelColor(button.labelId, GameEngine.colorSecondary);
         button.lines[0] = labels[(loadout >> 1) + 2].replace('\r', ' ');
      }

      fighter.skin = skinData[character];
      Arena.applyLoadout(fighter, loadout);
      fighter.activeStyle = (id & 1) == 0?fighter.styleA:fighter.styleB;
      fighter.baseStyle = fighter.activeStyle;
      fighter.styleLocked = false;
      fighter.actionTimer = 0;
      fighter.playerIndex = side;
      button.font = "mini";
      button.stateFrame = 0;
      Sprite.script(id, "X0 A-" + 150 + " Y" + ((id & 1) == 0?"100":"125") + " SetFont(game) (A+10 IX+17Y+8PT0Q)" + 15 + " :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-10 IX+17Y+8PT0Q)" + 15 + " ...").facing = id < 42?1:-1;
      return button;
   }

   static void readShortSafe() {
      for(int i1 = 0; i1 < moveTable.sets[0].count; ++i1) {
         moveTexts[i1 * 3 + 0] = moveTable.sets[0].tables[i1].items[0];
         moveTexts[i1 * 3 + 1] = moveTable.sets[0].tables[i1].items[1];
         moveTexts[i1 * 3 + 2] = moveTable.sets[0].tables[i1].items[2];
      }

      for(int variant = 1; variant <= 7; ++variant) {
         // Variants 3, 4 and 7 are skipped, so their part of moveTexts keeps whatever it held
         // before.
         if(variant != 3 && variant != 4 && variant != 7) {
            for(int character = 0; character < 10; ++character) {
               // Each character block holds 32 rows of three strings, and blocks for one variant
               // sit ten characters apart above section 0's rows; for example, character 2 in
               // variant 5 starts at (3 + 40) * 96 = 4128.
               int base = (character + 1 + (variant - 1) * 10) * 32 * 3;
               StringListArray list = moveTable.sets[character + 1];
               int nextSuffix = 65;
               int order = 1;
               int lastType = 0;

               for(int row = 0; row < list.count; ++row) {
                  int offset = base + row * 3;
                  moveTexts[offset + 0] = list.tables[row].items[0];
                  moveTexts[offset + 1] = list.tables[row].items[1];
                  moveTexts[offset + 2] = list.tables[row].items[2];
                  int type = countChar(list.tables[row].items[1], moveKeys, moveKeys.length);
                  if(type > 0) {
                     int i2 = 0;
                     // The counter restarts at 1 whenever the row's type differs from the
                     // previous one, so ordered slots are counted within a run of rows of the
                     // same type.
                     if(type != lastType || lastType == 0) {
                        order = 1;
                        lastType = type;
                     }

                     Slot slot;
                     while(true) {
                        if(slotTable[character][i2] == null) {
                           slot = null;
                           break;
                        }

                        // A slot matches when its type equals the row's type and its order is
                        // either negative, which accepts any position, or equal to the running
                        // order counter.
                        if(slotTable[character][i2].type != type || !(slotTable[character][i2].order < 0.0F) && slotTable[character][i2].order != (float)order) {
                           ++i2;
                           continue;
                        }

                        slot = slotTable[character][i2];
                        if(slotTable[character][i2].order == (float)order) {
                           ++order;
                        }
                        break;
                     }

                     if(slot != null) {
                        // Types 28 to 32 map to special indexes 0 to 4, filling the labels
                        // createMoveButton reads.
                        if(type >= 28 && type <= 32) {
                           int special = type - 28;
                           specialNames[character][special] = slot.label;
                           specialLabels[character][special] = "#" + (special + 1) + " " + slot.label.replace('\r', ' ');
                        }

                        String name = slot.labelFor(variant);
                        // Moves ending in "E" get alternating A/B suffixes
                        if(name.length() > 1 && name.endsWith("E")) {
                           // Every 'E' in the name is replaced, not only the last one, and the A/B
                           // alternation restarts for each character and variant.
                           name = name.replace('E', (char)nextSuffix);
                           nextSuffix = nextSuffix == 65?66:65;
                        }

                        moveTexts[offset + 0] = list.tables[row].items[0].replace("%m", slot.label.replace('\r', ' '));
                        moveTexts[offset + 1] = name;
                     }
                  }
               }
            }
         }
      }

   }

    public static void setGameState(int state) {
        // Outside mode 0x6000 every request is turned into state -1.
        if (GameState.state.mode != 0x6000) {
            GameState.state.phase = -1;
            return;
        }

        // From state 99 only positive states are accepted. From 100, a request for 1 becomes 101
        // and reloads the current combo instead of restarting.
        if (GameState.state.phase == 99) {
            if (state < 1) {
                return;
            }
        } else {
            if ((GameState.state.phase == 100) && (state == 1)) {
                GameState.state.phase = 101;
                GameClient.replayBlock.reset();
                return;
            }
        }
        GameState.state.phase = state;

        // Negative states reset the goals: 1500 damage (damage times 100), 4 hits, no style
        // points.
        if (state < 0) {
            GameClient.replayBlock.styleGoal = 0;
            GameClient.replayBlock.damageGoal = 1500;
            GameClient.replayBlock.hitsGoal = 4;
        }

        if ((state <= 0) || (state == 100)) {
            for (int i = 0; i < 2; i++) {
                GameEngine.lastButtonMasks[i] = 0;
                GameEngine.buttonMasks[i] = 0;
                GameEngine.pendingKeyCodes[i] = 0;
                Hero hero = heroes[i];

                // clear combo buttons
                for (int j = 0; j < 32; j++) {
                    hero.buttonTimes[j] = 0;
                    hero.buttonPressed[j] = false;
                }
            }
            TrainingHud.message = null;
            TrainingHud.messageTime = 0;
            GameClient.replayBlock.extraSize = 0;
            GameState.state.inputLog.setLength(0);

            SpriteState unit_local = heroes[activePlayer].units[0];
            SpriteState unit_remote = heroes[activePlayer ^ 1].units[0];

            if ((state == 100) || allColorsUnlocked) {
                // starting positions and speed stored in the combo record
                heroes[0].units[0].posX = GameClient.replayBlock.player1StartX;
                heroes[1].units[0].posX = GameClient.replayBlock.player2StartX;

                heroes[opponentIndex].speed = GameClient.replayBlock.speed;
                heroes[opponentIndex].currentSpeed = GameClient.replayBlock.speed;
                heroes[opponentIndex].maxSpeed = GameClient.replayBlock.speed;
                opponentStateOption.selected = state == 100 ? 0 : GameClient.replayBlock.opponentState;

                if (state == 0) {
                    heroes[0].isTouch = GameEngine.isTouch;
                    heroes[1].isTouch = GameEngine.isTouch;
                    heroes[0].ruleFlags = 5;
                    heroes[1].ruleFlags = 5;
                } else if (state == 100) {
                    // Bits 0-2 give player 0's rule flags, bits 3-5 player 1's, and bit 6 turns on
                    // texts for player 0. For example, flags 77 gives 5, 1 and texts on.
                    int flags = GameClient.replayBlock.getByte(10);
                    heroes[0].ruleFlags = (flags & 7);
                    heroes[1].ruleFlags = ((flags >> 3) & 7);
                    heroes[0].isTouch = ((flags & 64) != 0);
                    heroes[1].isTouch = false;
                }
            } else {
                // starting positions from the menu
                switch (startingPositionOption.selected) {
                    case 0:
                        // Integer division puts slot 0 at 196 and slot 1 at 316.
                        unit_local.posX = (196 + (activePlayer * 240) / 2);
                        unit_remote.posX = (196 + ((activePlayer ^ 1) * 240) / 2);
                        break;
                    case 1:
                        // The remote unit is always 40 further from the centre than the local one,
                        // on the side set by the local facing.
                        unit_local.posX = ((unit_local.facing < 0) ? 82 : 430);
                        unit_remote.posX = ((unit_local.facing < 0) ? 42 : 470);
                        break;
                    case 2:
                        unit_local.posX = ((unit_local.facing < 0) ? 502 : 10);
                        unit_remote.posX = ((unit_local.facing < 0) ? 462 : 50);
                        break;
                }

                // opponent speed from the menu
                if (opponentIndex >= 0) {
                    // The label name must be digits after its first character, or parseInt throws.
                    // The multiply and divide by 100 only turn it into a float.
                    heroes[opponentIndex].speed = Integer.parseInt(playbackSpeedOptions[speedOption.selected].name.substring(1)) * 100.0F / 100.0F;
                    heroes[opponentIndex].currentSpeed = (heroes[opponentIndex].speed);
                    heroes[opponentIndex].maxSpeed = (heroes[opponentIndex].speed);
                }
                heroes[0].stunned = false;
                heroes[1].stunned = false;
                heroes[0].stunTime = 0;
                heroes[1].stunTime = 0;
                heroes[0].isTouch = GameEngine.isTouch;
                heroes[1].isTouch = GameEngine.isTouch;
                heroes[0].ruleFlags = 5;
                heroes[1].ruleFlags = 5;
            }

            // A save requested earlier takes effect on the next reset to state 0. It pauses combo
            // recording and leaves challenge and lock modes.
            if (pendingSave && (state == 0)) {
                comboPaused = true;
                pendingSave = false;
                allColorsUnlocked = false;
                comboLocked = false;
            } else {
                if (state == 0) {
                    comboPaused = false;
                }
            }

        }

        // States below 2 and state 100 record an 'M' replay with the opponent's facing zeroed.
        if (state < 2 || state == 100) {
            heroes[activePlayer].replayFacing = heroes[0].facing;
            heroes[opponentIndex].replayFacing = 0.0F;
            saveReplay('M');
        }

        switch (state) {
            case 1:
                // Start positions, speed and opponent state are stored only for a free combo, not
                // while replaying a stored challenge.
                if (!allColorsUnlocked) {
                    GameClient.replayBlock.player1StartX = heroes[0].units[0].posX;
                    GameClient.replayBlock.player2StartX = heroes[1].units[0].posX;
                    GameClient.replayBlock.speed = (int) heroes[opponentIndex].speed;
                    GameClient.replayBlock.opponentState = opponentStateOption.selected;
                }
                break;

            case 4:
                Hero hero = heroes[activePlayer];
                if (allColorsUnlocked) {
                    if (hero.hits >= GameClient.replayBlock.hitsGoal) {
                        // ids of the combos not completed yet
                        String unlockedLevels = "";
                        for (int i = 0; i < comboList.size(); i++) {
                            CompressedBlock blk = (CompressedBlock) comboList.get(i);
                            if (!GameState.state.completedCombos.contains(blk.id)) {
                                unlockedLevels += blk.id;
                            }
                        }

                        int score = 0;
                        // first completion gives a bonus
                        if (!GameState.state.completedCombos.contains(GameClient.replayBlock.id)) {
                            // Completed ids are kept as one ";"-separated string and checked with
                            // contains().
                            GameState.state.completedCombos = GameState.state.completedCombos + GameClient.replayBlock.id + ";";
                            score += Math.max(randomRange(30, 40), GameClient.replayBlock.styleGoal / 2);
                        }

                        BattleEngine.showResultBanner(localize("SUCCESS!"));
                        if (ScriptLoader.comboEditMode) {
                            lastReplayIndex = selectedRecordIndex;
                            GameState.state.inputLog.setLength(0);
                            GameState.state.inputLog.append(GameClient.replayBlock.comment);
                            GameClient.replayBlock.damageGoal = (int) (hero.damage * 100.0F);
                            GameClient.replayBlock.hitsGoal = hero.hits;
                            GameClient.replayBlock.styleGoal = hero.stylePoints;
                            saveCombo(GameClient.replayBlock);
                            ScriptLoader.logScriptError("COMBO RE-SAVED:" + (selectedRecordIndex + 1));
                        }
                        loadComboNames();
                        // Wraps to the first combo after the last. comboList must not be empty
                        // here, or the modulo throws ArithmeticException.
                        comboCount = (selectedRecordIndex + 1) % comboList.size();
                        if (unlockedLevels.equals(GameClient.replayBlock.id)) {
                            isWin = true;
                        }
                        if (score > 0) {
                            BattleEngine.showBonusScore(hero, score);
                        }
                        refreshMenu();
                    } else {
                        // Too few hits fails the challenge; state 7 re-enables the menu below.
                        state = 7;
                    }
                } else {
                    boolean newRecord = false;
                    // Indices follow comboTargetItem: 0 damage, 1 hits, 2 style. Index 3 is never
                    // set, so it stays false.
                    boolean isRecord[] = new boolean[4];
                    isRecord[0] = (hero.damage * 100.0F) > GameClient.replayBlock.damageGoal;
                    isRecord[1] = hero.hits > GameClient.replayBlock.hitsGoal;
                    isRecord[2] = hero.stylePoints > GameClient.replayBlock.styleGoal;

                    // Every beaten goal is raised, even when it is not the selected target.
                    if (isRecord[0]) {
                        GameClient.replayBlock.damageGoal = (int) (hero.damage * 100.0F);
                    }
                    if (isRecord[1]) {
                        GameClient.replayBlock.hitsGoal = hero.hits;
                    }
                    if (isRecord[2]) {
                        GameClient.replayBlock.styleGoal = hero.stylePoints;
                    }
                    newRecord = isRecord[comboTargetItem.selected];
                    // While paused, a combo of 3+ hits and 2+ inputs asks to be saved. Anything
                    // shorter queues the save for the next reset.
                    if (comboPaused) {
                        if (hero.hits > 2 && GameClient.replayBlock.extraSize > 1) {
                            GameClient.replayBlock.damageGoal = (int) (hero.damage * 100.0F);
                            GameClient.replayBlock.hitsGoal = hero.hits;
                            GameClient.replayBlock.styleGoal = hero.stylePoints;
                            startDialog(localize("Save Combo#" + (lastReplayIndex + 1) + "?"), 2100, 1, 15);
                        } else {
                            pendingSave = true;
                            advanceMenu();
                        }
                    } else {
                        // Results are shown only for 4+ hits and 3+ inputs. A new record ends in
                        // state 4, otherwise 5; shorter combos end in 6.
                        if (hero.hits > 3 && GameClient.replayBlock.extraSize > 2) {
                            Sprite.createText(60, 3, 0);
                            if (newRecord) {
                                Sprite.script(60,
                                        "T0='" + localize("NEW COMBO RECORD") + "' SetFontColor(FF0000FF) Y0 Y-70 X0 A-320 SetFont(red) Sx12 (A+40 PT0Q)8 (Sx+0.025 PT0Q)150 (Sx-4 PT0Q)4 Sx0 ..,    ");
                            } else {
                                Sprite.script(60,
                                        "T0='" + localize("TRY HARDER") + "' SetFontColor(FF00FFFF) Y0 Y-70 X0 SetFont(red) Sx10 (Sx+0.025 PT0Q)150 (Sx-4 PT0Q)4 Sx0 ..,    ");
                            }
                            TrainingHud.message = "&5" + localize("Total Hits") + ": &4" + hero.hits;
                            // Only the selected target shows its goal, and only when it was not
                            // beaten.
                            if (!newRecord && comboTargetItem.selected == 1) {
                                TrainingHud.message += "&1 / " + GameClient.replayBlock.hitsGoal;
                            }
                            TrainingHud.message += "\r&5" + localize("Total Damage") + ": &6" + (int) (hero.damage * 100.0F);
                            if (!newRecord && comboTargetItem.selected == 0) {
                                TrainingHud.message += "&1 / " + GameClient.replayBlock.damageGoal;
                            }
                            TrainingHud.message += "\r&5" + localize("Style Points") + ": &2" + hero.stylePoints;
                            if (!newRecord && comboTargetItem.selected == 2) {
                                TrainingHud.message += "&1 / " + GameClient.replayBlock.styleGoal;
                            }
                            TrainingHud.messageTime = newRecord ? 3000 : 2000;
                            playSound(newRecord ? 28 : 25);
                            state = newRecord ? 4 : 5;
                        } else {
                            state = 6;
                        }
                    }
                }
                // Stores the outcome picked above, which may differ from the requested state.
                GameState.state.phase = state;
                break;
        }
        // States 6-8 hand control back to the menu.
        if (state == 6 || state == 7 || state == 8) {
            menuEnabled = true;
            advanceMenu();
        }
    }

    private static void layoutMenuItems(int textWidth, int mode, int start) {
        // textWidth = 150 if mode==0 else w/4 for centered menus
        Sprite.loadTexture("menus", 0);
        // Per-step slide amount for rows 41-45 is a tenth of textWidth, e.g. 155 gives "15"; mode
        // 0 row 40 uses fixed 150 and 15.
        String abStr = String.valueOf(textWidth / 10);
        // Rows 40-42 get different key characters on screen 14.
        Sprite.define(40, 0, 520, 640, 92, ((mode == 0) ? 150 : textWidth), 24, 4, 0).keyChar = (char) ((nextScreen == 14) ? 0 : 1);
        Sprite.define(41, 0, 520, 640, 92, textWidth, 24, 4, 0).keyChar = (char) ((nextScreen == 14) ? 1 : 3);
        Sprite.define(42, 0, 520, 640, 92, textWidth, 24, 4, 0).keyChar = (char) ((nextScreen == 14) ? 2 : 6);
        Sprite.define(43, 0, 520, 640, 92, textWidth, 24, 4, 0).keyChar = (char) 4;
        Sprite.define(44, 0, 520, 640, 92, textWidth, 24, 4, 0).keyChar = (char) 0;
        Sprite.define(45, 0, 520, 640, 92, textWidth, 24, 4, 0).keyChar = (char) 0;
        if (mode == 0) {
            Sprite.script(40, "X0 A-" + 150 + " Y" + (start + 14) + " SetFont(menu) (A+" + 15 + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + 15 + " IX+17Y+8PT0Q)10 ...").state = -1;
        } else {
            Sprite.script(40, "X0 A-" + textWidth + " Y" + (start + 14) + " SetFont(menu) (A+" + abStr + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + abStr + " IX+17Y+8PT0Q)10 ...").state = -1;
        }
        Sprite.script(41, "X0 A-" + textWidth + " Y" + (start + 45) + " SetFont(menu) (A+" + abStr + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + abStr + " IX+17Y+8PT0Q)10 ...").state = -1;
        Sprite.script(42, "X0 A-" + textWidth + " Y" + (start + 76) + " SetFont(menu) (A+" + abStr + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + abStr + " IX+17Y+8PT0Q)10 ...").state = -1;
        // Rows 43-45 are placed from twice start. For example, start 100 gives rows at 114, 145,
        // 176, 207, 238 and 264.
        Sprite.script(43, "X0 A-" + textWidth + " Y" + (start + start + 7) + " SetFont(menu) (A+" + abStr + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + abStr + " IX+17Y+8PT0Q)10 ...").state = -1;
        Sprite.script(44, "X0 A-" + textWidth + " Y" + (start + start + 38) + " SetFont(menu) (A+" + abStr + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + abStr + " IX+17Y+8PT0Q)10 ...").state = -1;
        Sprite.script(45, "X0 A-" + textWidth + " Y" + (start + start + 64) + " SetFont(menu) (A+" + abStr + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + abStr + " IX+17Y+8PT0Q)10 ...").state = -1;
    }

    // reads a page of leaderboard entries from the packet
    private static void loadLeaderboard(Packet packet) {
        ComboEntry[] entries;
        ComboEntry entry;
        int index;
        int offset = packet.findKey("DATA", 6);
        if (offset > 0) {
            packet.offset = offset;
            GameClient.localPlayer.rank = packet.readInt();
            int first = packet.readInt();
            int last = packet.readInt();

            // every entry takes at least one byte of the packet
            long count = (long) last - first + (leaderboardKey.startsWith("LB|J") ? 0 : 1);
            // Subtracting in long keeps last - first from overflowing int. "LB|J" pages hold last
            // - first entries (first inclusive, last exclusive); other pages also include last,
            // hence the +1. A negative first or count returns before any list is touched.
            if (first < 0 || count < 0 || count > packet.data.length - packet.offset) {
                return;
            }

            if (leaderboardKey.startsWith("LB|J")) {
                entries = new ComboEntry[last - first];
                historyList.clear();
                for (int pos = first; pos < last; pos++) {
                    entry = new ComboEntry();
                    entries[pos - first] = entry;
                    entry.rank = pos + 1;
                    entry.playerName = packet.readPlainString();
                    // The level arrives as an int in twentieths and is shown with two decimals,
                    // e.g. 45 gives "2.25".
                    float level = packet.readInt();
                    // The byte must still be read to move past it; the badge shown is always -1.
                    entry.fighterIcon = packet.readSignedByte();
                    entry.fighterIcon = -1;
                    entry.percent = packet.readSignedByte();
                    entry.displayText = "&3" + entry.rank + ". &1" + entry.playerName + " &2" + localize("LEVEL") + " &4" + String.format("%.2f", Float.valueOf(level / 20.0F));
                    entry.country = null;
                    entry.scrollOffset = 0;
                    historyList.add(entry);
                }
            } else {
                entries = new ComboEntry[(last - first) + 1];
                // "LB|TOP" pages keep earlier pages, so rows accumulate across calls. An existing
                // row with the same rank is reused rather than added twice.
                if (!leaderboardKey.startsWith("LB|TOP")) {
                    historyList.clear();
                }
                for (int pos = first; pos <= last; pos++) {
                    // reuse an entry already holding this rank
                    entry = null;
                    index = 0;
                    while (true) {
                        if (index >= historyList.size()) {
                            break;
                        }
                        ComboEntry entry2 = (ComboEntry) historyList.get(index);
                        if (entry2.rank == pos + 1) {
                            entry = entry2;
                            break;
                        }
                        index++;
                    }
                    if (entry == null) {
                        entry = new ComboEntry();
                        historyList.add(entry);
                    }
                    entries[pos - first] = entry;
                    entry.rank = pos + 1;
                    entry.playerName = packet.readPlainString();
                    entry.score = packet.readInt();
                    entry.fighterIcon = packet.readSignedByte();
                    entry.percent = packet.readSignedByte();
                    entry.displayText = "&3" + entry.rank + ". &1" + entry.playerName + " &2" + entry.score + " &4%" + entry.percent;
                    entry.country = null;
                    entry.scrollOffset = 0;
                }
            }

            // The trailers are read in order: an optional 'K' block with two bytes per entry, then
            // an optional 'I' block with one int per entry. Each marker byte is consumed whether
            // or not it matches, so this order must match the packet layout.
            if (((char) packet.readSignedByte()) == 'K') {
                for (int i = 0; i < entries.length; i++) {
                    entry = entries[i];
                    keysBuffer.setLength(2);
                    keysBuffer.setCharAt(0, (char) Character.toLowerCase(packet.readSignedByte()));
                    keysBuffer.setCharAt(1, (char) Character.toLowerCase(packet.readSignedByte()));
                    entry.country = keysBuffer.toString();
                }
            }
            // An 'I' block replaces the ranks set above with the ones sent, and rebuilds the text
            // from them.
            if (((char) packet.readSignedByte()) == 'I') {
                for (int i = 0; i < entries.length; i++) {
                    entry = entries[i];
                    entry.rank = packet.readInt();
                    entry.displayText = "&3" + entry.rank + ". &1" + entry.playerName + " &2" + entry.score + " &4%" + entry.percent;
                }
            }

            sortRankings();
            // Each row is 20 pixels high. For example, 30 rows in a 200-pixel view gives 400;
            // short lists clamp to 0.
            activeMenu.maxScroll = Math.max(0, historyList.size() * 20 - activeMenu.height);
        }
    }

    public static void saveCombo(CompressedBlock blk) {
        int comboNumber = lastReplayIndex + 1;
        Packet packet = new Packet(4096);
        // The id is the save time as year to second ("kk" is the 1-24 hour). Two saves within the
        // same second get the same id.
        blk.id = formatDateWith(System.currentTimeMillis(), "yyMMddkkmmss");
        blk.tag = 'M';
        blk.comment = state.inputLog.toString();
        blk.name = "Combo #" + comboNumber;
        blk.writeTo(packet);
        // Every slot is 4096 bytes at offset lastReplayIndex * 4096, one file per fighter tag.
        // Incrementing lastReplayIndex afterwards moves the next save to the following slot.
        display.saveFile("combo_" + characterPrefixes[state.characters[activePlayer]], packet.data, 0, 4096, lastReplayIndex * 16384 / 4);
        lastReplayIndex++;
        comboNames[0][0] = null;
    }

    public static void setCustomPalette(int[] colors) {
        if (colors == null) {
            GameEngine.customPalette = null;
        } else {
            // The same buffer is reused, so each call overwrites the palette set by the previous
            // one.
            scaleParams(paletteBuffer, colors, 0);
            GameEngine.customPalette = paletteBuffer;
        }
    }

    public static int dragMenu(float x, float y) {
        int result;
        if (!menuActive) {
            // Returns 128 when no menu is active, else 0. Drags are ignored while a dialog is
            // open.
            result = 128;
        } else {
            if (activeMenu != null && activeDialog == null) {
                activeMenu.updateScroll(x, y);
            }
            result = 0;
        }
        return result;
    }

    static void readShort() {
        int count = 0;
        // Only fighters 0-9 are counted; id 10 is not listed here.
        for (int i = 0; i < 10; i++) {
            if (isUnlocked(i)) {
                count++;
            }
        }

        fighterMenuItems[0] = basicsItem;
        int count2 = 0;
        // Unlocked fighters are packed in id order. For example, with 0, 2 and 5 unlocked the
        // items are basics, 0, 2, 5, blank, and the display indices are 0, 1, 2. Locked ids keep
        // their old display index.
        for (int fighter = 0; fighter < 10; fighter++) {
            if (isUnlocked(fighter)) {
                fighterNames[count2] = Label.intern("FIGHTER_FULLNAMES" + fighter);
                fighterNames[count2].alias = charNames[fighter];
                fighterTextIds[count2] = fighter + 1210;
                fighterIds[count2] = fighter;
                colorIndex[fighter] = count2;
                fighterMenuItems[count2 + 1] = new Choice(fighterNames[count2], defaultOptions, 0, -7);
                count2++;
            }
        }

        // The list holds count + 2 items: basics, each unlocked fighter, then the blank button.
        fighterMenuItems[count + 1] = backItem;
        commandListMenu.setItems(9, fighterMenuItems, count + 2);

        fighter1Button.options = fighterNames;
        fighter1Button.sizes = fighterTextIds;
        fighter1Button.first = count;
        fighter1Button.visibleCount = count;
        fighter2Button.options = fighterNames;
        fighter2Button.sizes = fighterTextIds;
        fighter2Button.first = count;
        fighter2Button.visibleCount = count;
        fighterSelect.options = fighterNames;
        fighterSelect.sizes = fighterTextIds;
        fighterSelect.first = count;
        fighterSelect.visibleCount = count;
        // Keeps the selection inside the packed list after fighters change.
        if (fighterSelect.selected < 0 || fighterSelect.selected >= count) {
            fighterSelect.selected = 0;
        }
        nameLabels[0].alias = userName.length() == 0 ? localize("<Not Set>") : userName;
        if (extraEntry != null) {
            stageChoice.options = Label.internAll(extraEntry.keys, extraEntry.count);
            stageChoice.first = extraEntry.count;
        }
    }

    private static void refreshFighterSlot(int slot, boolean selectLabel) {
        int i;
        int playerId;
        int fighter = state.characters[slot];
        int val = 1;
        int gridX = fighterGridX[fighter];
        int gridY = fighterGridY[fighter];
        Sprite portrait = Sprite.sprites[slot + 32];
        portrait.posX = (142 + (gridX * 35));
        // A cell is 35 by 34 pixels. For example, grid (2, 1) puts the portrait at 212, 114.5.
        portrait.posY = (80.5F + (gridY * 34));
        // Slot 0 labels use 10 + fighter and slot 1 labels 20 + fighter; fighter 10 is shown as
        // "RANDOM".
        actionId = (10 + (slot * 10)) + fighter;
        Sprite label = Sprite.script(actionId, (String) null);
        // The second slot's label is mirrored.
        if (slot == val) {
            label.facing = -1;
        }
        Sprite namePlate = Sprite.script(35 + slot, (String) null);
        if (state.mode == 0x411 && slot == activePlayer) {
            namePlate.label = state.fighter.name;
        } else {
            if (fighter == 10) {
                i = 0;
            } else {
                i = 1;
            }
            namePlate.label = (i != 0) ? (isUnlocked(fighter) ? charNames[fighter] : "???????") : localize("RANDOM");
        }
        // Names longer than 6 characters shrink by 5% per extra character, e.g. 10 characters give
        // 0.8. There is no lower bound.
        namePlate.widthScale = 1.0F - Math.max(0.0F, 0.05F * (namePlate.label.length() - 6));
        namePlate.heightScale = namePlate.widthScale;
        cursorX[slot] = gridX;
        cursorY[slot] = gridY;
        if (selectLabel) {
            if (state.mode == 0x11 && bossMode) {
                playerId = 1;
            } else {
                playerId = 0;
            }
            // val is 1 only in mode 0x11 with bossMode set; otherwise paletteFor gets 0.
            if (playerId == 0) {
                val = 0;
            }
            int paletteId = paletteFor(slot, val);
            if (!isUnlocked(state.characters[slot])) {
                // Locked fighters always use palette 0x400, even with a color slot set.
                paletteId = 0x400;
            } else if (heroes[slot].colorSlot > 0) {
                comboMoves = state.customColors[state.characters[slot]][heroes[slot].colorSlot - 1];
                comboPosition = 0;
                loadCustomColors(slot);
                // Custom colors come from slot colorSlot - 1 and use palette 0x1400 for slot 0 and
                // 0x1500 for slot 1.
                paletteId = 0x1400 + (slot * 256);
            }
            state.levels[slot] = 0;
            heroes[slot].bossFlag = playerId != 0 ? 1 : 0;
            Sprite.sprites[10 + (slot * 10) + state.characters[slot]].drawMode = paletteId;
        }
    }



	
	/**
	 * Rebuilds the room list from currentRoom, parsing a fresh "RM" string first when a packet is
	 * given. Slots are reused, and a selection outside the new count falls back to the first
	 * entry.
	 */
	private static void loadRooms (Packet _pack)
	{
		if (currentRoom == null)
			currentRoom = new MatchSetup();
		if (_pack != null)
			currentRoom.parse(_pack.getString("RM", ""));
		backMenu.itemCount = 0;

		for (int i = 0; i < currentRoom.count; i++)
		{
			ComboEntry ch = currentRoom.players[i];
			Choice eb = fighterSlotButtons[i];
			if (eb == null)
				eb = fighterSlotButtons[i] = new Choice (label("__ROOMER__"+i), defaultOptions, 0, 0);
			// A null entry shows as "<n>. <EMPTY>" with no flags or caption, but it still takes up
			// a slot so the numbering stays continuous.
			if (ch == null)
			{
				eb.value.alias = (1+i)+". "+localize(("<EMPTY>"));
				eb.padding = 1;
				eb.width = 0;
				eb.caption = null;
			}
			else
			{
				eb.value.alias = (1+i)+". "+ch.name;
				// Kind 2 is shown with the same padding as kind 0.
				eb.padding = (ch.kind == 2 ? 0 : ch.kind);
				String flag = ":"+ch.name+":";
				// Width packs three team markers into one int: gold in the low byte, silver
				// shifted 8 bits and blue shifted 16. Each is set only when ":name:" appears in
				// that team list.
				eb.width = GameClient.localPlayer.goldTeams.contains(flag) ? statusIcons[1] : 0;
				eb.width |= GameClient.localPlayer.silverTeams.contains(flag) ? flagBonus << 8 : 0;
				eb.width |= GameClient.localPlayer.blueTeams.contains(flag) ? ignoreIcon<< 16 : 0;
				eb.caption = ch.caption;
			}
			eb.height = GameClient.playerRatings[i];
			// Item ids start at 20, so slot 0 is 20 and slot 3 is 23.
			eb.selected = i+20;
		}
		backMenu.setItems (11, fighterSlotButtons, currentRoom.count);
		if (backMenu.selectedIndex < 0 || backMenu.selectedIndex >= currentRoom.count)
			backMenu.selectedIndex = 0;
	}
	
	/**
	 * Applies the server lines. With init true it builds the extra-content list, news and hotspots
	 * and resets them first. With init false it only handles 'P' info lines.
	 */
	public static void loadConfig (boolean init)
	{
		if (GameClient.versionChanged)
		{
			// Pushes only when the stored credentials have the expected shape: a name of at least
			// 4 characters and a 16-character token. The flag is cleared either way, so this runs
			// once per change.
			if (hasEmail && userName.length()>=4 && authToken.length()==16)
				GameClient.startConnect (userName, authToken, "PUSH|0");
			GameClient.versionChanged = false;
		}
			
		if (init)
		{
			pendingUpload = "";
			hotspotCount = 0;
			infoText = null;
		}
		int nextChoice = 0;
		
		int line = 0;
		while (line < GameClient.serverLineCount)
		{
			try
			{
				// Each line is split on ';'. Field 0 is checked as an option and field 1 is the
				// filter character. Lines with 3 fields or fewer are ignored.
				int count = MenuScreen.splitOnChar(dialogOptions, dialogOptions.length, GameClient.serverLines[line], ';');
				if (count > 3 && GameEngine.hasOption (dialogOptions[0]))
				{
					char filter = dialogOptions[1].charAt(0);
					if (init && (filter == 'V' || filter == 'S' || filter == 'L'))
					{
						filterTags[nextChoice] = dialogOptions[3];
						String caption = null;
						if (!filterString.contains(dialogOptions[3]))
							caption = localize(("New"));
						// Ids count down from -700, one per entry: -700, -701, and so on.
						continueButtons[nextChoice] = new Choice(label(dialogOptions[2]), defaultOptions, 0,-700-nextChoice);
						continueButtons[nextChoice].caption = caption;
						// Without a description the button is dropped, but nextChoice still
						// advances, so that slot stays null.
						if (count > 4)
							continueButtons[nextChoice].description = dialogOptions[4];
						else
							continueButtons[nextChoice] = null;
						nextChoice++;
						
						// An 'S' entry whose tag is not yet in filterString becomes the pending
						// upload. The last such line wins.
						if (dialogOptions[1].equals("S") && !filterString.contains(dialogOptions[3]))
							pendingUpload = dialogOptions[3];
					}
					else if (!init && filter == 'P' && count > 7)
					{
						lineCount = Integer.parseInt(dialogOptions[4]);
						lineX = Integer.parseInt(dialogOptions[5]);
						lineY = Integer.parseInt(dialogOptions[6]);
						int k = 0;
						while (k < lineCount)
						{
							infoLinesText[k] = "&"+(k+1)+localize(dialogOptions[(k+7)]);
							k++;
						}
						// The server sends "\r" as two literal characters. They are turned into
						// real carriage returns before splitting into title (fd[0]) and body
						// (fd[1]).
						String html = dialogOptions[3].replace("\\r", "\r");

						String[] fd = new String[8];
						MenuScreen.splitOnChar(fd,8,html, '\r');
						for (int j = 0; j < Product.count; j++)
						{
							final Product pr = Product.products[j];
							// "$id" becomes the product title and "#id" becomes its price, for
							// every known product.
							fd[1] = fd[1].replace("$"+pr.id, localize(pr.title));
							fd[1] = fd[1].replace("#"+pr.id, localize(pr.price));
						}
						fd[0] = MenuScreen.localize(fd[0]);
						infoText = fd[0] + "\r\r" + fd[1];
						// show the info only once, then remember it as seen
						if (!filterString.contains(dialogOptions[2]))
						{
							MenuScreen.startList(infoText, infoLinesText, lineCount, lineX, lineY, 30);
							filterString = filterString + "|" + dialogOptions[2];
						}
					}
					else if (init && filter == 'N' && count > 3)
					{
						MatchState.news = MenuScreen.label(dialogOptions[3]);
						// The fields from index 2 onward are read as pairs of language code and
						// text. The pair that matches the current language overrides the news
						// text.
						for (int i = 2; i < count; i += 2)
							if (dialogOptions[i].equals(GameEngine.languageCode))
								MatchState.news.alias = dialogOptions[i+1];
					}
					else if (init && (filter == 'B' || filter =='C') && count > 8)
					{
						// Hotspots beyond the array size are silently dropped.
						if (hotspotCount < hotspots.length)
						{
							Slot slot = new Slot();
							// The downloaded file name is used with ".png" removed.
							slot.image = display.loadTexture(GameClient.cacheDownload(dialogOptions[2]).replace(".png", ""), true, 0);
							slot.name = dialogOptions[3];
							slot.value = Integer.parseInt(dialogOptions[4]);
							slot.bounds[0] = Float.parseFloat(dialogOptions[5]);
							slot.bounds[1] = Float.parseFloat(dialogOptions[6]);
							slot.bounds[2] = Float.parseFloat(dialogOptions[7]);
							slot.bounds[3] = Float.parseFloat(dialogOptions[8]);
							hotspots[hotspotCount++] = slot;
						}
					}
				}
			}
			catch (Exception exception)
			{
				// A malformed line is only logged. Parsing continues with the next line.
				exception.printStackTrace();
			}
			line++;
		}
		if (nextChoice > 0)
		{
			// The blank button is appended after the last entry, so continueButtons needs room for
			// nextChoice+1 items.
			continueButtons[nextChoice] = backItem;
			extraContentMenu.setItems (30, continueButtons, nextChoice+1);
		}
		return;
	}
	
	
	// set up the option menu values
	public static void readInt()
	{
		for (int i = 0; i < 10; i++)
			for (int j = 0; j < 3; j++)
				MatchState.costs[i][j][j] = 100;

		// update the content scale bar according to the screen
		int cq = ((int) (108.0f*GameEngine.screenHeight*100.0f/(240.0f*GameEngine.dpiY)));
		int contentScale = 100;
		GameEngine.scaleX = 1;
		// Above 125 the scale shrinks proportionally: 12500/135 = 92, which is then rounded down
		// to a multiple of 5, giving 90.
		if (cq > 125)
			contentScale = 12500/cq;
		int i = contentScale/5;
		contentScale = i*5;
		String sq = String.valueOf(contentScale);
	  for (i = 0; i < presetItems.length; i++)
		{
			// The scale is applied only if that value is one of the preset names. Otherwise scaleX
			// stays 1.
			if (presetItems[i].name.equals(sq))
				GameEngine.scaleX = contentScale*0.01f;
		}
		loadConfig(GameClient.localPlayer);
		if (resetTimer)
			session.timer = 0;
		
		// fill the resolution list from the game engine
		int p = 0;
		i = 0;
		while (i < countOf(GameEngine.resolutionNames))
		{
			String resolution = GameEngine.resolutionNames[i];
			// The first empty name ends the resolution list.
			if (resolution.length() == 0)
				break;
			optionLabels [p] = Label.intern (resolution);
			i++;
			p++;
		}
		
		// the fighter code here is the saved resolution
		MatchState.fighterCode = profile.resolution;
		// A trailing "f" on the fighter code sets this toggle. The "f" is removed before the code
		// is looked up in the list.
		fullScreenItem.selected = (MatchState.fighterCode.endsWith ("f") ? 1 : 0);
		resolutionItem.options = optionLabels;
		resolutionItem.first = p;
		resolutionItem.visibleCount = p;
		resolutionItem.select (MatchState.fighterCode.endsWith ("f") ? MatchState.fighterCode.substring (0,MatchState.fighterCode.length()-1) : MatchState.fighterCode);
		languageItem.selected = findIndex (profile.language, GameEngine.languageCodes, 4);
		frameRateItem.selected = profile.frameSkip;

		regionChoice.selected = GameClient.localPlayer.backIndex;
		systemChoice.selected = GameClient.localPlayer.optionIndex;
		GameClient.localPlayer.properties.put ("ONLINE",String.valueOf(0));
	}
	
	private static void activateSlot (int i, int j)
	{
		Sprite.hide(i*2+40);
		Sprite.hide(44+i);
		playerChoices[i] = 1;
		// Each player gets a block of ten ids. For example, player 1 with position 2 gives 22.
		actionId = i*10+10+j;
		Sprite sprite = Sprite.script (actionId, "X0 A"+MenuScreen.positions[j][0]+" Y"+MenuScreen.positions[j][1]+"SetAlpha(1) SetColor2(FFFFFFFF) SetBlend(2) (SetBlendFac(-0.025) Q)40"+
			" SetBlend(0) :L1 Q If state(1) >>L1 (A-6 Q)50 ...");
		sprite.drawMode = paletteFor (i, heroes[i].colorIndex);
		sprite.colorOverride = profile.slotColors[i];
		MenuScreen.playSound(25);
		cooldown = -1;
		return;
	}
	
	// refresh our list of remote rooms to join
	private static void loadRoomList (Packet pack)
	{
		int count = pack.getInt ("COUNT", 0, 6);
		backMenu.itemCount = 0;
		backMenu.selectedIndex = 0;
		// The id of the current room is remembered. currentRoom becomes non-null again only if a room
		// with the same id comes back.
		int id = currentRoom != null ? currentRoom.serial : 0;
		currentRoom = null;
		for (int i = 0; i < count; i++)
		{
			MatchSetup mat;
			// Existing MatchSetup objects are reused. Extra ones are trimmed by setSize below.
			if (rooms.size() > i)
				mat = (MatchSetup) rooms.get(i);
			else
			{
				mat =  new MatchSetup();
				rooms.add(mat);
			}
			mat.parse (pack.getString ("RM"+i, ""));
			Choice eb = fighterSlotButtons[i];
			if (eb == null)
				eb = fighterSlotButtons[i] = new Choice (label("ROOM_NAME_"+i), defaultOptions, 0, 120+i);
			eb.value.alias = mat.filter;
			eb.padding = 0;
			eb.width = 255;
			eb.hint = "flags/"+mat.regionCode.toLowerCase();
			eb.caption = null;
			eb.height = 0;
			// Rooms with a tag longer than one character get padding 6.
			if (mat.key.length() > 1)
				eb.padding = 6;
			// try and see if we have this as our selected room
			backMenu.itemCount++;
			if (mat.serial == id)
			{
				backMenu.selectedIndex = i;
				currentRoom = mat;
			}
		}
		rooms.setSize(count);
		backMenu.setItems (11, fighterSlotButtons, count);
	}

	/**
	 * Returns the first hotspot name containing the filter, or "" when none matches.
	 */
	public static String findDecal (String filter)
	{
		for (int i = 0; i < hotspotCount; i++)
		{
			Slot slot = hotspots[i];
			if (slot.name.contains(filter))
				return slot.name;
		}
		return "";
	}

	protected static void readByte()
	{
		if (canStart())
		{
			countdown = 60;
			awaitingResult = false;
		}
	}
	
	
	// when account data arrives, unpack it into the match state
	private static boolean loadAccount (Packet pack)
	{
		boolean changed = false;
		PlayerState playerStates = null;

		// The first account packet marks the account as registered and switches to menu 11.
		if (hasEmail == false)
		{
			hasEmail = true;
			GameClient.localPlayer.properties.put("REG",String.valueOf(1));
			email = pack.getString("EMAIL", email);
			enterScreen(11);
			changed = true;
		}
		if (loginMode != 0)
		{
			GameClient.localPlayer.properties.put("PRESET",String.valueOf(0));
			if (loginMode == 1)
			{
				startFade (500, true, true);
				playSound(14);
			}
			loginMode = 0;
			changed = true;
		}
		String tmp = pack.getString("NEWS",null);
		MatchState.news = (tmp != null ? label(tmp) : MatchState.news);
		tmp = pack.getString("BUY","");
		// Product ids are comma-separated. Unknown ids are skipped.
		if (tmp.length() > 1)
		{
			StringTokenizer t = new StringTokenizer(tmp, ",");
			for (;t.hasMoreTokens();)
			{
				final Product p = Product.findById(t.nextToken());
				if (p != null)
				{
					p.purchased = true;
					unlockAchievement (p, p.consumable);
					changed = true;
				}
			}
		}
		
		int coins = pack.getInt("COINS",-1, 6);
		// A COINS value of -1 means the packet holds no save data, so all fields below are left
		// untouched.
		if (coins != -1)
		{
			for (byte i = 0; i < 5; ++i)
			{
				tmp = pack.getString("J"+i, null);
				if (tmp != null)
				{
					// "*" restores whatever backup was set aside earlier in this loop, or null if
					// there is none. The backup is cleared afterwards.
					if (tmp.equals("*"))
					{
						MatchState.profiles[i] = playerStates;
						playerStates = null;
					}
					else if (MatchState.profiles[i] == null)
					{
						MatchState.profiles[i] = new PlayerState();
						MatchState.profiles[i].deserialize(tmp, false);
					}
					else
					{
						// optionally backup
						if (mergeSave)
						{
							// if the level is 0 we don't bother keeping a backup
							if (MatchState.profiles[i].level > 0)
							{
								playerStates = MatchState.profiles[i];
								MatchState.profiles[i] = new PlayerState();
							}
							MatchState.profiles[i].deserialize(tmp, false);
						}
						else
							MatchState.profiles[i].deserialize(tmp, false);
					}
				}
				// The first slot with lives of 0 or more becomes active, but only if no slot is
				// active yet.
				if (MatchState.fighter == null && MatchState.profiles[i] != null && MatchState.profiles[i].lives >= 0)
					MatchState.select(MatchState.profiles[i]);
			}
			tmp = pack.getString("ATIME", null);
			String tmp2 = pack.getString("JTIME", null);
			if (tmp != null)
				attemptTime = Long.parseLong(tmp);
			if (tmp2 != null)
				joinTime = Long.parseLong(tmp2);
			tmp = pack.getString("PLAYC",null);
			if (tmp != null)
				MenuScreen.parseIntCsv(tmp, MatchState.playCounts, 10);
			// When merging, server coins are added to the local coins. Otherwise they replace
			// them.
			if (mergeSave)
				MatchState.coins += (float) coins;
			else
				MatchState.coins = coins;
			MatchState.arcadeCredits = pack.getInt("ACADE", MatchState.arcadeCredits, 6);
			MatchState.clearedMask = pack.getInt("ENDI", MatchState.clearedMask, 6);
			MatchState.allClearMask = pack.getInt("IENDI", MatchState.allClearMask, 6);
			tmp = pack.getString("GTIME", null);
			if (tmp != null)
				MenuScreen.frameCount = (long) (Double.parseDouble(tmp)*60*60*60);
			tmp = pack.getString("CUSTCL", "");
			if (tmp.length() > 0)
				MenuScreen.loadCustomChars(tmp);
			tmp = pack.getString("UNF", null);
			if (tmp != null)
			{
				MenuScreen.parseIntCsv(tmp, unlockFlags, 10);
				MenuScreen.readShort();
			}
			if (screenState == 23)
				MenuScreen.setupFighterMenu();
			email = pack.getString("EMAIL",email);
			coinsAwarded = true;
			dataReady = true;
		}
		return changed;

	}
	
	
	static void readTokens()
	{
		if (hasEmail && userName.length()>=4 && authToken.length()==16)
		{
			// Account data is sent only while not connected. It goes out as the payload of the
			// connect request.
			if (GameClient.isConnected() == false)
			{
				keysBuffer.setLength (0);
				keysBuffer.append ("DATA|COINS;").append((int)MatchState.coins);
				for (int i = 0; i < 5; i++)
				{
					PlayerState plData = MatchState.profiles[i];
					keysBuffer.append (";J").append(i).append(";");
					if (plData == null)
						keysBuffer.append("*");
					else
					{
						keysBuffer.append (plData.serialize(false, ""));
						// highExp is updated inside this loop, before HIGHEXP is appended, so the
						// value sent already includes these slots.
						if (plData.score > MatchState.highExp)
							MatchState.highExp = plData.score;
					}
				}
				String s = GameClient.localPlayer.getString("CUSTCL","");
				if (s.length () > 0)
					keysBuffer.append (";CUSTCL;").append(s);
				keysBuffer.append (";JTIME;").append(joinTime)
					.append (";ATIME;").append(attemptTime)
					.append (";HIGHEXP;").append(MatchState.highExp)
					.append (";GTIME;").append (frameCount/216000.0)
					.append (";PLAYC;").append (MenuScreen.joinInts(MatchState.playCounts, 10))
					.append (";UNF;").append (MenuScreen.joinInts(unlockFlags,10))
					.append (";ACADE;").append(MatchState.arcadeCredits)
					.append (";ENDI;").append(MatchState.clearedMask)
					.append (";IENDI;").append(MatchState.allClearMask);

				String buy = "";
				for (int i = 0; i < Product.count; i++)
				{
					Product p = Product.products[i];
					// Only enabled, non-consumable products are listed as owned.
					if (p.consumable || !p.enabled) continue;
					if (buy.length() > 0)
						buy = buy + "," + p.id;
					else
						buy = buy + p.id;
				}
				if (buy.length() > 0)
					keysBuffer.append (";BUY;").append(buy);
				GameClient.localPlayer.backIndex = regionChoice.selected;
				GameClient.roomMode = 0;
				GameClient.startConnect (userName, authToken, keysBuffer.toString());
			}
		}
		// offer an account for saving your data
		else if (MatchState.matchPoints > 0 && pendingMessage == null && dialogState == 0)
			startDialog(localize("You need to create a FighterTag to play online and save your progress.\rYou also need it to access your unlocked content from different devices.\rDo you wish to create one?"), 3010, 0, 30);
	}
	
	public static boolean setFighterName (String name)
	{
		boolean result = false;
		
		// A name that is already taken reopens text entry. In that case the method returns false
		// and no stats are changed.
		if (GameBase.validateUsername(name) != null)
			startTextEntry (applyPingTokens("Enter Your Fighter's Name:", fighterNames[MatchState.characters[activePlayer]]), userName, 4, 15);
		else
		{
			MatchState.fighter.name = name;
			MatchState.fighter.level = 1;
			MatchState.fighter.score = 20;
			MatchState.fighter.strength = 20;
			MatchState.fighter.maxHealth = 100;
			MatchState.fighter.gold = 2;
			MatchState.fighter.snapshot();
			MatchState.levelText = String.format(localize("LEVEL %d"),MatchState.fighter.level);
			refreshFighterSlot(activePlayer, false);
			cursorY[activePlayer] = 0;
			playerChoices[0] = 1;
			playerChoices[1] = 1;
			Sprite.sprites[34].lines[0] = localize("POWER SELECT");
			Sprite.sprites[34].offsets[1] = 0;
			createMoveButton(activePlayer*2+40, false);
			createMoveButton(activePlayer*2+41, false);
			refreshCharacterSlot(activePlayer, false);

			result = true;
		}
		return result;
	}

	public static String getComboText (int k)
	{
		// Bits are checked in a fixed priority, so only one text is shown. For example,
		// 0x8000|0x10000 gives "Nice Combo!". With none of these bits set, the result is "".
		return (k & 0x4000) != 0 ? localize(("Blockmaster here!")) : ((k&0x2000) != 0?
						localize(("What a Comeback!")) : (0x8000 & k) != 0 ? localize(("Nice Combo!")) : (0x80000 & k) != 0 ? localize(("Classy Finish!")) : (0x40000 & k) != 0 ? localize(("Pro Fight!")) :
						(0x20000 & k) != 0 ? localize(("A Hard Fight!")) : (0x10000 & k) != 0 ? localize(("A Quicky!")) : "");
	}

	public static void setUserName( String n ) {
		userName = n;
		// An empty name shows a placeholder instead of a blank label.
		nameLabels[0].alias = ( n.length() == 0 ? localize( "<Not Set>" ) : n );
	}

	static void rollRewardItems() {
		// Reward tier is level / 200, capped at the last tier. For example, level 950 gives tier
		// 4, or tier 2 if only three tiers exist.
		int t = Math.min( effectRewards.length - 1, state.fighter.level / 200 );

		bannerPanel.setItems( 21, arcadeItems, arcadeItems.length );
		bannerPanel.selectedIndex = 0;

		int c;

		// c is how many items get stat rewards; the rest get effects. Usually there are two effect
		// slots, and one time in three there is only one.
		if ( randomRange( 0, 2 ) == 2 ) {
			c = arcadeItems.length - 1;
		} else {
			c = arcadeItems.length - 2;
		}

		int pp;
		// Finds the first player state on the opponent's slot whose extra effect is not 107 or
		// 108. If none matches, pp ends as -1.
		for ( pp = 0; pp < 5; pp++ ) {
			final PlayerState ps = state.profiles[ pp ];
			if ( ps != null && ps.slot == state.characters[ opponentIndex ] && ps.values[ 5 ] != 108 && ps.values[ 5 ] != 107 ) {
				break;
			}
		}
		if ( pp == 5 ) {
			pp = -1;
		}

		int eff = 0;

		// A forced effect always leaves two effect slots, and it goes into the last one.
		if ( state.fighter.level > 1200 && pp >= 0 ) {
			eff = 115;
			c = arcadeItems.length - 2;
		} else if ( state.fighter.mode == 2 ) {
			eff = 113;
			c = arcadeItems.length - 2;
		} else if ( state.fighter.level > 800 && state.fighter.level % 100 == 1 ) {

			eff = specialEffects[ randomRange( 0, specialEffects.length - 1 ) ];

			// if current extra slot has the same effect, don't allow another one
			for ( int i = 0; i < specialEffects.length; i++ ) {
				if ( specialEffects[ i ] == state.fighter.values[ 5 ] ) {
					eff = 0;
				}
			}

			c = arcadeItems.length - 2;
		}

		// Counts stat entries up to the first one whose value is 0, so each tier's row must end
		// with such an entry.
		int n = 0;
		for ( ; statRewards[ t ][ n ][ 1 ] != 0; n++ ) {
			;
		}
		int usedTypes = 0, randpw = 0;

		// Keeps drawing until c stat rewards are filled, each a different entry and a different
		// stat type. The entries must hold at least c distinct types, or this loop never ends.
		for ( int k = 0; k < c; ) {
			final int rk = randomRange( 0, n - 1 );

			// check if the entry has already been used
			if ( ( ( 1 << rk ) & randpw ) != 0 ) {
				continue;
			}

			// check if the selected type has already been selected
			if ( ( ( 1 << statRewards[ t ][ rk ][ 0 ] ) & usedTypes ) != 0 ) {
				continue;
			}

			randpw |= 1 << rk;
			usedTypes |= 1 << statRewards[ t ][ rk ][ 0 ];

			offeredRewards[ k ][ 0 ] = statRewards[ t ][ rk ][ 0 ];
			offeredRewards[ k ][ 1 ] = statRewards[ t ][ rk ][ 1 ];

			k++;
		}

		n = 0;
		// Effect entries end at the first entry whose code is 0.
		for ( ; effectRewards[ t ][ n ][ 0 ] != 0; n++ ) {
			;
		}

		int maxXe = n;

		randpw = 0;
		for ( int i = c; i < arcadeItems.length; i++ ) {
			if ( eff != 0 && i == arcadeItems.length - 1 ) {
				offeredRewards[ i ][ 0 ] = eff;
				offeredRewards[ i ][ 1 ] = 0;
			} else {
				int rk;
				int part, wx;

				do {
					rk = randomRange( 0, maxXe - 1 );
					part = effectRewards[ t ][ rk ][ 0 ];
					// Effects 101 to 103 share bit 1, so at most one of them is offered. Any other
					// effect gets its own bit, so 105 uses 1 << 5 = 32.
					wx = 1 << ( ( part < 101 || part > 103 ) ? ( part - 100 ) : 1 );
				} while ( part == state.fighter.values[ 5 ] || ( randpw & wx ) != 0 );

				randpw |= wx;

				offeredRewards[ i ][ 0 ] = effectRewards[ t ][ rk ][ 0 ];
				offeredRewards[ i ][ 1 ] = effectRewards[ t ][ rk ][ 1 ];
			}
		}

		for ( int i = 0; i < arcadeItems.length; i++ ) {
			final Choice t2 = arcadeItems[ i ];
			// Codes of 100 and above are effects, indexed by code - 100. Lower codes are stat
			// types.
			if ( offeredRewards[ i ][ 0 ] >= 100 ) {
				final int j = offeredRewards[ i ][ 0 ] - 100;
				t2.value.alias = BattleEngine.skills[ j ].alias;

				// Reads the bonus of the player state found by the search above.
				if ( j == 15 ) {
					// append the value of the matching player
					t2.value.alias += " &7[" + state.profiles[ pp ].bonus + "]";
				}

				// The forced effect gets padding 6, so it stands out from the other effects.
				t2.padding = offeredRewards[ i ][ 0 ] == eff ? 6 : 3;
				t2.description = skillDescs[ j ].alias;
			} else {
				t2.value.alias = BattleEngine.statLabels[ offeredRewards[ i ][ 0 ] ].alias + " +" + offeredRewards[ i ][ 1 ];
				t2.padding = 0;
				t2.description = statDescriptions[ offeredRewards[ i ][ 0 ] ].alias;
			}
			t2.caption = "";
		}
	}

	static void connectOnline( final int mode ) {
		if ( canGoOnline() ) {
			GameClient.roomMode = mode;
			if ( mode == 1 ) {
				GameClient.connect( userName, authToken, false );
			} else {
				GameClient.connect( userName, authToken, false );
			}
		}
	}

	public static int valueAtOrigin( int msg ) {
		// the pad's side (GameEngine passes each side's input in turn)
		activeSide = BattleEngine.currentSide;
		return handlePointer( 0.0F, 0.0F, msg );
	}

	static void pickOpponentSlot() {
		// check slot unlock state
		final int us = countBits( state.unlockMask );
		int r = randomRange( 0, 9 );

		if ( us < 9 ) {
			// Picks a random slot that is not unlocked, has an order entry and is not 8. Slot 8 is
			// used only once nine slots are unlocked.
			while ( ( ( state.unlockMask & 1 << r ) != 0 ) || slotOrder[ r ] < 0 || r == 8 ) {
				r = randomRange( 0, 9 );
			}
		} else {
			r = 8;
		}

		state.characters[ opponentIndex ] = r;
	}

	static void showNotEnoughMedals( final int mx ) {
		mainMenu.layoutReady = mx;

		if ( hasStore() ) {
			dialogOptions[ 0 ] = "&4" + localize( "Get More Medals!" );
			dialogOptions[ 1 ] = localize( "Cancel" );
			startList( localize( "Not Enough Medals!" ), dialogOptions, 2, 1600, 0, 20 );
		} else if ( testMode ) {
			state.coins += 1000;
			if ( bonusPoints > 0 ) {
				bonusPoints += 1000;
			}
			startDialog( localize( "Not Enough Medals!" ), 20, 0 );
		} else {
			startDialog( localize( "Not Enough Medals!" ), 20, 0 );
		}
	}

	public static boolean hasActiveMenu() {
		return activeMenu != null;
	}

	static void confirmPlayer( final int playerIndex ) {
		playerChoices[ playerIndex ] = 2;
		cooldown = -1;

		BattleEngine.fighters[ playerIndex ].current = BattleEngine.fighters[ playerIndex ].base;
		BattleEngine.fighters[ playerIndex ].displayed = BattleEngine.fighters[ playerIndex ].base;

		// remove the player panels
		Sprite.hide( playerIndex* 2 + 40 );
		Sprite.hide( playerIndex* 2 + 41 );
		Sprite.hide( playerIndex + 44 );

		playSound( 24 );

		// Screen 1041 skips waiting for the other player and copies this player's setup into the
		// match state.
		if ( state.mode == 1041 ) {
			state.fighter.slot = state.characters[ activePlayer ];
			// the fighter's character makes the slot a used one (index, as the menus also read it)
			state.fighter.index = state.fighter.characterId = state.fighter.slotIndex = state.fighter.slot;
			state.fighter.energy = 100;
			state.fighter.handicap = db( activePlayer ).handicap;
			state.fighter.team = db( activePlayer ).team;
			state.fighter.values[ 7 ] = state.colors[ activePlayer ];

			state.fighter.values[ 6 ] = db( activePlayer ).palette;

			// copy the selected palette
			if ( state.fighter.values[ 6 ] > 0 ) {
				// Palette p copies its first six attributes from combo row p - 1. Palette 0 keeps
				// the current attributes.
				System.arraycopy( state.customColors[ state.fighter.slot ][ state.fighter.values[ 6 ] - 1 ], 0, state.fighter.values, 0, 6 );
			}

			enterScreen( 23 );
			return;
		}

		if ( playerChoices[ 0 ] == 2 && playerChoices[ 1 ] == 2 ) /* both players have made their selection */
		{
			// Leads to stage select for screens 16400 and 10 and for the online host. Otherwise
			// the stage is chosen here, randomly when offline.
			if ( state.mode == 16400 || state.mode == 10 || GameClient.matchState >= 1 && GameClient.localPlayer.role == 0 ) {
				playerChoices[ 0 ] = 4;
				playerChoices[ 1 ] = 4;
				cooldown = GameClient.matchState >= 1 ? 10000 : -1;

				// set stage select title
				Sprite.sprites[ 34 ].lines[ 0 ] = localize( "STAGE SELECT" );
				placeTitle( Sprite.sprites[ 34 ].titleId, GameEngine.layoutMode );

				Sprite.hide( 30 );
				Sprite.hide( 31 );
				Sprite.hide( 32 );
				Sprite.hide( 33 );

				if ( GameClient.matchState >= 1 ) {
					for ( int i = 40; i < 46; i++ ) {
						Sprite.hide( i );
					}
					state.selectedStage = 0;
				}

				// change the background
				Sprite.loadTexture( "bgsel", 0 );

				Sprite.define( 31, 0, 0, 256, 96, 200, 100, 3, 0 );

				Sprite.script( 31, "X160 Y0 O-120 Ss8 SetFont(clrfnt) (O+10 Q)20 :L1 Q If state(1) >>L1 (O-10 Q)30 ..." );

				enterStageSelect( 0 );
			} else {
				if ( GameClient.matchState == 0 ) {
					state.selectedStage = randomRange( 0, stages.count - 1 );
				}

				playerChoices[ 0 ] = 3;
				playerChoices[ 1 ] = 3;

				BattleEngine.resetFighters();

				enterScreen( state.mode == 24576 ? 8 : 3 );
			}

			if ( state.mode == 17 && Lobby.autoStart != 0 && userName.length() > 0 && GameClient.localPlayer.playerCount >= 2 ) {
				GameClient.localPlayer.state = 1;
				GameClient.sendRefresh();
			}
		} else {
			if ( state.mode == 16400 ) {
				final Sprite s = Sprite.script( 45, (String) null );
				s.offset = -1;
				s.scale = 0.45f;
			} else if ( GameClient.matchState >= 1 && GameClient.localPlayer.role != 0 ) {
				GameClient.sendIntCommand( 2, "P", BattleEngine.fighters[ playerIndex ].team );
			}
		}
	}

	public static void assignKey( int key ) {
		final int[] alg = GameEngine.padFrameMap[ GameEngine.keyboardSlots[ GameEngine.activeSlot ] ];
		boolean allowed = true;

		// 27 blanks the binding and 0 keeps it. Any other key that is already bound is swapped
		// with the edited action, unless that action's item has a negative range, in which case it
		// is rejected.
		if ( key != 27 && key != 0 ) {
			final int nc = menuOrderMap[ lastIndex ];
			for ( int i = 1; i < alg.length; i++ ) {
				if ( alg[ i ] == key ) {
					if ( controlMenuItems[ menuIndexMap[ i ] ].first < 0 ) {
						allowed = false;
					} else {
						// give the other action the code being replaced
						alg[ i ] = alg[ nc ];
						controlMenuItems[ menuIndexMap[ i ] ].options[ 0 ].alias = display.keyName( alg[ i ] );
					}
					break;
				}
			}

			if ( !allowed ) {
				playSound( 55 );
				return;
			}

			alg[ nc ] = key;
		} else if ( key == 27 ) {
			// set blank
			alg[ menuOrderMap[ lastIndex ] ] = 0;
			key = 0;
		} else {
			// keep the current code
			key = alg[ menuOrderMap[ lastIndex ] ];
		}

		controlMenuItems[ lastIndex ].options[ 0 ].alias = display.keyName( key );
		// Ends the edit, so lastIndex must be set again before the next call.
		lastIndex = -1;
	}

	public static boolean isScreen( final int state ) {
		return screenState == state;
	}

	public static void adjustPlaybackSpeed( final int ff ) {
		// Clamped to 0..range-1, so with range 4 and 3 selected, +1 stays at 3.
		playbackSpeedItem.selected = Math.max( 0, Math.min( playbackSpeedItem.selected + ff, playbackSpeedItem.first - 1 ) );

		GameEngine.playbackSpeed = playbackSpeedItem.selected;
	}

	public static void updateMenu() {
		// A failing menu update is printed and does not stop the countdown below.
		try {
			activeMenu.update();
		} catch ( final Exception e ) {
			e.printStackTrace();
		}
		// the main menu's idle countdown: a pending link, then the attract match
		tickUpload();
		// with option "M", the content unlock follows the connection (acts when it changes)
		updateInternetUnlock();

		// The countdown does not tick on screen 0. While a result is still awaited, it restarts at
		// 4 instead of expiring.
		if ( countdown > 0 && screenState != 0 ) {
			if ( --countdown == 0 ) {
				if ( awaitingResult ) {
					countdown = 4;// try again
				} else {
					onCountdownExpired();
				}
			}
		}
	}

	static void updateFreeMedalsTimer() {
		// Whole minutes elapsed, so 7.5 minutes shows "3 Minute(s) Left". The item is enabled
		// (range 0) only at 10 minutes or more.
		long minsLeft = ( now() - startTimeMillis ) / 60000;

		if ( !timerRunning() ) {
			minsLeft = 0;
		}

		watchVideoItem.caption = minsLeft >= 10 ? localize( "Win 150 Medals Free!" ) : String.format( localize( "%d Minute(s) Left" ), 10 - minsLeft );
		watchVideoItem.first = minsLeft >= 10 ? 0 : -1;
	}

	public static void resetMenu() {
		screenState = 0;
		nextScreen = testMode ? 1 : 17;
		largeMenuButton.selectedIndex = 0;
		fallbackSelection = 0;

		comboList.clear();

		resetScreens();

		refreshScreen();
	}

	public static void setupFromStart() {
		state.mode = 17;
		activePlayer = state.startPlayer;
		// The opponent is the other of players 0 and 1.
		opponentIndex = activePlayer ^ 1;
		// With no custom timer, the player starts at -1 and gets 15 s. Otherwise the timer becomes
		// the handicap and the player gets 30 s.
		if ( state.customTimer < 0 ) {
			playerChoices[ activePlayer ] = -1;
			cooldown = 15 * 1000;
		} else {
			db( activePlayer ).handicap = state.customTimer;
			playerChoices[ activePlayer ] = 0;
			cooldown = 30 * 1000;
		}
		state.characters[ activePlayer ] = state.slotA;
		state.colors[ activePlayer ] = state.slotB;
		db( activePlayer ).palette = state.fighterA;
		db( activePlayer ).paletteAlt = state.fighterB;

		bossMode = state.bossFlag != 0;
		BattleEngine.controllingPlayer = activePlayer;
		playerChoices[ activePlayer ^ 1 ] = 0;
	}

	public static void startNextMatch() {
		// play the next stored block of type 'C' that fits this version, otherwise set up a random match
		final int s = comboList.size();
		final int clientVer = GameBase.parseVersion( GameClient.clientVersion );

		// Visits each stored block at most once, starting from the saved cursor. The cursor moves
		// past a played block, so the next call resumes after it. An empty list goes straight to a
		// random match.
		for ( int i = s; i > 0; --i ) {
			final CompressedBlock block = (CompressedBlock) comboList.get( selectedRecordIndex );

			if ( block.isSameBucket( clientVer ) && block.tag == 'C' ) {
				playReplay( ( 1 ), (CompressedBlock) null );

				selectedRecordIndex = ( selectedRecordIndex + 1 ) % s;

				state.mode = 1024 + 3328;
				return;
			}
			selectedRecordIndex = ( selectedRecordIndex + 1 ) % s;
		}

		state.characters[ 0 ] = randomRange( 0, 9 );
		state.characters[ 1 ] = randomRange( 0, 9 );
		state.colors[ 0 ] = randomRange( 0, 1 );
		// If both players share a slot, their flags are forced to differ.
		state.colors[ 1 ] = state.characters[ 0 ] == state.characters[ 1 ] ? 1 - state.colors[ 0 ] : randomRange( 0, 1 );
		db( 0 ).team = randomRange( 0, 3 );
		db( 1 ).team = randomRange( 0, 3 );

		state.mode = 256;
		opponentIndex = -1;

		enterScreen( 3 );
	}

	public static void drawHotspots() {
		for ( int i = 0; i < hotspotCount; i++ ) {
			final Slot t = hotspots[ i ];
			if ( screenState == t.screen ) {
				display.drawSprite( t.image, t.bounds, null, null, 0 );
				if ( t.mode == 1 ) {
					display.drawSprite( t.image, t.bounds, null, null, 0x1700 );
				}
			}
		}
	}

	public static void likeProfile() {
		playSound( 25 );
		// The guard keeps an id from being added or sent twice. The list stores ids each followed
		// by "|".
		if ( !( "|" + state.favoriteList ).contains( "|" + GameClient.replayBlock.id + "|" ) ) {
			state.favoriteList += GameClient.replayBlock.id + "|";
			saveConfig();
			GameClient.replayBlock.liked = 1;
			sendRequest( "LIKE|" + GameClient.replayBlock.id );
		}
	}

	public static void markListedEntries() {
		for ( int i = 0; i < backMenu.itemCount; i++ ) {
			final String un = backMenu.itemAt( i ).value.name;
			// Names are wrapped in colons, so only whole member names match.
			if ( ( GameClient.localPlayer.members ).contains( ":" + un + ":" ) ) {
				markEntry( un );
			}
		}
	}

	private static boolean checkFighterTag( final int action ) {
		// these actions need a valid FighterTag
		if ( action == 11 || action == 35 || action == 37 || action == 20 && mainMenu2.layoutReady == 15 || action == 31 ) {
			// The room settings are copied even when the check below fails.
			GameClient.localPlayer.backIndex = regionChoice.selected;
			GameClient.localPlayer.optionIndex = systemChoice.selected;
			// Needs an email, a name of at least 4 characters and a 16-character token. Otherwise
			// this goes to screen 3010, with a prompt first unless prompts are skipped.
			if ( !hasEmail || userName.length() < 4 || authToken.length() != 16 ) {
				if ( !GameEngine.skipPrompt ) {
					startDialog( localize( "You need to create a FighterTag to play online and save your progress.\rYou also need it to access your unlocked content from different devices.\rDo you wish to create one?" ),
							3010, 0, 30 );
					return false;
				}
				openScreen( 3010 );
				return false;
			}
		}
		return true;
	}

	private static Hero db( final int index ) {
		return heroes[ index ];
	}


  /**
   * Sets up the screen named by nextScreen. On the way out it makes that screen current and resets
   * nextScreen to -1. screenState still holds the previous screen while the switch runs, so
   * several cases branch on where the player came from.
   */
  public static void refreshScreen() {
    // The banner is hidden while mode bit 0x400 is set, or when the target is one of these five
    // screens.
    hideBanner = (state.mode & 0x400) != 0 || nextScreen == 20 || nextScreen == 15 || nextScreen == 33 || nextScreen == 34 || nextScreen == 21;
    if (!musicEnabled)
      GameEngine.extraTicks = 0;
    if (attractMode)
      GameEngine.extraTicks = 4;
    actionId = 4;
    screenTicks = 0;
    focusedIndex = -1;
    Sprite.define(4, 0, 0, 0, 0, 0, 0, 3, 0);
    leftPanel = null;
    rightPanel = null;
    setTitle((Label) null);
    // a pending arcade or journey run takes over when returning to these screens
    if (nextScreen == 11 || nextScreen == 36 || nextScreen == 23 || nextScreen == 15)
      if (matchPhase == 17) {
        restoreArcade();
        nextScreen = 2;
        focusSide = activePlayer;
        // Cleared here so the pending run is resumed only once, not on every later return to these
        // screens.
        matchPhase = 0;
      } else if (matchPhase == 1041) {
        state.mode = 1041;
        nextScreen = 23;
        matchPhase = 0;
      }
    // Cases that end in return set screenState and nextScreen themselves and skip the cursor setup
    // at the bottom. Cases that end in break get both from the shared tail.
    switch (nextScreen) {
      case 1: {
        // Both lists are rebuilt from zero on every visit. The menuItems and optionItems arrays
        // must hold the longest list any branch below can append.
        largeMenuButton.itemCount = 0;
        gameOptionsMenu.itemCount = 0;
        optionItems[gameOptionsMenu.itemCount++] = frameRateItem;
        optionItems[gameOptionsMenu.itemCount++] = gamepadSetupItem;
        optionItems[gameOptionsMenu.itemCount++] = difficultyItem;
        // Until tutorialStep reaches 3, the tutorial is the first main-menu entry and arcade comes
        // right after it. From then on the tutorial moves down, after versus.
        if (state.tutorialStep < 3) {
          tutorialItem.value = label("TUTORIAL");
          tutorialItem.caption = localize("Start Here");
          menuItems[largeMenuButton.itemCount++] = tutorialItem;
          menuItems[largeMenuButton.itemCount++] = singlePlayerItem;
          singlePlayerItem.caption = "";
        } else {
          tutorialItem.value = label("TUTORIALS");
          tutorialItem.caption = "";
          menuItems[largeMenuButton.itemCount++] = singlePlayerItem;
        }
        optionItems[gameOptionsMenu.itemCount++] = volumeItem;
        optionItems[gameOptionsMenu.itemCount++] = musicOptions;
        optionItems[gameOptionsMenu.itemCount++] = sfxOptions;
        optionItems[gameOptionsMenu.itemCount++] = resolutionItem;
        if (!GameEngine.liteVersion) {
          menuItems[largeMenuButton.itemCount++] = journeyModeItem;
          if (GameClient.online)
            menuItems[largeMenuButton.itemCount++] = netPlayItem;
          menuItems[largeMenuButton.itemCount++] = multiPlayerItem;
          if (state.tutorialStep >= 3)
            menuItems[largeMenuButton.itemCount++] = tutorialItem;
          optionItems[gameOptionsMenu.itemCount++] = languageItem;
          optionItems[gameOptionsMenu.itemCount++] = onlineChallengeItem;
        }
        else {
          if (GameClient.online)
            menuItems[largeMenuButton.itemCount++] = netPlayItem;
          menuItems[largeMenuButton.itemCount++] = multiPlayerItem;
          if (state.tutorialStep >= 3)
            menuItems[largeMenuButton.itemCount++] = tutorialItem;
          optionItems[gameOptionsMenu.itemCount++] = regionChoice;
          optionItems[gameOptionsMenu.itemCount++] = onlineChallengeItem;
        }
        if (!GameEngine.restricted && !GameEngine.hasFeature("I"))
          optionItems[gameOptionsMenu.itemCount++] = rateGameItem;
        if (canRestorePurchases()) {
          restoreItem.value.alias = "&3" + localize("RESTORE PURCHASED ITEMS");
          optionItems[gameOptionsMenu.itemCount++] = restoreItem;
        }
        if (GameEngine.hasFeature("S")) {
          playerStatsItem.value.alias = "&1" + localize("PLAYER STATS");
          optionItems[gameOptionsMenu.itemCount++] = playerStatsItem;
        }
        if (state.secretMask < 255 || state.secretLevel != 0)
          optionItems[gameOptionsMenu.itemCount++] = secretItem;
        optionItems[gameOptionsMenu.itemCount++] = extraContentItem;
        menuItems[largeMenuButton.itemCount++] = optionsItem;
        // COLOR EDIT (action 11) is in no list the menus build: it goes before the credits, locked
        // with its reason until the custom colours are unlocked (trainingUnlocked, which action 11
        // checks)
        updateButtonState(50, trainingUnlocked = customColorsEnabled);
        menuItems[largeMenuButton.itemCount++] = colorEditItem;
        menuItems[largeMenuButton.itemCount++] = creditsItem;
        boolean suspendLoad = false;
        // A pending sync shows the loading screen and also forces the save below.
        if (GameClient.syncPending) {
          showLoading(true);
          suspendLoad = true;
        }
        if (extraContentMenu.itemCount > 0) {
          menuItems[largeMenuButton.itemCount++] = extraContentItem;
          extraContentItem.caption = localize("New");
        }
        if (!GameEngine.restricted)
          menuItems[largeMenuButton.itemCount++] = quitItem;
        optionItems[gameOptionsMenu.itemCount++] = backItem;
        // A fighter above level 1200 revokes the color-edit ownership. Case 18 grants it again
        // when that run is won.
        if (state.fighter != null && state.fighter.level > 1200)
          setOwned(Product.colorEdit, false);
        postEvent(50, achievements);
        largeMenuButton.setItems(1, menuItems, largeMenuButton.itemCount);
        gameOptionsMenu.setItems(7, optionItems, gameOptionsMenu.itemCount);
        controllerSetupMenu.title = label(GameEngine.controllerLabel.toUpperCase() + " CONFIG");
        controllerMenu.title = label(GameEngine.controllerLabel);
        gamepadSetupItem.value = label(GameEngine.controllerLabel + " Setup...");
        if (!GameEngine.beginnerMode) {
          controlMenuItems[1].options = Label.internAll(GameEngine.keyboardNames, GameEngine.keyboardSlotCount);
          controlMenuItems[1].first = GameEngine.keyboardSlotCount;
          controlMenuItems[2].first = GameEngine.hasKeyboard ? 1 : -1;
          controlMenuItems[3].first = GameEngine.hasKeyboard ? 1 : -1;
          controlMenuItems[4].first = GameEngine.hasKeyboard ? 1 : -1;
          controlMenuItems[5].first = GameEngine.hasKeyboard ? 1 : -1;
          controlMenuItems[13].first = -1;
          controlMenuItems[14].first = -1;
        }
        nameLabels[0].alias = userName;
        if (GameEngine.iconNames != null) {
          // Index 0 of iconNames is skipped; only entries from 1 up are loaded.
          for (int i = 1; i < countOf(GameEngine.iconNames); i++) {
            String name = GameEngine.iconNames[i];
            GameEngine.icons[i] = display.loadTexture(name, true, 0);
          }
        }
        display.flush(1000);
        setBackground(true, 0);
        if (GameEngine.languageCode.equals("cn")) {
          Sprite.loadTexture("logo_cn", 0);
          Sprite.define(3, 0, 0, 512, 256, 220, 85, 9, 0);
        } else {
          Sprite.loadTexture("menus", 0);
          Sprite.define(3, 0, 674, 1024, 350, 220, 85, 9, 0);
        }
        Sprite.loadTexture("menus", 0);
        Sprite.createText(49, 12, 0);
        Sprite.script(49, "SetFont(arial) X0 A-2 SetColor(FFFFFFFF) SetFontColor(FFE0E0E0) Ss3 :L1 PT0Q If state(1) >>L1 ...").lines[0] = "v" + GameClient.version + ((GameEngine.demoMode || GameEngine.trialMode) ? " (DEMO MODE)" : (GameEngine.betaBuild ? " &1BETA" : ""));
        Sprite.tint(5, (float[]) null);
        Sprite.sprites[5].lifeMode = -1;
        Sprite.script(3, "X160 Y0 YV+4 YT0 ( VV Q)20 :L1 T1+%a100 T1*0.5 T1+0.95 SetAlpha(#1) Q If state(1) >>L1 YV-5 ( VV Q)20 ...");
        // The saved language is reapplied only from the second launch on. Fonts and texts are
        // reloaded, and suspendLoad forces a save so the change is stored.
        if (!state.language.equals(GameEngine.languageCode) && ScriptLoader.launchCount >= 2) {
          GameEngine.setLanguage(state.language);
          loadFonts();
          loadStrings();
          suspendLoad = true;
        }
        if (storeCatalog == null)
          loadStoreCatalog();
        // screenState is still the screen being left here, so this list names the screens whose
        // exit should be saved. Screen 2 counts only in modes 17 and 2048.
        if (suspendLoad || screenState == 7 || screenState == 12 || screenState == 26 || screenState == 15 || screenState == 23 || screenState == 4 || screenState == 6 || screenState == 18 || (screenState == 2 && state.mode == 17) || (screenState == 2 && state.mode == 2048))
          saveGame();
        // Pending data is applied once and the flag cleared, so a second visit does not apply it
        // again.
        if (dataReady) {
          saveGame();
          dataReady = false;
        }
        if (!GameEngine.storeRegion.equals(state.storeRegion)) {
          display.setRegion(state.storeRegion);
          GameEngine.storeRegion = state.storeRegion;
        }
        Scenario.active = null;
        Scenario.running = false;
        playMusic(0);
        actionId = 2;
        activeMenu = largeMenuButton;
        largeMenuButton.selectedIndex = 0;
        // item(0) always exists here, because optionsItem and creditsItem are appended on every
        // path.
        fallbackSelection = largeMenuButton.itemAt(0).selected;
        state.mode = 0;
        opponentIndex = -1;
        activePlayer = 0;
        isWin = false;
        comboLocked = false;
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        // The main menu starts a 900-tick idle countdown. refreshScreen sets idleTimer to -1 on
        // every other screen.
        focusedIndex = 900;
        applyVolume(state.musicVolume);
        menuSpacing = 320.0F;
        break;
      }
      case 2: {
        hintText = "";
        statusText = "";
        setBackground(true, state.mode == 2048 ? 2048 : (GameClient.matchState > 0 ? 1536 : 0));
        if (state.mode == 2048) {
          Sprite.loadTexture("coloredit0", 1000);
          Sprite.loadTexture("coloredit1", 1000);
          // the colour bars are drawn from the HUD's texture, also before any match loaded it
          TrainingHud.init();
        }
        Sprite.loadTexture("menus", 0);
        Sprite.define(30, 640, 0, 300, 680, 80, 180, 1, 0);
        Sprite.define(31, 530, 180, 80, 175, 80, 180, 1, 1);
        Sprite.script(30, "X160 Y240 YV-10 YT0 (VV Q)18 :L1 Q If state(1) >>L1 YV+10 (VV Q)30 ...");
        Sprite.script(31, "X160 Y240 YV-10 YT0 (VV Q)18 :L1 Q If state(1) >>L1 YV+10 (VV Q)30 ...");
        Sprite.createText(34, 1, 0);
        Sprite.script(34, "SetFont(red) SetFontColor(FF10FFFF) Y-25 Sx16 ( O+3 PT0 Q)10 :L1 PT0Q If state(1) >>L1 (O-3 PT0 Q)10 ...").lines[0] = (state.mode == 32768) ? localize("ENDING THEATRE") : localize("SLASHER SELECT");
        Sprite.createText(35, 0, 0);
        Sprite.createText(36, 4, 0);
        Sprite.script(35, "N0 SetAlpha(0) Y240 X0 A+10 SetFont(clrfnt) SetFontColor(FF2020FF) ( SetAlpha(+0.1) O-3.5 Q)10 SetBlend(0) :L1 SetColor2(00FFFFFF) (SetBlendFac(+0.05) Q)10 (SetBlendFac(-0.05) Q)10 If state(1) >>L1 SetBlend(0) ...");
        Sprite.script(36, "N1 SetAlpha(0) Y240 X0 A+10 SetFont(clrfnt) SetFontColor(FFFF2020) ( SetAlpha(+0.1) O-3.5 Q)10 SetBlend(0) :L1 SetColor2(00FFFFFF) (SetBlendFac(+0.05) Q)10 (SetBlendFac(-0.05) Q)10 If state(1) >>L1 SetBlend(0) ...");
        Sprite.define(40, 0, 520, 640, 92, 140, 22, 0, 0);
        Sprite.define(41, 0, 520, 640, 92, 140, 22, 0, 0);
        Sprite.define(42, 0, 520, 640, 92, 140, 22, 4, 0);
        Sprite.define(43, 0, 520, 640, 92, 140, 22, 4, 0);
        Sprite.define(44, 0, 520, 640, 92, 100, 22, 0, 0);
        Sprite.define(45, 0, 520, 640, 92, 100, 22, 4, 0);
        Sprite.script(40, "").lifeMode = -1;
        Sprite.script(41, "").lifeMode = -1;
        Sprite.script(42, "").lifeMode = -1;
        Sprite.script(43, "").lifeMode = -1;
        Sprite.script(44, "X0  A-80 Y152 SetFont(menu) (A+10 IX+17Y+7PT0Q)8 :L1 IX+17Y+7PT0Q If state(1) >>L1 (A-10 IX+17Y+7PT0Q)15 ...").lifeMode = -1;
        Sprite.script(45, "X0  A-80 Y152 SetFont(menu) (A+10 IX+17Y+7PT0Q)8 :L1 IX+17Y+7PT0Q If state(1) >>L1 (A-10 IX+17Y+7PT0Q)15 ...").lifeMode = -1;
        Sprite.setTextWithFont(44, localize("Select"), 1);
        Sprite.setTextWithFont(45, localize("Select"), 1);
        if (GameClient.matchState > 0) {
          refreshCharacterSlot(GameClient.localPlayer.role, true);
        } else {
          // In boss mode the first arcade match, with no wins yet, forces color index 1 and color
          // 0 for the active player.
          if (state.mode == 17 && bossMode && state.arcadeWins == 0) {
            heroes[activePlayer].colorIndex = 1;
            state.colors[activePlayer] = 0;
          }
          refreshCharacterSlot(activePlayer, true);
          // Only mode 10 shows the second side's selector here. The other two tests hold whenever
          // the mode is 10.
          if ((state.mode == 10) && state.mode != 2048 && (state.mode & 0x8000) == 0)
            refreshCharacterSlot(activePlayer ^ 1, true);
        }
        for (int i = 0; i < 10; i++) {
          String basename = characterPrefixes[i];
          Sprite.loadTexture(basename + "_win", 10 + i);
          Sprite.define(10 + i, 0, 0, 1024, 1024, 256, 256, 0, 0);
          Sprite.define(20 + i, 0, 0, 1024, 1024, 256, 256, 4, 0);
          int[] data = winPositions[i];
          Sprite.script(10 + i, "X0 Y" + data[1] + " A" + (data[0] - 100) + " SetAlpha(0) (SetAlpha(+0.1) A+10 Q)10 :L1 Q If state(1) >>L1 (A-5 Q)30 ...");
          Sprite.script(20 + i, "X0 Y" + data[1] + " A" + (data[0] - 100) + " SetAlpha(0) (SetAlpha(+0.1) A+10 Q)10 :L1 Q If state(1) >>L1 (A-5 Q)30 ...").depth = -1;
          // Sprites 10 to 19 show side 0 and 20 to 29 side 1, one per character. drawMode 1024
          // marks a locked character. Only the currently chosen character uses the side's own
          // color index.
          Sprite.sprites[10 + i].drawMode = !isUnlocked(i) ? 1024 : i == state.characters[0] ? paletteFor(0, heroes[0].colorIndex) : paletteFor(0, 0);
          Sprite.sprites[20 + i].drawMode = !isUnlocked(i) ? 1024 : i == state.characters[1] ? paletteFor(1, heroes[1].colorIndex) : paletteFor(1, 0);
          Sprite.sprites[10 + i].profile = state.profiles[0];
          Sprite.sprites[20 + i].profile = state.profiles[1];
          Sprite.sprites[10 + i].lifeMode = -1;
          Sprite.sprites[20 + i].lifeMode = -1;
        }
        playMusic((state.mode == 2048) ? 10 : 1);
        activeMenu = mainMenu;
        mainMenu.title = null;
        screenState = 2;
        nextScreen = -1;
        actionId = 30;
        selectTimer = 0;
        state.cursorX = 0.0F;
        state.cursorY = 0.0F;
        if (GameClient.matchState == 0)
          focusSide = activePlayer >= 0 ? activePlayer : focusSide;
        Sprite.loadTexture("menus", 0);
        if (GameClient.matchState > 0) {
          if (GameClient.localPlayer.role == 1)
            heroes[1].controller = 1;
          // Online, the remote side's choice is cleared, so only the local side can be prompted
          // for a control mode below.
          playerChoices[GameClient.localPlayer.role ^ 1] = 0;
          applyControlMode(heroes[GameClient.localPlayer.role], true);
        }
        if ((state.mode & 0x1) != 0) {
          highlightSlot(focusSide);
          if (state.arcadeWins != 0) {
            // After the first arcade win, the opposite side takes the same color index before
            // handleMenuInput runs.
            heroes[focusSide ^ 1].colorIndex = heroes[focusSide].colorIndex;
            handleMenuInput(-1.0F, -1.0F, 1);
          }
        } else if (GameClient.matchState > 0) {
          highlightSlot(GameClient.localPlayer.role);
        } else if (state.mode != 2048 && (state.mode & 0x8000) == 0) {
          highlightSlot(0);
          highlightSlot(1);
        } else {
          highlightSlot(activePlayer);
        }
        refreshSelection();
        if (state.mode == 17) {
          if (onlineChallengeItem.selected != 0 && GameClient.pendingChallenge == null) {
            GameClient.localPlayer.region = state.server;
            // Playerchoices is indexed with 0 when activePlayer is negative, so the lookup stays
            // in range.
            connectOnline(0);
          } else if (playerChoices[activePlayer < 0 ? 0 : activePlayer] < 0 && toastId == 0 && GameEngine.beginnerMode) {
            setTitle(label("In 'Beginner Mode' you can unleash special attacks easily by holding a direction and pressing BS."));
          } else if (onlineChallengeItem.selected == 0 && state.tutorialStep < 24 && (state.tutorialStep & 7) == 5 && GameClient.isConnected()) {
            // This advances only when the step is below 24 and its low three bits equal 5, for
            // example at steps 5, 13 and 21.
            state.tutorialStep++;
          }
          showArcadeIntro();
        } else if (GameClient.tournamentFlag != 0) {
          setTitle(label(GameClient.tournamentName));
        }
        boolean hasText = false;
        for (int i = 0; i < 2; i++) {
          // Control-mode buttons are shown only for a side whose choice is negative. Online, only
          // the local side gets them. Side 0 uses sprites 40 and 41, side 1 uses 42 and 43.
          if (playerChoices[i] < 0 && (GameClient.matchState == 0 || (GameClient.localPlayer.role == i))) {
            if (GameEngine.beginnerMode) {
              createMenu(40 + i * 2, localize("BEGINNER MODE"), GameEngine.greenButton, 160, 125, true, 0).phase = 0.0F;
              // The 0.45 phase staggers the second button's animation behind the first.
              createMenu(41 + i * 2, localize("NORMAL MODE"), GameEngine.redButton, 160, 155, true, 0).phase = 0.45F;
            }
            else {
              createMenu(40 + i * 2, localize("NORMAL MODE"), GameEngine.yellowButton, 160, 125, true, 0).phase = 0.0F;
              createMenu(41 + i * 2, localize("ARCADE MODE"), GameEngine.redButton, 160, 155, true, 0).phase = 0.45F;
            }
            Sprite.sprites[34].lines[0] = localize("CONTROL MODE");
            hasText = true;
          }
        }
        // The sound plays only when no control-mode prompt was raised and no arcade match has been
        // won yet.
        if (!hasText && state.arcadeWins == 0)
          playSound(1101);
        return;
      }
      case 3: {
        // Identical character and color on both sides, with neither color locked, moves side 1 to
        // the next unlocked color. It wraps with modulo: with 4 colors unlocked, color 3 becomes
        // 0.
        if (state.characters[0] == state.characters[1] && state.colors[0] == state.colors[1] && heroes[0].colorLocked == 0 && heroes[1].colorLocked == 0)
          state.colors[1] = (state.colors[1] + 1) % unlockedColors[state.characters[0]];
        if (state.mode == 1041) {
          state.levelText = String.format(localize("LEVEL %d"), Integer.valueOf(state.fighter.level));
          loadFighter(activePlayer, state.fighter, state.fighter.health);
          // With no boss stage, the color index is level / 200, capped at the last tier. Level 650
          // gives 3.
          heroes[opponentIndex].colorIndex = state.fighter.bossStage > 0 ? state.fighter.bossStage : Math.min(BattleEngine.bossColors.length - 1, state.fighter.level / 200);
          heroes[opponentIndex].colorLocked = 0;
          if (state.fighter.level > 1200) {
            state.fighter.bossFlag = 1;
          }
          if (state.fighter.bossStage > 0) {
            // The boss row is level / 20 - 1, so level 40 reads row 1. Level must be at least 20
            // whenever bossStage is positive.
            int i = state.fighter.level / 20 - 1;
            state.characters[opponentIndex] = BattleEngine.bossTable[i][0];
            // A negative AI entry in the table means a level drawn with randomRange(0, 3).
            heroes[opponentIndex].aiLevel = BattleEngine.bossTable[i][2] < 0 ? randomRange(0, 3) : BattleEngine.bossTable[i][2];
            heroes[activePlayer].health = 100.0F;
            heroes[activePlayer].maxHealth = 100.0F;
            heroes[activePlayer].power = 100.0F;
            heroes[activePlayer].knockedOut = false;
            state.fighter.health = 100;
          } else {
            if (state.fighter.randomChance > 0.0F) {
              // Draws again until the character is unlocked and differs from the current opponent.
              // The loop only ends if at least one such character exists.
              int ch = randomRange(0, 10);
              while (!isUnlocked(ch) || ch == state.characters[opponentIndex])
                ch = randomRange(0, 10);
              state.characters[opponentIndex] = ch;
              heroes[opponentIndex].aiLevel = randomRange(0, 3);
            }
            if (heroes[opponentIndex].colorIndex == 0) {
              // An opponent with color index 0 gets the last color counted for its palette.
              state.colors[opponentIndex] = countColors(colorPalettes[state.characters[opponentIndex]], 1) - 1;
            }
          }
          state.fighter.saveState = 1;
          state.fightTimer = 0.0F;
          saveGame();
        }
        for (int side = 0; side < 2; ++side) {
          // Palettes are recomputed only after every color change above, so the sprites below use
          // the final colors.
          heroes[side].palette = paletteFor(side, heroes[side].colorIndex);
        }
        if (state.mode == 1041 && state.fighter.level > 1200 && opponentIndex >= 0) {
          // spread random stat points over the six stats of the opponent
          for (int i = 0, capacity = 150; i < 6; ++i) {
            // Each of the six stats takes at most what remains of a 150-point budget. Draws of 80
            // and 50 leave 20 for the third stat.
            int pave = Math.min(capacity, randomRange(0, 90));
            statPoints[i] = pave;
            // After the third stat the budget is not reduced. It restarts at randomRange(0, 2) *
            // 60 for the last three.
            if (i == 2) {
              capacity = randomRange(0, 2) * 60;
            } else {
              capacity -= pave;
            }
            if (capacity < 0) {
              capacity = 0;
            }
          }
          applyStats(state.profiles[opponentIndex], statPoints, 0);
          // This gives side 0 palette 5120 and side 1 palette 5376.
          heroes[opponentIndex].palette = opponentIndex * 256 + 5120;
        }
        Sprite.define(0, 0, 0, 128, 128, 320, 240, 0, (state.mode == 17 && state.characters[opponentIndex] == 8 || state.mode == 1041 && state.fighter.bossStage > 0) ? 0 : 2048);
        Sprite.script(0, "(Q)170 (SetAlpha(-0.05) Q)20 ...");
        String basename = characterPrefixes[state.characters[0]];
        Sprite.loadTexture(basename + "_vs", 10 + state.characters[0]);
        Sprite.define(10 + state.characters[0], 0, 0, 1024, 1024, 256, 256, 0, heroes[0].palette).profile = state.profiles[0];
        basename = characterPrefixes[state.characters[1]];
        Sprite.loadTexture(basename + "_vs", 10 + state.characters[1]);
        Sprite.define(20 + state.characters[1], 0, 0, 1024, 1024, 256, 256, 4, heroes[1].palette).profile = state.profiles[1];
        Sprite.loadTexture("bgsel", 0);
        Sprite.define(31, 0, 0, 256, 96, 200, 100, 3, 0);
        Sprite.script(31, "X160 Y0 O-120 Ss5 SetFont(arial) (O+7.4 Q)20 ( Q)130 (O-10 Q)30 ...");
        // These modes keep an already chosen stage and pick a random one only when none is set.
        // Modes with bit 0x10 use the opponent's home stage plus one.
        if (state.mode == 16400 || state.mode == 24576 || state.mode == 10 || GameClient.matchState > 0 || state.mode == 32) {
          if (state.stage == 0)
            state.stage = randomRange(1, 8);
        } else if ((state.mode & 0x10) != 0 && opponentIndex >= 0)
          state.stage = Progress.homeStages[state.characters[opponentIndex]] + 1;
        else if (state.mode == 512)
          state.stage = 2;
        // Stage previews are 256x96 tiles, four to a row. Id 6 reads from x 512, y 96.
        // backgroundTiles must cover every stage value.
        final int backgroundId = hintOrder[state.stage];
        Sprite.sprites[31].frames[0].left = (backgroundId & 3) * 256;
        Sprite.sprites[31].frames[0].top = (backgroundId / 4) * 96;
        Sprite.sprites[31].caption = null;
        Sprite.sprites[31].offsetX = 0.0F;
        Sprite.sprites[31].offsetY = 0.0F;
        Sprite.script(10 + state.characters[0], "N0 X0 Y0 A" + (vsPositions[state.characters[0]][0] - 170) + " Y" + vsPositions[state.characters[0]][1] + "(Q)10 (A+12 Q)15 (A+0.1 Q)50 %load=1 (A+0.05 Q)85 (A+18 Q)30 ...").lifeMode = 2;
        Sprite.script(20 + state.characters[1], "N1 X0 Y0 A" + (vsPositions[state.characters[1]][0] - 170) + " Y" + vsPositions[state.characters[1]][1] + "(Q)10 (A+12 Q)15 (A+0.1 Q)50 %load=1 (A+0.05 Q)85 (A+18 Q)30 ...").lifeMode = 2;
        Sprite.tint(5, (float[]) null);
        Sprite.script(5, "SetAlpha(1) (Q)4 #17 ( SetAlpha(-0.04) Q)25 SetAlpha(0) ... ");
        int fontSize = GameClient.matchState > 0 ? 9 : 12;
        String fontName = (GameClient.matchState > 0 || (state.mode & 0x1000) != 0 || state.mode == 1041) ? "clrfnt" : "red";
        Sprite.createText(35, 0, 0);
        Sprite.createText(36, 4, 0);
        if (state.mode == 17 || state.mode == 10)
          Sprite.script(35, "N0 Y8 X0 A-175 SetFontColor(FF2020FF) SetFont(" + fontName + ") Sx" + fontSize + " ( A+10 Q)20 (A+0.05Q)20 #" + (state.characters[0] + 1000) + "(A+0.05Q)50 #1207 (A+0.05Q)40 #" + (state.characters[1] + 1000) + " (A+0.05Q)40 ( SetAlpha(-0.1) Q)10 ...");
        else
          Sprite.script(35, "N0 Y8 X0 A-175 SetFontColor(FF2020FF) SetFont(" + fontName + ") Sx" + fontSize + " ( A+10 Q)20 (A+0.05Q)150 ( SetAlpha(-0.1) Q)10 ...");
        Sprite.script(36, "N1 Y8 X0 A-175 SetFontColor(FFFF2020) SetFont(" + fontName + ") Sx" + fontSize + " ( A+10 Q)20 (A+0.05Q)150 ( SetAlpha(-0.1) Q)10 ...");
        String leftName = charNames[state.characters[0]], rightName = charNames[state.characters[1]];
        if ((state.mode & 0x1000) != 0) {
          applyStyle(Sprite.sprites[35].style, GameEngine.outlineStyle);
          applyStyle(Sprite.sprites[36].style, GameEngine.outlineStyle);
          leftName = TrainingHud.leftName;
          rightName = TrainingHud.rightName;
        } else if (state.mode == 1041) {
          if (activePlayer == 0) {
            leftName = state.fighter.name;
            rightName = "?????";
          } else {
            leftName = "?????";
            rightName = state.fighter.name;
          }
        } else if (GameClient.matchState > 0) {
          applyStyle(Sprite.sprites[35].style, GameEngine.outlineStyle);
          applyStyle(Sprite.sprites[36].style, GameEngine.outlineStyle);
          // Side 0 or 1 means the local player is fighting and sits on that side. Any other side
          // labels the two slots with the host and guest names.
          if (GameClient.localPlayer.role == 0) {
            leftName = GameClient.localPlayer.name;
            rightName = GameClient.remotePlayer.name;
          } else if (GameClient.localPlayer.role == 1) {
            leftName = GameClient.remotePlayer.name;
            rightName = GameClient.localPlayer.name;
          } else {
            leftName = GameClient.player0.name;
            rightName = GameClient.player1.name;
          }
          TrainingHud.setNames(leftName, rightName);
        } else {
          TrainingHud.setNames(leftName, rightName);
        }
        Sprite.sprites[35].caption = leftName;
        Sprite.sprites[36].caption = rightName;
        Sprite.loadTexture("menus", 0);
        Sprite.define(34, 4, 4, 320, 265, 30, 27, 3, 0);
        Sprite.script(34, "X160 Y120 Sx0 Sy0 ( Sx+5 Sy+5 Q)10 (Sx+0.1 Sy+0.1 Q)120 SetAlpha(1) (Sx+0.1 Sy+0.1 SetAlpha(-0.05) Q)20 ...");
        hideSprite(40, false);
        hideSprite(41, false);
        hideSprite(42, false);
        hideSprite(43, false);
        Sprite.script(40, "X0 SetFont(game) A-160 Y191 (A+10 IX+17Y+8PT0Q)16 (IX+17Y+8PT0Q)124 (A-16 IX+17Y+8PT0Q)10 ...").phase = 0.0F;
        Sprite.script(41, "X0 SetFont(game) A-160 Y215 (A+10 IX+17Y+8PT0Q)16 (IX+17Y+8PT0Q)124 (A-16 IX+17Y+8PT0Q)10 ...").phase = 0.0F;
        Sprite.script(42, "X0 SetFont(game) A-160 Y191 (A+10 IX+17Y+8PT0Q)16 (IX+17Y+8PT0Q)124 (A-16 IX+17Y+8PT0Q)10 ...").phase = 0.0F;
        Sprite.script(43, "X0 SetFont(game) A-160 Y215 (A+10 IX+17Y+8PT0Q)16 (IX+17Y+8PT0Q)124 (A-16 IX+17Y+8PT0Q)10 ...").phase = 0.0F;
        introShown = false;
        Progress.reset();
        loadMatchAssets(state.characters[0], state.characters[1], false);
        mainMenu.title = null;
        activeMenu = mainMenu;
        screenState = 3;
        // Mode 24576 goes on to the training-options screen, 8. Every other mode leaves the menus
        // for the match.
        nextScreen = state.mode == 24576 ? 8 : 0;
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        actionId = 10 + state.characters[0];
        // Unless mode bit 0x2 is set, focus returns to side 0 for the next screen.
        if ((state.mode & 0x2) == 0)
          focusSide = 0;
        return;
      }
      case 4: {
        // Clamps the winner to 0 or 1, because it indexes the two-entry arrays below.
        state.winner &= 1;
        final int player = state.characters[state.winner];
        final int opponent = state.characters[state.winner ^ 1];
        // hero is the loser; its rage picks the quote.
        Hero hero = heroes[state.winner & 1 ^ 1];
        Sprite.tint(11, (float[]) null);
        setBackground(false, 2304);
        Sprite.loadTexture("menus", 0);
        String basename = characterPrefixes[player];
        Sprite.loadTexture(basename + "_vs", 10 + player);
        Sprite.define(2, 0, 0, 1024, 1024, 320, 320, 3, heroes[state.winner].palette).profile = state.profiles[state.winner];
        Sprite frame = Sprite.sprites[2];
        frame.allocFrames(4);
        for (int i = 0; i < 4; i++) {
          frame.frames[i].left = winnerFrames[player][i][0];
          frame.frames[i].top = winnerFrames[player][i][1];
          frame.frames[i].right = winnerFrames[player][i][2];
          frame.frames[i].bottom = winnerFrames[player][i][3];
        }
        Sprite.tint(9, color(0.0F, 0.0F, 0.0F, 0.5F));
        Sprite banner = Sprite.createText(10, 19, 0);
        banner.bounds.left = 5.0F;
        banner.bounds.right = 310.0F;
        banner.bounds.bottom = 20.0F;
        Sprite.createText(3, 1, 0);
        Sprite.sprites[3].lines[0] = localize("WINNER");
        Sprite.createText(5, 0, 0);
        Sprite.sprites[5].lines[0] = winnerName();
        String provided = heroes[state.winner].signature;
        if (state.mode == 6 && provided != null && provided.length() > 3) {
          int hash = customQuotesItem.selected;
        }
        String quote = null;
        if (quoteSet > 0) {
          // Quotes are indexed quoteSet + player * 10 + opponent. With quoteSet 1, player 2 and
          // opponent 5, the index is 26.
          String entry = winQuotes[quoteSet + player * 10 + opponent];
          if (entry != null) {
            // Text before '(' is the normal quote. Text inside the parentheses is used when the
            // loser's rage is 63. Without a '(' the substring calls throw.
            int quoteterm = entry.indexOf('(');
            if (hero.rage == 63) {
              quoteterm++;
              quote = entry.substring(quoteterm, entry.indexOf(')'));
            }
            else
              quote = entry.substring(0, quoteterm);
          }
        }
        if (quote == null) {
          final StringList quotes = quoteTable.tables[player];
          // The fallback starts with the first line. Each line has a 3-character prefix that the
          // substring skips.
          quote = quotes.items[0].substring(3);
          for (int i = 0; i < quotes.count; i++) {
            char power = quotes.items[i].charAt(0);
            char rage = quotes.items[i].charAt(1);
            // Prefix character 0 is '*' or the opponent as a digit, so opponent indices must stay
            // single digits. Character 1 is '!' for rage 63, ' ' for any other rage, or '*' for
            // both. The last matching line wins.
            if ((power == '*' || power == 48 + opponent) && (rage == '!' && hero.rage == 63 || rage == ' ' && hero.rage != 63 || rage == '*'))
              quote = quotes.items[i].substring(3);
          }
        }
        Sprite.sprites[10].lines[0] = quote;
        int sfxIndex = (state.mode == 6) ? player + 1300 : 1113;
        Sprite.script(11, "SetAlpha(1) ( SetAlpha(-0.1) Q)10 ... ");
        Sprite.script(2, "X160 Y120 Ss52 (Ss+0.025 P0Q)30 Ss52 (Ss+0.025 P1Q)30 Ss52 (Ss+0.025 P2Q)30 Ss8 (Ss+1 P3Q)8 #" + sfxIndex + " (Ss+0.025 P3Q)150 T1=600 :L1 (IP3Q)1 If !state(1) >>L2 T1-1 If T1> 0 >>L1 :L2 SetAlpha(1) (SetAlpha(-0.025) Ss+0.6 P3Q)40 (Q)40 ...").lifeMode = 2;
        Sprite.script(3, "SetFont(red) SetFontColor(FF0000FF) Y0 Y-25 (Q)90 (O+3 PT0 Q)10 (PT0Q)180 T1=600 :L1 (PT0Q)1 If !state(1) >>L2 T1-1 If T1> 0 >>L1 :L2 (O-3 PT0Q)10 ...").lifeMode = 2;
        Sprite.script(5, "SetFont(clrfnt) X160 Y145 SetAlpha(0) (Q)90 Ss8 (SetAlpha(+0.05) PT0 Q)20 T1=600 :L1 (PT0Q)1 If T1= 0 >>L2 If !state(1) >>L2 T1-1 If T1> 0 >>L1 :L2 (PT0Q)170 ( SetAlpha(-0.1) PT0Q)10 ...").lifeMode = 2;
        Sprite.script(9, "Y240 (Q)90 (O-2.1 Q)20 (Q)170 (O+4.2 Q)10 ...");
        Sprite.script(10, "SetFont(clrfnt) SetFontColor(FFFFFFFF) Sx10 X5 Y240 (Q)90 ( O-1.6 PT0Q)20 (PT0Q)170 (O+3.2 PT0Q)10 ...");
        trackEvent(null, 11, 0);
        trackEvent(null, 12, 0);
        mainMenu.title = null;
        activeMenu = mainMenu;
        screenState = 4;
        switch (state.mode) {
          case 6: {
            if (GameClient.roomMode == 0) {
              Sprite.sprites[2].lifeMode = 1;
              Sprite.sprites[3].lifeMode = 1;
              Sprite.sprites[5].lifeMode = 1;
            }
            // Only a seated local player's character gets the win counted.
            if (GameClient.localPlayer.role >= 0) {
              state.playCounts[state.characters[GameClient.localPlayer.role]]++;
            }
            recordOnlineResult();
            nextScreen = (GameClient.roomMode == 0 || GameClient.replayMode) ? 22 : 36;
            break;
          }
          case 10:
          case 16400: {
            nextScreen = 2;
            break;
          }
          case 17: {
            if (state.winner == (opponentIndex ^ 1)) {
              nextScreen = 18;
              // arcadeWins has one bit per beaten opponent character, so the bit count is the
              // number of wins.
              state.arcadeWins |= 1 << opponent;
              int numberwins = countBits(state.arcadeWins);
              if (numberwins == 2) {
                state.playCounts[state.characters[activePlayer]]++;
              }
              // A run ends after 5 wins in demo or trial builds and 9 otherwise. It then goes to
              // the ending screen, 5.
              int maxwins = (GameEngine.demoMode || GameEngine.trialMode) ? 5 : 9;
              // Full builds also save after every third win.
              if (!GameEngine.demoMode && !GameEngine.trialMode && numberwins % 3 == 0) {
                saveGame();
              }
              // the last win clears the arcade: its ending, then the clear on screen 18
              isWin = numberwins >= maxwins;
              if (numberwins >= maxwins) {
                nextScreen = 5;
              } else {
                nextScreen = isWin ? 18 : 2;
              }
              if (isWin || bossMode) break;
              saveGame();
            } else {
              // A loss goes to the continue screen, 21, except in boss mode, which returns to
              // selection.
              nextScreen = bossMode ? 2 : 21;
            }
            break;
          }
          case 512: {
            // a lesson done: back to the course list, where the next course is open
            nextScreen = 19;
            break;
          }
          case 1041: {
            // a journey fight: its rewards after a win, the continue offer after a loss
            nextScreen = 21;
            break;
          }
          case 24576: {
            // a combo challenge done: back to the fighter's combos, the next one selected
            // (comboCount), or ALL CLEAR once every combo there is done (isWin)
            nextScreen = isWin ? 18 : 28;
            break;
          }
          default: {
            nextScreen = (endingCharacter >= 0) ? 20 : 1;
            break;
          }
        }
        actionId = 5;
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        return;
      }
      case 5: {
        if (!isWin) {
          Sprite.loadTexture("alp_win", 1000);
          Sprite.define(2, 0, 0, 1024, 768, 320, 240, 3, 0);
        } else {
          Sprite.destroy(0);
          Sprite.loadTexture("alp_beaten", 1000);
          Sprite.define(2, 0, 0, 1024, 512, 320, 240, 3, 0);
        }
        Sprite.tint(11, GameEngine.fadeColor);
        Sprite.tint(9, color(0.0F, 0.0F, 0.0F, 0.5F));
        Sprite scroller = Sprite.createText(10, 19, 0);
        scroller.bounds.left = 5.0F;
        scroller.bounds.right = 310.0F;
        scroller.bounds.bottom = 20.0F;
        StringList input = (!isWin ? ((GameEngine.demoMode || GameEngine.trialMode) ? endingDemo : endingNormal) : endingBeaten);
        // Each ending line shows for 200 ticks and the last for 400, so the fade starts after
        // count * 200. Three lines start it at tick 600.
        int initialTime = input.count * 200;
        String dur = "SetFont(clrfnt) SetFontColor(FFFFFFFF) Sx10 X5 Y240 (Q)80 (O-1.6 PT0Q)20";
        for (int i = 0; i < input.count; i++) {
          Sprite.sprites[10].lines[i] = input.items[i];
          dur += "(PT" + i + (i == input.count - 1 ? "Q)400" : "Q)200");
        }
        dur += " ...";
        Sprite.script(11, "SetAlpha(0) (Q)" + initialTime + " ( SetAlpha(+0.01) Q)150 ... ");
        Sprite.script(2, "X160 Y120 Ss16 SetAlpha(0) (SetAlpha(+0.01) Ss+0.002 Q)100 (Ss+0.002 Q)" + (initialTime + 10) + " ...");
        Sprite.script(9, "Y240 (Q)80 (O-2.1 Q)20 (Q)" + (initialTime + 10) + " ...");
        Sprite.script(10, dur);
        actionId = 11;
        screenState = 5;
        // The demo ending leads to screen 18, the beaten ending to 6, and the normal ending back
        // to 2.
        nextScreen = input == endingDemo ? 18 : (input == endingBeaten) ? 6 : 2;
        mainMenu.title = null;
        activeMenu = mainMenu;
        return;
      }
      case 6: {
        int ingame = endingCharacter >= 0 ? endingCharacter : (state.characters[state.winner & 1]);
        int sprcol = heroes[state.winner & 1].palette;
        if (endingCharacter >= 0) {
          state.winner = 0;
          // With a forced ending character, the color comes from that side's select sprite. Those
          // sprites were built in case 2 as 10 + character or 20 + character.
          sprcol = Sprite.sprites[focusSide * 10 + 10 + state.characters[0]].drawMode;
        }
        Sprite.loadTexture(characterPrefixes[ingame] + "_end", 1000);
        Sprite.tint(11, GameEngine.fadeColor);
        Sprite end = Sprite.define(2, 0, 0, 1024, 512, 320, 240, 3, sprcol);
        end.profile = state.profiles[state.winner & 1];
        end.allocFrames(2);
        end.setFrame(0, 0, 0, 1024, 512);
        end.setFrame(1, 0, 512, 1024, 512);
        Sprite.tint(9, color(0.0F, 0.0F, 0.0F, 0.7F));
        Sprite end2 = Sprite.createText(10, 19, 0);
        end2.bounds.left = 5.0F;
        end2.bounds.right = 310.0F;
        end2.bounds.bottom = 36.0F;
        int entries = endingTable.tables[ingame].count;
        String duration = "SetFont(tutorial) SetFontColor(FFFFFFFF) Sx10 X5 Y240 (Q)60 (O-5 PT0Q)10";
        int wait1 = 0, wait2 = 0, wait3 = 0;
        // lines starting with '0' belong to the first picture, others to the second
        for (int i = 0; i < entries; i++) {
          // The first character of each line picks the picture: '0' holds the first frame, any
          // other digit the second.
          int delay = endingTable.tables[ingame].items[i].charAt(0) - 48;
          String text = endingTable.tables[ingame].items[i].substring(1);
          Sprite.sprites[10].lines[i] = text;
          // Each line shows for at least 200 ticks, or 5 per character if longer. A 60-character
          // line stays 300 ticks.
          int delta = Math.max(200, text.length() * 5);
          wait1 += delta;
          if (delay == 0) {
            wait3 += delta;
          } else {
            wait2 += delta;
          }
          duration += " (PT" + i + "Q)" + (delta + (i == entries - 1 ? 100 : 0));
        }
        duration += " ...";
        Sprite.script(11, "SetAlpha(0) (Q)100 (If state(2) >!L1 Q)" + (wait1 - 30) + " ( SetAlpha(+0.01) Q)100 ... :L1 ( SetAlpha(+0.05) Q)20 ... ");
        wait1 += 100;
        Sprite.script(9, "Y240 (Q)60 (O-6.1 Q)10 (Q)" + wait1 + " ...");
        wait3 += 50;
        wait2 += 100;
        // Frame 0 is held for wait3 + 10 ticks after its 10-tick fade-in. Frame 1 is then held for
        // wait2.
        Sprite.script(2, "X160 Y120 Ss16 SetAlpha(0) (SetAlpha(+0.1) Ss+0.001 P0Q)10 (Ss+0.0015 P0Q)" + (wait3 + 20 - 10) + " (Ss+0.003 P1Q)" + wait2 + " ...");
        Sprite.script(10, duration);
        state.roundCount = 0;
        state.hitCount = 0;
        playMusic(7);
        if (difficultyItem.selected > 0) {
          trackEvent(null, 2, ingame);
        }
        actionId = 11;
        screenState = 6;
        // The forced ending plays once. Clearing it sends later wins through the normal path.
        if (endingCharacter >= 0) {
          nextScreen = 20;
          endingCharacter = -1;
        } else {
          nextScreen = 18;
        }
        mainMenu.title = null;
        activeMenu = mainMenu;
        return;
      }
      case 7:
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        gamepadSetupItem.value = label(GameEngine.controllerLabel + " Setup...");
        secretItem.selected = state.secretLevel;
        volumeItem.first = 4;
        state.mode = 0;
        activeMenu = gameOptionsMenu;
        setBackground(false, 0);
        applyVolume(state.musicVolume);
        break;
      case 8:
        focusSide = activePlayer >= 0 ? activePlayer : focusSide;
        fighter1Button.selected = colorIndex[state.characters[0]];
        fighter2Button.selected = colorIndex[state.characters[1]];
        activeMenu = trainingMenu;
        if (state.mode == 24576) {
          trainingMenu.title = label("COMBO OPTIONS");
          if (allColorsUnlocked) {
            trainingMenu.setItems(8, replayMenuItems, replayMenuItems.length);
            heroes[focusSide].controlMode = 5;
          } else {
            trainingMenu.setItems(8, comboMenuItems, comboMenuItems.length);
            applyControlMode(heroes[focusSide], true);
            // a combo recorded from here is saved after the fighter's saved ones
            lastReplayIndex = countCombos(state.characters[activePlayer]);
          }
          activeMenu.reset();
        } else {
          trainingMenu.title = label("TRAINING OPTIONS");
          trainingMenu.setItems(8, fightMenuItems, fightMenuItems.length);
          controlModeItem.options = GameEngine.beginnerMode ? beginnerModeLabels : controlModeLabels;
          controlModeItem.value = GameEngine.beginnerMode ? label("Beginner Mode") : label("Control Mode");
          stageChoice.selected = state.stage;
          applyControlMode(heroes[focusSide], false);
        }
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        setBackground(false, 3328);
        break;
      case 9:
        // back from the lists returns to the menu that opened them (pause, training, combos)
        if (screenState != 10)
          commandListMenu.backScreen = screenState;
        activeMenu = commandListMenu;
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        setBackground(false, 0);
        applyVolume(state.musicVolume);
        break;
      case 10: {
        Sprite.destroy(0);
        activeMenu = mainMenu;
        final int page = pageOffset;
        int currentMove;
        if (activePlayer >= 0) {
          currentMove = heroes[activePlayer].controlMode;
        } else {
          currentMove = heroes[0].controlMode;
        }
        int basicoffset = 0;
        // Page 0 is the basic list at offset 0. With control mode 2 and page 3, the offset is (1 *
        // 10 + 2) = 12, giving 96 + 12 * 96 = 1248.
        if (page != 0) {
          if (currentMove <= 1) {
            basicoffset = 0;
          } else {
            --currentMove;
            basicoffset = currentMove * 10 + (page - 1);
          }
          basicoffset = 96 + basicoffset * 96;
        }
        gridX = basicoffset;
        gridY = 0;
        // Rows hold three entries. A null in the first column ends the list, so every block needs
        // one.
        while (moveTexts[gridX + gridY * 3] != null)
          ++gridY;
        mainMenu.reset();
        mainMenu.title = (page == 0) ? label("BASIC COMMANDS") : label(charNames[page - 1]);
        mainMenu.left = 25;
        mainMenu.top = 25;
        mainMenu.width = 270;
        mainMenu.height = 170;
        mainMenu.rowHeight = 30.0F;
        mainMenu.selectedIndex = 0;
        // Rows are 31 pixels with spacing. Eight rows in a 170-pixel view give a scroll range of
        // 78.
        mainMenu.maxScroll = (mainMenu.rowHeight + 1.0F) * gridY - mainMenu.height;
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        setBackground(true, 0);
        break;
      }
      // Falls through into screen 11 on purpose. Screen 14 shares the online setup and only clears
      // the choices first.
      case 14:
        playerChoices[0] = 0;
        playerChoices[1] = 0;
      case 11:
        GameClient.localPlayer.region = state.server;
        setBackground(false, 2048);
        layoutSoftKeys(GameEngine.beginnerMode ? 120 : 140, GameClient.roomMode, 100);
        if (nextScreen == 14) {
          activeMenu = lobbyMenu;
          // READY is offered only without a notice, and only when the subtitle holds the remote
          // player's tag or the room mode is 1.
          if (GameClient.tournamentFlag == 0 && (currentSubtitle.contains(GameClient.remotePlayer.tag) || GameClient.roomMode == 1)) {
            setSoftKey(1, localize("READY"), GameEngine.greenButton, 1);
            readyCountdown = -1;
          }
          setSoftKey(2, localize("CANCEL"), GameEngine.redButton, 2);
          setSoftKey(3, localize("OPTIONS"), GameEngine.blueButton, 4);
        } else {
          activeMenu = backMenu;
          activeMenu.scrollY = 0.0F;
          GameClient.localPlayer.flags = 0;
          setSoftKey(1, localize("QUICK MATCH"), GameEngine.redButton, 3);
          setSoftKey(2, regionOptions[GameClient.localPlayer.region].name.toUpperCase(), GameEngine.cycleColors[GameClient.localPlayer.region], 6);
          setSoftKey(3, localize("OPTIONS"), GameEngine.blueButton, 4);
          currentHint = "";
          GameClient.searchText = "";
          activeMenu.title = null;
          activeMenu.selectedIndex = 0;
          activeMenu.reset();
          activeMenu.setItems(11, emptyItems, 0);
          GameClient.matchState = 0;
          GameClient.remotePlayer.address = null;
          playerChoices[0] = 0;
          playerChoices[1] = 0;
          // Only one prompt is raised, in this order: replay upload, then new password, then
          // opening the lobby. The client is suspended while a prompt is up.
          if (lastReplay != null) {
            GameClient.resetMatch();
            startDialog(localize("Do you want to upload this match\rto 'Replay Channel'?"), 1700, 1, 0);
          } else if (loginMode != 0) {
            GameClient.resetMatch();
            startTextEntry(localize("ENTER YOUR NEW PASSWORD:"), "", 8, 15);
          } else {
            connectOnline(GameClient.roomMode);
          }
          focusSide = activePlayer >= 0 ? activePlayer : focusSide;
          opponentIndex = -1;
        }
        break;
      case 12:
        setBackground(true, 0);
        if (!GameEngine.beginnerMode) {
          // The chosen controller mapping is applied before the setup menu opens, so the menu
          // reflects it.
          GameEngine.keyboardSlots[GameEngine.activeSlot] = controlMenuItems[1].selected;
          refreshSlotLabels();
          activeMenu = controllerSetupMenu;
        } else {
          activeMenu = gamepadSetupMenu;
          // the touch pad's rows show its current type, sizes and opacity
          refreshPadSettings();
        }
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        state.inputCaptured = false;
        state.inputDirty = true;
        break;
      case 13: {
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        activeMenu = pauseMenu;
        statusItem.selected = state.server;
        int index = 0;
        pauseMenuItems[index++] = continueItem;
        if ((state.mode & 0x1000) != 0) {
          if (GameEngine.allowRetire) {
            pauseMenuItems[index++] = likeMatchItem;
            likeMatchItem.first = 0;
          }
          pauseMenuItems[index++] = restartItem;
          pauseMenuItems[index++] = playbackSpeedItem;
          // Playback speed and selection are reset only when the pause comes from a non-zero
          // screen.
          if (screenState != 0) {
            playbackSpeedItem.selected = 0;
            pauseMenu.selectedIndex = 0;
          }
          pauseMenuItems[index++] = stageChoice;
        } else {
          pauseMenuItems[index++] = gamepadSetupItem;
          pauseMenuItems[index++] = commandListItem;
        }
        if (state.mode == 17 && GameClient.isConnected()) {
          pauseMenuItems[index++] = onlineChallengeItem;
          pauseMenuItems[index++] = statusItem;
        } else if (state.mode == 512)
          pauseMenuItems[index++] = selectCourseItem;
        if (state.mode == 1041 && (state.fighter.diff(state.fighter.savePoint) > 5 || state.fighter.bossStage > 0 && state.fighter.bossFlag != 0)) {
          saveAndExitItem.caption = String.format(localize("%d Medals"), Integer.valueOf(2500));
          pauseMenuItems[index++] = saveAndExitItem;
          // With bossFlag set here, the list ends after the medal item. No exit or quit entry is
          // added and the volume is not reapplied.
          if (state.fighter.bossStage > 0 || state.fighter.level > 1200) {
            if (state.fighter.bossFlag != 0) {
              pauseMenu.setItems(13, pauseMenuItems, index);
              break;
            }
          }
        }
        if ((state.mode & 0x1000) != 0) {
          pauseMenuItems[index++] = backItem;
          returnScreen = 15;
        } else {
          pauseMenuItems[index++] = backToMainMenuItem;
        }
        pauseMenu.setItems(13, pauseMenuItems, index);
        applyVolume(state.musicVolume);
        break;
      }
      case 15: {
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        activeMenu = netplayMenu;
        if (GameEngine.restricted) {
          for (int i = 0; i < netplayItems.length; i++)
            netplayItems[i].caption = null;
        }
        // The first five netplay entries are fixed; optional ones are appended after them.
        netplayMenu.itemCount = 5;
        // the fight log (-11: screen 28), where the matches played are kept
        netplayItems[netplayMenu.itemCount++] = fightLogItem;
        if (GameEngine.hasKeyboard) {
          netplayItems[netplayMenu.itemCount++] = regionChoice;
        }
        systemChoice.first = GameEngine.hasFeature("M") ? 3 : 2;
        // The default mode is the highest allowed value: 3 with feature "M", 2 without.
        systemChoice.visibleCount = systemChoice.first;
        if (GameEngine.hasKeyboard) {
          netplayItems[netplayMenu.itemCount++] = systemChoice;
        }
        netplayItems[netplayMenu.itemCount++] = fighterTagItem;
        netplayItems[netplayMenu.itemCount++] = backItem;
        if (hasEmail && email.length() == 0 && !GameEngine.offline) {
          netplayItems[netplayMenu.itemCount++] = emailButton;
          emailButton.caption = localize("Win 500 Medals!");
        }
        if (dataReady) {
          saveGame();
          dataReady = false;
        }
        netplayMenu.setItems(15, netplayItems, netplayMenu.itemCount);
        state.mode = 0;
        statusItem.selected = state.server;
        setBackground(true, 2048);
        applyVolume(state.musicVolume);
        loadStoreCatalog();
        break;
      }
      case 16:
        saveGame();
        quitGame();
        break;
      case 17: {
        mainMenu.title = null;
        activeMenu = mainMenu;
        screenState = 17;
        nextScreen = -1;
        Sprite.loadTexture(background, 0);
        Sprite.define(0, 0, 0, 768, 512, 320, 240, 0, 0);
        Sprite.script(0, "SetAlpha(1) :L1 Q If state(1) >>L1 ( SetAlpha(-0.05) Q)20 ...");
        actionId = 0;
        return;
      }
      case 18: {
        final int player1 = state.characters[activePlayer & 1];
        int ownerImage = -1;
        String endText;
        if (isWin) {
          int wins = 0;
          if (difficultyItem.selected > 0 && state.mode == 17 && !GameEngine.demoMode && !bossMode) {
            // clearedMask keeps one bit per character cleared, so wins counts the distinct
            // characters cleared.
            state.clearedMask |= 1 << player1;
            wins = countBits(state.clearedMask);
            // Clearing on the last difficulty also sets the character's bit in allClearMask.
            if (difficultyItem.selected == difficultyNames.length - 1) {
              state.allClearMask |= 1 << player1;
              postEvent(50, achievements);
            }
          }
          if (state.mode == 1041) {
            Progress.addExperience(20.0F);
            Progress.addHeroExperience(heroes[activePlayer], (float) (heroes[activePlayer ^ 1].colorIndex * 10));
            state.fighter.bossStage = 0;
            state.fighter.saveState = 0;
            endText = localize("Color-Edit Mode Unlocked!");
            if (!Product.colorEdit.purchased)
              setOwned(Product.colorEdit, true);
          } else if (allColorsUnlocked) {
            endText = localize("All Colors Unlocked!");
            unlockedColors[player1] = countColors(colorPalettes[player1], 1);
          } else if (wins >= 7 && !isUnlocked(8)) {
            unlockedCharacters[8] = 1;
            endText = localize("Alperen Unlocked!");
            ownerImage = 8;
            trackEvent(null, 4, 8);
          } else if (!GameEngine.demoMode && !bossMode && state.mode == 17 && difficultyItem.selected > 0 && charUnlocks[player1] >= 0 && (unlockedCharacters[charUnlocks[player1]]) == 0) {
            ownerImage = charUnlocks[player1];
            unlockedCharacters[ownerImage] = 1;
            endText = localize("%s Unlocked!", unlockKeys[ownerImage]);
            endText = endText.replace("%s", charNames[ownerImage]);
          } else if (state.allClearMask != 1023) {
            if (wins > 0 && unlockedColors[player1] < countColors(colorPalettes[player1], 1)) {
              ++unlockedColors[player1];
              int colorNumber = unlockedColors[player1];
              // With 3 colors unlocked, this raises the count to 4, shows "Color4" and applies
              // colorPalettes[player][3].
              endText = localize("%s Color%d Unlocked!").replace("%s", charNames[player1]).replace("%d", String.valueOf(colorNumber));
              heroes[activePlayer & 1].palette = colorPalettes[player1][colorNumber - 1];
            } else if (bossMode) {
              endText = localize("You are the BOSS!");
            } else {
              if (!GameEngine.demoMode && state.mode == 17 && (difficultyItem.selected < 1)) {
                endText = localize("Try 'Normal' or Higher Difficulty!");
              } else {
                endText = "";
              }
            }
          } else {
            endText = localize("Color-Edit Mode Unlocked!");
            if (!Product.colorEdit.purchased)
              setOwned(Product.colorEdit, true);
          }
        } else {
          endText = "";
        }
        // Saves progress only when a character was unlocked.
        if (ownerImage >= 0)
          saveConfig();
        boolean includeUnlockMessage = isWin || state.mode == 1041;
        setBackground(false, 0xd00);
        Sprite.tint(5, (float[]) null);
        Sprite.script(5, "SetAlpha(1) ( SetAlpha(-0.05) Q)20 ... ");
        Sprite.createText(49, 3, 0);
        Sprite.script(49, "SetFont(" + ((state.mode == 1041) ? "clrfnt" : "red") + ") SetColor(FFFFFFFF) SetFontColor(FF0000FF) SetAlpha(0) Sx1 (SetAlpha(+0.09) Sx+3 PT0Q)10 #1114 (Sx+0.01 PT0Q)" + (includeUnlockMessage ? 250 : 200) + " (SetAlpha(-0.05) Sx+1 PT0Q)20 ...").lines[0] = "GAME\rOVER";
        Sprite.createText(50, 1, 0);
        Sprite.script(50, "SetFont(arial) Y8 Sx5 :L1 Y-5 SetAlpha(0) (Q)" + (includeUnlockMessage ? "60" : "30") + (endText != null && endText.length() > 0 ? " #28" : " ") + " (SetAlpha(+0.1) PT0Q)10 (PT0Q)" + (includeUnlockMessage ? 180 : 160) + " ...").lines[0] = endText;
        if (includeUnlockMessage) {
          // A lost run in mode 1041 shows the score over 20 with two decimals. A score of 2430
          // shows "LEVEL 121.50".
          Sprite.sprites[49].lines[0] = isWin ? (allColorsUnlocked ? localize("ALL\rCLEAR") : localize("GAME\rCLEAR")) : (state.mode != 1041 ? localize("GAME\rOVER") : new StringBuilder(String.valueOf(localize("LEVEL"))).append(String.format(" %.2f", Float.valueOf(state.fighter.score / 20.0F))).toString());
          if (ownerImage < 0) {
            ownerImage = player1;
          }
          String basenameony = characterPrefixes[ownerImage];
          Sprite.loadTexture(basenameony + "_vs", 10 + ownerImage);
          Sprite.define(ownerImage + 10, 0, 0, 1024, 768, 320, 240, 0, heroes[activePlayer & 1].palette).profile = state.profiles[activePlayer];
          Sprite.script(ownerImage + 10, "N0 X0 Y20 A-320 (A+21 Q)15 (A+0.1 Q)205 (A+18 Q)30 ...").lifeMode = 2;
          playMusic(0);
        } else if (ownerImage >= 0) {
          String basenameony = characterPrefixes[ownerImage];
          Sprite.loadTexture(basenameony + "_vs", 10 + ownerImage);
          Sprite.define(ownerImage + 10, 0, 0, 1024, 768, 320, 240, 0, 0);
          Sprite.script(ownerImage + 10, "N0 X0 Y0 SetAlpha(0) (Q)30 (SetAlpha(+0.1) Q)10 (Q)160  (SetAlpha(-0.1) Q)10 ...").lifeMode = 2;
          playMusic(0);
        }
        actionId = 49;
        mainMenu.title = null;
        activeMenu = mainMenu;
        screenState = 18;
        nextScreen = 1;
        state.arcadeWins = 0;
        state.hitCount = 0;
        // Scores below 1000 are not submitted.
        if ((state.mode == 1041) && (state.fighter.score >= 1000.0F)) {
          display.submitScore(1, state.fighter.score);
        }
        if (state.mode == 1041 && !isWin) {
          state.fighter.saveState = -1;
          state.fighter.bossStage = 0;
          state.fighter.bossFlag = 0;
        }
        if (state.mode != 1041 || !isWin) {
          state.arcadeWins = 0;
        }
        trackEvent(null, 11, 0);
        trackEvent(null, 12, 0);
        if (isWin)
          saveGame();
        return;
      }
      case 19:
        activeMenu = tutorialsMenu;
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        Scenario.active = null;
        Scenario.running = false;
        // The last tutorial entry is never locked or marked. Entry i locks when i exceeds the
        // number completed, so two completions leave entries 0 to 2 open.
        for (int i = 0; i < tutorialsMenu.itemCount - 1; i++) {
          Choice choice = tutorialsMenu.itemAt(i);
          choice.first = 0;
          if ((state.tutorialMask & 1 << i) != 0)
            choice.caption = localize("Complete!");
          else if (i > countBits(state.tutorialMask)) {
            choice.first = -1;
            choice.caption = localize("Locked");
          } else {
            choice.caption = "";
          }
        }
        setBackground(true, 0);
        applyVolume(state.musicVolume);
        break;
      case 20: {
        setBackground(true, 0);
        // The combo list is cleared only when leaving the all-colors run.
        if (allColorsUnlocked) {
          comboList.clear();
        }
        allColorsUnlocked = false;
        comboLocked = false;
        comboPaused = false;
        activeMenu = mainMenu2;
        activeMenu.selectedIndex = 0;
        refreshList();
        break;
      }
      case 21:
        activeMenu = bannerPanel;
        // A lost fight goes to the continue banner. If setupResultMenu fails, the method returns
        // at once.
        if (state.winner == opponentIndex) {
          if (!setupResultMenu()) return;
          break;
        }
        // A won fight advances to the next opponent. Any other winner value falls through into
        // screen 32's fighter list.
        if (state.winner == activePlayer) {
          rollRewardItems();
          Sprite.destroy(0);
          break;
        }
      case 32:
        activeMenu = mainMenu2;
        activeMenu.selectedIndex = 0;
        mainMenu2.title = label("YOUR FIGHTERS");
        for (int i = 0; i < 5; i++) {
          final PlayerState slot = state.profiles[i];
          emptySlotItems[i].value = (slot != null && slot.slotIndex >= 0) ? label(slot.name + ((slot.saveState < 0) ? (" &1(" + localize("LOST") + ")") : "")) : label(String.format(localize("%d. <EMPTY SLOT>"), Integer.valueOf(i + 1)));
        }
        mainMenu2.setItems(32, emptySlotItems, emptySlotItems.length);
        break;
      case 22:
        activeMenu = gameMenu;
        if (GameClient.matchState > 0)
          lastReplay = null;
        gameMenu.itemCount = (lastReplay == null ? 3 : 4);
        MatchView.syncCount = 0;
        // A winner outside 0 and 1 counts as a draw for both heroes.
        if (state.winner >= 0 && state.winner < 2) {
          ++heroes[state.winner].wins;
          ++heroes[state.winner ^ 1].losses;
          Hero winnerHero = heroes[state.winner];
          winnerHero.totalScore += state.matchScore;
        } else {
          ++heroes[0].draws;
          ++heroes[1].draws;
        }
        GameClient.localPlayer.streak = 0;
        GameClient.remotePlayer.streak = 0;
        GameClient.localPlayer.vote = 0;
        break;
      case 23: {
        state.mode = 1041;
        activeMenu = mainMenu2;
        activeMenu.title = null;
        MatchState.select(state.profiles[state.fighterSlot]);
        // An empty slot falls back to slot 0.
        if (state.fighter == null) {
          state.fighterSlot = state.saveIndex = 0;
          MatchState.select(state.profiles[0]);
        }
        if (screenState == 20) {
          state.resumed = 1;
          // A fighter below its backup level is restored from the backup.
          if (state.fighter != null && state.fighter.level < state.fighter.savePoint.level)
            state.fighter.revert();
        }
        if (screenState == 20 && state.fighter != null && state.fighter.saveState > 0 && state.fighter.diff(state.fighter.savePoint) != 0) {
          String msg = localize("Your fighter [&1%s&7 &4LEVEL %d&7]\rwasn't saved last time you played.");
          msg = msg.replace("%s", state.fighter.name).replace("%d", String.valueOf(state.fighter.level));
          // An unsaved change is dropped silently below level 101. Otherwise it uses up a free
          // save, and only when none are left is the player asked to revert or pay.
          if (state.fighter.level < 101) {
            state.fighter.saveState = 0;
          } else if (state.fighter.gold > 0) {
            startDialog(msg, 30, 0);
            state.fighter.saveState = 0;
            --state.fighter.gold;
            saveGame();
          } else {
            dialogOptions[0] = "&1" + localize("REVERT") + " &4" + String.format(localize("LEVEL %d"), Integer.valueOf(state.fighter.savePoint.level));
            dialogOptions[1] = "&5" + localize("SAVE") + " &4" + String.format(localize("%d Medals"), Integer.valueOf(2500));
            startList(msg, dialogOptions, 2, 3500, 1, 20);
          }
        }
        setupFighterMenu();
        setBackground(false, 2048);
        applyVolume(state.musicVolume);
        break;
      }
      case 25:
        creditsScroll = 450.0F;
        activeMenu = creditsMenu;
        playMusic(10);
        break;
      case 26: {
        setBackground(true, 0);
        activeMenu = controllerMenu;
        controllerMenu.title = label(GameEngine.keyboardNames[0].toUpperCase());
        Sprite.loadTexture("" + GameEngine.keyboardIds[0].toLowerCase(), 1000);
        int size = textureWidth(Sprite.lastTexture);
        Sprite.define(2, 0, 0, size, size, 240, 240, 0, 0);
        Sprite.script(2, "X40 Y0 Y-25 X-320 ( A+16 Q)20 (( A+1 Q)2 ( A-1 Q)2 )3 :L1 Q If state(1) >>L1 ( A-32 Q)10 ...");
        break;
      }
      case 27:
        setBackground(true, 2048);
        layoutSoftKeys(120, 1, 100);
        // "LB|J" boards have no soft keys and return to screen 23. All other boards return to 15.
        if (!leaderboardKey.startsWith("LB|J")) {
          setSoftKey(0, localize("TOP 20"), GameEngine.blueButton, 1);
          setSoftKey(1, localize("SHOW ME"), GameEngine.redButton, 3);
          setSoftKey(2, localize("FAVOURITES"), GameEngine.yellowButton, 6);
          setSoftKey(3, localize("DOWNLOAD"), GameEngine.greenButton, 4);
        }
        activeMenu = mainMenu;
        mainMenu.left = 25;
        mainMenu.top = 50;
        mainMenu.width = 270;
        mainMenu.height = 150;
        activeMenu.title = leaderboardKey.startsWith("LB|J") ? label("JOURNEY MODE") : (leaderboardKey.startsWith("LB|FAV") ? label("FAVOURITES") : (leaderboardKey.startsWith("LB|MY") ? label("YOUR RANK") : label("LEADERBOARDS")));
        returnScreen = leaderboardKey.startsWith("LB|J") ? 23 : 15;
        if (lobbyList.size > 0) {
          historyList.clear();
          loadLeaderboard(lobbyList);
          lobbyList.size = 0;
        }
        if (leaderboardKey.startsWith("LB|TOP")) {
          mainMenu.reset();
        } else {
          // The selection lands on the local player's row. If the id appears more than once, the
          // last row wins. Each row scrolls the view by 20.
          for (int i = 0; i < historyList.size(); i++) {
            if (((ComboEntry) historyList.get(i)).userId == GameClient.localPlayer.userId) {
              mainMenu.selectedIndex = i;
              mainMenu.scrollOffset = -i * 20;
            }
          }
        }
        break;
      case 28:
      case 31:
        GameClient.roomMode = 0;
        setBackground(true, 0x800);
        layoutSoftKeys(100, 1, 100);
        activeMenu = mainMenu;
        if (state.mode == 24576 && (allColorsUnlocked || comboPaused)) {
          setSoftKey(0, localize("SELECT"), GameEngine.blueButton, 1);
          setSoftKey(3, localize("RESET ALL"), GameEngine.redButton, 4);
          mainMenu.title = label(localize("%s COMBOS").replace("%s", charNames[state.characters[activePlayer]]));
          comboList.clear();
          boolean result = openSaved("combo_" + characterPrefixes[state.characters[activePlayer]] + ".bin");
          final Packet lpck = new Packet(4096);
          if (result) {
            try {
              for (;;) {
                // Each read of up to 4096 bytes becomes one combo block. A read of zero or less
                // ends the file.
                int dataLength = readBytes(lpck.data, 4096);
                if (dataLength <= 0) {
                  int nid = 1;
                  // Combos are numbered from 1 in file order.
                  for (int i = 0; i < comboList.size(); i++) {
                    ((CompressedBlock) comboList.get(i)).title = String.format(localize("COMBO #%d"), Integer.valueOf(nid++));
                  }
                  setBuffer((Packet) null);
                  closeReader();
                  break;
                }
                CompressedBlock blk = new CompressedBlock(dataLength);
                lpck.offset = 0;
                lpck.size = dataLength;
                blk.readFrom(lpck);
                comboList.add(blk);
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          activeMenu.maxScroll = Math.max(0, comboList.size() * 20 - activeMenu.height);
          activeMenu.reset();
          activeMenu.selectedIndex = comboCount;
        } else {
          setSoftKey(0, localize("WATCH"), GameEngine.blueButton, 1);
          loadReplays();
          // Fight-log editing is only for screen 28. Screen 31, and 28 while combos are locked,
          // shows the online list instead.
          if (nextScreen == 28 && (state.mode != 24576 || !comboLocked)) {
            setSoftKey(1, localize("DELETE"), GameEngine.redButton, 3);
            setSoftKey(2, localize("EDIT"), GameEngine.yellowButton, 6);
            setSoftKey(3, localize("SHARE"), GameEngine.greenButton, 4);
            activeMenu.title = label("FIGHT LOG");
            activeMenu.maxScroll = Math.max(0, comboList.size() * 20 - activeMenu.height);
            setBuffer((Packet) null);
          } else {
            if (comboLocked)
              nextScreen = 31;
            setSoftKey(1, localize("HOT 20"), GameEngine.redButton, 3);
            setSoftKey(2, localize("TOP 20"), GameEngine.yellowButton, 6);
            setSoftKey(3, localize("SEARCH"), GameEngine.greenButton, 4);
            activeMenu.title = (state.mode == 24576) ? label("ONLINE COMBOS") : label("REPLAY CHANNEL");
            sendRequest(state.mode == 24576 ? "REP|m;20" : "REP|c;20");
            activeMenu.maxScroll = Math.max(0, loadedRecords.size() * 20 - activeMenu.height);
          }
          activeMenu.maxScroll = Math.max(0, comboList.size() * 20 - activeMenu.height);
          activeMenu.reset();
          activeMenu.selectedIndex = 0;
        }
        break;
      case 29:
        activeMenu = playerStatsMenu;
        activeMenu.selectedIndex = 0;
        break;
      case 30:
        extraContentMenu.title = label("EXTRA CONTENT");
        activeMenu = extraContentMenu;
        activeMenu.selectedIndex = 0;
        break;
      case 33:
      case 34:
        setBackground(true, 0x800);
        layoutSoftKeys(140, 1, 110);
        shopLines.setSize(0);
        state.levelText = String.format(localize("LEVEL %d"), Integer.valueOf(state.fighter.level));
        activeMenu = mainMenu;
        activeMenu.reset();
        activeMenu.selectedIndex = 0;
        activeMenu.title = (nextScreen == 34) ? label("MARKET") : label("UPGRADES");
        if (nextScreen == 34) {
          itemQueue.setSize(0);
          itemQueue.add(Product.smallPack);
          itemQueue.add(Product.mediumPack);
          itemQueue.add(Product.largePack);
          itemQueue.add(Product.megaPack);
          activeMenu.maxScroll = Math.max(0, itemQueue.size() * 20 - activeMenu.height);
          for (int i = 0; i < itemQueue.size(); i++) {
            final Product item = (Product) itemQueue.get(i);
            keysBuffer.setLength(0);
            // Each shop line is an icon character, "&0", the name, " - &1", the price, then "|"
            // and the description. An empty price shows "Not Available!".
            keysBuffer.append("NKLMKMNLKMNLKMNLKMNLKMNLKMNL".charAt(i)).append("&0").append(localize(item.title)).append(" - &1").append((item.price.length() == 0) ? localize("Not Available!") : item.price).append("|").append(localize(item.description));
            shopLines.add(keysBuffer.toString());
          }
          setSoftKey(0, localize("BUY"), GameEngine.greenButton, 1);
        } else {
          // upgrade tables hold triples: upgrade id, medal cost, icon character
          final int[] which = (state.fighter.level > 1200) ? shopItemsHigh : shopItems;
          final int size = ((state.fighter.level > 1200) ? shopItemsHigh.length : shopItems.length);
          activeMenu.reset();
          // The scroll range counts one row more than there are upgrades.
          activeMenu.maxScroll = Math.max(0, (size / 3 + 1) * 20 - activeMenu.height);
          activeMenu.detailColumn = 23;
          for (int i = 0; i < size / 3; i++) {
            final int patch = which[i * 3 + 0];
            final int cost = which[i * 3 + 1];
            // An id below 100 is a stat and gets "+1". An id of 100 or more is a skill at id -
            // 100, so 103 reads BattleEngine.skills[3].
            String ptitle = (patch < 100) ? BattleEngine.statLabels[patch].alias : BattleEngine.skills[patch - 100].alias;
            String pdesc = (patch < 100) ? statDescriptions[patch].alias : skillDescs[patch - 100].alias;
            if (patch < 100)
              ptitle += " +1";
            keysBuffer.setLength(0);
            keysBuffer.append((char) which[i * 3 + 2]).append("&0").append(ptitle).append(" &1").append(String.format(localize("%d Medals"), Integer.valueOf(cost))).append("|").append(pdesc);
            final String desc = keysBuffer.toString();
            shopLines.add(desc);
          }
          setSoftKey(0, localize("UPGRADE"), GameEngine.blueButton, 1);
        }
        setSoftKey(1, localize("EXIT"), GameEngine.redButton, 2);
        break;
      case 35:
        setBackground(false, 1280);
        layoutSoftKeys(120, 1, 155);
        setSoftKey(0, localize("JOIN"), GameEngine.redButton, 1);
        setSoftKey(1, localize("REFRESH"), GameEngine.greenButton, 3);
        activeMenu = backMenu;
        backMenu.title = label("ROOMS");
        backMenu.selectedIndex = 0;
        backMenu.reset();
        GameClient.matchState = 0;
        GameClient.remotePlayer.address = null;
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        break;
      case 36:
        setBackground(false, 0x800);
        layoutSoftKeys(140, 2, 100);
        backMenu.setItems(36, emptyItems, 0);
        activeMenu = backMenu;
        activeMenu.scrollY = 0.0F;
        setSoftKey(2, regionOptions[GameClient.localPlayer.region].name.toUpperCase(), GameEngine.cycleColors[GameClient.localPlayer.region], 6);
        currentHint = "";
        activeMenu.title = label("ROOM_NAME");
        activeMenu.title.alias = (currentRoom == null) ? "" : currentRoom.filter;
        activeMenu.selectedIndex = 0;
        activeMenu.reset();
        state.mode = 6;
        GameClient.matchState = 0;
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        break;
      case 37: {
        setBackground(true, 0);
        activeMenu = createRoomLayout;
        activeMenu.selectedIndex = 0;
        refreshList();
        break;
      }
      case 50:
        Sprite.loadTexture("coloredit0", 1000);
        Sprite.loadTexture("coloredit1", 1000);
        activeMenu = mainMenu;
        setBackground(true, 2048);
        break;
      default:
        // leaving the menus: set up the match that is about to start
        GameEngine.extraTicks = state.mode == 4096 && nextScreen == 0 ? playbackSpeedItem.selected : 0;
        // In attract mode only a match started from a screen other than 3 gets no extra ticks; all
        // others get 4.
        if (attractMode)
          GameEngine.extraTicks = nextScreen == 0 && screenState != 3 ? 0 : 4;
        if (nextScreen == 0 && state.mode == 512) {
          // Matchup rows hold both characters and then the course stage.
          int[] roster = Scenario.matchups[arcadeStage];
          state.characters[0] = roster[0];
          state.characters[1] = roster[1];
          state.courseStage = roster[2];
          state.colors[0] = 0;
          state.colors[1] = 0;
          TrainingHud.setNames(charNames[state.characters[0]], charNames[state.characters[1]]);
          playMusic(8);
        } else if (nextScreen == 0 && (state.mode & 0x20) == 0) {
          // Modes with bit 0x20 keep their own match settings; all others start from these
          // defaults.
          state.courseStage = 0;
          state.roundTime = 0;
          state.handicap = 0;
          state.continueAllowed = true;
          state.roundsMode = 1;
          heroes[0].cpuControlled = false;
          heroes[1].cpuControlled = false;
          // The opponent is always CPU-controlled and forced.
          if (opponentIndex >= 0) {
            heroes[opponentIndex].cpuControlled = true;
            heroes[opponentIndex].cpuForced = true;
          }
          switch (state.mode) {
            case 6:
              // A guest in a room of mode 1 takes the room's rule and rounds. Everyone else uses
              // the local player's rounds setting.
              if (GameClient.roomMode == 1 && !(GameClient.localPlayer.role == 0)) {
                state.roomRule = currentRoom.rule;
                state.roundsMode = currentRoom.rounds;
              } else {
                state.roundsMode = GameClient.localPlayer.rounds;
              }
              state.continueAllowed = true;
              break;
            case 17:
              state.roundsMode = attractMode && singleRound ? 0 : 1;
              break;
            case 256:
              heroes[0].cpuControlled = true;
              heroes[1].cpuControlled = true;
              state.roundsMode = 1;
              break;
            case 1041:
              state.roundsMode = 0;
              state.continueAllowed = false;
              break;
            case 4096:
            case 4352:
              state.roundsMode = GameClient.localPlayer.rounds;
              state.continueAllowed = false;
              break;
            case 24576:
              state.roundsMode = 0;
              state.continueAllowed = false;
              if (!allColorsUnlocked) {
                setGameState(-1);
              }
              heroes[0].cpuControlled = false;
              heroes[1].cpuControlled = false;
              break;
          }
          // Coming back from screens 13, 10 or 21 neither restarts the match nor touches the
          // recorder.
          if (screenState != 13 && screenState != 10 && screenState != 21) {
            // Modes with bit 0x1000, and the all-colors combo run, clear the recorder instead of
            // recording.
            if ((state.mode & 0x1000) == 0 && (state.mode != 24576 || !allColorsUnlocked)) {
              saveReplay(state.mode == 24576 ? 'M' : 'C');
              GameClient.replayBlock.name = TrainingHud.leftName;
              GameClient.replayBlock.title = TrainingHud.rightName;
            } else {
              GameClient.replayBlock.reset();
            }
            startMatch();
          }
        }
        // The target becomes current before returning. No menu stays active during the match.
        screenState = nextScreen;
        activeMenu = null;
        nextScreen = -1;
        GameEngine.keyReleaseState = -1;
        return;
    }
    // place the cursor sprites next to the new menu
    if (nextScreen != 0 && activeMenu.itemCount > 0) {
      // The cursor and panel sprites are built only for a screen with a menu that has items.
      Sprite.loadTexture("menus", 0);
      if (nextScreen != 36 && nextScreen != 35) {
        Sprite.define(40, 0, 520, 640, 92, 100, 22, 4, 0).keyChar = '\0';
        Sprite.define(41, 0, 520, 640, 92, 100, 22, 4, 0).keyChar = '\0';
        // The first cursor starts at y 130 on screens 21 and 23 and in mode 1041. It starts at y
        // 30 for beginner gamepad setup and at y 180 otherwise. The second cursor sits 26 below.
        int startYPos = (nextScreen == 21 || nextScreen == 23 || (state.mode == 1041 && nextScreen != 12)) ? 130 : ((nextScreen == 12 && GameEngine.beginnerMode) ? 30 : 180);
        Sprite.script(40, "X0 A-80 Y" + (startYPos + 0) + " SetFont(menu) (A+8 IX+14Y+7PT0Q)10 :L1 IX+14Y+7PT0Q If state(1) >>L1 (A-8 IX+14Y+7PT0Q)10 ...").lifeMode = -1;
        startYPos += 26;
        Sprite.script(41, "X0 A-80 Y" + startYPos + " SetFont(menu) (A+8 IX+14Y+7PT0Q)10 :L1 IX+14Y+7PT0Q If state(1) >>L1 (A-8 IX+14Y+7PT0Q)10 ...").lifeMode = -1;
        // Keeps a selection left over from a longer list inside the current item count.
        if (activeMenu.selectedIndex >= activeMenu.itemCount)
          activeMenu.selectedIndex = 0;
        setupChoiceButtons(activeMenu.itemAt(activeMenu.selectedIndex), -1);
        // leftPanel was cleared at the top of this method, so this line needs focusItem to set it
        // again.
        leftPanel.phase = 0.45F;
      }
      Sprite.define(1, 0, 412, 640, 72, 320, 36, 2, 5888);
    } else if (nextScreen != 27 && nextScreen != 10 && nextScreen != 28 && nextScreen != 31 && nextScreen != 33 && nextScreen != 34 && nextScreen != 25 && nextScreen != 14 && activeMenu.itemCount == 0) {
      Sprite.loadTexture("menus", 0);
      Sprite.define(1, 0, 412, 640, 72, 320, 36, 2, 5888);
    }
    // Any screen that keeps a menu gets the slide-in animation on sprite 4 and a fresh hover
    // state.
    if (nextScreen != 0 && activeMenu != null) {
      Sprite.script(4, "X0 A-160 ( A+16 PT0 Q)20 X160 :L1 PT0Q If state(1) >>L1 ( A-16 PT0 Q)20 ...");
      menuAlpha = 1.0F;
      activeMenu.highlighted = -1;
    }
    screenState = nextScreen;
    nextScreen = -1;
  }

  // ---------------------------------------------------------------------------------------------

  // the side whose fighter the select and training screens set up
  static int focusSide;
  // the side whose fighter card the menus show
  static int viewPlayer;

  // command lists: 32 rows of three strings per block; block 0 the basics, then one block per
  // fighter and control variant (readShortSafe); a null first column ends a block
  static String[] moveTexts = new String[71 * 32 * 3];
  // the command-list data of local.txt: section 0 the basics, then one section per fighter
  static StringListSet moveTable;
  // the input symbols counted in a command's key string (readShortSafe)
  static final char[] moveKeys = { '2', '4', '6', '8', 'A', 'B', 'C', 'D' };
  // per fighter the move slots readShortSafe matches command rows against
  static Slot[][] slotTable = new Slot[10][16];
  // per fighter the names of its four special moves and their button labels (blank until the
  // text data has them)
  static String[][] specialNames = blankTexts(10, 4);
  static String[][] specialLabels = blankTexts(10, 4);

  static String[][] blankTexts(int rows, int columns) {
    String[][] result = new String[rows][columns];
    for (int i = 0; i < rows; i++) {
      java.util.Arrays.fill(result[i], "");
    }
    return result;
  }

  // per fighter: the colour palettes (draw modes)
  static int[][] colorPalettes = new int[10][4];
  static boolean extraPalettes;
  static int[] colorLevels = new int[10];
  static int[] colorModes = new int[10];

  // the fighters' names
  static String[] charNames = { "FIGHTER 1", "FIGHTER 2", "FIGHTER 3", "FIGHTER 4", "FIGHTER 5", "FIGHTER 6", "FIGHTER 7", "FIGHTER 8", "FIGHTER 9", "FIGHTER 10" };
  static String[] unlockKeys = new String[10];

  // fighter unlocks: by journey level, by arcade clears, the order they are offered in
  static int[] unlockLevels = new int[10];
  static String[] unlockNames = new String[10];
  static String[] unlockKinds = new String[10];
  static String[] unlockHints = new String[10];
  static int[] unlockOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
  static int[] charUnlocks = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  static int[] releaseState = new int[10];
  static int[] unlockFlags = new int[10];
  static int[] bossVariations = new int[10];
  static int[] shadowBossesBeaten = new int[10];
  static int[] fighterRank = new int[10];
  static int[] fighterRating = new int[10];
  static int[] fighterBase = new int[10];
  static int[] maxLevels = new int[10];
  static boolean unlocksChanged;
  static boolean trainingUnlocked;
  static boolean freePlay;

  // journey: a level-up reward row (colour, palette) per 20 levels; soul eater rows
  // (boss, id, ai level, fight) per 20 levels; the upgrade shop rows (id, price, icon)
  static int[][] levelRewards = new int[0][];
  static int[][] soulEaterRows = new int[0][];
  // placeholder tables until the game's data has them: the four stats +1 for 100 medals each
  // (the symbols font's icons K to N); each reward tier offers each stat +1 (rows end at a 0
  // amount) and the effects 101 (power), 104 and 105 (rows end at a 0 code)
  static int[] shopItems = { 0, 100, 'K', 1, 100, 'L', 2, 100, 'M', 3, 100, 'N' };
  static int[] shopItemsHigh = shopItems;
  static int[][][] statRewards = { { { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 0, 0 } } };
  static int[][][] effectRewards = { { { 101, 0 }, { 104, 0 }, { 105, 0 }, { 0, 0 } } };
  static int[] specialEffects = { 0 };
  static Label[] statDescriptions = BattleEngine.trainingStats;
  static Label[] skillDescs = BattleEngine.skills;
  static Label[] difficultyNames;
  // the medals a continue and a retry cost (setupResultMenu sets them)
  static int continueMedals;
  static int retryMedals;

  // the fighter-select screen: per fighter the portrait frames and places
  static int[][][] winnerFrames = new int[10][4][4];
  static int[][] winPositions = new int[10][2];
  static int[][] vsPositions = new int[10][2];
  static int[][] portraitOffsets = new int[10][2];
  static int[][] positions = new int[10][2];
  static int[] slotOrder = new int[10];

  // texts of the match: win quotes (custom ones first, then per fighter and opponent), endings
  static String[] winQuotes = { "", "", "", "", "", "", "", "", "", "", "", "" };
  static int quoteSet;
  // The text data carries none of these yet: each list holds one blank line (a quote for any
  // opponent and rage, "**" and a space; an ending line on the first picture, "0").
  static StringListArray quoteTable = blankLists(10, "** ");
  static StringListArray endingTable = blankLists(10, "0");
  static StringList endingNormal = blankLists(1, "").tables[0];
  static StringList endingDemo = blankLists(1, "").tables[0];
  static StringList endingBeaten = blankLists(1, "").tables[0];

  static StringListArray blankLists(int count, String line) {
    StringListArray result = new StringListArray(count);
    for (int i = 0; i < count; i++) {
      result.tables[i] = new StringList(1);
      result.tables[i].items[0] = line;
    }
    return result;
  }

  // the soft keys (sprites 40 to 43) and the colours of the lobby's mode key
  static int softKeyX = 140;
  static int softKeyRows = 1;
  static int softKeyY = 100;
  static float[][] modeColors = new float[4][4];

  // the lobby and chat
  static String dialogTarget = "";
  static String lastChatRoom = "";
  static int dialogStep;
  static int roundStartTick;
  static int tickDelay;
  static int waitTicks;
  static String linkUrl = "";
  static boolean linkOpened;
  static String lastTag = "";
  static boolean tagAdded;
  static String focusedName = "";
  static long attemptTime;
  static long joinTime;
  static int playTime;

  // the menus' own state
  static boolean hideBanner;
  static boolean musicEnabled = true;
  static boolean attractMode;
  static boolean singleRound;
  static boolean testMode;
  static boolean fastMode;
  // a touch's press places the cursor (updateCursor) where its release picks a row: on for touch
  static boolean cursorTracking = true;
  static boolean pointerEnabled = true;
  static boolean menuActive = true;
  static boolean pendingSave;
  static boolean ignoreVersion;
  static boolean skipNextMatch;
  static boolean inputBusy;
  static Object inputField;
  static float menuAlpha;
  static Object storeCatalog;
  static Object pendingMessage;
  static int dialogState;
  static Label[] optionLabels = new Label[32];
  static Choice difficultyItem;
  static Choice vibrationItem;
  static Choice onlineChallengeItem;
  static Choice resetButton;
  // the control mode the training menu's Control Mode row sets (applyControlMode)
  static Choice offToggle = controlModeItem;
  static Choice onToggle = offToggle;
  static Choice arcadeToggle = offToggle;

  static void showTransientText(String text, int id, int flags) {
    startDialog(text, id, 0);
  }

  static void addTextEntry(String prompt, String text, int mode, int maxLength) {
    startTextEntry(localize(prompt), text, mode, maxLength);
  }

  // the action of a dialog answered YES, taken without asking (checkFighterTag, the e-mail item)
  static void openScreen(int id) {
    onDialog(id, 0);
  }

  // the soft keys are sprites 40 to 43 in a column from (softKeyX, softKeyY); key is the input
  // the key sends (1 confirm, 2 back, 3, 4, 6 the screen's own)
  static void layoutSoftKeys(int x, int rows, int y) {
    softKeyX = x;
    softKeyRows = rows;
    softKeyY = y;
  }

  static void setSoftKey(int slot, String text, float[] color, int key) {
    createMenu(40 + slot, text, color, softKeyX, softKeyY + slot * 26, false, 0).keyChar = (char) key;
  }

  // the two buttons of a menu row (sprites 40 and 41, placed by refreshScreen)
  static void setButton(int slot, String text, float[] color, int key) {
    Sprite button = Sprite.sprites[40 + slot];
    button.lines[0] = text;
    copyVector(button.shadowColor, color);
    button.keyChar = (char) key;
  }

  // the number of colours a palette row holds (entries from 'first' on that are set)
  static int countColors(int[] palette, int first) {
    int n = first;
    while (n < palette.length && palette[n] != 0) {
      n++;
    }
    return n;
  }

  static String normalizeName(String text) {
    return text.trim();
  }

  static String formatText(String text, String kind) {
    return localize(text);
  }

  static String localize(String text, String key) {
    return localize(text);
  }

  static String levelLabel(int level) {
    return String.format(localize("LEVEL %d"), Integer.valueOf(level));
  }

  static String winnerName() {
    return charNames[state.characters[state.winner & 1]];
  }

  static int indexOfString(int value, String[] table, int count) {
    return findIndex(String.valueOf(value), table, count);
  }

  // a listed gamer (":name:" in one of the player's lists) is marked in the lobby list
  static void removeName(String list, String name) {
    if (list.contains(":" + name + ":")) {
      markEntry(name);
    }
  }

  // a fighter is free (no journey level to reach), earned (unlockedCharacters) or bought (rank 4 or
  // more, unlockAchievement)
  static boolean isUnlocked(int fighter) {
    return fighter >= 0 && fighter < 10 && (unlockLevels[fighter] == 0 || unlockedCharacters[fighter] != 0 || fighterRank[fighter] >= 4);
  }

  static boolean isFighterLocked(int fighter) {
    return !isUnlocked(fighter);
  }

  static int paletteFor(int side, int colorIndex) {
    int[] row = colorPalettes[state.characters[side]];
    return colorIndex >= 0 && colorIndex < row.length ? row[colorIndex] : 0;
  }

  // sounds and music
  // the music volume is the MUSIC choice (GameState.musicOptions), read when a track starts
  static void applyVolume(int volume) {
  }

  // game events (endings watched, fighters unlocked, results) kept as bits in the achievements
  static void trackEvent(Object unused, int event, int value) {
    if (event >= 0 && event < achievements.length) {
      achievements[event] |= 1 << (value & 31);
    }
  }

  static void showLevelNotice(Object unused, int board, int level) {
    display.submitScore(board, level);
  }

  static void postEvent(int event, int[] data) {
    data[event % data.length] = countBits(state.allClearMask);
  }

  // saving
  // an arcade run keeps its place in the profile (restoreArcade reads it back), and the arcade
  // clears (ENDINGS, HARDENDS) go with it
  static void saveGame() {
    if (state.mode == 17) {
      profile.defeated = state.arcadeWins;
      profile.continues = state.continues;
      profile.playerSide = activePlayer;
      profile.playerArcade = state.characters[activePlayer];
      profile.playerPalette = state.colors[activePlayer];
      profile.bossArcade = bossMode ? 1 : 0;
    }
    profile.endings = state.clearedMask;
    profile.hardEndings = state.allClearMask;
    setClears();
    saveConfig();
  }

  // the arcade clears under the names the menus read them by
  static void setClears() {
    state.arcadeClears = state.clearedMask;
    state.arcadeCleared = state.clearedMask;
    state.unlockMask = state.clearedMask;
    state.insaneEndings = state.allClearMask;
  }

  // screens
  // the menu shown is built again (its items and captions); a match shows none
  static void refreshMenu() {
    if (activeMenu != null) {
      nextScreen = screenState;
      refreshScreen();
    }
  }

  static void resetScreens() {
    activeMenu = null;
    Sprite.hideRange(0, 60);
  }

  static void resetMenuState() {
    playerChoices[0] = 0;
    playerChoices[1] = 0;
    currentTitle = "";
  }

  static void resetSelection() {
    resetBattleStats();
    playerChoices[0] = 0;
    playerChoices[1] = 0;
  }

  static void updateButtons() {
    addMenuButtons((Choice[]) null, 0);
  }

  static void refreshList() {
    activeMenu.refresh();
  }

  static boolean isIdleCheckEnabled() {
    return true;
  }

  static void onCountdownExpired() {
    if (nextScreen >= 0) {
      refreshScreen();
    }
  }

  // the free-medals timer runs once its start has come (a refused video puts it 8 s ahead)
  static boolean timerRunning() {
    return now() >= startTimeMillis;
  }

  static boolean canStart() {
    return screenState == 14 && GameClient.matchState == 0;
  }

  static boolean canGoOnline() {
    return checkFighterTag(11);
  }

  static boolean hasStore() {
    return !GameEngine.restricted;
  }

  // ads (the video for medals, REMOVE ADS) are offered where the store is
  static boolean hasAds() {
    return hasStore();
  }

  static boolean canRemoveAds() {
    return hasStore();
  }

  static void hideAdPrompts() {
    removeAdsButton.first = -1;
  }

  static boolean canRestorePurchases() {
    return !GameEngine.restricted;
  }

  static boolean canPurchaseUnlock() {
    return hasStore() && Product.unlockAll != null && !Product.unlockAll.purchased;
  }

  static boolean hasUnlockOption() {
    return canPurchaseUnlock();
  }

  static boolean hasEnoughScore() {
    return state.fighter.score >= 1000;
  }

  static void showLoading(boolean visible) {
    showLoading = visible;
  }

  // the arcade run the profile keeps (DEFEATED: the opponents beaten, PLARCA, PLPAL, BOSSARC)
  static void restoreArcade() {
    state.mode = 17;
    activePlayer = profile.playerSide;
    opponentIndex = activePlayer ^ 1;
    state.characters[activePlayer] = profile.playerArcade;
    state.colors[activePlayer] = profile.playerPalette;
    state.arcadeWins = profile.defeated;
    state.continues = profile.continues;
    bossMode = profile.bossArcade != 0;
  }

  // the required GameState callbacks

  /**
   * A dialog closed: answer is the index of the answer taken (0 = YES / OK / the first row), -1
   * when it was cancelled.
   */
  static void onDialog(int id, int answer) {
    switch (id) {
      case 100: // game is running slow: disable all sounds
        if (answer == 0) {
          state.soundFlags |= 1;
          sfxOptions.selected = 0;
        }
        break;
      case 200: // game is running slow: 30 FPS mode
        if (answer == 0) {
          display.setFrameRateMode(1);
        }
        break;
      case 300: // arcade progress will be lost: exit
        if (answer == 0) {
          abandonMatch();
          enterScreen(1);
        }
        break;
      case 600: // resume the arcade game saved in the profile
        if (answer == 0) {
          restoreArcade();
          // the prompt comes on the title, whose sprites enterScreen(2) leaves up: they go first
          Sprite.hideRange(0, 60);
          enterScreen(2);
        } else {
          profile.defeated = 0;
          saveConfig();
        }
        break;
      case 1000: // new version (flags 100 = with a link; lesson pages use 1000 with flags 0)
        if (dialogFlags == 100 && !updateAcknowledged && updateLink.length() > 0) {
          updateAcknowledged = true;
          display.openUrl(updateLink);
        }
        break;
      case 400: // rate the game: the store page; the top bit of the count ends the prompts
        if (answer == 0) {
          profile.ratePromptCount |= 32768;
          display.openUrl(GameClient.updateUrl);
        }
        break;
      case 500: // a server notice that carries a link
        if (dialogFlags == 100 && !linkOpened && linkUrl.length() > 0) {
          linkOpened = true;
          display.openUrl(linkUrl);
        }
        break;
      case 1100: // delete the selected replay
        if (answer == 0 && activeMenu != null && activeMenu.selectedIndex < comboList.size()) {
          removeReplay(activeMenu.selectedIndex);
        }
        break;
      case 1500: // complete unlock offer: the store's purchase path, as the REMOVE ADS row (-88)
        if (answer == 0) {
          setSubtitle(Product.unlockAll, "");
        }
        break;
      case 1600: // not enough medals: get more
        if (answer == 0) {
          enterScreen(34);
        }
        break;
      case 1700: // upload the last match
        if (answer == 0 && lastReplay != null) {
          uploadRecord(lastReplay);
        }
        lastReplay = null;
        connectOnline(GameClient.roomMode);
        break;
      case 1900: // upload this combo: YES, SAVE, NO
        if (answer == 0) {
          saveCombo(GameClient.replayBlock);
          uploadRecord(GameClient.replayBlock);
        } else if (answer == 1) {
          saveCombo(GameClient.replayBlock);
        }
        break;
      case 1970: // fight the soul eater
        if (answer == 0) {
          enterScreen(3);
        } else {
          state.fighter.bossId = 0;
          state.fighter.bossFlag = 0;
        }
        break;
      case 1975: // a lost fighter: DELETE, REVIVE, Cancel
        if (answer == 0) {
          state.profiles[state.profileIndex] = null;
          refreshMenu();
        } else if (answer == 1) {
          if (state.coins < deleteMedalCost) {
            showNotEnoughMedals(screenState);
          } else {
            state.coins -= deleteMedalCost;
            state.fighter.status = 0;
            state.needsSave = 1;
            saveGame();
          }
        }
        break;
      case 1980: // a saved fighter: Select, DELETE
        if (answer == 0) {
          enterScreen(23);
        } else if (answer == 1) {
          state.profiles[state.profileIndex] = null;
          refreshMenu();
        }
        break;
      case 1990: // revert to the last save point (confirmRevert: from the pause menu to 1, else 23)
        if (answer == 0) {
          profile.currentSave.revert();
          profile.currentSave.pendingLevelUp = 0;
          profile.levelProgress = 0.0F;
          profile.levelProgressShown = 0.0F;
          saveConfig();
          enterScreen(screenState == 13 ? 1 : 23);
        }
        break;
      case 2100: // save the combo just recorded
        if (answer == 0) {
          saveCombo(GameClient.replayBlock);
        }
        break;
      case 2150: // reset all combo completion states
        if (answer == 0) {
          state.completedCombos = "";
          saveConfig();
        }
        break;
      case 2300: // slow connection: play anyway
        if (answer == 0) {
          GameClient.sendRefresh();
        }
        break;
      case 3005: // wrong password: Try again, Forgot Password, Cancel
        if (answer == 0) {
          startTextEntry(localize("ENTER YOUR FIGHTERTAG:"), userName, 2, 15);
        } else if (answer == 1) {
          GameClient.startConnect(userName, "", "PASSRESET|" + email);
        }
        break;
      case 3010: // create a FighterTag
        if (answer == 0) {
          startTextEntry(localize("ENTER YOUR FIGHTERTAG:"), userName, 2, 15);
        }
        break;
      case 3002: // register an e-mail address
      case 3030:
        if (answer == 0) {
          startTextEntry(localize("Register your E-mail"), email, 4, 40);
        } else if (answer == 1) {
          startTextEntry(localize("ENTER YOUR NEW PASSWORD:"), "", 8, 15);
        }
        break;
      case 3020: // Change Password, Switch User, Cancel
        if (answer == 0) {
          startTextEntry(localize("ENTER YOUR NEW PASSWORD:"), "", 8, 15);
        } else if (answer == 1) {
          startTextEntry(localize("ENTER YOUR FIGHTERTAG:"), "", 2, 15);
        }
        break;
      case 3500: // unsaved fighter: REVERT or SAVE for 2500 medals
        if (answer == 0) {
          state.fighter.revert();
          state.fighter.saveState = 0;
        } else if (answer == 1) {
          if (state.coins < 2500) {
            showNotEnoughMedals(screenState);
          } else {
            state.coins -= 2500;
            state.fighter.saveState = 0;
          }
        }
        saveGame();
        break;
      case 3760: // leave the room
        if (answer == 0) {
          GameClient.resetMatch();
          nextScreen = 35;
          refreshScreen();
        }
        break;
      case 4010: // confirm the upgrades
        if (answer == 0) {
          bonusPoints = -1.0F;
          state.fighter.commit();
          saveGame();
          enterScreen(23);
        }
        break;
      case 5000: // store the fighter's colour in custom slot 1 to 3 (0 = NO)
        if (answer > 0) {
          int[][] custom = profile.customColors[state.fighter.characterId];
          int slot = Math.min(answer, custom.length) - 1;
          System.arraycopy(state.fighter.palette, 0, custom[slot], 0, custom[slot].length);
        }
        enterScreen(23);
        break;
      case 7500: { // the gamer menu (showFavouriteMenu): FAVOURITE, KICK or IGNORE, MUTE, CANCEL
        String row = answer >= 0 ? labelStrings[answer] : "";
        String key = ":" + currentTitle + ":";
        if (answer == 0) {
          GameClient.localPlayer.favorites = GameClient.localPlayer.favorites.contains(key) ? GameClient.localPlayer.favorites.replace(key, "") : GameClient.localPlayer.favorites + key;
        } else if (row.startsWith("&2")) {
          GameClient.localPlayer.ignored = GameClient.localPlayer.ignored.contains(key) ? GameClient.localPlayer.ignored.replace(key, "") : GameClient.localPlayer.ignored + key;
        } else if (row.startsWith("&3")) {
          toggleMute();
        }
        break;
      }
      default:
        break;
    }
  }

  /** Text entry other than chat was sent: it goes where the open prompt asked for it. */
  static void onTextEntered(String text) {
    String prompt = textPrompt == null ? "" : textPrompt;
    if (prompt.equals(localize("ENTER YOUR FIGHTERTAG:"))) {
      String error = GameBase.validateUsername(text);
      if (error != null) {
        startDialog(localize(error), 20, 0);
      } else {
        setUserName(text);
        GameClient.connect(userName, authToken, false);
      }
    } else if (prompt.equals(localize("ENTER YOUR NEW PASSWORD:"))) {
      passwordInput = text;
      GameClient.startConnect(userName, authToken, "PASSCH|" + text);
    } else if (prompt.equals(localize("Register your E-mail"))) {
      email = text;
      GameClient.startConnect(userName, authToken, "EMAIL|" + text);
    } else if (prompt.startsWith(localize("Enter Your Fighter's Name:"))) {
      setFighterName(text);
    } else if (prompt.equals(localize("SEARCH BY FIGHTERTAG:"))) {
      sendRequest((state.mode == 24576 ? "REP|m;" : "REP|c;") + text);
    } else if (prompt.equals(localize("Enter a Description"))) {
      ((CompressedBlock) comboList.get(selectedRecordIndex)).comment = text;
      saveReplays();
    } else if (prompt.equals(localize("ENTER THE TEXT YOU SEE:"))) {
      GameClient.connectWithCaptcha(userName, authToken, text);
    } else if (passwordTarget == -1) {
      nameFields[0].alias = text;
    } else if (passwordTarget == -2) {
      passwordFields[0].alias = text;
    } else if (passwordTarget == -3) {
      GameClient.startJoinRoom(userName, authToken, String.valueOf(currentRoom.serial), text);
    } else if (passwordTarget == -4) {
      GameClient.startJoinRoom(userName, authToken, text, "");
    } else if (passwordTarget >= 0 && passwordTarget < winQuotes.length) {
      winQuotes[passwordTarget] = text;
      saveConfig();
    }
  }

  /**
   * Keys above the fighter's buttons: 27 (BACK/ESC) pauses a match, goes back on a menu as the
   * menus' back rows do and leaves the game from the title and main menu; 32 (the menu key)
   * pauses a match and opens the chat on a menu.
   */
  static void handleMenuKey(int key) {
    if (key == 27) {
      if (screenState == 0) {
        // training pauses on its options (Continue, Restart Fight, Command List, the dummy), the
        // combo mode on its own (RECORD A COMBO, Select Combo, ...)
        if (GameClient.matchState == 0) {
          enterScreen(state.mode == 32 || state.mode == 24576 ? 8 : 13);
        }
      } else if (screenState == 1 || screenState == 17) {
        enterScreen(16);
      } else if (screenState == 13 || screenState == 21 || screenState == 23) {
        enterScreen(state.mode == 4096 && returnScreen != screenState ? returnScreen : 1);
      } else if (screenState == 10) {
        enterScreen(9);
      } else if (screenState == 36) {
        // out of a room to the room list, which asks first (Leave the room?)
        enterScreen(35);
      } else if (screenState == 11 || screenState == 35 || screenState == 37) {
        // the lobby, the room list and the room setup go back to the net play menu
        enterScreen(15);
      } else if (screenState == 27 || screenState == 28 || screenState == 31) {
        // a leaderboard, the fight log and the replay channel go back where they were opened
        // (the journey's leaderboard to the journey hub)
        enterScreen(returnScreen);
      } else if (activeMenu != null && activeMenu.backScreen > 0) {
        enterScreen(activeMenu.backScreen);
      } else {
        enterScreen(1);
      }
    } else if (key == 32) {
      if (screenState == 0) {
        if (GameClient.matchState == 0) {
          enterScreen(13);
        }
      } else {
        GameEngine.openChat("");
      }
    }
  }

  // the stages the select screen cycles through (Stage holds their pictures)
  static StringList stages = new StringList(8);
  // the fighters the ending theatre picks from
  static StringList roster = new StringList(10);

  static SlotConfig[] slotConfigs = { new SlotConfig(), new SlotConfig() };

  static BattleEngine battle;

  // the scrolling menu background
  static void setBackground(boolean fadeOut, int drawMode) {
    setupOverlay(fadeOut, drawMode);
  }

  // the stage select: stageId 0 .. stages.count - 1, its preview tile in sprite 31
  static void cycleStage(int direction) {
    MatchState.stageId = (MatchState.stageId + direction + stages.count) % stages.count;
    state.stage = MatchState.stageId + 1;
    int tile = hintOrder[state.stage];
    Sprite.sprites[31].frames[0].left = (tile & 3) * 256;
    Sprite.sprites[31].frames[0].top = (tile / 4) * 96;
    playSound(24);
  }

  static void pickRandomStage() {
    MatchState.stageId = randomRange(0, stages.count - 1);
    state.stage = MatchState.stageId + 1;
  }

  static void enterStageSelect(int side) {
    playerChoices[0] = 4;
    playerChoices[1] = 4;
    cycleStage(0);
  }

  static void enterPhase(int phase) {
    playerChoices[0] = phase;
    playerChoices[1] = phase;
    enterScreen(3);
  }

  static void hideSprite(int id, boolean select) {
    // the VS screen re-scripts the select screen's plates; an attract match comes without them
    if (Sprite.sprites[id] == null) {
      Sprite.createText(id, 0, 0);
    }
    Sprite.sprites[id].state = select ? 2 : -1;
  }

  static void refreshSelection() {
    for (int side = 0; side < 2; side++) {
      // only the sides whose cursor the screen set up (arcade sets up one)
      if (Sprite.isActive(side + 32))
        refreshFighterSlot(side, false);
    }
  }

  static void resetMatch() {
    resetBattleStats();
    BattleEngine.resetRound();
  }

  // arcade: the CPU side takes its opponent, a fighter not beaten yet in this run, and is ready
  static void resetBattleSide(int side) {
    int fighter = randomRange(0, 9);
    while ((state.arcadeWins & 1 << fighter) != 0) {
      fighter = randomRange(0, 9);
    }
    state.characters[side] = fighter;
    confirmPlayer(side);
  }

  // leaving the menus for a match; an online match starts its input lockstep here
  static void startMatch() {
    BattleEngine.resetRound(true);
    if (GameClient.matchState > 0) {
      // the fight's phase (2) in the blob the other side reads: the last rematch vote is spent
      if (GameClient.localPlayer.role >= 0)
        GameClient.setInputState(2, -1, true);
      GameClient.resetReplay();
    }
  }

  static void abandonMatch() {
    state.arcadeWins = 0;
    profile.defeated = 0;
  }

  // RESTORE PURCHASED ITEMS (-25): asks the store for what it holds as bought
  static void resetFighters() {
    startRestore();
  }

  static void copyInto(int[] dest, Stats source, int start) {
    System.arraycopy(source.values, 0, dest, start, Math.min(source.values.length, dest.length - start));
  }

  static void applyStats(PlayerState target, int[] points, int start) {
    System.arraycopy(points, 0, target.values, start, Math.min(points.length, target.values.length - start));
  }

  // Watch Video (-99): shows the video ad
  static void resumeGame() {
    showVideoAd();
  }

  static void reloadRecords() {
    showVideoAd();
  }

  static void refreshComboList() {
    flushReplays((Packet) null);
  }

  static boolean isTrialReady() {
    return GameClient.isConnected();
  }

  static void openLogin(String name) {
    startTextEntry(localize("ENTER YOUR FIGHTERTAG:"), name, 2, 15);
  }

  static void endSession(int screen) {
    GameClient.resetMatch();
    enterScreen(screen);
  }

  static void loadStoreCatalog() {
    storeCatalog = Product.products;
  }

  static void refreshProducts() {
    addMenuButtons((Choice[]) null, 0);
  }

  static void applyProduct(Product product, String title) {
    setSubtitle(product, title);
  }

  static void enterState(Product product, boolean fromStore) {
    if (fromStore) {
      saveConfig();
    }
    onProductUpdated(product, fromStore);
  }

  static int rankValue(int base, int step) {
    return base + step;
  }

  static String applyPingTokens(String text, Label name) {
    return localize(text).replace("%s", name.alias);
  }

  static String messageText(int id) {
    return id >= 0 && id < dialogOptions.length && dialogOptions[id] != null ? dialogOptions[id] : "";
  }

  static void advanceMenu() {
    enterScreen(screenState);
  }

  static void showArcadeIntro() {
    if (state.arcadeWins == 0) {
      setTitle(label(String.format(localize("LEVEL %d"), Integer.valueOf(countBits(state.arcadeWins) + 1))));
    }
  }

  // the result as the server takes it (RES): 1 won, 2 lost, 3 draw, 4 neither side's; a quick
  // match, and a Bluetooth one (no server), go on to the rematch vote (22), which reports it when
  // the players end their play
  static void recordOnlineResult() {
    if (GameClient.roomMode != 0 && !GameClient.replayMode)
      GameClient.reportResult(state.winner == 2 ? 3 : state.winner == GameClient.localPlayer.role ? 1 : state.winner == GameClient.remotePlayer.role ? 2 : 4, (int) state.matchScore);
  }

  static void markEntry(String name) {
    for (int i = 0; i < backMenu.itemCount; i++) {
      Choice row = backMenu.itemAt(i);
      if (row.value.name.equals(name)) {
        row.padding = 6;
      }
    }
  }

  static int findKeyValue(String token, String fallback, int start) {
    return registerFighter(token.substring(start), fallback, 0);
  }

  // a chat line from 'from' on 'channel', shown to 'owner'; returns the channel's index
  static int postChat(String from, String owner, String channel, String text) {
    showMessage(owner, channel, from, text);
    for (int i = 0; i < entries.size(); i++) {
      if (((game.data.MenuEntry) entries.elementAt(i)).label.equals(channel)) {
        return i;
      }
    }
    return 0;
  }

  // the number of combos saved in the fighter's combo file (4096 bytes each)
  static int countCombos(int fighter) {
    int count = 0;
    if (openSaved("combo_" + characterPrefixes[fighter] + ".bin")) {
      byte[] block = new byte[4096];
      while (readBytes(block, 4096) > 0) {
        count++;
      }
      closeReader();
    }
    return count;
  }

  static void setBuffer(Packet packet) {
    lobbyList = packet == null ? new Packet() : packet;
  }

  static void submitInput() {
    inputBusy = true;
    onTextEntered(display.textOf(inputField));
    inputBusy = false;
  }

  static KeyList extraEntry;
  // per fighter the skin its move buttons apply (Hero.skin)
  static int[] skinData = new int[10];
  static boolean resetTimer;
  static Label roomName = nameFields[0];
  static Label bossName = label("");
  static Label arenaName = label("");

  // per fighter 1 where it is unlocked
  static void fillUnlockTable(int id, int[] flags) {
    for (int i = 0; i < flags.length && i < 10; i++) {
      flags[i] = isUnlocked(i) ? 1 : 0;
    }
  }

  static void unlockAllContent() {
    fillUnlockTable(50, unlockFlags);
  }

  // the colour edit (mode 2048): the six colour values of comboMoves on the side's colours
  static void applyComboSettings(int side) {
    trainingSelection = comboPosition;
    scaleParams(profile.slotColors[side], comboMoves, 0);
  }

  static void loadReplayRecord(CompressedBlock record) {
    GameClient.replayBlock.compressFrom(record);
    if (record.tag == 'C' && GameClient.replayBlock.bodySize > 0) {
      // a match plays back (mode 4096) between the fighters on the stage its header holds
      // (saveReplay writes the two fighters in bytes 0 and 1, the stage in byte 4)
      state.mode = 4096;
      state.characters[0] = GameClient.replayBlock.getByte(0);
      state.characters[1] = GameClient.replayBlock.getByte(1);
      MatchState.stageId = GameClient.replayBlock.getByte(4);
      state.stage = MatchState.stageId + 1;
    }
  }

  // the option rows refreshScreen lists besides those the menus above build
  static {
    difficultyNames = Label.internAll(new String[] { "Easy", "Normal", "Hard", "Insane" }, 4);
    difficultyItem = new Choice(label("Difficulty"), difficultyNames, difficultyNames.length, 1);
    volumeItem = new Choice(label("Volume"), levelOptions, 4, 3);
    vibrationItem = new Choice(label("Vibration"), toggleOptions, 2, 1);
    onlineChallengeItem = new Choice(label("Online Challenge"), toggleOptions, 2, 0);
    rateGameItem = new Choice(label("RATE THIS GAME"), defaultOptions, 0, 400);
    secretItem = new Choice(label("Secret"), levelOptions, 4, 0);
  }

  // a product unlocked by play: owned from now on, and saved with the options
  static void setOwned(Product product, boolean owned) {
    product.purchased = owned;
    product.enabled = owned;
  }

  // a hotspot's action: the menu action with that id
  static void activateFighter(int id) {
    handleMenuSelection(-1.0F, -1.0F, 0, id);
  }

  // a notice from the match view: its text and title
  static void showDialog(String text, Object answers, String title) {
    startDialog(text + title, 0, 0);
  }

  // a sprite label's text colour
  static void setLabelColor(int labelId, float[] color) {
    if (Sprite.isActive(labelId)) {
      copyVector(Sprite.sprites[labelId].color, color);
    }
  }

  // a text sprite's style: its outline
  static void applyStyle(float[] style, int outline) {
    if (style != null && style.length > 0) {
      style[0] = outline;
    }
  }

  // the title sprite of a screen, placed for the touch or the pad layout
  static void placeTitle(int titleId, int layoutMode) {
    if (Sprite.isActive(titleId)) {
      Sprite.sprites[titleId].posY = layoutMode == 0 ? 10.0F : 4.0F;
    }
  }
}
