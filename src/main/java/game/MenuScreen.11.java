package game;

import app.data.Choice;
import app.data.CompressedBlock;
import game.data.Label;
import app.data.Packet;
import fight.util.ComboEntry;
import fight.util.GameClient;
import java.util.Vector;

// menus, fighter selection, combo records and leaderboards
public class MenuScreen extends ScriptLoader {
    // menu
    public static MatchView activeMenu;
    public static int cursorX[] = new int[2];
    public static int cursorY[] = new int[2];
    public static boolean menuEnabled;

    //combo menu options
    static int activePlayer;
    static boolean allCombosCleared;
    public static int comboPosition;
    public static int[] comboMoves;
    public static int lastReplayIndex;
    private static int nextComboIndex;
    public static boolean allColorsUnlocked;
    public static boolean comboPaused;
    public static boolean comboLocked;
    static boolean bossMode;
    public static Vector comboList;
    public static Vector historyList;
    private static StringBuffer keysBuffer;
    static String leaderboardKey;
    private static float[] paletteBuffer;

    // panels
    static MatchView dialogPanel = new MatchView(null, 25, 50, 270, 150, 25, 0.5F, 3);
    static MatchView controllerSetupPanel = new MatchView(translate("CONTROLLER SETUP"), 25, 25, 180, 200, 20, 0.27F, 2);
    static MatchView commandListMenu = new MatchView(translate("COMMAND LISTS"), 25, 25, 200, 200, 25, 0.32F, 2);
    static MatchView tutorialsPanel = new MatchView(translate("TUTORIALS"), 25, 25, 200, 200, 25, 0.32F, 2);
    static MatchView playerStatsPanel = new MatchView(translate("PLAYER STATS"), 25, 25, 190, 200, 25, 0.32F, 2);
    public static int nextScreen = -1;
    public static int actionId = -1;
    public static String userName = "";

    //players options
    static final int[] fighterGridX; // x position of fighter icons in selection menu
    static final int[] fighterGridY; // y
    private static int[] fighterTextIds;
    private static Label[] fighterNames;
    private static int[] fighterIds;
    private static int[] fighterDisplayIndices;
    private static Choice[] fighterMenuItems;
    static final Label[] nameLabels;
    private static Choice blankButton;
    private static Choice basicsItem;
    private static Choice fighter1Button;
    private static Choice fighter2Button;
    protected static Choice difficultyOption;
    private static Choice cameraOption;
    private static Choice speedOption;
    private static Choice comboTargetItem;
    protected static Choice extraButton;

    //final menu screens options	
    public static int localPlayerSlot;
    public static int opponentIndex;
    private static String[][] comboNameCache;

