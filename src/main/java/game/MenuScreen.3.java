package game;

import app.data.Choice;
import app.data.Label;
import app.data.Packet;
import app.data.Product;
import fight.util.GameClient;
import java.util.StringTokenizer;
import java.util.Vector;

public class MenuScreen extends ScriptLoader {
    public static int comboPosition;
    public static int[] comboMoves;
    static String infoText;
    private static int countdown;
    private static int lineCount;
    private static int lineX;
    private static int lineY;
    static MatchView controllerSetupMenu = new MatchView(makeText("CONTROLLER SETUP"), 25, 25, 180, 200, 20, 0.27f, 2);
    static MatchView playerStatsMenu = new MatchView(makeText("PLAYER STATS"), 25, 25, 190, 200, 25, 0.32f, 2);
    public static int nextScreen = -1;
    public static String currentTitle;
    public static int opponentIndex;
    static int focusedIndex;
    private static final int[] hintOrder;
    protected static Choice backButton;
    protected static Choice flagItem;
    private static Choice[] emptySlotItems;
    public static String filterString;
    private static String pendingUpload;
    private static final String[] countryCodes;
    static String[] dialogOptions;
    private static String[] infoLinesText;
    public static String hintText2;
    public static int toastTimer;
    public static int hintCount;
    public static int toastStyle;
    static Vector flagEntries;

    public static void labelFreeSlot() {
        profile.currentSave.reset();
        int i = 0;
        // Expects the current save to be one of the five slots. The label shows that slot's
        // position counted from 1.
        while (i < 5 && profile.saveSlots[i] != profile.currentSave) {
            i++;
        }
        emptySlotItems[i].value = makeText(String.format(localize("%d. <EMPTY SLOT>"), new Object[]{i + 1}));
    }

