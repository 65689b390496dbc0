package game;

import fight.util.ComboEntry;
import fight.util.GameClient;
import game.net.RoomInfo;
import app.data.Choice;
import app.data.CompressedBlock;
import game.util.Label;
import app.data.Packet;
import app.data.PlayerState;
import app.data.Product;
import app.data.StringList;
import java.util.Vector;

/**
 * Builds each menu screen and its sprites. screenState is the screen now shown. nextScreen is the
 * one requested, with -1 meaning none. refreshScreen moves from one to the other.
 */
public class MenuScreens extends Engine {
  public static MatchView activeMenu;
  public static RoomInfo currentRoom;
  static int screenTicks;
  static int selectedValue;
  static Sprite leftPanel;
  static Sprite rightPanel;
  static boolean isWin;
  public static int selectTimer;
  public static int gridX;
  public static int gridY;
  public static int pageOffset;
  public static boolean introShown;
  public static boolean allColorsUnlocked;
  public static boolean comboPaused;
  public static boolean comboLocked;
  static CompressedBlock lastReplay;
  public static int returnScreen;
  static boolean bossMode;
  public static int loginMode;
  public static int challengeIndex;
  static float scrollOffset;
  private static int matchPhase;
  private static int comboCount;
  private static int readyCountdown;
  private static boolean dataReady;
  public static int menuRow;
  static MatchView largeMenuButton = new MatchView(null, 120, 90, 80, 145, 20, 0.32F, 3);
  static MatchView mainMenu = new MatchView(null, 25, 50, 270, 150, 25, 0.5F, 3);
  static MatchView backMenu = new MatchView(null, 25, 25, 135, 200, 20, 0.3F, 2);
  static MatchView netplayMenu = new MatchView(label("NETPLAY OPTIONS"), 25, 25, 190, 200, 25, 0.32F, 2);
  static MatchView lobbyMenu = new MatchView(null, 25, 170, 260, 100, 25, 0.4F, 3);
  static MatchView pauseMenu = new MatchView(label("PAUSE MENU"), 25, 25, 200, 200, 25, 0.32F, 2);
  static MatchView trainingMenu = new MatchView(label("TRAINING MENU"), 25, 25, 190, 200, 25, 0.32F, 2);
  static MatchView gameOptionsMenu = new MatchView(label("GAME OPTIONS"), 25, 25, 190, 200, 25, 0.32F, 2);
  static MatchView controllerSetupMenu = new MatchView(label("CONTROLLER SETUP"), 25, 25, 180, 200, 20, 0.27F, 2);
  static MatchView controllerMenu = new MatchView(label("CONTROLLER"), 25, 180, 270, 60, 20, 0.27F, 2);
  static MatchView gamepadSetupMenu = new MatchView(label("GAMEPAD SETUP"), 25, 25, 180, 125, 18, 0.22F, 2);
  static MatchView commandListMenu = new MatchView(label("COMMAND LISTS"), 25, 25, 200, 200, 25, 0.32F, 2);
  static MatchView tutorialsMenu = new MatchView(label("TUTORIALS"), 25, 25, 200, 200, 25, 0.32F, 2);
  static MatchView creditsMenu = new MatchView(label("CREDITS"), 0, 0, 320, 240, 25, 0.32F, 2);
  static MatchView bannerPanel = new MatchView(null, 25, 60, 200, 150, 24, 0.32F, 2);
  static MatchView gameMenu = new MatchView(null, 25, 50, 270, 200, 28, 0.35F, 2);
  static MatchView playerStatsMenu = new MatchView(label("PLAYER STATS"), 25, 25, 190, 200, 25, 0.32F, 2);
  static MatchView extraContentMenu = new MatchView(label("EXTRA CONTENT"), 25, 25, 190, 200, 25, 0.32F, 2);
  static MatchView createRoomLayout = new MatchView(label("CREATE A ROOM"), 25, 25, 190, 200, 23, 0.32F, 2);
  static MatchView mainMenu2 = new MatchView(label("MENU"), 25, 25, 160, 200, 24, 0.3F, 2);
  public static int screenState = 0;
  public static int nextScreen = -1;
  public static int actionId = -1;
  public static int[] playerChoices = new int[2];
  public static String userName = "";
  public static String email = "";
  public static boolean hasEmail = false;
  public static Vector comboList;
  public static Vector loadedRecords;
  public static Vector historyList;
  private static StringBuffer keysBuffer;
  private static String currentSubtitle;
  private static String currentHint;
  public static int activePlayer;
  public static int opponentIndex;
  static int idleTimer;
  private static final Label[] beginnerModeLabels;
  private static final Label[] controlModeLabels;
  private static final int[] backgroundTiles;
  private static int[] characterSettings;
  static final Label[] nameLabels;
  private static Choice playerStatsItem;
  private static Choice restoreItem;
  private static Choice extraOptionItem;
  private static Choice moreGamesItem;
  private static Choice extraContentItem;
  private static Choice medals2500Button;
  private static Choice registerItem;
  private static Choice optionsItem;
  private static Choice continueItem;
  private static Choice restartItem;
  private static Choice playbackSpeedItem;
  private static Choice cancelButton;
  private static Choice controllerSetupItem;
  private static Choice commandListItem;
  private static Choice selectCourseItem;
  private static Choice exitItem;
  private static Choice quitMatchItem;
  private static Choice onlineItem;
  private static Choice tutorialItem;
  private static Choice versusItem;
  private static Choice creditsItem;
  private static Choice arcadeItem;
  private static Choice storyItem;
  private static Choice resolutionButton;
  private static Choice secretItem;
  protected static Choice netplayOptionItem;
  protected static Choice graphicsItem;
  protected static Choice netplayModeItem;
  protected static Choice netplayNameItem;
  private static Choice rateGameItem;
  private static Choice volumeItem;
  private static Choice gameSpeedItem;
  private static Choice player1SettingItem;
  private static Choice player2SettingItem;
  protected static Choice stageItem;
  protected static Choice signatureItem;
  private static Vector itemQueue;
  private static Choice[] menuItems;
  private static Choice[] netplayItems;
  private static Choice[] pauseMenuItems;
  private static Choice[] roomItems;
  private static Choice[] optionItems;
  private static Choice[] trainingItems;
  private static Choice[] comboOptionItems;
  private static Choice[] comboUnlockedItems;
  static Choice[] controlMenuItems;
  private static Choice[] emptySlotItems;
  public static String hintText;
  public static float menuSpacing;
  private static Packet lobbyList;
  static String background;
  private static int endingCharacter;
  static int[] statPoints;
  static String leaderboardKey;
  static String[] dialogOptions;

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
      Platform.musicTrack = 0;
    if (attractMode)
      Platform.musicTrack = 4;
    actionId = 4;
    screenTicks = 0;
    idleTimer = -1;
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
        largeMenuButton.count = 0;
        gameOptionsMenu.count = 0;
        optionItems[gameOptionsMenu.count++] = gameSpeedItem;
        optionItems[gameOptionsMenu.count++] = controllerSetupItem;
        optionItems[gameOptionsMenu.count++] = difficultyItem;
        // Until tutorialStep reaches 3, the tutorial is the first main-menu entry and arcade comes
        // right after it. From then on the tutorial moves down, after versus.
        if (state.tutorialStep < 3) {
          tutorialItem.label = label("TUTORIAL");
          tutorialItem.note = tr("Start Here");
          menuItems[largeMenuButton.count++] = tutorialItem;
          menuItems[largeMenuButton.count++] = arcadeItem;
          arcadeItem.note = "";
        } else {
          tutorialItem.label = label("TUTORIALS");
          tutorialItem.note = "";
          menuItems[largeMenuButton.count++] = arcadeItem;
        }
        optionItems[gameOptionsMenu.count++] = volumeItem;
        optionItems[gameOptionsMenu.count++] = musicItem;
        optionItems[gameOptionsMenu.count++] = effectsItem;
        optionItems[gameOptionsMenu.count++] = graphicsItem;
        if (!Platform.liteVersion) {
          menuItems[largeMenuButton.count++] = storyItem;
          if (GameClient.online)
            menuItems[largeMenuButton.count++] = onlineItem;
          menuItems[largeMenuButton.count++] = versusItem;
          if (state.tutorialStep >= 3)
            menuItems[largeMenuButton.count++] = tutorialItem;
          optionItems[gameOptionsMenu.count++] = languageItem;
          optionItems[gameOptionsMenu.count++] = onlineChallengeItem;
        }
        else {
          if (GameClient.online)
            menuItems[largeMenuButton.count++] = onlineItem;
          menuItems[largeMenuButton.count++] = versusItem;
          if (state.tutorialStep >= 3)
            menuItems[largeMenuButton.count++] = tutorialItem;
          optionItems[gameOptionsMenu.count++] = regionItem;
          optionItems[gameOptionsMenu.count++] = onlineChallengeItem;
        }
        if (!Platform.restricted && !Platform.hasFeature("I"))
          optionItems[gameOptionsMenu.count++] = rateGameItem;
        if (canRestorePurchases()) {
          restoreItem.label.text = "&3" + tr("RESTORE PURCHASED ITEMS");
          optionItems[gameOptionsMenu.count++] = restoreItem;
        }
        if (Platform.hasFeature("S")) {
          playerStatsItem.label.text = "&1" + tr("PLAYER STATS");
          optionItems[gameOptionsMenu.count++] = playerStatsItem;
        }
        if (state.secretMask < 255 || state.secretLevel != 0)
          optionItems[gameOptionsMenu.count++] = secretItem;
        optionItems[gameOptionsMenu.count++] = extraOptionItem;
        menuItems[largeMenuButton.count++] = optionsItem;
        menuItems[largeMenuButton.count++] = creditsItem;
        boolean suspendLoad = false;
        // A pending sync shows the loading screen and also forces the save below.
        if (GameClient.syncPending) {
          showLoading(true);
          suspendLoad = true;
        }
        if (extraContentMenu.count > 0) {
          menuItems[largeMenuButton.count++] = extraContentItem;
          extraContentItem.note = tr("New");
        }
        if (!Platform.restricted)
          menuItems[largeMenuButton.count++] = moreGamesItem;
        optionItems[gameOptionsMenu.count++] = exitItem;
        // A fighter above level 1200 revokes the color-edit ownership. Case 18 grants it again
        // when that run is won.
        if (state.fighter != null && state.fighter.level > 1200)
          setOwned(Product.colorEdit, false);
        postEvent(50, achievementData);
        largeMenuButton.setItems(1, menuItems, largeMenuButton.count);
        gameOptionsMenu.setItems(7, optionItems, gameOptionsMenu.count);
        controllerSetupMenu.title = label(Platform.controllerName.toUpperCase() + " CONFIG");
        controllerMenu.title = label(Platform.controllerName);
        controllerSetupItem.label = label(Platform.controllerName + " Setup...");
        if (!Platform.beginnerMode) {
          controlMenuItems[1].options = Label.fromList(Platform.controllerNames, Platform.controllerCount);
          controlMenuItems[1].limit = Platform.controllerCount;
          controlMenuItems[2].limit = Platform.hasKeyboard ? 1 : -1;
          controlMenuItems[3].limit = Platform.hasKeyboard ? 1 : -1;
          controlMenuItems[4].limit = Platform.hasKeyboard ? 1 : -1;
          controlMenuItems[5].limit = Platform.hasKeyboard ? 1 : -1;
          controlMenuItems[13].limit = -1;
          controlMenuItems[14].limit = -1;
        }
        nameLabels[0].text = userName;
        if (Platform.iconNames != null) {
          // Index 0 of iconNames is skipped; only entries from 1 up are loaded.
          for (int i = 1; i < countEntries(Platform.iconNames); i++) {
            String name = Platform.iconNames[i];
            Platform.icons[i] = Backend.loadIcon(name, true, 0);
          }
        }
        Backend.flush(1000);
        setBackground(true, 0);
        if (Platform.language.equals("cn")) {
          Sprite.loadTexture("logo_cn", 0);
          Sprite.define(3, 0, 0, 512, 256, 220, 85, 9, 0);
        } else {
          Sprite.loadTexture("menus", 0);
          Sprite.define(3, 0, 674, 1024, 350, 220, 85, 9, 0);
        }
        Sprite.loadTexture("menus", 0);
        Sprite.createText(49, 12, 0);
        Sprite.script(49, "SetFont(arial) X0 A-2 SetColor(FFFFFFFF) SetFontColor(FFE0E0E0) Ss3 :L1 PT0Q If state(1) >>L1 ...").lines[0] = "v" + GameClient.version + ((Platform.demoMode || Platform.trialMode) ? " (DEMO MODE)" : (Platform.betaBuild ? " &1BETA" : ""));
        Sprite.tint(5, (float[]) null);
        Sprite.sprites[5].lifeMode = -1;
        Sprite.script(3, "X160 Y0 YV+4 YT0 ( VV Q)20 :L1 T1+%a100 T1*0.5 T1+0.95 SetAlpha(#1) Q If state(1) >>L1 YV-5 ( VV Q)20 ...");
        // The saved language is reapplied only from the second launch on. Fonts and texts are
        // reloaded, and suspendLoad forces a save so the change is stored.
        if (!state.language.equals(Platform.language) && Engine.launchCount >= 2) {
          Platform.setLanguage(state.language);
          reloadFonts();
          reloadTexts();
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
          applyPending();
          dataReady = false;
        }
        if (!Platform.storeRegion.equals(state.storeRegion)) {
          Backend.setRegion(state.storeRegion);
          Platform.storeRegion = state.storeRegion;
        }
        Scenario.active = null;
        Scenario.running = false;
        playBgm(0);
        actionId = 2;
        activeMenu = largeMenuButton;
        largeMenuButton.selected = 0;
        // item(0) always exists here, because optionsItem and creditsItem are appended on every
        // path.
        selectedValue = largeMenuButton.item(0).value;
        state.mode = 0;
        opponentIndex = -1;
        activePlayer = 0;
        isWin = false;
        comboLocked = false;
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        // The main menu starts a 900-tick idle countdown. refreshScreen sets idleTimer to -1 on
        // every other screen.
        idleTimer = 900;
        applyVolume(state.musicVolume);
        menuSpacing = 320.0F;
        break;
      }
      case 2: {
        hintText = "";
        detailText = "";
        setBackground(true, state.mode == 2048 ? 2048 : (GameClient.sessionState > 0 ? 1536 : 0));
        if (state.mode == 2048) {
          Sprite.loadTexture("coloredit0", 1000);
          Sprite.loadTexture("coloredit1", 1000);
        }
        Sprite.loadTexture("menus", 0);
        Sprite.define(30, 640, 0, 300, 680, 80, 180, 1, 0);
        Sprite.define(31, 530, 180, 80, 175, 80, 180, 1, 1);
        Sprite.script(30, "X160 Y240 YV-10 YT0 (VV Q)18 :L1 Q If state(1) >>L1 YV+10 (VV Q)30 ...");
        Sprite.script(31, "X160 Y240 YV-10 YT0 (VV Q)18 :L1 Q If state(1) >>L1 YV+10 (VV Q)30 ...");
        Sprite.createText(34, 1, 0);
        Sprite.script(34, "SetFont(red) SetFontColor(FF10FFFF) Y-25 Sx16 ( O+3 PT0 Q)10 :L1 PT0Q If state(1) >>L1 (O-3 PT0 Q)10 ...").lines[0] = (state.mode == 32768) ? tr("ENDING THEATRE") : tr("SLASHER SELECT");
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
        Sprite.setLine(44, tr("Select"), 1);
        Sprite.setLine(45, tr("Select"), 1);
        if (GameClient.sessionState > 0) {
          showSideSelect(GameClient.localPlayer.side, true);
        } else {
          // In boss mode the first arcade match, with no wins yet, forces color index 1 and color
          // 0 for the active player.
          if (state.mode == 17 && bossMode && state.arcadeWins == 0) {
            heroes[activePlayer].colorIndex = 1;
            state.colors[activePlayer] = 0;
          }
          showSideSelect(activePlayer, true);
          // Only mode 10 shows the second side's selector here. The other two tests hold whenever
          // the mode is 10.
          if ((state.mode == 10) && state.mode != 2048 && (state.mode & 0x8000) == 0)
            showSideSelect(activePlayer ^ 1, true);
        }
        for (int i = 0; i < 10; i++) {
          String basename = charFiles[i];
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
        playBgm((state.mode == 2048) ? 10 : 1);
        activeMenu = mainMenu;
        mainMenu.title = null;
        screenState = 2;
        nextScreen = -1;
        actionId = 30;
        selectTimer = 0;
        state.cursorX = 0.0F;
        state.cursorY = 0.0F;
        if (GameClient.sessionState == 0)
          focusSide = activePlayer >= 0 ? activePlayer : focusSide;
        Sprite.loadTexture("menus", 0);
        if (GameClient.sessionState > 0) {
          if (GameClient.localPlayer.side == 1)
            heroes[1].controller = 1;
          // Online, the remote side's choice is cleared, so only the local side can be prompted
          // for a control mode below.
          playerChoices[GameClient.localPlayer.side ^ 1] = 0;
          configureHero(heroes[GameClient.localPlayer.side], true);
        }
        if ((state.mode & 0x1) != 0) {
          setupSide(focusSide);
          if (state.arcadeWins != 0) {
            // After the first arcade win, the opposite side takes the same color index before
            // pickColor runs.
            heroes[focusSide ^ 1].colorIndex = heroes[focusSide].colorIndex;
            pickColor(-1.0F, -1.0F, 1);
          }
        } else if (GameClient.sessionState > 0) {
          setupSide(GameClient.localPlayer.side);
        } else if (state.mode != 2048 && (state.mode & 0x8000) == 0) {
          setupSide(0);
          setupSide(1);
        } else {
          setupSide(activePlayer);
        }
        refreshSelection();
        if (state.mode == 17) {
          if (onlineChallengeItem.value != 0 && GameClient.pendingChallenge == null) {
            GameClient.localPlayer.region = state.server;
            // Playerchoices is indexed with 0 when activePlayer is negative, so the lookup stays
            // in range.
            openOnline(0);
          } else if (playerChoices[activePlayer < 0 ? 0 : activePlayer] < 0 && hintCount == 0 && Platform.beginnerMode) {
            setTitle(label("In 'Beginner Mode' you can unleash special attacks easily by holding a direction and pressing BS."));
          } else if (onlineChallengeItem.value == 0 && state.tutorialStep < 24 && (state.tutorialStep & 7) == 5 && GameClient.online) {
            // This advances only when the step is below 24 and its low three bits equal 5, for
            // example at steps 5, 13 and 21.
            state.tutorialStep++;
          }
          showArcadeIntro();
        } else if (GameClient.noticeFlag != 0) {
          setTitle(label(GameClient.notice));
        }
        boolean hasText = false;
        for (int i = 0; i < 2; i++) {
          // Control-mode buttons are shown only for a side whose choice is negative. Online, only
          // the local side gets them. Side 0 uses sprites 40 and 41, side 1 uses 42 and 43.
          if (playerChoices[i] < 0 && (GameClient.sessionState == 0 || (GameClient.localPlayer.side == i))) {
            if (Platform.beginnerMode) {
              addButton(40 + i * 2, tr("BEGINNER MODE"), Platform.greenButton, 160, 125, true, 0).phase = 0.0F;
              // The 0.45 phase staggers the second button's animation behind the first.
              addButton(41 + i * 2, tr("NORMAL MODE"), Platform.redButton, 160, 155, true, 0).phase = 0.45F;
            }
            else {
              addButton(40 + i * 2, tr("NORMAL MODE"), Platform.yellowButton, 160, 125, true, 0).phase = 0.0F;
              addButton(41 + i * 2, tr("ARCADE MODE"), Platform.redButton, 160, 155, true, 0).phase = 0.45F;
            }
            Sprite.sprites[34].lines[0] = tr("CONTROL MODE");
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
          state.levelText = String.format(tr("LEVEL %d"), Integer.valueOf(state.fighter.level));
          loadFighter(activePlayer, state.fighter, state.fighter.health);
          // With no boss stage, the color index is level / 200, capped at the last tier. Level 650
          // gives 3.
          heroes[opponentIndex].colorIndex = state.fighter.bossStage > 0 ? state.fighter.bossStage : Math.min(colorTiers.length - 1, state.fighter.level / 200);
          heroes[opponentIndex].colorLocked = 0;
          if (state.fighter.level > 1200) {
            state.fighter.bossFlag = 1;
          }
          if (state.fighter.bossStage > 0) {
            // The boss row is level / 20 - 1, so level 40 reads row 1. Level must be at least 20
            // whenever bossStage is positive.
            int i = state.fighter.level / 20 - 1;
            state.characters[opponentIndex] = bossTable[i][0];
            // A negative AI entry in the table means a level drawn with randomRange(0, 3).
            heroes[opponentIndex].aiLevel = bossTable[i][2] < 0 ? randomRange(0, 3) : bossTable[i][2];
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
            int pave = Math.min(capacity, randomBetween(0, 90));
            statPoints[i] = pave;
            // After the third stat the budget is not reduced. It restarts at randomBetween(0, 2) *
            // 60 for the last three.
            if (i == 2) {
              capacity = randomBetween(0, 2) * 60;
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
        String basename = charFiles[state.characters[0]];
        Sprite.loadTexture(basename + "_vs", 10 + state.characters[0]);
        Sprite.define(10 + state.characters[0], 0, 0, 1024, 1024, 256, 256, 0, heroes[0].palette).profile = state.profiles[0];
        basename = charFiles[state.characters[1]];
        Sprite.loadTexture(basename + "_vs", 10 + state.characters[1]);
        Sprite.define(20 + state.characters[1], 0, 0, 1024, 1024, 256, 256, 4, heroes[1].palette).profile = state.profiles[1];
        Sprite.loadTexture("bgsel", 0);
        Sprite.define(31, 0, 0, 256, 96, 200, 100, 3, 0);
        Sprite.script(31, "X160 Y0 O-120 Ss5 SetFont(arial) (O+7.4 Q)20 ( Q)130 (O-10 Q)30 ...");
        // These modes keep an already chosen stage and pick a random one only when none is set.
        // Modes with bit 0x10 use the opponent's home stage plus one.
        if (state.mode == 16400 || state.mode == 24576 || state.mode == 10 || GameClient.sessionState > 0 || state.mode == 32) {
          if (state.stage == 0)
            state.stage = randomBetween(1, 8);
        } else if ((state.mode & 0x10) != 0 && opponentIndex >= 0)
          state.stage = Progress.homeStages[state.characters[opponentIndex]] + 1;
        else if (state.mode == 512)
          state.stage = 2;
        // Stage previews are 256x96 tiles, four to a row. Id 6 reads from x 512, y 96.
        // backgroundTiles must cover every stage value.
        final int backgroundId = backgroundTiles[state.stage];
        Sprite.sprites[31].frames[0].srcX = (backgroundId & 3) * 256;
        Sprite.sprites[31].frames[0].srcY = (backgroundId / 4) * 96;
        Sprite.sprites[31].caption = null;
        Sprite.sprites[31].offsetX = 0.0F;
        Sprite.sprites[31].offsetY = 0.0F;
        Sprite.script(10 + state.characters[0], "N0 X0 Y0 A" + (vsPositions[state.characters[0]][0] - 170) + " Y" + vsPositions[state.characters[0]][1] + "(Q)10 (A+12 Q)15 (A+0.1 Q)50 %load=1 (A+0.05 Q)85 (A+18 Q)30 ...").lifeMode = 2;
        Sprite.script(20 + state.characters[1], "N1 X0 Y0 A" + (vsPositions[state.characters[1]][0] - 170) + " Y" + vsPositions[state.characters[1]][1] + "(Q)10 (A+12 Q)15 (A+0.1 Q)50 %load=1 (A+0.05 Q)85 (A+18 Q)30 ...").lifeMode = 2;
        Sprite.tint(5, (float[]) null);
        Sprite.script(5, "SetAlpha(1) (Q)4 #17 ( SetAlpha(-0.04) Q)25 SetAlpha(0) ... ");
        int fontSize = GameClient.sessionState > 0 ? 9 : 12;
        String fontName = (GameClient.sessionState > 0 || (state.mode & 0x1000) != 0 || state.mode == 1041) ? "clrfnt" : "red";
        Sprite.createText(35, 0, 0);
        Sprite.createText(36, 4, 0);
        if (state.mode == 17 || state.mode == 10)
          Sprite.script(35, "N0 Y8 X0 A-175 SetFontColor(FF2020FF) SetFont(" + fontName + ") Sx" + fontSize + " ( A+10 Q)20 (A+0.05Q)20 #" + (state.characters[0] + 1000) + "(A+0.05Q)50 #1207 (A+0.05Q)40 #" + (state.characters[1] + 1000) + " (A+0.05Q)40 ( SetAlpha(-0.1) Q)10 ...");
        else
          Sprite.script(35, "N0 Y8 X0 A-175 SetFontColor(FF2020FF) SetFont(" + fontName + ") Sx" + fontSize + " ( A+10 Q)20 (A+0.05Q)150 ( SetAlpha(-0.1) Q)10 ...");
        Sprite.script(36, "N1 Y8 X0 A-175 SetFontColor(FFFF2020) SetFont(" + fontName + ") Sx" + fontSize + " ( A+10 Q)20 (A+0.05Q)150 ( SetAlpha(-0.1) Q)10 ...");
        String leftName = charNames[state.characters[0]], rightName = charNames[state.characters[1]];
        if ((state.mode & 0x1000) != 0) {
          applyStyle(Sprite.sprites[35].style, Platform.outlineStyle);
          applyStyle(Sprite.sprites[36].style, Platform.outlineStyle);
          leftName = Hud.leftName;
          rightName = Hud.rightName;
        } else if (state.mode == 1041) {
          if (activePlayer == 0) {
            leftName = state.fighter.name;
            rightName = "?????";
          } else {
            leftName = "?????";
            rightName = state.fighter.name;
          }
        } else if (GameClient.sessionState > 0) {
          applyStyle(Sprite.sprites[35].style, Platform.outlineStyle);
          applyStyle(Sprite.sprites[36].style, Platform.outlineStyle);
          // Side 0 or 1 means the local player is fighting and sits on that side. Any other side
          // labels the two slots with the host and guest names.
          if (GameClient.localPlayer.side == 0) {
            leftName = GameClient.localPlayer.name;
            rightName = GameClient.remotePlayer.name;
          } else if (GameClient.localPlayer.side == 1) {
            leftName = GameClient.remotePlayer.name;
            rightName = GameClient.localPlayer.name;
          } else {
            leftName = GameClient.hostPlayer.name;
            rightName = GameClient.guestPlayer.name;
          }
          Hud.setNames(leftName, rightName);
        } else {
          Hud.setNames(leftName, rightName);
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
        loadCharacters(state.characters[0], state.characters[1], false);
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
        String basename = charFiles[player];
        Sprite.loadTexture(basename + "_vs", 10 + player);
        Sprite.define(2, 0, 0, 1024, 1024, 320, 320, 3, heroes[state.winner].palette).profile = state.profiles[state.winner];
        Sprite frame = Sprite.sprites[2];
        frame.allocFrames(4);
        for (int i = 0; i < 4; i++) {
          frame.frames[i].srcX = winnerFrames[player][i][0];
          frame.frames[i].srcY = winnerFrames[player][i][1];
          frame.frames[i].srcW = winnerFrames[player][i][2];
          frame.frames[i].srcH = winnerFrames[player][i][3];
        }
        Sprite.tint(9, rgba(0.0F, 0.0F, 0.0F, 0.5F));
        Sprite banner = Sprite.createText(10, 19, 0);
        banner.bounds.left = 5.0F;
        banner.bounds.width = 310.0F;
        banner.bounds.height = 20.0F;
        Sprite.createText(3, 1, 0);
        Sprite.sprites[3].lines[0] = tr("WINNER");
        Sprite.createText(5, 0, 0);
        Sprite.sprites[5].lines[0] = winnerName();
        String provided = heroes[state.winner].signature;
        if (state.mode == 6 && provided != null && provided.length() > 3) {
          int hash = signatureItem.value;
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
          final StringList quotes = quoteTable.lists[player];
          // The fallback starts with the first line. Each line has a 3-character prefix that the
          // substring skips.
          quote = quotes.lines[0].substring(3);
          for (int i = 0; i < quotes.count; i++) {
            char power = quotes.lines[i].charAt(0);
            char rage = quotes.lines[i].charAt(1);
            // Prefix character 0 is '*' or the opponent as a digit, so opponent indices must stay
            // single digits. Character 1 is '!' for rage 63, ' ' for any other rage, or '*' for
            // both. The last matching line wins.
            if ((power == '*' || power == 48 + opponent) && (rage == '!' && hero.rage == 63 || rage == ' ' && hero.rage != 63 || rage == '*'))
              quote = quotes.lines[i].substring(3);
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
            if (GameClient.localPlayer.side >= 0) {
              state.winCounts[state.characters[GameClient.localPlayer.side]]++;
            }
            recordOnlineResult();
            nextScreen = (GameClient.roomMode == 0) ? 11 : 36;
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
                state.winCounts[state.characters[activePlayer]]++;
              }
              // A run ends after 5 wins in demo or trial builds and 9 otherwise. It then goes to
              // the ending screen, 5.
              int maxwins = (Platform.demoMode || Platform.trialMode) ? 5 : 9;
              // Full builds also save after every third win.
              if (!Platform.demoMode && !Platform.trialMode && numberwins % 3 == 0) {
                saveGame();
              }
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
          Sprite.release(0);
          Sprite.loadTexture("alp_beaten", 1000);
          Sprite.define(2, 0, 0, 1024, 512, 320, 240, 3, 0);
        }
        Sprite.tint(11, Platform.fadeColor);
        Sprite.tint(9, rgba(0.0F, 0.0F, 0.0F, 0.5F));
        Sprite scroller = Sprite.createText(10, 19, 0);
        scroller.bounds.left = 5.0F;
        scroller.bounds.width = 310.0F;
        scroller.bounds.height = 20.0F;
        StringList input = (!isWin ? ((Platform.demoMode || Platform.trialMode) ? endingDemo : endingNormal) : endingBeaten);
        // Each ending line shows for 200 ticks and the last for 400, so the fade starts after
        // count * 200. Three lines start it at tick 600.
        int initialTime = input.count * 200;
        String dur = "SetFont(clrfnt) SetFontColor(FFFFFFFF) Sx10 X5 Y240 (Q)80 (O-1.6 PT0Q)20";
        for (int i = 0; i < input.count; i++) {
          Sprite.sprites[10].lines[i] = input.lines[i];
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
        Sprite.loadTexture(charFiles[ingame] + "_end", 1000);
        Sprite.tint(11, Platform.fadeColor);
        Sprite end = Sprite.define(2, 0, 0, 1024, 512, 320, 240, 3, sprcol);
        end.profile = state.profiles[state.winner & 1];
        end.allocFrames(2);
        end.setFrame(0, 0, 0, 1024, 512);
        end.setFrame(1, 0, 512, 1024, 512);
        Sprite.tint(9, rgba(0.0F, 0.0F, 0.0F, 0.7F));
        Sprite end2 = Sprite.createText(10, 19, 0);
        end2.bounds.left = 5.0F;
        end2.bounds.width = 310.0F;
        end2.bounds.height = 36.0F;
        int entries = endingTable.lists[ingame].count;
        String duration = "SetFont(tutorial) SetFontColor(FFFFFFFF) Sx10 X5 Y240 (Q)60 (O-5 PT0Q)10";
        int wait1 = 0, wait2 = 0, wait3 = 0;
        // lines starting with '0' belong to the first picture, others to the second
        for (int i = 0; i < entries; i++) {
          // The first character of each line picks the picture: '0' holds the first frame, any
          // other digit the second.
          int delay = endingTable.lists[ingame].lines[i].charAt(0) - 48;
          String text = endingTable.lists[ingame].lines[i].substring(1);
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
        playBgm(7);
        if (difficultyItem.value > 0) {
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
        controllerSetupItem.label = label(Platform.controllerName + " Setup...");
        secretItem.value = state.secretLevel;
        volumeItem.limit = 4;
        state.mode = 0;
        activeMenu = gameOptionsMenu;
        setBackground(false, 0);
        applyVolume(state.musicVolume);
        break;
      case 8:
        focusSide = activePlayer >= 0 ? activePlayer : focusSide;
        player1SettingItem.value = characterSettings[state.characters[0]];
        player2SettingItem.value = characterSettings[state.characters[1]];
        activeMenu = trainingMenu;
        if (state.mode == 24576) {
          trainingMenu.title = label("COMBO OPTIONS");
          if (allColorsUnlocked) {
            trainingMenu.setItems(8, comboUnlockedItems, comboUnlockedItems.length);
            heroes[focusSide].controlMode = 5;
          } else {
            trainingMenu.setItems(8, comboOptionItems, comboOptionItems.length);
            configureHero(heroes[focusSide], true);
          }
          activeMenu.reset();
        } else {
          trainingMenu.title = label("TRAINING OPTIONS");
          trainingMenu.setItems(8, trainingItems, trainingItems.length);
          controlModeItem.options = Platform.beginnerMode ? beginnerModeLabels : controlModeLabels;
          controlModeItem.label = Platform.beginnerMode ? label("Beginner Mode") : label("Control Mode");
          stageItem.value = state.stage;
          configureHero(heroes[focusSide], false);
        }
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        setBackground(false, 3328);
        break;
      case 9:
        activeMenu = commandListMenu;
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        setBackground(false, 0);
        applyVolume(state.musicVolume);
        break;
      case 10: {
        Sprite.clear(0);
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
        while (commandLines[gridX + gridY * 3] != null)
          ++gridY;
        mainMenu.reset();
        mainMenu.title = (page == 0) ? label("BASIC COMMANDS") : label(charNames[page - 1]);
        mainMenu.x = 25;
        mainMenu.y = 25;
        mainMenu.width = 270;
        mainMenu.height = 170;
        mainMenu.rowHeight = 30.0F;
        mainMenu.selected = 0;
        // Rows are 31 pixels with spacing. Eight rows in a 170-pixel view give a scroll range of
        // 78.
        mainMenu.scrollMax = (mainMenu.rowHeight + 1.0F) * gridY - mainMenu.height;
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
        layoutSoftKeys(Platform.beginnerMode ? 120 : 140, GameClient.roomMode, 100);
        if (nextScreen == 14) {
          activeMenu = lobbyMenu;
          // READY is offered only without a notice, and only when the subtitle holds the remote
          // player's tag or the room mode is 1.
          if (GameClient.noticeFlag == 0 && (currentSubtitle.contains(GameClient.remotePlayer.tag) || GameClient.roomMode == 1)) {
            setSoftKey(1, tr("READY"), Platform.greenButton, 1);
            readyCountdown = -1;
          }
          setSoftKey(2, tr("CANCEL"), Platform.redButton, 2);
          setSoftKey(3, tr("OPTIONS"), Platform.blueButton, 4);
        } else {
          activeMenu = backMenu;
          activeMenu.scrollY = 0.0F;
          GameClient.localPlayer.flags = 0;
          setSoftKey(1, tr("QUICK MATCH"), Platform.redButton, 3);
          setSoftKey(2, regions[GameClient.localPlayer.region].name.toUpperCase(), regionColors[GameClient.localPlayer.region], 6);
          setSoftKey(3, tr("OPTIONS"), Platform.blueButton, 4);
          currentHint = "";
          GameClient.searchText = "";
          activeMenu.title = null;
          activeMenu.selected = 0;
          activeMenu.reset();
          activeMenu.setItems(11, roomItems, 0);
          GameClient.sessionState = 0;
          GameClient.peer = null;
          playerChoices[0] = 0;
          playerChoices[1] = 0;
          // Only one prompt is raised, in this order: replay upload, then new password, then
          // opening the lobby. The client is suspended while a prompt is up.
          if (lastReplay != null) {
            GameClient.suspend();
            showDialog(tr("Do you want to upload this match\rto 'Replay Channel'?"), 1700, 1, 0);
          } else if (loginMode != 0) {
            GameClient.suspend();
            showInput(tr("ENTER YOUR NEW PASSWORD:"), "", 8, 15);
          } else {
            openOnline(GameClient.roomMode);
          }
          focusSide = activePlayer >= 0 ? activePlayer : focusSide;
          opponentIndex = -1;
        }
        break;
      case 12:
        setBackground(true, 0);
        if (!Platform.beginnerMode) {
          // The chosen controller mapping is applied before the setup menu opens, so the menu
          // reflects it.
          Platform.keyMap[Platform.activeController] = controlMenuItems[1].value;
          applyControls();
          activeMenu = controllerSetupMenu;
        } else {
          activeMenu = gamepadSetupMenu;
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
        resolutionButton.value = state.server;
        int index = 0;
        pauseMenuItems[index++] = continueItem;
        if ((state.mode & 0x1000) != 0) {
          if (Platform.allowRetire) {
            pauseMenuItems[index++] = cancelButton;
            cancelButton.limit = 0;
          }
          pauseMenuItems[index++] = restartItem;
          pauseMenuItems[index++] = playbackSpeedItem;
          // Playback speed and selection are reset only when the pause comes from a non-zero
          // screen.
          if (screenState != 0) {
            playbackSpeedItem.value = 0;
            pauseMenu.selected = 0;
          }
          pauseMenuItems[index++] = stageItem;
        } else {
          pauseMenuItems[index++] = controllerSetupItem;
          pauseMenuItems[index++] = commandListItem;
        }
        if (state.mode == 17 && GameClient.online) {
          pauseMenuItems[index++] = onlineChallengeItem;
          pauseMenuItems[index++] = resolutionButton;
        } else if (state.mode == 512)
          pauseMenuItems[index++] = selectCourseItem;
        if (state.mode == 1041 && (state.fighter.diff(state.fighter.backup) > 5 || state.fighter.bossStage > 0 && state.fighter.bossFlag != 0)) {
          medals2500Button.note = String.format(tr("%d Medals"), Integer.valueOf(2500));
          pauseMenuItems[index++] = medals2500Button;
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
          pauseMenuItems[index++] = exitItem;
          returnScreen = 15;
        } else {
          pauseMenuItems[index++] = quitMatchItem;
        }
        pauseMenu.setItems(13, pauseMenuItems, index);
        applyVolume(state.musicVolume);
        break;
      }
      case 15: {
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        activeMenu = netplayMenu;
        if (Platform.restricted) {
          for (int i = 0; i < netplayItems.length; i++)
            netplayItems[i].note = null;
        }
        // The first five netplay entries are fixed; optional ones are appended after them.
        netplayMenu.count = 5;
        if (Platform.hasKeyboard) {
          netplayItems[netplayMenu.count++] = netplayOptionItem;
        }
        netplayModeItem.limit = Platform.hasFeature("M") ? 3 : 2;
        // The default mode is the highest allowed value: 3 with feature "M", 2 without.
        netplayModeItem.defaultValue = netplayModeItem.limit;
        if (Platform.hasKeyboard) {
          netplayItems[netplayMenu.count++] = netplayModeItem;
        }
        netplayItems[netplayMenu.count++] = netplayNameItem;
        netplayItems[netplayMenu.count++] = exitItem;
        if (hasEmail && email.length() == 0 && !Platform.offline) {
          netplayItems[netplayMenu.count++] = registerItem;
          registerItem.note = tr("Win 500 Medals!");
        }
        if (dataReady) {
          applyPending();
          dataReady = false;
        }
        netplayMenu.setItems(15, netplayItems, netplayMenu.count);
        state.mode = 0;
        resolutionButton.value = state.server;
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
          if (difficultyItem.value > 0 && state.mode == 17 && !Platform.demoMode && !bossMode) {
            // clearedMask keeps one bit per character cleared, so wins counts the distinct
            // characters cleared.
            state.clearedMask |= 1 << player1;
            wins = countBits(state.clearedMask);
            // Clearing on the last difficulty also sets the character's bit in allClearMask.
            if (difficultyItem.value == difficultyNames.length - 1) {
              state.allClearMask |= 1 << player1;
              postEvent(50, achievementData);
            }
          }
          if (state.mode == 1041) {
            Progress.addExperience(20.0F);
            Progress.addHeroExperience(heroes[activePlayer], (float) (heroes[activePlayer ^ 1].colorIndex * 10));
            state.fighter.bossStage = 0;
            state.fighter.saveState = 0;
            endText = tr("Color-Edit Mode Unlocked!");
            if (!Product.colorEdit.owned)
              setOwned(Product.colorEdit, true);
          } else if (allColorsUnlocked) {
            endText = tr("All Colors Unlocked!");
            unlockedColors[player1] = countColors(colorPalettes[player1], 1);
          } else if (wins >= 7 && !isUnlocked(8)) {
            unlockedChars[8] = 1;
            endText = tr("Alperen Unlocked!");
            ownerImage = 8;
            trackEvent(null, 4, 8);
          } else if (!Platform.demoMode && !bossMode && state.mode == 17 && difficultyItem.value > 0 && charUnlocks[player1] >= 0 && (unlockedChars[charUnlocks[player1]]) == 0) {
            ownerImage = charUnlocks[player1];
            unlockedChars[ownerImage] = 1;
            endText = localize("%s Unlocked!", unlockKeys[ownerImage]);
            endText = endText.replace("%s", charNames[ownerImage]);
          } else if (state.allClearMask != 1023) {
            if (wins > 0 && unlockedColors[player1] < countColors(colorPalettes[player1], 1)) {
              ++unlockedColors[player1];
              int colorNumber = unlockedColors[player1];
              // With 3 colors unlocked, this raises the count to 4, shows "Color4" and applies
              // colorPalettes[player][3].
              endText = tr("%s Color%d Unlocked!").replace("%s", charNames[player1]).replace("%d", String.valueOf(colorNumber));
              heroes[activePlayer & 1].palette = colorPalettes[player1][colorNumber - 1];
            } else if (bossMode) {
              endText = tr("You are the BOSS!");
            } else {
              if (!Platform.demoMode && state.mode == 17 && (difficultyItem.value < 1)) {
                endText = tr("Try 'Normal' or Higher Difficulty!");
              } else {
                endText = "";
              }
            }
          } else {
            endText = tr("Color-Edit Mode Unlocked!");
            if (!Product.colorEdit.owned)
              setOwned(Product.colorEdit, true);
          }
        } else {
          endText = "";
        }
        // Saves progress only when a character was unlocked.
        if (ownerImage >= 0)
          saveProgress();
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
          Sprite.sprites[49].lines[0] = isWin ? (allColorsUnlocked ? tr("ALL\rCLEAR") : tr("GAME\rCLEAR")) : (state.mode != 1041 ? tr("GAME\rOVER") : new StringBuilder(String.valueOf(tr("LEVEL"))).append(String.format(" %.2f", Float.valueOf(state.fighter.score / 20.0F))).toString());
          if (ownerImage < 0) {
            ownerImage = player1;
          }
          String basenameony = charFiles[ownerImage];
          Sprite.loadTexture(basenameony + "_vs", 10 + ownerImage);
          Sprite.define(ownerImage + 10, 0, 0, 1024, 768, 320, 240, 0, heroes[activePlayer & 1].palette).profile = state.profiles[activePlayer];
          Sprite.script(ownerImage + 10, "N0 X0 Y20 A-320 (A+21 Q)15 (A+0.1 Q)205 (A+18 Q)30 ...").lifeMode = 2;
          playBgm(0);
        } else if (ownerImage >= 0) {
          String basenameony = charFiles[ownerImage];
          Sprite.loadTexture(basenameony + "_vs", 10 + ownerImage);
          Sprite.define(ownerImage + 10, 0, 0, 1024, 768, 320, 240, 0, 0);
          Sprite.script(ownerImage + 10, "N0 X0 Y0 SetAlpha(0) (Q)30 (SetAlpha(+0.1) Q)10 (Q)160  (SetAlpha(-0.1) Q)10 ...").lifeMode = 2;
          playBgm(0);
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
          Backend.submitScore(1, (int) state.fighter.score);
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
        for (int i = 0; i < tutorialsMenu.count - 1; i++) {
          Choice choice = tutorialsMenu.item(i);
          choice.limit = 0;
          if ((state.tutorialMask & 1 << i) != 0)
            choice.note = tr("Complete!");
          else if (i > countBits(state.tutorialMask)) {
            choice.limit = -1;
            choice.note = tr("Locked");
          } else {
            choice.note = "";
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
        activeMenu.selected = 0;
        refreshList();
        break;
      }
      case 21:
        activeMenu = bannerPanel;
        // A lost fight goes to the continue banner. If prepareContinue fails, the method returns
        // at once.
        if (state.winner == opponentIndex) {
          if (!prepareContinue()) return;
          break;
        }
        // A won fight advances to the next opponent. Any other winner value falls through into
        // screen 32's fighter list.
        if (state.winner == activePlayer) {
          advanceOpponent();
          Sprite.release(0);
          break;
        }
      case 32:
        activeMenu = mainMenu2;
        activeMenu.selected = 0;
        mainMenu2.title = label("YOUR FIGHTERS");
        for (int i = 0; i < 5; i++) {
          final PlayerState slot = state.fighters[i];
          emptySlotItems[i].label = (slot != null && slot.slotIndex >= 0) ? Label.of(slot.name + ((slot.saveState < 0) ? (" &1(" + tr("LOST") + ")") : "")) : label(String.format(tr("%d. <EMPTY SLOT>"), Integer.valueOf(i + 1)));
        }
        mainMenu2.setItems(32, emptySlotItems, emptySlotItems.length);
        break;
      case 22:
        activeMenu = gameMenu;
        if (GameClient.sessionState > 0)
          lastReplay = null;
        gameMenu.count = (lastReplay == null ? 3 : 4);
        MatchView.pendingCount = 0;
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
        break;
      case 23: {
        state.mode = 1041;
        activeMenu = mainMenu2;
        activeMenu.title = null;
        state.fighter = state.fighters[state.fighterSlot];
        // An empty slot falls back to slot 0.
        if (state.fighter == null) {
          state.fighterSlot = 0;
          state.fighter = state.fighters[0];
        }
        if (screenState == 20) {
          state.resumed = 1;
          // A fighter below its backup level is restored from the backup.
          if (state.fighter.level < state.fighter.backup.level)
            state.fighter.revert();
        }
        if (screenState == 20 && state.fighter != null && state.fighter.saveState > 0 && state.fighter.diff(state.fighter.backup) != 0) {
          String msg = tr("Your fighter [&1%s&7 &4LEVEL %d&7]\rwasn't saved last time you played.");
          msg = msg.replace("%s", state.fighter.name).replace("%d", String.valueOf(state.fighter.level));
          // An unsaved change is dropped silently below level 101. Otherwise it uses up a free
          // save, and only when none are left is the player asked to revert or pay.
          if (state.fighter.level < 101) {
            state.fighter.saveState = 0;
          } else if (state.fighter.freeSaves > 0) {
            showNotice(msg, 30, 0);
            state.fighter.saveState = 0;
            --state.fighter.freeSaves;
            saveGame();
          } else {
            dialogOptions[0] = "&1" + tr("REVERT") + " &4" + String.format(tr("LEVEL %d"), Integer.valueOf(state.fighter.backup.level));
            dialogOptions[1] = "&5" + tr("SAVE") + " &4" + String.format(tr("%d Medals"), Integer.valueOf(2500));
            showChoice(msg, dialogOptions, 2, 3500, 1, 20);
          }
        }
        refreshFighters();
        setBackground(false, 2048);
        applyVolume(state.musicVolume);
        break;
      }
      case 25:
        scrollOffset = 450.0F;
        activeMenu = creditsMenu;
        playBgm(10);
        break;
      case 26: {
        setBackground(true, 0);
        activeMenu = controllerMenu;
        controllerMenu.title = label(Platform.controllerNames[0].toUpperCase());
        Sprite.loadTexture("" + Platform.controllerImages[0].toLowerCase(), 1000);
        int size = textureSize(Sprite.lastTexture);
        Sprite.define(2, 0, 0, size, size, 240, 240, 0, 0);
        Sprite.script(2, "X40 Y0 Y-25 X-320 ( A+16 Q)20 (( A+1 Q)2 ( A-1 Q)2 )3 :L1 Q If state(1) >>L1 ( A-32 Q)10 ...");
        break;
      }
      case 27:
        setBackground(true, 2048);
        layoutSoftKeys(120, 1, 100);
        // "LB|J" boards have no soft keys and return to screen 23. All other boards return to 15.
        if (!leaderboardKey.startsWith("LB|J")) {
          setSoftKey(0, tr("TOP 20"), Platform.blueButton, 1);
          setSoftKey(1, tr("SHOW ME"), Platform.redButton, 3);
          setSoftKey(2, tr("FAVOURITES"), Platform.yellowButton, 6);
          setSoftKey(3, tr("DOWNLOAD"), Platform.greenButton, 4);
        }
        activeMenu = mainMenu;
        mainMenu.x = 25;
        mainMenu.y = 50;
        mainMenu.width = 270;
        mainMenu.height = 150;
        activeMenu.title = leaderboardKey.startsWith("LB|J") ? label("JOURNEY MODE") : (leaderboardKey.startsWith("LB|FAV") ? label("FAVOURITES") : (leaderboardKey.startsWith("LB|MY") ? label("YOUR RANK") : label("LEADERBOARDS")));
        returnScreen = leaderboardKey.startsWith("LB|J") ? 23 : 15;
        if (lobbyList.count > 0) {
          historyList.clear();
          parseLeaderboard(lobbyList);
          lobbyList.count = 0;
        }
        if (leaderboardKey.startsWith("LB|TOP")) {
          mainMenu.reset();
        } else {
          // The selection lands on the local player's row. If the id appears more than once, the
          // last row wins. Each row scrolls the view by 20.
          for (int i = 0; i < historyList.size(); i++) {
            if (((ComboEntry) historyList.get(i)).userId == GameClient.localPlayer.userId) {
              mainMenu.selected = i;
              mainMenu.scroll = -i * 20;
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
          setSoftKey(0, tr("SELECT"), Platform.blueButton, 1);
          setSoftKey(3, tr("RESET ALL"), Platform.redButton, 4);
          mainMenu.title = label(tr("%s COMBOS").replace("%s", charNames[state.characters[activePlayer]]));
          comboList.clear();
          boolean result = openFile("combo_" + charFiles[state.characters[activePlayer]] + ".bin");
          final Packet lpck = new Packet(4096);
          if (result) {
            try {
              for (;;) {
                // Each read of up to 4096 bytes becomes one combo block. A read of zero or less
                // ends the file.
                int dataLength = readFile(lpck.data, 4096);
                if (dataLength <= 0) {
                  int nid = 1;
                  // Combos are numbered from 1 in file order.
                  for (int i = 0; i < comboList.size(); i++) {
                    ((CompressedBlock) comboList.get(i)).title = String.format(tr("COMBO #%d"), Integer.valueOf(nid++));
                  }
                  setBuffer((Packet) null);
                  closeFile();
                  break;
                }
                CompressedBlock blk = new CompressedBlock(dataLength);
                lpck.position = 0;
                blk.read(lpck);
                comboList.add(blk);
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          activeMenu.scrollMax = Math.max(0, comboList.size() * 20 - activeMenu.height);
          activeMenu.reset();
          activeMenu.selected = comboCount;
        } else {
          setSoftKey(0, tr("WATCH"), Platform.blueButton, 1);
          loadFightLog();
          // Fight-log editing is only for screen 28. Screen 31, and 28 while combos are locked,
          // shows the online list instead.
          if (nextScreen == 28 && (state.mode != 24576 || !comboLocked)) {
            setSoftKey(1, tr("DELETE"), Platform.redButton, 3);
            setSoftKey(2, tr("EDIT"), Platform.yellowButton, 6);
            setSoftKey(3, tr("SHARE"), Platform.greenButton, 4);
            activeMenu.title = label("FIGHT LOG");
            activeMenu.scrollMax = Math.max(0, comboList.size() * 20 - activeMenu.height);
            setBuffer((Packet) null);
          } else {
            if (comboLocked)
              nextScreen = 31;
            setSoftKey(1, tr("HOT 20"), Platform.redButton, 3);
            setSoftKey(2, tr("TOP 20"), Platform.yellowButton, 6);
            setSoftKey(3, tr("SEARCH"), Platform.greenButton, 4);
            activeMenu.title = (state.mode == 24576) ? label("ONLINE COMBOS") : label("REPLAY CHANNEL");
            requestList(state.mode == 24576 ? "REP|m;20" : "REP|c;20");
            activeMenu.scrollMax = Math.max(0, loadedRecords.size() * 20 - activeMenu.height);
          }
          activeMenu.scrollMax = Math.max(0, comboList.size() * 20 - activeMenu.height);
          activeMenu.reset();
          activeMenu.selected = 0;
        }
        break;
      case 29:
        activeMenu = playerStatsMenu;
        activeMenu.selected = 0;
        break;
      case 30:
        extraContentMenu.title = label("EXTRA CONTENT");
        activeMenu = extraContentMenu;
        activeMenu.selected = 0;
        break;
      case 33:
      case 34:
        setBackground(true, 0x800);
        layoutSoftKeys(140, 1, 110);
        shopLines.setSize(0);
        state.levelText = String.format(tr("LEVEL %d"), Integer.valueOf(state.fighter.level));
        activeMenu = mainMenu;
        activeMenu.reset();
        activeMenu.selected = 0;
        activeMenu.title = (nextScreen == 34) ? label("MARKET") : label("UPGRADES");
        if (nextScreen == 34) {
          itemQueue.setSize(0);
          itemQueue.add(Product.smallPack);
          itemQueue.add(Product.mediumPack);
          itemQueue.add(Product.largePack);
          itemQueue.add(Product.megaPack);
          activeMenu.scrollMax = Math.max(0, itemQueue.size() * 20 - activeMenu.height);
          for (int i = 0; i < itemQueue.size(); i++) {
            final Product item = (Product) itemQueue.get(i);
            keysBuffer.setLength(0);
            // Each shop line is an icon character, "&0", the name, " - &1", the price, then "|"
            // and the description. An empty price shows "Not Available!".
            keysBuffer.append("NKLMKMNLKMNLKMNLKMNLKMNLKMNL".charAt(i)).append("&0").append(tr(item.nameKey)).append(" - &1").append((item.price.length() == 0) ? tr("Not Available!") : item.price).append("|").append(tr(item.descKey));
            shopLines.add(keysBuffer.toString());
          }
          setSoftKey(0, tr("BUY"), Platform.greenButton, 1);
        } else {
          // upgrade tables hold triples: upgrade id, medal cost, icon character
          final int[] which = (state.fighter.level > 1200) ? advancedUpgrades : basicUpgrades;
          final int size = ((state.fighter.level > 1200) ? advancedUpgrades.length : basicUpgrades.length);
          activeMenu.reset();
          // The scroll range counts one row more than there are upgrades.
          activeMenu.scrollMax = Math.max(0, (size / 3 + 1) * 20 - activeMenu.height);
          activeMenu.detailColumn = 23;
          for (int i = 0; i < size / 3; i++) {
            final int patch = which[i * 3 + 0];
            final int cost = which[i * 3 + 1];
            // An id below 100 is a stat and gets "+1". An id of 100 or more is a skill at id -
            // 100, so 103 reads skillNames[3].
            String ptitle = (patch < 100) ? statNames[patch].text : skillNames[patch - 100].text;
            String pdesc = (patch < 100) ? statDescs[patch].text : skillDescs[patch - 100].text;
            if (patch < 100)
              ptitle += " +1";
            keysBuffer.setLength(0);
            keysBuffer.append((char) which[i * 3 + 2]).append("&0").append(ptitle).append(" &1").append(String.format(tr("%d Medals"), Integer.valueOf(cost))).append("|").append(pdesc);
            final String desc = keysBuffer.toString();
            shopLines.add(desc);
          }
          setSoftKey(0, tr("UPGRADE"), Platform.blueButton, 1);
        }
        setSoftKey(1, tr("EXIT"), Platform.redButton, 2);
        break;
      case 35:
        setBackground(false, 1280);
        layoutSoftKeys(120, 1, 155);
        setSoftKey(0, tr("JOIN"), Platform.redButton, 1);
        setSoftKey(1, tr("REFRESH"), Platform.greenButton, 3);
        activeMenu = backMenu;
        backMenu.title = label("ROOMS");
        backMenu.selected = 0;
        backMenu.reset();
        GameClient.sessionState = 0;
        GameClient.peer = null;
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        break;
      case 36:
        setBackground(false, 0x800);
        layoutSoftKeys(140, 2, 100);
        backMenu.setItems(36, roomItems, 0);
        activeMenu = backMenu;
        activeMenu.scrollY = 0.0F;
        setSoftKey(2, regions[GameClient.localPlayer.region].name.toUpperCase(), regionColors[GameClient.localPlayer.region], 6);
        currentHint = "";
        activeMenu.title = label("ROOM_NAME");
        activeMenu.title.text = (currentRoom == null) ? "" : currentRoom.name;
        activeMenu.selected = 0;
        activeMenu.reset();
        state.mode = 6;
        GameClient.sessionState = 0;
        playerChoices[0] = 0;
        playerChoices[1] = 0;
        break;
      case 37: {
        setBackground(true, 0);
        activeMenu = createRoomLayout;
        activeMenu.selected = 0;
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
        Platform.musicTrack = state.mode == 4096 && nextScreen == 0 ? playbackSpeedItem.value : 0;
        // In attract mode only a match started from a screen other than 3 gets track 0; all others
        // get 4.
        if (attractMode)
          Platform.musicTrack = nextScreen == 0 && screenState != 3 ? 0 : 4;
        if (nextScreen == 0 && state.mode == 512) {
          // Matchup rows hold both characters and then the course stage.
          int[] roster = Scenario.matchups[challengeIndex];
          state.characters[0] = roster[0];
          state.characters[1] = roster[1];
          state.courseStage = roster[2];
          Hud.zoom = 1.0F;
          state.colors[0] = 0;
          state.colors[1] = 0;
          Hud.setNames(charNames[state.characters[0]], charNames[state.characters[1]]);
          playBgm(8);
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
              if (GameClient.roomMode == 1 && !GameClient.isHost) {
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
                loadCombo(-1);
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
              startRecording(state.mode == 24576 ? 'M' : 'C');
              GameClient.recorder.leftName = Hud.leftName;
              GameClient.recorder.rightName = Hud.rightName;
            } else {
              GameClient.recorder.clear();
            }
            startMatch();
          }
        }
        // The target becomes current before returning. No menu stays active during the match.
        screenState = nextScreen;
        activeMenu = null;
        nextScreen = -1;
        Platform.pressedKey = -1;
        return;
    }
    // place the cursor sprites next to the new menu
    if (nextScreen != 0 && activeMenu.count > 0) {
      // The cursor and panel sprites are built only for a screen with a menu that has items.
      Sprite.loadTexture("menus", 0);
      if (nextScreen != 36 && nextScreen != 35) {
        Sprite.define(40, 0, 520, 640, 92, 100, 22, 4, 0).hotkey = '\0';
        Sprite.define(41, 0, 520, 640, 92, 100, 22, 4, 0).hotkey = '\0';
        // The first cursor starts at y 130 on screens 21 and 23 and in mode 1041. It starts at y
        // 30 for beginner gamepad setup and at y 180 otherwise. The second cursor sits 26 below.
        int startYPos = (nextScreen == 21 || nextScreen == 23 || (state.mode == 1041 && nextScreen != 12)) ? 130 : ((nextScreen == 12 && Platform.beginnerMode) ? 30 : 180);
        Sprite.script(40, "X0 A-80 Y" + (startYPos + 0) + " SetFont(menu) (A+8 IX+14Y+7PT0Q)10 :L1 IX+14Y+7PT0Q If state(1) >>L1 (A-8 IX+14Y+7PT0Q)10 ...").lifeMode = -1;
        startYPos += 26;
        Sprite.script(41, "X0 A-80 Y" + startYPos + " SetFont(menu) (A+8 IX+14Y+7PT0Q)10 :L1 IX+14Y+7PT0Q If state(1) >>L1 (A-8 IX+14Y+7PT0Q)10 ...").lifeMode = -1;
        // Keeps a selection left over from a longer list inside the current item count.
        if (activeMenu.selected >= activeMenu.count)
          activeMenu.selected = 0;
        focusItem(activeMenu.item(activeMenu.selected), -1);
        // leftPanel was cleared at the top of this method, so this line needs focusItem to set it
        // again.
        leftPanel.phase = 0.45F;
      }
      Sprite.define(1, 0, 412, 640, 72, 320, 36, 2, 5888);
    } else if (nextScreen != 27 && nextScreen != 10 && nextScreen != 28 && nextScreen != 31 && nextScreen != 33 && nextScreen != 34 && nextScreen != 25 && nextScreen != 14 && activeMenu.count == 0) {
      Sprite.loadTexture("menus", 0);
      Sprite.define(1, 0, 412, 640, 72, 320, 36, 2, 5888);
    }
    // Any screen that keeps a menu gets the slide-in animation on sprite 4 and a fresh hover
    // state.
    if (nextScreen != 0 && activeMenu != null) {
      Sprite.script(4, "X0 A-160 ( A+16 PT0 Q)20 X160 :L1 PT0Q If state(1) >>L1 ( A-16 PT0 Q)20 ...");
      menuAlpha = 1.0F;
      activeMenu.hoverIndex = -1;
    }
    screenState = nextScreen;
    nextScreen = -1;
  }
}