    public static void setGameState(int state) {
        // Outside mode 0x6000 every request is turned into state -1.
        if (gameState.mode != 0x6000) {
            gameState.state = -1;
            return;
        }

        // From state 99 only positive states are accepted. From 100, a request for 1 becomes 101
        // and reloads the current combo instead of restarting.
        if (gameState.state == 99) {
            if (state < 1) {
                return;
            }
        } else {
            if ((gameState.state == 100) && (state == 1)) {
                gameState.state = 101;
                GameClient.currentCombo.reload();
                return;
            }
        }
        gameState.state = state;

        // Negative states reset the goals: 1500 damage (damage times 100), 4 hits, no style
        // points.
        if (state < 0) {
            GameClient.currentCombo.styleGoal = 0;
            GameClient.currentCombo.damageGoal = 1500;
            GameClient.currentCombo.hitsGoal = 4;
        }

        if ((state <= 0) || (state == 100)) {
            for (int i = 0; i < 2; i++) {
                GameEngine.lastKeyMask[i] = 0;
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
            GameClient.currentCombo.inputCount = 0;
            gameState.inputLog.setLength(0);

            SpriteState unit_local = heroes[localPlayerSlot].units[0];
            SpriteState unit_remote = heroes[localPlayerSlot ^ 1].units[0];

            if ((state == 100) || allColorsUnlocked) {
                // starting positions and speed stored in the combo record
                heroes[0].units[0].posX = GameClient.currentCombo.startX0;
                heroes[1].units[0].posX = GameClient.currentCombo.startX1;

                heroes[opponentIndex].speed = GameClient.currentCombo.speed;
                heroes[opponentIndex].currentSpeed = GameClient.currentCombo.speed;
                heroes[opponentIndex].maxSpeed = GameClient.currentCombo.speed;
                difficultyOption.selected = state == 100 ? 0 : GameClient.currentCombo.difficulty;

                if (state == 0) {
                    heroes[0].showTexts = GameEngine.showTexts;
                    heroes[1].showTexts = GameEngine.showTexts;
                    heroes[0].ruleFlags = 5;
                    heroes[1].ruleFlags = 5;
                } else if (state == 100) {
                    // Bits 0-2 give player 0's rule flags, bits 3-5 player 1's, and bit 6 turns on
                    // texts for player 0. For example, flags 77 gives 5, 1 and texts on.
                    int flags = GameClient.currentCombo.readFlags(10);
                    heroes[0].ruleFlags = (flags & 7);
                    heroes[1].ruleFlags = ((flags >> 3) & 7);
                    heroes[0].showTexts = ((flags & 64) != 0);
                    heroes[1].showTexts = false;
                }
            } else {
                // starting positions from the menu
                switch (cameraOption.selected) {
                    case 0:
                        // Integer division puts slot 0 at 196 and slot 1 at 316.
                        unit_local.posX = (196 + (localPlayerSlot * 240) / 2);
                        unit_remote.posX = (196 + ((localPlayerSlot ^ 1) * 240) / 2);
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
                    heroes[opponentIndex].speed = Integer.parseInt(speedLabels[speedOption.selected].name.substring(1)) * 100.0F / 100.0F;
                    heroes[opponentIndex].currentSpeed = (heroes[opponentIndex].speed);
                    heroes[opponentIndex].maxSpeed = (heroes[opponentIndex].speed);
                }
                heroes[0].stunned = false;
                heroes[1].stunned = false;
                heroes[0].stunTime = 0;
                heroes[1].stunTime = 0;
                heroes[0].showTexts = GameEngine.showTexts;
                heroes[1].showTexts = GameEngine.showTexts;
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
            heroes[localPlayerSlot].replayFacing = heroes[0].facing;
            heroes[opponentIndex].replayFacing = 0.0F;
            saveReplay('M');
        }

        switch (state) {
            case 1:
                // Start positions, speed and difficulty are stored only for a free combo, not
                // while replaying a stored challenge.
                if (!allColorsUnlocked) {
                    GameClient.currentCombo.startX0 = heroes[0].units[0].posX;
                    GameClient.currentCombo.startX1 = heroes[1].units[0].posX;
                    GameClient.currentCombo.speed = (int) heroes[opponentIndex].speed;
                    GameClient.currentCombo.difficulty = difficultyOption.selected;
                }
                break;

            case 4:
                Hero hero = heroes[localPlayerSlot];
                if (allColorsUnlocked) {
                    if (hero.hits >= GameClient.currentCombo.hitsGoal) {
                        // ids of the combos not completed yet
                        String unlockedLevels = "";
                        for (int i = 0; i < comboList.size(); i++) {
                            CompressedBlock blk = (CompressedBlock) comboList.get(i);
                            if (!gameState.completedCombos.contains(blk.id)) {
                                unlockedLevels += blk.id;
                            }
                        }

                        int score = 0;
                        // first completion gives a bonus
                        if (!gameState.completedCombos.contains(GameClient.currentCombo.id)) {
                            // Completed ids are kept as one ";"-separated string and checked with
                            // contains().
                            gameState.completedCombos = gameState.completedCombos + GameClient.currentCombo.id + ";";
                            score += Math.max(calcBonus(30, 40), GameClient.currentCombo.styleGoal / 2);
                        }

                        BattleEngine.addEntry(localize("SUCCESS!"));
                        if (ScriptLoader.comboEditMode) {
                            lastReplayIndex = activePlayer;
                            gameState.inputLog.setLength(0);
                            gameState.inputLog.append(GameClient.currentCombo.comment);
                            GameClient.currentCombo.damageGoal = (int) (hero.damage * 100.0F);
                            GameClient.currentCombo.hitsGoal = hero.hits;
                            GameClient.currentCombo.styleGoal = hero.stylePoints;
                            saveCombo(GameClient.currentCombo);
                            ScriptLoader.logScriptError("COMBO RE-SAVED:" + (activePlayer + 1));
                        }
                        loadComboNames();
                        // Wraps to the first combo after the last. comboList must not be empty
                        // here, or the modulo throws ArithmeticException.
                        nextComboIndex = (activePlayer + 1) % comboList.size();
                        if (unlockedLevels.equals(GameClient.currentCombo.id)) {
                            allCombosCleared = true;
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
                    isRecord[0] = (hero.damage * 100.0F) > GameClient.currentCombo.damageGoal;
                    isRecord[1] = hero.hits > GameClient.currentCombo.hitsGoal;
                    isRecord[2] = hero.stylePoints > GameClient.currentCombo.styleGoal;

                    // Every beaten goal is raised, even when it is not the selected target.
                    if (isRecord[0]) {
                        GameClient.currentCombo.damageGoal = (int) (hero.damage * 100.0F);
                    }
                    if (isRecord[1]) {
                        GameClient.currentCombo.hitsGoal = hero.hits;
                    }
                    if (isRecord[2]) {
                        GameClient.currentCombo.styleGoal = hero.stylePoints;
                    }
                    newRecord = isRecord[comboTargetItem.selected];
                    // While paused, a combo of 3+ hits and 2+ inputs asks to be saved. Anything
                    // shorter queues the save for the next reset.
                    if (comboPaused) {
                        if (hero.hits > 2 && GameClient.currentCombo.inputCount > 1) {
                            GameClient.currentCombo.damageGoal = (int) (hero.damage * 100.0F);
                            GameClient.currentCombo.hitsGoal = hero.hits;
                            GameClient.currentCombo.styleGoal = hero.stylePoints;
                            showDialog(localize("Save Combo#" + (lastReplayIndex + 1) + "?"), 2100, 1, 15);
                        } else {
                            pendingSave = true;
                            advanceMenu();
                        }
                    } else {
                        // Results are shown only for 4+ hits and 3+ inputs. A new record ends in
                        // state 4, otherwise 5; shorter combos end in 6.
                        if (hero.hits > 3 && GameClient.currentCombo.inputCount > 2) {
                            Sprite.createSimple(60, 3, 0);
                            if (newRecord) {
                                Sprite.setLabel(60,
                                        "T0='" + localize("NEW COMBO RECORD") + "' SetFontColor(FF0000FF) Y0 Y-70 X0 A-320 SetFont(red) Sx12 (A+40 PT0Q)8 (Sx+0.025 PT0Q)150 (Sx-4 PT0Q)4 Sx0 ..,    ");
                            } else {
                                Sprite.setLabel(60,
                                        "T0='" + localize("TRY HARDER") + "' SetFontColor(FF00FFFF) Y0 Y-70 X0 SetFont(red) Sx10 (Sx+0.025 PT0Q)150 (Sx-4 PT0Q)4 Sx0 ..,    ");
                            }
                            TrainingHud.message = "&5" + localize("Total Hits") + ": &4" + hero.hits;
                            // Only the selected target shows its goal, and only when it was not
                            // beaten.
                            if (!newRecord && comboTargetItem.selected == 1) {
                                TrainingHud.message += "&1 / " + GameClient.currentCombo.hitsGoal;
                            }
                            TrainingHud.message += "\r&5" + localize("Total Damage") + ": &6" + (int) (hero.damage * 100.0F);
                            if (!newRecord && comboTargetItem.selected == 0) {
                                TrainingHud.message += "&1 / " + GameClient.currentCombo.damageGoal;
                            }
                            TrainingHud.message += "\r&5" + localize("Style Points") + ": &2" + hero.stylePoints;
                            if (!newRecord && comboTargetItem.selected == 2) {
                                TrainingHud.message += "&1 / " + GameClient.currentCombo.styleGoal;
                            }
                            TrainingHud.messageTime = newRecord ? 3000 : 2000;
                            playCue(newRecord ? 28 : 25);
                            state = newRecord ? 4 : 5;
                        } else {
                            state = 6;
                        }
                    }
                }
                // Stores the outcome picked above, which may differ from the requested state.
                gameState.state = state;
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
        Sprite.loadFont("menus", 0);
        // Per-step slide amount for rows 41-45 is a tenth of textWidth, e.g. 155 gives "15"; mode
        // 0 row 40 uses fixed 150 and 15.
        String abStr = String.valueOf(textWidth / 10);
        // Rows 40-42 get different key characters on screen 14.
        Sprite.create(40, 0, 520, 640, 92, ((mode == 0) ? 150 : textWidth), 24, 4, 0).keyChar = (char) ((nextScreen == 14) ? 0 : 1);
        Sprite.create(41, 0, 520, 640, 92, textWidth, 24, 4, 0).keyChar = (char) ((nextScreen == 14) ? 1 : 3);
        Sprite.create(42, 0, 520, 640, 92, textWidth, 24, 4, 0).keyChar = (char) ((nextScreen == 14) ? 2 : 6);
        Sprite.create(43, 0, 520, 640, 92, textWidth, 24, 4, 0).keyChar = (char) 4;
        Sprite.create(44, 0, 520, 640, 92, textWidth, 24, 4, 0).keyChar = (char) 0;
        Sprite.create(45, 0, 520, 640, 92, textWidth, 24, 4, 0).keyChar = (char) 0;
        if (mode == 0) {
            Sprite.setLabel(40, "X0 A-" + 150 + " Y" + (start + 14) + " SetFont(menu) (A+" + 15 + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + 15 + " IX+17Y+8PT0Q)10 ...").state = -1;
        } else {
            Sprite.setLabel(40, "X0 A-" + textWidth + " Y" + (start + 14) + " SetFont(menu) (A+" + abStr + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + abStr + " IX+17Y+8PT0Q)10 ...").state = -1;
        }
        Sprite.setLabel(41, "X0 A-" + textWidth + " Y" + (start + 45) + " SetFont(menu) (A+" + abStr + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + abStr + " IX+17Y+8PT0Q)10 ...").state = -1;
        Sprite.setLabel(42, "X0 A-" + textWidth + " Y" + (start + 76) + " SetFont(menu) (A+" + abStr + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + abStr + " IX+17Y+8PT0Q)10 ...").state = -1;
        // Rows 43-45 are placed from twice start. For example, start 100 gives rows at 114, 145,
        // 176, 207, 238 and 264.
        Sprite.setLabel(43, "X0 A-" + textWidth + " Y" + (start + start + 7) + " SetFont(menu) (A+" + abStr + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + abStr + " IX+17Y+8PT0Q)10 ...").state = -1;
        Sprite.setLabel(44, "X0 A-" + textWidth + " Y" + (start + start + 38) + " SetFont(menu) (A+" + abStr + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + abStr + " IX+17Y+8PT0Q)10 ...").state = -1;
        Sprite.setLabel(45, "X0 A-" + textWidth + " Y" + (start + start + 64) + " SetFont(menu) (A+" + abStr + " IX+17Y+8PT0Q)10 :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-" + abStr + " IX+17Y+8PT0Q)10 ...").state = -1;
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
                    entry.badge = packet.readSignedByte();
                    entry.badge = -1;
                    entry.percent = packet.readSignedByte();
                    entry.displayText = "&3" + entry.rank + ". &1" + entry.playerName + " &2" + localize("LEVEL") + " &4" + String.format("%.2f", Float.valueOf(level / 20.0F));
                    entry.flagCode = null;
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
                    entry.badge = packet.readSignedByte();
                    entry.percent = packet.readSignedByte();
                    entry.displayText = "&3" + entry.rank + ". &1" + entry.playerName + " &2" + entry.score + " &4%%" + entry.percent;
                    entry.flagCode = null;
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
                    entry.flagCode = keysBuffer.toString();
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
            activeMenu.maxScroll = Math.max(0, historyList.size() * 20 - activeMenu.viewHeight);
        }
    }

    public static void saveCombo(CompressedBlock blk) {
        int comboNumber = lastReplayIndex + 1;
        Packet packet = new Packet(4096);
        // The id is the save time as year to second ("kk" is the 1-24 hour). Two saves within the
        // same second get the same id.
        blk.id = formatDateWith(System.currentTimeMillis(), "yyMMddkkmmss");
        blk.tag = 'M';
        blk.comment = gameState.inputLog.toString();
        blk.name = "Combo #" + comboNumber;
        blk.writeTo(packet);
        // Every slot is 4096 bytes at offset lastReplayIndex * 4096, one file per fighter tag.
        // Incrementing lastReplayIndex afterwards moves the next save to the following slot.
        Renderer.saveFile("data/combo_" + fighterFileTags[gameState.fighters[localPlayerSlot]], packet.data, 0, 4096, lastReplayIndex * 16384 / 4);
        lastReplayIndex++;
        comboNameCache[0][0] = null;
    }

    public static void setCustomPalette(int[] colors) {
        if (colors == null) {
            GameEngine.customPalette = null;
        } else {
            // The same buffer is reused, so each call overwrites the palette set by the previous
            // one.
            unpackColors(paletteBuffer, colors, 0);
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
            if (activeMenu != null && GameClient.activeDialog == null) {
                activeMenu.drag(x, y);
            }
            result = 0;
        }
        return result;
    }

    static void readShort() {
        int count = 0;
        // Only fighters 0-9 are counted; id 10 is not listed here.
        for (int i = 0; i < 10; i++) {
            if (isFighterUnlocked(i)) {
                count++;
            }
        }

        fighterMenuItems[0] = basicsItem;
        int count2 = 0;
        // Unlocked fighters are packed in id order. For example, with 0, 2 and 5 unlocked the
        // items are basics, 0, 2, 5, blank, and the display indices are 0, 1, 2. Locked ids keep
        // their old display index.
        for (int fighter = 0; fighter < 10; fighter++) {
            if (isFighterUnlocked(fighter)) {
                fighterNames[count2] = Label.intern("FIGHTER_FULLNAMES" + fighter);
                fighterNames[count2].alias = fighterNameList[fighter];
                fighterTextIds[count2] = fighter + 1210;
                fighterIds[count2] = fighter;
                fighterDisplayIndices[fighter] = count2;
                fighterMenuItems[count2 + 1] = new Choice(fighterNames[count2], defaultCaption, 0, -7);
                count2++;
            }
        }

        // The list holds count + 2 items: basics, each unlocked fighter, then the blank button.
        fighterMenuItems[count + 1] = blankButton;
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
            extraButton.options = Label.lookup(extraEntry.keys, extraEntry.count);
            extraButton.first = extraEntry.count;
        }
    }

    private static void refreshFighterSlot(int slot, boolean selectLabel) {
        int i;
        int playerId;
        int fighter = gameState.fighters[slot];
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
        Sprite label = Sprite.setLabel(actionId, (String) null);
        // The second slot's label is mirrored.
        if (slot == val) {
            label.facing = -1;
        }
        Sprite namePlate = Sprite.setLabel(35 + slot, (String) null);
        if (gameState.mode == 0x411 && slot == localPlayerSlot) {
            namePlate.label = gameState.profile.name;
        } else {
            if (fighter == 10) {
                i = 0;
            } else {
                i = 1;
            }
            namePlate.label = (i != 0) ? (isFighterUnlocked(fighter) ? fighterNameList[fighter] : "???????") : localize("RANDOM");
        }
        // Names longer than 6 characters shrink by 5% per extra character, e.g. 10 characters give
        // 0.8. There is no lower bound.
        namePlate.scaleX = 1.0F - Math.max(0.0F, 0.05F * (namePlate.label.length() - 6));
        namePlate.scaleY = namePlate.scaleX;
        cursorX[slot] = gridX;
        cursorY[slot] = gridY;
        if (selectLabel) {
            if (gameState.mode == 0x11 && bossMode) {
                playerId = 1;
            } else {
                playerId = 0;
            }
            // val is 1 only in mode 0x11 with bossMode set; otherwise calcSlotValue gets 0.
            if (playerId == 0) {
                val = 0;
            }
            int paletteId = calcSlotValue(slot, val);
            if (!isFighterUnlocked(gameState.fighters[slot])) {
                // Locked fighters always use palette 0x400, even with a color slot set.
                paletteId = 0x400;
            } else if (heroes[slot].colorSlot > 0) {
                comboMoves = gameState.customColors[gameState.fighters[slot]][heroes[slot].colorSlot - 1];
                comboPosition = 0;
                loadCustomColors(slot);
                // Custom colors come from slot colorSlot - 1 and use palette 0x1400 for slot 0 and
                // 0x1500 for slot 1.
                paletteId = 0x1400 + (slot * 256);
            }
            gameState.cpuLevels[slot] = 0;
            heroes[slot].bossFlag = playerId != 0 ? 1 : 0;
            Sprite.sprites[10 + (slot * 10) + gameState.fighters[slot]].drawMode = paletteId;
        }
    }
}
