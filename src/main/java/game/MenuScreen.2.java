package game;

import app.data.Choice;
import app.data.Label;
import app.data.Packet;
import game.ui.Panel;
import app.data.Product;
import java.util.Vector;

public class MenuScreen extends Painter {

    static MatchView mainMenu = new MatchView(null, 25, 50, 270, 150, 25, 0.5f, 3);

    static MatchView controllerSetupMenu = new MatchView(label("CONTROLLER SETUP"), 25, 25, 180, 200, 20, 0.27f, 2);

    public static float[][] menuBoxes = new float[16][4];

    public static Vector gameModes = new Vector();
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
    /**
     * This field and the next two start at -1, which is not a valid array index.
     */
    public static int opponentIndex = -1;
    static int focusedIndex = -1;
    public static int cjkFont = -1;
    public static int[] bonusValues = new int[2];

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
    private static Label[] fighterNames = new Label[10];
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
    private static Choice restorePurchasesItem = new Choice(label(("__RESTORE_PURCHASED_ITEMS__")), defaultOptions, 0, -25);
    private static Choice creditsItem2 = new Choice(label(("CREDITS")), defaultOptions, 0, -15);
    private static Choice quitItem = new Choice(label(("QUIT GAME")), defaultOptions, 0, 6);
    private static Choice extraContentItem = new Choice(label(("EXTRA CONTENT")), defaultOptions, 0, 12);
    /**
     * This shares its last value, -84, with medals1Button below, under a different label.
     */
    private static Choice medals2500Button = new Choice(label("Save && Exit"), defaultOptions, 0, -84);
    private static Choice getMedalsItem = new Choice(label(("Get Medals")), defaultOptions, 0, -87);
    private static Choice backButton3 = new Choice(label(("Watch Video")), defaultOptions, 0, -99);
    private static Choice emailButton = new Choice(label(("Register your E-mail")), defaultOptions, 0, -101);
    private static Choice removeAdsButton = new Choice(label(("REMOVE ADS")), defaultOptions, 0, -88);
    private static Choice colorEditItem = new Choice(label(("COLOR EDIT")), defaultOptions, 0, 11);
    private static Choice tryAgainButton = new Choice(label("Try again"), defaultOptions, 0, -86);
    private static Choice medals1Button = new Choice(label("Skip && Continue"), defaultOptions, 0, -84);
    private static Choice decreaseDifficultyItem = new Choice(label(("Decrease Difficulty")),defaultOptions, 0, -91);
    private static Choice continueSaveButton = new Choice(label(("%50 Health")), defaultOptions, 0, -92);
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
    private static Choice cancelButton = new Choice(label(("Like this Match")), defaultOptions, 0, -21);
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
    private static Choice blankButton = new Choice(label("Back"), defaultOptions, 0, -6);
    /**
     * The Set Defaults entries in controllerItems, gamepadItems and controlMenuItems carry the
     * same -1.
     */
    private static Choice backButton2 = new Choice(label("Back to Main Menu"), defaultOptions, 0, -1);
    private static Choice arcadeGameItem = new Choice(label(("ARCADE GAME")), defaultOptions, 0, 0);
    private static Choice bossBattleItem = new Choice(label(("BOSS BATTLE")), defaultOptions, 0, 14);
    private static Choice endingTheatreItem = new Choice(label(("ENDING THEATRE")), defaultOptions, 0, 17);
    private static Choice netPlayItem = new Choice(label(("NET PLAY")), defaultOptions, 0, 3);
    private static Choice aiItem = new Choice(label(("2 PLAYERS")), defaultOptions, 0, 1);
    private static Choice vsComputerItem = new Choice(label(("VS COMPUTER")), defaultOptions, 0, 10);
    private static Choice tutorialItem = new Choice(label(("TUTORIAL")), defaultOptions, 0, 8);
    private static Choice trainingItem = new Choice(label(("TRAINING")), defaultOptions, 0, 4);
    private static Choice optionsItem = new Choice(label(("OPTIONS")), defaultOptions, 0, 5);
    private static Choice journeyModeItem = new Choice(label(("JOURNEY MODE")), defaultOptions, 0, 9);
    /**
     * singlePlayerItem through creditsItem run from -110 to -114 in declaration order. creditsItem
     * is the one labelled PLAYER 2 SIDE.
     */
    private static Choice singlePlayerItem = new Choice(label(("SINGLE PLAYER")), defaultOptions, 0, -110);
    private static Choice multiPlayerItem = new Choice(label(("MULTI PLAYER")), defaultOptions, 0, -111);
    private static Choice bluetoothModeItem = new Choice(label(("BLUETOOTH MODE")), defaultOptions, 0, -112);
    private static Choice player1SideItem = new Choice(label(("PLAYER 1 SIDE")), defaultOptions, 0, -113);
    private static Choice creditsItem = new Choice(label(("PLAYER 2 SIDE")), defaultOptions, 0, -114);
    private static Choice resolutionButton = new Choice(label(("Status")), statusOptions, statusOptions.length, 0);
    private static Choice colorButton = new Choice(label(("FrameRate")), frameRateOptions, 2, 0);
    protected static Choice frameDelayItem = new Choice(label(("Frame Delay")), frameDelayOptions, frameDelayOptions.length, 0);
    protected static Choice backButton = new Choice(label(("Region")), regionOptions, regionOptions.length, 0);
    protected static Choice flagItem = new Choice(label(("Flag")), defaultOptions, 0, 0);
    protected static Choice optionButtonB = new Choice(label("System"), systemOptions, systemOptions.length, 0);
    protected static Choice winQuotesItem = new Choice(label(("WIN QUOTES")), defaultOptions, 0, -19);
    protected static Choice exitButton = new Choice(label(("FIGHT LOG")), defaultOptions, 0, -11);
    private static Choice listButton = new Choice(label(("Resolution")), defaultOptions, 0, 0);
    private static Choice flagButton = new Choice(label(("Full Screen")), toggleOptions, 2, 0);
    private static Choice classButton = new Choice(label(("Language")), languageOptions, 4, 0);
    private static Choice basicsItem = new Choice(label(("BASICS")), defaultOptions, 0, -7);
    private static Choice editFighterButton = new Choice(label(("LEADERBOARDS")), defaultOptions, 0, -13);
    private static Choice continueJourneyItem = new Choice(label(("Continue Journey")), defaultOptions, 0, -82);
    private static Choice changeFighterItem = new Choice(label(("Create/Change Fighter")), defaultOptions, 0, -81);
    private static Choice statsButton = new Choice(label(("UPGRADES")), defaultOptions, 0, -83);
    private static Choice saveButton = new Choice(label(("__SAVE__")), defaultOptions, 0, -90);
    private static Choice endJourneyItem = new Choice(label(("End This Journey")), defaultOptions, 0, -80);
    private static Choice continueJourneyButton = new Choice(label(("Exit")), defaultOptions, 0, -89);
    private static Choice combosItem = new Choice(label(("COMBOS")), defaultOptions, 0, 13);
    private static Choice fighterTagItem = new Choice(label(("FighterTag")), nameLabels, 1, 0);
    private static Choice fighter1Button = new Choice(label(("Fighter 1")), (Label[])null, 0, 0);
    private static Choice fighter2Button = new Choice(label(("Fighter 2")), (Label[])null, 0, 0);
    protected static Choice difficultyOption = new Choice(label(("Opponent State")), opponentStateOptions, opponentStateOptions.length, 0);
    private static Choice cameraOption = new Choice(label(("Starting Position")), startingPositionOptions, startingPositionOptions.length, 0);
    private static Choice speedOption = new Choice(label(("Starting Health")), startingHealthOptions, startingHealthOptions.length, 0);
    private static Choice comboTargetItem = new Choice(label(("Combo Target")), comboTargetOptions, comboTargetOptions.length, 0);
    protected static Choice extraButton = new Choice(label(("Stage")), defaultOptions, 0, 0);
    /**
     * The value is written as an offset from -100. Here -100 + 310 gives 210, and the next two
     * items get 211 and 212.
     */
    private static Choice comboChallengeItem = new Choice(label("COMBO CHALLENGE"), defaultOptions, 0, -100 + 310);
    private static Choice comboItem1 = new Choice(label("RECORD A COMBO"), defaultOptions, 0, -100 + 311);
    private static Choice comboItem2 = new Choice(label("ONLINE COMBOS"), defaultOptions, 0, -100 + 312);
    /**
     * The value -11 is also used by exitButton (FIGHT LOG), both Select Combo entries and
     * Customize.
     */
    private static Choice comboItem3 = new Choice(label("COMBO LOG"), defaultOptions, 0, -11);
    protected static Choice customQuotesItem = new Choice(label(("CUSTOM QUOTES")), toggleOptions, 2, 1);
    private static Vector itemQueue = new Vector();
    private static Choice[] menuItems,
            buttonList = new Choice[16], courseButtons,
            menuItemsB, titleItems, pauseMenuItems, emptyItems, fighterMenuItems2, createRoomItems, fightMenuItems, comboMenuItems, replayMenuItems, controllerItems, gamepadItems, leaderboardMenuItems;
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
    private static int[][] keyBindingTable = new int[8][2];
    private static Product activeScreen = null;
    static String tileName;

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
            creditsItem2,
            extraContentItem,
            quitItem
        };
        // Course n carries 57 + n, so 1.BASIC OFFENSE gets 58 and 6.BLOCKING gets 63. The shared
        // backButton2 closes the list.
        courseButtons = new Choice[]{
            new Choice(label(("1.BASIC OFFENSE")), defaultOptions, 0, 58),
            new Choice(label(("2.BASIC DEFENSE")), defaultOptions, 0, 59),
            new Choice(label(("3.SPECIALS AND POWERS")), defaultOptions, 0, 60),
            new Choice(label(("4.COMBO SYSTEM")), defaultOptions, 0, 61),
            new Choice(label(("5.RECOVERY")), defaultOptions, 0, 62),
            new Choice(label(("6.BLOCKING")), defaultOptions, 0, 63),
            backButton2
        };
        // This array has sixteen entries, the length of buttonList and of the first dimension of
        // menuBoxes. The repeated frameDelayItem and blankButton slots are the same objects, not
        // copies.
        menuItemsB = new Choice[]{
            new Choice(label(("RANKED MATCH")), defaultOptions, 0, -8),
            new Choice(label(("CREATE A ROOM")), defaultOptions, 0, -22),
            new Choice(label(("JOIN A ROOM")), defaultOptions, 0, -20),
            new Choice(label(("REPLAY CHANNEL")), defaultOptions, 0, -17),
            new Choice(label(("LEADERBOARDS")), defaultOptions, 0, -12),
            resolutionButton,
            netSettingItem,
            frameDelayItem,
            frameDelayItem,
            frameDelayItem,
            frameDelayItem,
            frameDelayItem,
            exitButton,
            blankButton,
            blankButton,
            blankButton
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
            pauseExtraItem,
            blankButton,
            blankButton,
            blankButton,
            blankButton
        };
        emptyItems = new Choice[0];
        fighterMenuItems2 = new Choice[]{
            fighterTagItem,
            gamepadSetupItem,
            sharedSetupItem,
            blankButton,
            blankButton,
            blankButton,
            blankButton,
            blankButton,
            blankButton,
            blankButton,
            blankButton,
            blankButton,
            blankButton,
            blankButton,
            blankButton,
            blankButton,
            blankButton,
            blankButton,
            blankButton
        };
        createRoomItems = new Choice[]{
            createItem,
            roomNameItem,
            roomSettingItem,
            netSettingItem,
            roomSetupItem,
            roomConfigItem,
            roomOptionItem,
            roomExtraItem,
            roomPasswordItem,
            blankButton
        };
        fightMenuItems = new Choice[]{
            continueItem,
            new Choice(label(("Restart Fight")), defaultOptions, 0, -2),
            commandListItem,
            fighter1Button,
            fighter2Button,
            trainingSettingItem,
            trainingSetupItem,
            trainingConfigItem,
            practiceSettingItem,
            practiceSetupItem,
            trainingOptionItem,
            trainingChoiceItem,
            sharedSetupItem,
            trainingEntryItem,
            trainingExtraItem,
            trainingParameterItem,
            trainingPreferenceItem,
            extraButton,
            trainingFieldItem,
            practiceCommonItem,
            gamepadSetupItem,
            backButton2
        };
        comboMenuItems = new Choice[]{
            new Choice(label(("RECORD A COMBO")), defaultOptions, 0, -4),
            new Choice(label(("Select Combo")), defaultOptions, 0, -11),
            difficultyOption,
            cameraOption,
            speedOption,
            comboTargetItem,
            fighter1Button,
            fighter2Button,
            practiceSettingItem,
            practiceSetupItem,
            practiceCommonItem,
            gamepadSetupItem,
            commandListItem,
            backButton2
        };
        replayMenuItems = new Choice[]{
            continueItem,
            new Choice(label("Select Combo"), defaultOptions, 0, -11),
            commandListItem,
            extraButton,
            practiceCommonItem,
            gamepadSetupItem,
            blankButton
        };
        controllerItems = new Choice[]{
            new Choice(label("Customize"), defaultOptions, 0, -11),
            new Choice(label("Set Defaults"), defaultOptions, 0, -1),
            blankButton
        };
        gamepadItems = new Choice[]{
            new Choice(label("Type"), typeOptions, 2, 15),
            new Choice(label("Button Size"), presetItems, 18, 15),
            new Choice(label("Pad Size"), presetItems, 18, 15),
            new Choice(label("Opacity"), opacityOptions, 7, 3),
            new Choice(label("Set Defaults"), defaultOptions, 0, -1),
            blankButton
        };
        // These run from -301 to -303, followed by the shared blankButton.
        leaderboardMenuItems = new Choice[]{
            new Choice(label("ACHIEVEMENTS"), defaultOptions, 0, -301),
            new Choice(label("LEADERBOARDS (RANKED)"), defaultOptions, 0, -302),
            new Choice(label("LEADERBOARDS (ETERNAL)"), defaultOptions, 0, -303),
            blankButton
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
            new Choice(label("Set Defaults"), defaultOptions, 0, -1), blankButton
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
            blankButton
        };
        comboMenuItems2 = new Choice[]{
            comboChallengeItem,
            comboItem1,
            comboItem2,
            comboItem3,
            blankButton
        };

        // These assignments run after all the menu arrays are built, as the last step of
        // initializing this class.
        statusMessage = "";
        baseWidth = 320.0F;
        panel = new Panel();
        filterTags = new String[16];
        hintText = "";
        sizeLimit = 6400;
        tileName = "tile";
        splashName = "splash";
        pendingIndex = -1;
        textTable = new String[10][10];
        lobbyList = new Packet();
        counters = new int[6];
        leaderboardKey = "";
        extraText = "";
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
        floatScratch = new float[8];
        hintText2 = "";
        toastTimer = 0;
        hintCount = 0;
        toastStyle = 0;
        detailText = "";
        menuQueue = new Vector();
        coinsAwarded = true;
        // 100 is only the initial capacity; the Vector grows past 100 entries when needed.
        flagEntries = new Vector(100);
    }
}