    public static void toggleMute() {
        // Names are stored as ":name:" entries, so matching the colons keeps "bob" from matching
        // inside ":bobby:".
        String gamer = ":" + currentTitle + ":";
        if (GameClient.localPlayer.mutedGamers.contains(gamer)) {
            GameClient.localPlayer.mutedGamers = GameClient.localPlayer.mutedGamers.replace(gamer, "");
        } else if (countChar(GameClient.localPlayer.mutedGamers, ':') / 2 >= 10) {
            showNotice(String.format(localize("YOU CAN'T MUTE\rMORE THAN %d GAMERS!"), new Object[]{Integer.valueOf(10)}), 10, 0);
            return;
        } else {
            GameClient.localPlayer.mutedGamers += gamer;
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
        Sprite.create(i + 32, (opponentIndex == i ? 2 : i) * 80 + 7, 280, 75, 80, 35, 37, 3, 0).glowRadius = 0.45f;
        Sprite.setLabel(i + 32, "SetAlpha(0) ( SetAlpha(+0.05) Q)20 :L1 Q If state(1) >>L1 SetAlpha(1) ( SetAlpha(-0.05) Q)20 ...");
        refreshFighterSlot(i, false);
    }

    public static void onLevelUp() {
        profile.levelText = String.format(localize("LEVEL %d"), new Object[]{Integer.valueOf(profile.currentSave.level)});
        // Integer division gives one reward row per 20 levels. For example, levels 40 to 59 all
        // give id 1.
        int id = (profile.currentSave.level / 20) - 1;
        if (id < levelRewards.length) {
            int colorIdx = levelRewards[id][0];
            int paletteIdx = levelRewards[id][1];
            hintText2 = "";
            // Unlocks every item whose level has been reached. If several unlock at once, the
            // toast shows the last one.
            for (int i = 0; i < unlockLevels.length; i++) {
                int hintLvl = unlockLevels[i];
                if (hintLvl > 0 && profile.currentSave.level >= hintLvl && !isUnlocked(i)) {
                    unlockedFlags[i] = 1;
                    hintText2 = formatText("%s Unlocked!", unlockKinds[i]).replace("%s", unlockNames[i]).toUpperCase();
                    toastTimer = 28;
                    hintCount = i + 210;
                    toastStyle = 0;
                    readShort();
                    if (i == 8) {
                        drawCoinBalance(null, 1, paletteIdx);
                    }
                }
            }
            // A colour reward only sets the toast when no unlock already claimed it this level.
            if (paletteIdx > 0 && colorLevels[colorIdx] < paletteIdx) {
                colorLevels[colorIdx] = paletteIdx;
                if (hintText2.length() == 0) {
                    hintText2 = localize("&1%s&5 Color Unlocked!").replace("%s", palettes[paletteIdx].name);
                    hintCount = colorIdx + 210;
                    toastTimer = 28;
                    toastStyle = BattleEngine.colorDrawMode(profile.playerSide ^ 1, paletteIdx);
                }
            }
        } else {
            hintText2 = localize("New Color Obtained!");
            hintCount = profile.fighters[opponentIndex] + 210;
            toastTimer = 14;
            toastStyle = 5120;
        }
        // The flag is cleared before saving, so the stored state no longer holds a pending
        // level-up.
        profile.currentSave.pendingLevelUp = 0;
        saveState2();
    }

    private static void updateSlotLabel(int slot) {
        int fighter = profile.fighters[slot];
        if (!isUnlocked(fighter)) {
            // For a locked fighter, the label sprite (slot*2+40) is only selected, and no colour
            // label is built.
            Sprite.select((slot * 2) + 40);
            return;
        }
        String colorName;
        if (slotConfigs[slot].palette > 0) {
            colorName = palettes[slotConfigs[slot].palette].name;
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
        Sprite s = createMenu((slot * 2) + 40, colorName, App.colorYellow, 130, 110, false, 3);
        s.glowRadius = 0.0f;
    }

    // Counts down; at 860 the pending link is opened, at 0 the next match is picked
    public static void tickUpload() {
        // The countdown only advances while nothing is paused, no dialog is open and no message is
        // showing.
        if (focusedIndex > 0 && !GameState.paused && activeDialog == 0 && GameState.message == null) {
            focusedIndex--;
            if (focusedIndex == 860) {
                if (pendingUpload.length() > 0) {
                    if (pendingUpload.startsWith("http")) {
                        Renderer.openUrl(pendingUpload);
                    } else {
                        Renderer.openLocal(pendingUpload);
                    }
                    // Opened links are added to filterString, separated by "|".
                    filterString += "|" + pendingUpload;
                    return;
                }
                loadConfig(false);
                return;
            } else if (focusedIndex == 0) {
                // Set to -1 so later calls skip the countdown until it is armed again.
                focusedIndex = -1;
                if (!skipNextMatch) {
                    pickNextMatch();
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    private static void loadCustomColors(int i) {
        // customColor is 1-based, and 0 means no custom colour.
        comboMoves = profile.customColors[profile.fighters[i]][slotConfigs[i].customColor - 1];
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
            if (App.showWatermark && countryCodes[i].contains(flag) && GameClient.localPlayer.flagGroup < 0) {
                GameClient.localPlayer.flagGroup = i;
                backButton.selected = i;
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
        if (profile.currentSave.compare(profile.currentSave.savePoint) > 0) {
            dialogOptions[0] = "&1" + localize("REVERT") + " &4" + String.format(localize("LEVEL %d"), new Object[]{Integer.valueOf(profile.currentSave.savePoint.level)});
            dialogOptions[1] = localize("Cancel");
            startList(localize("Your stats will be reverted back\rto the last save point. Will you exit?"), dialogOptions, 2, 1990, 1, 50);
            return;
        }
        profile.currentSave.restore();
        profile.currentSave.pendingLevelUp = 0;
        profile.levelProgress = 0.0f;
        profile.levelProgressShown = 0.0f;
        ScriptLoader.saveState2();
        changeMenu(i);
    }

    private static void cycleSelection(int s) {
        if (s < 0) {
            // Selection wraps around both ends. With s = 0 only the preview sprite is refreshed.
            profile.portraitIndex += s;
            if (profile.portraitIndex < 0) {
                profile.portraitIndex = Portraits.count - 1;
            }
            refreshSlot(27);
        } else if (s > 0) {
            profile.portraitIndex += s;
            if (profile.portraitIndex >= Portraits.count) {
                profile.portraitIndex = 0;
            }
            refreshSlot(27);
        }
        int st = hintOrder[profile.portraitIndex];
        // The sheet has 4 cells of 256x96 per row. For example, st=5 gives srcX 256 and srcY 96.
        Sprite.sprites[31].frames[0].srcX = (st & 3) * 256;
        Sprite.sprites[31].frames[0].srcY = (st / 4) * 96;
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
        if (App.hasOption("B")) {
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
                startOptions(localize("Are you enjoying Norvovia?\rPlease rate us to support our development."), 400, 0, 50);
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
}
