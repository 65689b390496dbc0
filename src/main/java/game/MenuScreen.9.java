package game;

import fight.util.GameClient;
import java.util.Vector;

/**
 * Static menu state and input dispatch for all menu screens. Every field is shared, so each action
 * overwrites what earlier screens left behind.
 */
public class MenuScreen extends BaseScreen
{
    static Menu mainMenu;
    static Menu backMenu;
    static Menu netplayMenu;
    static Menu controllerSetupMenu;
    static Menu controllerMenu;
    static Menu gamepadSetupMenu;
    static Menu tutorialsMenu;
    static Menu creditsMenu;
    static Menu bannerPanel;
    static Menu gameMenu;
    static Menu playerStatsMenu;
    static Menu createRoomLayout;
    static Menu mainMenu2;
    public static int screenState;
    public static int[] playerChoices;
    public static String userName;
    public static String authToken;
    public static Vector gameModes;
    public static Vector comboList;
    public static String currentTitle;
    public static int activePlayer;
    public static int opponentIndex;
    public static int passwordTarget;
    public static int arcadeStage;
    public static Menu hudY;
    public static fight.util.MatchSetup fontData;
    public static boolean allColorsUnlocked;
    public static boolean comboPaused;
    public static boolean comboLocked;
    public static int idleThreshold;
    public static int[] comboMoves;
    public static int comboPosition;
    static int focusedIndex;
    static boolean bossMode;
    static int fallbackSelection;
    private static app.data.Choice backButton3;
    private static app.data.Choice blankButton;
    private static app.data.Choice arcadeGameItem;
    private static app.data.Choice bossBattleItem;
    private static app.data.Choice endingTheatreItem;
    private static app.data.Choice aiItem;
    private static app.data.Choice vsComputerItem;
    private static app.data.Choice journeyModeItem;
    private static app.data.Choice player1SideItem;
    private static app.data.Choice creditsItem;
    private static app.data.Choice combosItem;
    private static app.data.Choice comboChallengeItem;
    private static app.data.Choice comboItem1;
    private static app.data.Choice comboItem2;
    private static app.data.Choice comboItem3;
    private static app.data.Choice[] menuItems;
    private static app.data.Choice[] buttonList;
    private static app.data.Choice[] courseButtons;
    private static app.data.Choice[] menuItemsB;
    private static app.data.Choice[] titleItems;
    private static app.data.Choice[] emptyItems;
    private static app.data.Choice[] createRoomItems;
    private static app.data.Choice[] controllerItems;
    private static app.data.Choice[] gamepadItems;
    static app.data.Choice[] controlMenuItems;
    static app.data.Choice[] arcadeItems;
    private static app.data.Choice[] comboMenuItems2;
    static String[] dialogOptions;
    private static int matchPhase;
    private static int[] fighterIds;
    static int cooldown;
    private static int comboCount;
    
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
                // fontData.members at the hudY row. In 11 it comes from currentTitle and the kind
                // of the backMenu row.
                if (MenuScreen.screenState == 11 || MenuScreen.screenState == 36) {
                    switch (i) {
                        case 40:
                            if (MenuScreen.screenState == 36) {
                                final fight.util.ComboEntry comboEntry = MenuScreen.fontData.members[MenuScreen.hudY.selectedIndex];
                                if (comboEntry != null) {
                                    MenuScreen.currentTitle = comboEntry.name;
                                    // Status 3, 4 or 5 requests an add with last argument 1,
                                    // status 2 sends a challenge, and any other status shows a
                                    // message.
                                    if (comboEntry.status == 3 || comboEntry.status == 4 || comboEntry.status == 5) {
                                        GameClient.requestAddPlayer(comboEntry.name, true, 1);
                                    }
                                    else if (comboEntry.status == 2) {
                                        GameClient.sendChallenge(MenuScreen.currentTitle);
                                    }
                                    else {
                                        GameEngine.showMessage("");
                                    }
                                    break;
                                }
                                break;
                            }
                            else {
                                // If no name is held yet and the hudY row is in range,
                                // updateFocusedName gets a chance to fill currentTitle before it
                                // is read. If it is still empty, the tap only plays sound 55.
                                if (MenuScreen.currentTitle.equals("") && MenuScreen.hudY.selectedIndex < MenuScreen.hudY.itemCount) {
                                    updateFocusedName();
                                }
                                final app.data.Choice choice = MenuScreen.backMenu.getItem(MenuScreen.backMenu.selectedIndex);
                                // A missing backMenu row gives kind -1, which falls to the message
                                // branch.
                                int kind;
                                if (choice != null) {
                                    kind = choice.kind;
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
                                    GameEngine.showMessage("");
                                }
                                // After acting, sprite 40's label is cleared and its highlight
                                // reset to -1.
                                Sprite.setLabel(40, (String)null).highlight = -1;
                                break;
                            }
                            
                        case 41:
                            if (MenuScreen.screenState == 36) {
                                final fight.util.ComboEntry comboEntry2 = MenuScreen.fontData.members[MenuScreen.hudY.selectedIndex];
                                // Only status 3, 4 or 5 leads to an add request, here with last
                                // argument 0. Any other status, or a null entry, does nothing.
                                if (comboEntry2 == null || comboEntry2.status != 3 && comboEntry2.status != 4 && comboEntry2.status != 5) {
                                    break;
                                }
                                GameClient.requestAddPlayer(comboEntry2.name, true, 0);
                            }
                            else {
                                GameClient.sendQuickMatch();
                                GameClient.statusText = translate("Searching Opponent...");
                                Sprite.setLabel(i, (String)null).highlight = -1;
                                MenuScreen.currentTitle = "";
                            }
                            Sprite.setLabel(i, (String)null).highlight = -1;
                            break;
                            
                        case 42:
                            if (MenuScreen.screenState == 36) {
                                // In state 36 the mode cycles over 0 and 1, for example 1 → 2 % 2
                                // = 0. Elsewhere it cycles over 0, 1 and 2. The result indexes
                                // modeButtons and modeColors, and it must be set before netMode
                                // and the soft key read it.
                                GameClient.localPlayer.mode++;
                                GameClient.localPlayer.mode %= 2;
                                MatchState.netMode = GameClient.localPlayer.mode;
                                setSoftKey(2, MenuScreen.modeButtons[GameClient.localPlayer.mode].label, MenuScreen.modeColors[GameClient.localPlayer.mode], 6);
                                GameClient.sendPing();
                            }
                            else {
                                GameClient.localPlayer.mode++;
                                GameClient.localPlayer.mode %= 3;
                                MatchState.netMode = GameClient.localPlayer.mode;
                                setSoftKey(2, MenuScreen.modeButtons[GameClient.localPlayer.mode].label, MenuScreen.modeColors[GameClient.localPlayer.mode], 6);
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
                                setSoftKey(1, translate("READY"), GameEngine.colorGreen, 1);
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
                            if (MenuScreen.hudY.selectedIndex >= 0 && MenuScreen.hudY.selectedIndex < MenuScreen.gameModes.size()) {
                                MenuScreen.fontData = (fight.util.MatchSetup) MenuScreen.gameModes.get(MenuScreen.hudY.selectedIndex);
                                if (MenuScreen.fontData.password.length() > 1) {
                                    MenuScreen.passwordTarget = -3;
                                    showTextInput(translate("Enter Room Password"), "", 256, 15);
                                    break;
                                }
                                GameClient.startJoinRoom(MenuScreen.userName, MenuScreen.authToken, String.valueOf(MenuScreen.fontData.roomId), "");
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
            final int row = (int)((MenuScreen.hudY.columnY - MenuScreen.hudY.originY - MenuScreen.hudY.scrollOffset) / MenuScreen.hudY.rowHeight);
            // The pointer is also rejected if it lies left or right of the column band from
            // originX to originX + itemWidth.
            if (row < 0 || row >= MenuScreen.hudY.itemCount || MenuScreen.hudY.columnX < MenuScreen.hudY.originX || MenuScreen.hudY.columnX > MenuScreen.hudY.originX + MenuScreen.hudY.itemWidth) {
                return 128;
            }
            MenuScreen.hudY.selectedIndex = row;
            final app.data.Choice rowChoice = MenuScreen.hudY.getItem(row);
            // Only lockState 0 and -1 pass. A -1 row stays selectable so its case can explain the
            // lock, as action 14 and action 17 do with a popup and sound 55.
            if (rowChoice.lockState > 0 || rowChoice.lockState < -1) {
                return 128;
            }
            int selectedAction = rowChoice.action;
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
        else if (selectorLeft >= 0 && selectorLeft < MenuScreen.hudY.itemCount) {
            final app.data.Choice keyChoice = MenuScreen.hudY.getItem(selectorLeft);
            if (keyChoice.lockState > 0 || keyChoice.lockState < -1) {
                return 128;
            }
        }
        // Actions 0..10 share this reset of both players and the round timer. Action 14 lies
        // outside this range, so none of it runs for 14, even though 14 later continues as action
        // 0.
        if (selectorLeft >= 0 && selectorLeft <= 10) {
            MatchState.introTimer = 0;
            MatchState.roundsToWin = 2;
            if (selectorLeft == 9 && MatchState.journey.level == 0) {
                MatchState.journey.init();
            }
            // The translated pattern must keep %d for String.format.
            MatchState.levelLabel = String.format(translate("LEVEL %d"), MatchState.journey.level);
            MatchState.elapsedTime = 0;
            MenuScreen.players[0].cpuControlled = GameEngine.showTexts;
            MenuScreen.players[1].cpuControlled = GameEngine.showTexts;
            MenuScreen.players[0].hitCount = 0;
            MenuScreen.players[1].hitCount = 0;
            MenuScreen.players[0].practiceMode = 0;
            MenuScreen.players[1].practiceMode = 0;
            MenuScreen.playerChoices[0] = 0;
            MenuScreen.playerChoices[1] = 0;
            MenuScreen.cooldown = -1;
        }
        switch (selectorLeft) {
            case -15: {
                changeMenu(25);
                break;
            }
            case -114:
            case -113: {
                // -113 maps to 0 and -114 maps to 1 (-selectorLeft - 113). gameMode becomes 6 only
                // when pairing starts; otherwise it is reset to 0.
                if (!GameClient.startPairing(-selectorLeft - 113)) {
                    showPopup("Can't start Bluetooth Connection.\rPlease try again later.", 50, 1);
                    MatchState.gameMode = 0;
                    break;
                }
                MatchState.gameMode = 6;
                resetBattleStats();
                break;
            }
            case -12: {
                MenuScreen.passwordTarget = -4;
                showTextInput(translate("Enter Room ID"), "", 256, 5);
                break;
            }
            case -10: {
                GameClient.localPlayer.fighterId = MenuScreen.fighterIds[Selection.index];
                // backMenu is emptied to 0 items before connecting, so stale rows don't show while
                // the list reloads.
                MenuScreen.backMenu.setItems(35, MenuScreen.emptyItems, 0);
                GameClient.startConnect(MenuScreen.userName, MenuScreen.authToken, "ROOML|0");
                break;
            }
            case -99: {
                refreshTimeLabel();
                // refreshTimeLabel runs even when the resume is refused.
                if (MenuScreen.backButton3.lockState < 0) {
                    playSound(55);
                    break;
                }
                resumeGame();
                break;
            }
            case -88: {
                showPrompt(game.ui.Prompts.ultimateUnlock, "");
                break;
            }
            case -11: {
                changeMenu(28);
                break;
            }
            case -7: {
                changeMenu(9);
                break;
            }
            case -6: {
                // Returns to whatever screen the current hudY menu names as its backScreen.
                changeMenu(MenuScreen.hudY.backScreen);
                break;
            }
            case -87: {
                // Sets mainMenu's back target to 20 before switching, so backing out of 34 lands
                // on 20.
                mainMenu.backScreen = 20;
                changeMenu(34);
                break;
            }
            case -110: {
                MenuScreen.buttonList[0] = MenuScreen.journeyModeItem;
                MenuScreen.buttonList[1] = MenuScreen.arcadeGameItem;
                MenuScreen.buttonList[2] = MenuScreen.comboChallengeItem;
                MenuScreen.buttonList[3] = MenuScreen.combosItem;
                MenuScreen.buttonList[4] = MenuScreen.bossBattleItem;
                MenuScreen.buttonList[5] = MenuScreen.vsComputerItem;
                MenuScreen.comboChallengeItem.label = translate("New");
                MenuScreen.bossBattleItem.label = "";
                // The item is unlocked first, and the loop relocks it if any of the first 10
                // shadowBossesBeaten entries is 0. It ends unlocked only when all 10 are nonzero.
                MenuScreen.bossBattleItem.lockState = 0;
                for (int k = 0; k < 10; ++k) {
                    if (MenuScreen.shadowBossesBeaten[k] == 0) {
                        MenuScreen.bossBattleItem.label = translate("Locked");
                        MenuScreen.bossBattleItem.lockState = -1;
                    }
                }
                MenuScreen.buttonList[6] = MenuScreen.endingTheatreItem;
                if (MatchState.arcadeCleared == 0) {
                    MenuScreen.endingTheatreItem.label = translate("Locked");
                    MenuScreen.endingTheatreItem.lockState = -1;
                }
                else {
                    MenuScreen.endingTheatreItem.label = "";
                    MenuScreen.endingTheatreItem.lockState = 0;
                }
                MenuScreen.buttonList[7] = MenuScreen.blankButton;
                // buttonList needs room for at least 8 entries here. The count returned by
                // filterItems, not 8, is what the menu shows.
                final int visibleCount = filterItems(MenuScreen.buttonList, 8);
                MenuScreen.mainMenu2.setItems(20, MenuScreen.buttonList, visibleCount);
                // activeMenu takes the menuId of the menuItems entry at the current hudY row, so
                // hudY must still be the menu that was tapped.
                MenuScreen.mainMenu2.activeMenu = MenuScreen.menuItems[MenuScreen.hudY.selectedIndex].menuId;
                MenuScreen.mainMenu2.refresh();
                changeMenu(20);
                break;
            }
            case -111: {
                MenuScreen.buttonList[0] = MenuScreen.aiItem;
                MenuScreen.buttonList[1] = MenuScreen.vsComputerItem;
                MenuScreen.buttonList[2] = MenuScreen.blankButton;
                MenuScreen.mainMenu2.setItems(20, MenuScreen.buttonList, 3);
                MenuScreen.mainMenu2.activeMenu = MenuScreen.menuItems[MenuScreen.hudY.selectedIndex].menuId;
                changeMenu(20);
                break;
            }
            case -112: {
                // itemCount serves as the write cursor and ends at 6, which is then passed as the
                // item count.
                MenuScreen.mainMenu2.itemCount = 0;
                MenuScreen.buttonList[MenuScreen.mainMenu2.itemCount++] = MenuScreen.player1SideItem;
                MenuScreen.buttonList[MenuScreen.mainMenu2.itemCount++] = MenuScreen.creditsItem;
                MenuScreen.buttonList[MenuScreen.mainMenu2.itemCount++] = MenuScreen.soundItem;
                MenuScreen.buttonList[MenuScreen.mainMenu2.itemCount++] = MenuScreen.musicItem;
                MenuScreen.buttonList[MenuScreen.mainMenu2.itemCount++] = MenuScreen.vibrationItem;
                MenuScreen.buttonList[MenuScreen.mainMenu2.itemCount++] = MenuScreen.blankButton;
                MenuScreen.mainMenu2.setItems(20, MenuScreen.buttonList, MenuScreen.mainMenu2.itemCount);
                MenuScreen.mainMenu2.activeMenu = MenuScreen.menuItems[MenuScreen.hudY.selectedIndex].menuId;
                changeMenu(20);
                GameEngine.settingsStore.schedule(500);
                break;
            }
            case 3: {
                opponentIndex = -1;
                MatchState.roundWins[0] = 0;
                MatchState.roundWins[1] = 0;
                GameClient.errorText = null;
                changeMenu(15);
                break;
            }
            case 1: {
                MenuScreen.activePlayer = 0;
                MenuScreen.opponentIndex = -1;
                MenuScreen.viewPlayer = 0;
                MatchState.gameMode = 10;
                setupFighter(MenuScreen.players[0], true);
                // Player 1 starts with the same choice as player 0.
                MenuScreen.playerChoices[1] = MenuScreen.playerChoices[0];
                MenuScreen.cooldown = -1;
                MenuScreen.players[0].cpuControlled = GameEngine.showTexts;
                MenuScreen.players[1].cpuControlled = GameEngine.showTexts;
                MenuScreen.players[0].hitCount = 0;
                MenuScreen.players[1].hitCount = 0;
                MenuScreen.players[0].practiceMode = 0;
                MatchState.roundWins[0] = 0;
                MatchState.roundWins[1] = 0;
                resetBattleStats();
                changeMenu(2);
                break;
            }
            case 4: {
                MenuScreen.viewPlayer = 0;
                MenuScreen.activePlayer = 0;
                MenuScreen.opponentIndex = 1;
                MatchState.gameMode = 32;
                MatchState.arcadeRound = 0;
                MenuScreen.players[MenuScreen.opponentIndex].difficulty = 1;
                MenuScreen.players[MenuScreen.opponentIndex].cpuControlled = GameEngine.showTexts;
                resetMatch();
                changeMenu(8);
                break;
            }
            case 9:
            case 14:
            case 0: {
                // Action 14 is checked for its lock, then rewritten to 0, so it ends with gameMode
                // 17 but with bossMode set.
                if (selectorLeft == 14) {
                    if (MenuScreen.bossBattleItem.lockState < 0) {
                        showPopup(translate("Beat all 'Shadow Boses'\rin Journey Mode"), 30, 0);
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
                MatchState.gameMode = ((selectorLeft == 0) ? 17 : 1041);
                MenuScreen.activePlayer = GameEngine.pendingSlot;
                // XOR with 1 picks the other slot: 0 → 1, 1 → 0.
                MenuScreen.opponentIndex = (MenuScreen.activePlayer ^ 0x1);
                MenuScreen.viewPlayer = MenuScreen.activePlayer;
                setupFighter(MenuScreen.players[MenuScreen.activePlayer], true);
                MenuScreen.playerChoices[MenuScreen.opponentIndex] = 0;
                // A negative choice for the active player gives difficulty -1 and, below, a
                // cooldown of 15000 instead of 30000.
                MatchState.selectedDifficulty = ((MenuScreen.playerChoices[MenuScreen.activePlayer] < 0) ? -1 : MenuScreen.players[MenuScreen.activePlayer].difficulty);
                MatchState.roundWins[0] = 0;
                MatchState.roundWins[1] = 0;
                MatchState.lastWinner = -1;
                GameClient.errorText = null;
                if (selectorLeft == 9) {
                    changeMenu(23);
                }
                else {
                    MenuScreen.cooldown = ((MenuScreen.playerChoices[MenuScreen.activePlayer] < 0) ? 15000 : 30000);
                    changeMenu(2);
                }
                // matchPhase is set only for gameMode 17 with GameFlags.pending nonzero, so action
                // 9 never sets it.
                if (MatchState.gameMode == 17 && GameFlags.pending != 0) {
                    MenuScreen.matchPhase = 17;
                }
                break;
            }
            case 5: {
                changeMenu(7);
                break;
            }
            case 6: {
                changeMenu(16);
                break;
            }
            case 7: {
                changeMenu(29);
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
                    MatchState.gameMode = 512;
                    resetMatch();
                    changeMenu(0);
                    break;
                }
                opponentIndex = -1;
                changeMenu(19);
                break;
            }
            case 10: {
                MenuScreen.activePlayer = GameEngine.pendingSlot;
                MenuScreen.opponentIndex = (MenuScreen.activePlayer ^ 0x1);
                MenuScreen.viewPlayer = MenuScreen.activePlayer;
                MatchState.gameMode = 16400;
                MenuScreen.players[MenuScreen.opponentIndex].difficulty = 1;
                MenuScreen.players[MenuScreen.opponentIndex].cpuControlled = true;
                setupFighter(MenuScreen.players[MenuScreen.activePlayer], true);
                MenuScreen.playerChoices[MenuScreen.opponentIndex] = 0;
                MatchState.roundWins[0] = 0;
                MatchState.roundWins[1] = 0;
                MenuScreen.cooldown = -1;
                changeMenu(2);
                break;
            }
            case 11: {
                if (MenuScreen.trainingUnlocked) {
                    MenuScreen.activePlayer = 0;
                    MenuScreen.opponentIndex = 1;
                    MenuScreen.viewPlayer = 0;
                    MatchState.gameMode = 2048;
                    MenuScreen.playerChoices[0] = 0;
                    MenuScreen.players[0].practiceMode = 1;
                    MenuScreen.players[0].hitCount = 0;
                    // The combo list comes from the first entry for player 0's selected fighter,
                    // and the position restarts at 0.
                    MenuScreen.comboMoves = MatchState.comboTable[MatchState.selectedFighters[0]][0];
                    MenuScreen.comboPosition = 0;
                    MatchState.roundWins[0] = 0;
                    GameClient.errorText = null;
                    MenuScreen.cooldown = -1;
                    changeMenu(2);
                    break;
                }
                final String unlockText = translate("Complete &1Arcade Mode&7 on &2'Insane'&7\rDifficulty with all fighters or\rreach &4Level 1200&7 in &1Journey Mode&7.");
                // dialogOptions must hold at least 2 entries. Without the purchase option, the
                // same text appears as a plain popup.
                if (canPurchaseUnlock()) {
                    MenuScreen.dialogOptions[0] = translate("Complete Unlock!");
                    MenuScreen.dialogOptions[1] = translate("Back");
                    showChoiceDialog(unlockText, MenuScreen.dialogOptions, 2, 1500, 1, 50);
                    break;
                }
                showPopup(unlockText, 50, 0);
                break;
            }
            case 12: {
                changeMenu(30);
                break;
            }
            case 210: {
                MenuScreen.activePlayer = GameEngine.pendingSlot;
                MenuScreen.opponentIndex = (MenuScreen.activePlayer ^ 0x1);
                MenuScreen.viewPlayer = MenuScreen.activePlayer;
                MatchState.gameMode = 24576;
                MenuScreen.players[MenuScreen.activePlayer].difficulty = 5;
                MenuScreen.players[MenuScreen.opponentIndex].difficulty = 5;
                MenuScreen.players[MenuScreen.opponentIndex].cpuControlled = true;
                MatchState.roundWins[0] = 0;
                MatchState.roundWins[1] = 0;
                MenuScreen.cooldown = -1;
                // Entering with allColorsUnlocked true always clears comboList.
                MenuScreen.comboList.clear();
                MenuScreen.allColorsUnlocked = true;
                MenuScreen.comboPaused = false;
                MenuScreen.comboLocked = false;
                showFighterSelect(0, 220, translateTitle("COMBO CHALLENGE"));
                loadComboNames();
                break;
            }
            case 13: {
                MenuScreen.activePlayer = GameEngine.pendingSlot;
                MenuScreen.opponentIndex = (MenuScreen.activePlayer ^ 0x1);
                MenuScreen.viewPlayer = MenuScreen.activePlayer;
                MatchState.gameMode = 24576;
                MenuScreen.players[MenuScreen.activePlayer].difficulty = 5;
                MenuScreen.players[MenuScreen.opponentIndex].difficulty = 5;
                MenuScreen.players[MenuScreen.opponentIndex].cpuControlled = true;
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
                MenuScreen.comboMenuItems2[0] = MenuScreen.comboItem1;
                MenuScreen.comboMenuItems2[1] = MenuScreen.comboItem2;
                MenuScreen.comboMenuItems2[2] = MenuScreen.comboItem3;
                MenuScreen.comboMenuItems2[3] = MenuScreen.blankButton;
                MenuScreen.mainMenu2.setItems(20, MenuScreen.comboMenuItems2, 4);
                changeMenu(20);
                break;
            }
            case 211: {
                if (MenuScreen.allColorsUnlocked) {
                    MenuScreen.comboList.clear();
                }
                MenuScreen.allColorsUnlocked = false;
                MenuScreen.comboLocked = false;
                // 211 clears comboPaused and 212 sets it. Both leave allColorsUnlocked false.
                MenuScreen.comboPaused = false;
                changeMenu(2);
                break;
            }
            case 17: {
                // Locked until arcadeCleared is nonzero, with the popup and sound 55 in its place.
                if (MatchState.arcadeCleared == 0) {
                    showPopup(translate("Finish Arcade Mode to Unlock"), 30, 0);
                    playSound(55);
                    break;
                }
                MenuScreen.activePlayer = 0;
                MenuScreen.opponentIndex = -1;
                MenuScreen.playerChoices[0] = 0;
                MenuScreen.playerChoices[1] = 0;
                MatchState.gameMode = 32768;
                changeMenu(2);
                break;
            }
            case 212: {
                if (MenuScreen.allColorsUnlocked) {
                    MenuScreen.comboList.clear();
                }
                MenuScreen.allColorsUnlocked = false;
                MenuScreen.comboLocked = false;
                MenuScreen.comboPaused = true;
                changeMenu(31);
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
                        // A row past the end of gameModes leaves fontData null.
                        if (MenuScreen.hudY.selectedIndex < MenuScreen.gameModes.size()) {
                            MenuScreen.fontData = (fight.util.MatchSetup) MenuScreen.gameModes.get(MenuScreen.hudY.selectedIndex);
                        }
                        else {
                            MenuScreen.fontData = null;
                        }
                    }
                    else if (MenuScreen.screenState == 36) {
                        final fight.util.ComboEntry comboEntry3 = MenuScreen.fontData.members[selectorLeft - 20];
                        // The player's own entry, or an empty slot, gets no per-player soft keys.
                        if (comboEntry3 != null && !comboEntry3.name.equals(MenuScreen.userName)) {
                            if (comboEntry3.status == 3 || comboEntry3.status == 4 || comboEntry3.status == 5) {
                                setSoftKey(0, translate("WAIT TURN"), GameEngine.colorPurple, 1);
                                setSoftKey(1, translate("SPECTATE"), GameEngine.colorBlue, 3);
                                // The OPTIONS key is set only if sprite 43 is not already active.
                                if (!Sprite.isActive(43)) {
                                    setSoftKey(3, translate("OPTIONS"), GameEngine.colorOrange, 4);
                                }
                                MenuScreen.dialogTarget = comboEntry3.name;
                            }
                            else if (comboEntry3.status == 2) {
                                setSoftKey(0, translate("FIGHT"), GameEngine.colorRed, 1);
                                if (!Sprite.isActive(43)) {
                                    setSoftKey(3, translate("OPTIONS"), GameEngine.colorOrange, 4);
                                }
                                Sprite.select(41);
                                MenuScreen.dialogTarget = comboEntry3.name;
                            }
                            else {
                                setSoftKey(0, translate("SEND MESSAGE"), GameEngine.colorWhite, 1);
                                if (!Sprite.isActive(43)) {
                                    setSoftKey(3, translate("OPTIONS"), GameEngine.colorOrange, 4);
                                }
                                Sprite.select(41);
                                MenuScreen.dialogTarget = comboEntry3.name;
                            }
                        }
                        else {
                            Sprite.select(40);
                            Sprite.select(41);
                            Sprite.select(43);
                        }
                    }
                    else {
                        final app.data.Choice roomChoice = MenuScreen.backMenu.getItem(selectorLeft - 20);
                        if (roomChoice != null) {
                            final int roomKind = roomChoice.kind;
                            if (roomKind == 3 || roomKind == 4 || roomKind == 5) {
                                setSoftKey(0, translate("SPECTATE"), GameEngine.colorBlue, 1);
                            }
                            else if (roomKind == 2) {
                                setSoftKey(0, translate("CHALLENGE"), GameEngine.colorYellow, 1);
                            }
                            else {
                                setSoftKey(0, translate("SEND MESSAGE"), GameEngine.colorWhite, 1);
                            }
                            updateFocusedName();
                        }
                    }
                    MenuScreen.hudY.hoverIndex = MenuScreen.hudY.selectedIndex;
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
                MatchState.selectedFighters[MenuScreen.activePlayer] = selectorLeft - 220;
                // The stage is drawn with bounds 0 and stages.count - 1. It must be set before
                // StageLoader.load reads it.
                MatchState.stageId = randomInt(0, MenuScreen.stages.count - 1);
                StageLoader.load();
                MenuScreen.idleThreshold = 7000;
                changeMenu(28);
                MenuScreen.players[0].practiceMode = 0;
                MenuScreen.players[1].practiceMode = 0;
                MenuScreen.players[0].hitCount = 0;
                MenuScreen.players[1].hitCount = 0;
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
                    MenuScreen.winQuotes[MenuScreen.passwordTarget] = MenuScreen.fighterTexts.defaultQuotes[MenuScreen.passwordTarget];
                }
                // The name is substituted with replace, so a translation must keep the literal %s.
                showTextInput(translate("ENTER WIN QUOTE FOR %s:").replace("%s", MenuScreen.fighterNames[MenuScreen.passwordTarget]), MenuScreen.winQuotes[MenuScreen.passwordTarget], 256, 40);
                break;
            }
        }
        // Reached only by cases that break out of the switch, not by the default branch.
        if (MenuScreen.screenState == 1) {
            Sprite.setLabel(5, "SetAlpha(1) ( SetAlpha(-0.05) Q)20 ...");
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
        MenuScreen.netplayMenu.setItems(15, MenuScreen.menuItemsB, MenuScreen.menuItemsB.length);
        MenuScreen.tutorialsMenu.setItems(19, MenuScreen.courseButtons, MenuScreen.courseButtons.length);
        MenuScreen.bannerPanel.setItems(21, MenuScreen.arcadeItems, MenuScreen.arcadeItems.length);
        MenuScreen.creditsMenu.setItems(25, MenuScreen.emptyItems, 0);
        MenuScreen.createRoomLayout.setItems(37, MenuScreen.createRoomItems, MenuScreen.createRoomItems.length);
        // Without texts, control item 1 takes the first default action; otherwise the controller
        // labels are rebuilt.
        if (!GameEngine.showTexts) {
            MenuScreen.controlMenuItems[1].action = GameEngine.defaultActions[0];
        }
        else {
            updateControllerLabels();
        }
        // modeColors must have at least 4 slots. Entries 0..2 are the ones indexed by
        // localPlayer.mode in the soft keys.
        copyColor(MenuScreen.modeColors[0], GameEngine.colorGreen);
        copyColor(MenuScreen.modeColors[1], GameEngine.colorCyan);
        copyColor(MenuScreen.modeColors[2], GameEngine.colorGray);
        copyColor(MenuScreen.modeColors[3], GameEngine.colorWhite);
    }
    
    static {
        MenuScreen.mainMenu = new Menu(null, 25, 50, 270, 150, 25, 0.5f, 3);
        MenuScreen.backMenu = new Menu(null, 25, 25, 135, 200, 20, 0.3f, 2);
        MenuScreen.netplayMenu = new Menu(translateTitle("NETPLAY OPTIONS"), 25, 25, 190, 200, 25, 0.32f, 2);
        MenuScreen.controllerSetupMenu = new Menu(translateTitle("CONTROLLER SETUP"), 25, 25, 180, 200, 20, 0.27f, 2);
        MenuScreen.controllerMenu = new Menu(translateTitle("CONTROLLER"), 25, 180, 270, 60, 20, 0.27f, 2);
        MenuScreen.gamepadSetupMenu = new Menu(translateTitle("GAMEPAD SETUP"), 25, 25, 180, 125, 18, 0.22f, 2);
        MenuScreen.tutorialsMenu = new Menu(translateTitle("TUTORIALS"), 25, 25, 200, 200, 25, 0.32f, 2);
        MenuScreen.creditsMenu = new Menu(translateTitle("CREDITS"), 0, 0, 320, 240, 25, 0.32f, 2);
        MenuScreen.bannerPanel = new Menu(null, 25, 60, 200, 150, 24, 0.32f, 2);
        MenuScreen.gameMenu = new Menu(null, 25, 50, 270, 200, 28, 0.35f, 2);
        MenuScreen.playerStatsMenu = new Menu(translateTitle("PLAYER STATS"), 25, 25, 190, 200, 25, 0.32f, 2);
        MenuScreen.createRoomLayout = new Menu(translateTitle("CREATE A ROOM"), 25, 25, 190, 200, 23, 0.32f, 2);
        MenuScreen.mainMenu2 = new Menu(translateTitle("MENU"), 25, 25, 160, 200, 24, 0.3f, 2);
        MenuScreen.screenState = 0;
        MenuScreen.playerChoices = new int[2];
        // Start as empty strings rather than null, since they are passed straight to the connect
        // and join calls and compared with equals.
        MenuScreen.userName = "";
        MenuScreen.authToken = "";
    }
}
