package game;

import app.data.Choice;
import app.data.CompressedBlock;
import game.data.Label;
import app.data.Packet;
import app.data.PlayerState;
import app.data.Product;
import fight.util.GameClient;

import java.io.OutputStream;
import java.util.Vector;

public class MenuScreen extends Painter {

    public static MatchView activeMenu;
    static int selectedIndex2;
    public static int arialFont;
    public static int miniFont;
    public static int symbolsFont;
    public static int colorFont;
    public static int redFont;
    public static int gameFont;
    public static int menuFont;
    public static int oreFont;
    public static String menuTitle;
    public static float menuScale;
    static CompressedBlock lastReplay;
    static float bonusPoints; // 额外分数
    public static int comboFont;
    public static int tutorialFont;
    public static int flagBonus;
    public static int ignoreIcon;
    private static boolean dataReady;
    private static int countdownTimer;
    private static boolean needsRefresh;
    private static boolean countingDown;

    static MatchView backMenu = new MatchView(null, 25, 25,
            135, 200, 20, 0.3f, 2);
    static MatchView controllerSetupMenu = new MatchView(makeText("CONTROLLER SETUP"), 25, 25,
            180, 200, 20, 0.27f, 2);
    static MatchView bannerPanel = new MatchView(null, 25, 60,
            200, 150, 24, 0.32f, 2);
    static MatchView playerStatsMenu = new MatchView(makeText("PLAYER STATS"), 25, 25,
            190, 200, 25, 0.32f, 2);
    static MatchView mainMenu2 = new MatchView(makeText("MENU"), 25, 25, 160, 200, 24, 0.3f, 2);
    public static int nextScreen = -1;
    public static String userName = "";
    public static float[][] layoutGrid;
    public static Vector comboList;
    private static String currentSubtitle;
    public static int activePlayer;

    public static int cjkFont;
    public static int[] bonusValues;
    private static Choice[] fighterSlotButtons;

    private static Choice playerStatsItem;
    private static Choice backButton3; // Watch video
    private static Choice removeAdsButton; // REMOVE ADS
    private static Choice colorEditItem;

    private static Choice blankButton;
    private static Choice bossBattleItem;
    private static Choice[] fighterNameButtons; // items for FIGHTER_FULLNAMES
    private static Choice[] comboButtons;
    private static Product activeScreen;
    static String fontName;
    static String background;

    public static boolean coinsAwarded;

    static int applyUpgrade(int upgradeId, int amount) {
        int maxLevel;
        if (gameState.profile.level < 1201) {
            maxLevel = 25;
        } else {
            maxLevel = 99;
        }
        int maxPower;
        if (Engine.gameState.profile.level < 1201) {
            maxPower = 40;
        } else {
            maxPower = 99;
        }
        int returnVal = 0;
        if (amount > 0) {
            if (gameState.profile.upgrades[upgradeId] >= maxLevel) {
                gameState.profile.upgrades[upgradeId] = maxLevel;
                return -1;
            }
            gameState.profile.upgrades[upgradeId] = Math.min(maxLevel, gameState.profile.upgrades[upgradeId] + amount);
        } else {
            switch (upgradeId) {
            case 100:
                if (gameState.profile.level + 30 >= 1200) {
                    return -1;
                }
                gameState.profile.health += 600.0f;
                gameState.profile.stamina += 300.0f;
                gameState.profile.level += 30;
                onLevelUp();
                break;
            case 101:
            case 102:
            case 103:
                upgradeId = ((upgradeId - 101) + 1) * 5;
                if (gameState.profile.upgrades[4] >= maxPower) {
                    gameState.profile.upgrades[4] = maxPower;
                    return -1;
                }
                gameState.profile.upgrades[4] = Math.min(maxPower, upgradeId + gameState.profile.upgrades[4]);
                break;
            case 104:
            case 105:
            case 109:
            case 110:
            case 111:
            case 112:
            case 114:
                gameState.profile.upgrades[5] = upgradeId;
                break;
            case 107:
                int[] iArr = gameState.profile.upgrades;
                iArr[0] = (int) (((float) iArr[0]) * 0.75f);
                iArr = gameState.profile.upgrades;
                iArr[1] = (int) (((float) iArr[1]) * 0.75f);
                iArr = gameState.profile.upgrades;
                iArr[2] = (int) (((float) iArr[2]) * 0.75f);
                iArr = gameState.profile.upgrades;
                iArr[3] = (int) (((float) iArr[3]) * 0.75f);
                gameState.profile.upgrades[5] = 107;
                break;
            case 108:
                gameState.profile.upgrades[5] = 108;
                break;
            case 113:
                gameState.profile.charges++;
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
                    selectedIndex2 = idx;
                    return idx + 1;
                }
                idx++;
            }
        } else if (GameClient.onlineState > 0 && !GameClient.spectator
                && !currentSubtitle.contains(GameClient.opponent.name)) {
            currentSubtitle += GameClient.opponent.name;
        }
        idx = 0;
        CompressedBlock record = new CompressedBlock(16384);
        Packet out = new Packet(16384);
        if (mode.tag == 'M') {
            mode.date = isReTry && mode.date != null ? mode.date : formatTimestamp(System.currentTimeMillis(), "yyMMddkkmmss");
            mode.tag = (char) 77;
            mode.kind = isReTry ? mode.kind : activePlayer;
            mode.extra = isReTry ? mode.extra : gameState.arenaState.toString();
            if (!isReTry && userName.length() > 0) {
                mode.playerOne = userName;
            }
        } else {
            mode.date = mode.date == null ? timestamp(System.currentTimeMillis()) : mode.date;
            mode.kind = isReTry ? mode.kind : gameState.gameMode == 0 ? 1 : gameState.gameMode == 1 ? 2 : gameState.gameMode == 2 ? 3 : 4;
            mode.saved = isReTry ? mode.saved : 0;
            mode.duration = (int) (isReTry ? mode.duration : gameState.matchTime);
            mode.flags = isReTry ? mode.flags : gameState.gameMode >= 0 ? fighters[0].flags | fighters[1].flags : 0;
            mode.bonus = isReTry ? mode.bonus : 0;
            if (!isReTry && userName.length() > 0 && !mode.playerOne.equals(userName)
                    && !mode.playerTwo.equals(userName)) {
                mode.playerOne = userName;
            }
        }
        mode.writeTo(out);
        record.copyFrom(mode);
        record.setData(out.data, 16384, true);
        comboList.add(0, record);
        if (GameClient.roomCode.length() > 0 && GameClient.lobby.side == 0) {
            lastReplay = record;
        } else if (GameClient.roomCode.length() == 0 && (GameClient.options & 1) == 0 && !isReTry
                && GameClient.lobby.side == (gameState.gameMode & 1) && GameClient.rematches < 2 && mode.duration >= 35) {
            lastReplay = record;
        }
        flushReplays(out);
        selectedIndex2 = 0;
        return idx;
    }

    private static int registerFighter(String sessionName, String zoneCode, int rank) {
        int style = 0;
        int idx3;
        for (idx3 = 0; idx3 < backMenu.itemCount; idx3++) {
            // 已有同名条目则直接返回其序号
            if (fighterSlotButtons[idx3].label.text.equals(sessionName)) {
                return idx3;
            }
        }
        MatchView matchView = backMenu;
        idx3 = matchView.itemCount;
        matchView.itemCount = idx3 + 1;
        Choice choice = fighterSlotButtons[idx3];
        if (choice == null) {
            choice = new Choice(makeText("_NORVOVIA" + idx3), menuStyle, 0, idx3 + 20);
            fighterSlotButtons[idx3] = choice;
        }
        choice.label.text = sessionName;
        String code = ":" + sessionName + ":";
        if (GameClient.lobby.favorites.contains(code)) {
            choice.icons = bonusValues[1];
        } else {
            choice.icons = 255;
            choice.iconPath = zoneCode.length() > 2 ? "flags/" + normalizeLanguage(zoneCode.substring(0, 2)) : "flags/zz";
        }
        int i = choice.icons;
        choice.icons = i | (GameClient.lobby.ignored.contains(code) ? ignoreIcon << 8 : 0);
        i = choice.icons;
        choice.icons = i | (GameClient.lobby.muted.contains(code) ? flagBonus << 16 : 0);
        choice.number = zoneCode.length() > 2 ? Integer.parseInt(zoneCode.substring(2)) : style;
        choice.rank = rank;
        choice.subtitle = null;
        return idx3;
    }

    private static int addMenuButtons(Choice[] list, int k) {
        if (hasAds() && !Config.adsDisabled) {
            if (list != null && Config.videoAdReady) {
                refreshTimeLabel();
                backButton3.label = makeText("&3" + localize("Watch Video"));
                list[k] = backButton3;
                k++;
            }
            if (canRemoveAds()) {
                int level = Product.purchaseLevel();
                if (level < 2) {
                    removeAdsButton.label = makeText("&3" + localize("REMOVE ADS"));
                    removeAdsButton.subtitle = localize("Complete Unlock!");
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
        Sprite.loadFont("menus", 0);
        Sprite.create(id, 0, 520, 640, 92, (yPos * 132) / 160, 22,
                id < 42 ? 0 : 4, 0);
        copyVector(bg.shadowColor, color);
        if (width > 0) {
            Sprite.setTextWithFont(id, label, width);
        } else {
            bg.fontIndex = 0;
            bg.lines[0] = label;
        }
        bg.text = "mini";
        bg.keyChar = '\u0003';
        Sprite.setLabel(id, "X0 A-" + yPos + " Y" + backY + " SetFont(menu) (A+10 IX+17Y+7PT0Q)" + xVal
                + " :L1 IX+17Y+7PT0Q If state(1) >>L1 (A-10 IX+17Y+7PT0Q)" + xVal + " ...")
                .anchor = id < 42 ? 1 : -1;
        if (hideBack) {
            Sprite.sprites[id < 42 ? 44 : 45].state = -1;
        }
        return bg;
    }

    public static void loadFonts() {
        renderer.reset();
        if (Config.languageCode.equals("cn")) {
            background = "splash_cn";
            fontName = "tile_cn";
            cjkFont = renderer.loadFont("chinese", "font_cn", null, -1, -1, -1.0f, 0.0f, 0, 1.0f,
                    2048, 2048, null);
        } else if (Config.languageCode.equals("ja")) {
            cjkFont = renderer.loadFont("japanese", "font_jap", null, -1, -1, -1.0f, 0.0f, 0, 1.2f,
                    2048, 2048, null);
        } else {
            cjkFont = -1;
        }
        renderer.loadTexture(background, true, 0); // 背景图
        arialFont = renderer.loadFont("arial", "impact", null, -1, -1, 1.0f, 0.0f, 0, 1.0f, 512, 512,
                null);
        colorFont = renderer.loadFont("clrfnt", "colorfnt", null, -1, -1, -2.5f, -1.0f, 0, 0.55f, 512,
                512, null);
        redFont = renderer.loadFont("red", "fontred", null, -1, -1, 0.0f, 0.0f, 0, 0.35f, 512, 512, null);
        oreFont = renderer.loadFont("ore", "fontore", null, -1, -1, 0.0f, 0.0f, 0, 0.225f, 512, 512, null);
        gameFont = renderer.deriveFont("game", oreFont, 0, 0.225f);
        if (Config.screenHeight <= 320) {
            miniFont = renderer.loadFont("mini", "mini", null, -1, -1, 0.0f, 0.0f, 0, 0.5f, 256, 256, null);
        } else {
            miniFont = renderer.deriveFont("mini", arialFont, 0, 0.225f);
        }
        if (cjkFont >= 0) {
            renderer.setFallbackFont(arialFont, cjkFont, 0, 1.2f);
            renderer.setFallbackFont(colorFont, cjkFont, 0, 0.7f);
            renderer.setFallbackFont(miniFont, cjkFont, 0, 0.3f);
            renderer.setFallbackFont(redFont, cjkFont, 0, 0.6f);
            renderer.setFallbackFont(oreFont, cjkFont, 0, 0.25f);
            menuFont = renderer.deriveFont("menu", cjkFont, 0, 0.25f);
            tutorialFont = renderer.deriveFont("tutorial", cjkFont, 0, 0.7f);
        } else if (!Config.languageCode.equals("en")) {
            menuFont = renderer.deriveFont("menu", arialFont, 0, 0.2f);
            tutorialFont = renderer.deriveFont("tutorial", colorFont, 0, 0.55f);
            renderer.setFallbackFont(redFont, colorFont, 0, 1.0f);
        } else {
            menuFont = renderer.deriveFont("menu", oreFont, 0, 0.225f);
            tutorialFont = renderer.deriveFont("tutorial", colorFont, 0, 0.55f);
        }
        symbolsFont = renderer.loadFont("symbols", "icons",
                "^]>)|(<[ABCDEFGH89632147 =QWKLMN????????TYUI#$", 8, 16, 1.0f, 1.0f, 0, 0.5f,
                512, 1024, null);
        renderer.loadTexture(fontName, false, 0);
        renderer.loadTexture("menus", false, 0);
        renderer.loadTexture("bgsel", false, 0);
        for (int i = 0; i < 16; i++) {
            if (Chunk.pool[i] == null) {
                Chunk.pool[i] = new Chunk();
            }
        }
        if (Chunk.pool[15].textures == null) {
            loadEffectSprites(15, "fxsp", 1.0f);
            Chunk.pool[15].textures[0] = renderer.loadTexture("fx1", false, 0);
            Chunk.pool[15].textures[1] = renderer.loadTexture("fx2", false, 0);
            Chunk.pool[15].textures[2] = renderer.loadTexture("fx3", false, 0);
        }
        bonusValues[0] = renderer.loadTexture("star0", false, 0);
        bonusValues[1] = renderer.loadTexture("star1", false, 0);
        flagBonus = renderer.loadTexture("mute", false, 0);
        ignoreIcon = renderer.loadTexture("ignore", false, 0);
        for (int i2 = 0; i2 < 16; i2++) {
            ScriptEngine.imageTable[i2] = renderer.loadTexture("vsbg" + i2, false, 0);
        }
        comboFont = renderer.loadFont("combo", null, "0123456789H ", 220, -1, 1.0f, 0.0f, 0, 0.5f, 0, 0,
                Chunk.pool[15]);
        GameClient.lobby.unreadCount = 0;
        copyVector(layoutGrid[6], Config.mutedColor);
        copyVector(layoutGrid[3], Config.highlightColor);
        copyVector(layoutGrid[1], Config.secondaryColor);
        copyVector(layoutGrid[2], Config.accentColor);
        copyVector(layoutGrid[5], Config.alertColor);
        copyVector(layoutGrid[0], Config.primaryColor);
        copyVector(layoutGrid[4], Config.highlightColor);
        copyVector(layoutGrid[7], Config.overlayColor);
    }

    private static void saveReplay(char tag) {
        CompressedBlock lv = GameClient.currentRecord;
        int characterIdA = gameState.characterIds[0];
        int characterIdB = gameState.characterIds[1];
        int levelA = fighters[0].level;
        int levelB = fighters[1].level;
        int maxMove = gameState.stageId;

        int flagA = fighters[0].revives > 0 ? -1 : gameState.characterFlags[0];
        int MaxTag = gameState.roundLimit;

        int flagB = fighters[1].revives > 0 ? -1 : gameState.characterFlags[1];
        int fruitIntro = fighters[0].stance;
        int superIntro = fighters[1].stance;

        lv.setHeader(characterIdA, characterIdB, levelA, levelB, maxMove, flagA, flagB, MaxTag,
                (fighters[0].boosted ? 0x40 : 0) |
                fruitIntro | (superIntro << 3) |
                (fighters[1].boosted ? 0x80 : 0), 0);
        if (tag == 67) {
            GameClient.currentRecord.extra = fighters[0].name + "|" + fighters[1].name;
        }
        GameClient.currentRecord.tag = tag;
    }

    public static void startFade(float duration, boolean isOut, boolean playSound) {
        gameState.pendingCoins += duration;
        needsRefresh = playSound;
        countingDown = isOut;
        countdownTimer = coinsAwarded ? 110 : 200;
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
            comboButtons[i] = blankButton;
        }
        for (int i2 = 0; i2 < 10; i2++) {
            if (hasActiveFighter(i2)) {
                if (fighterNameButtons[i2] == null) {
                    fighterNameButtons[i2] = new Choice(makeText(""), menuStyle, 0, 0);
                }
                comboButtons[idx2] = fighterNameButtons[i2];

                comboButtons[idx2].label = Label.intern("FIGHTER_FULLNAMES" + i2);
                comboButtons[idx2].label.text = fighterNames[i2];
                comboButtons[idx2].state = 0;
                comboButtons[idx2].savedState = 0;
                comboButtons[idx2].action = key + i2;
                comboButtons[idx2].subtitle = "";
                idx2++;
            }
        }
        comboButtons[idx2] = blankButton;
        mainMenu2.setItems(20, comboButtons, idx2 + 1);
        mainMenu2.titleLabel = label;
        changeMenu(20);
    }

    private static void loadFighter(int ofs, PlayerState fd, int style) {
        fighters[ofs].skin = style;
        fighters[ofs].currentSkin = style;
        fighters[ofs].baseSkin = style;
        fighters[ofs].level = fd.level;
        fighters[ofs].stance = fd.stance;
        fighters[ofs].revives = (fd.upgrades[5] == 107 || fd.upgrades[5] == 108) ? 0 : fd.stats[6];
        fighters[ofs].buffType = fd.upgrades[5] == 107 ? 2 : fd.upgrades[5] == 108 ? 3 : 0;
        gameState.characterFlags[ofs] = fd.stats[7];
        gameState.characterIds[ofs] = fd.characterId;

        copyInto(gameState.fighterStats[ofs], fd.stats, 0);
    }

    private static void loadFont(int level, String bg, float[] offset, int r14) {
        Sprite bgs = Sprite.sprites[level + 40];
        copyVector(bgs.shadowColor, offset);
        Sprite.setTextWithFont(level + 40, bg, r14);
        Sprite.setLabel(level + 40, (String) null).anchor = -1;
    }

    public static void updateButtonState(int i, boolean v) {
        int i2 = -1;
        int i3 = 0;
        switch (i) {
        case 29:
            playerStatsItem.state = !v ? -1 : i3;
            break;
        case 50:
            colorEditItem.state = v ? 0 : i2;
            if (!v) {
                colorEditItem.subtitle = gameState.insaneEndings != 0
                        ? String.format(localize("%d Insane Endings Left"),
                                Integer.valueOf(10 - countBits(gameState.insaneEndings)))
                        : Product.unlockAll.available ? localize("Unlock") : localize("Locked");
                break;
            }
            colorEditItem.subtitle = "";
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
                OutputStream output = renderer.openOutput("replays.bin", true);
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
                String level = lv.date;
                level = level.replace("_", "");
                lv.label = "&3" + i + " &0" + level + str + lv.playerOne + "&4 vs " + name_B
                        + lv.playerTwo + " " + ratingLabel(lv.duration);
                lv.caption = null;
                lv.saved = gameState.savedReplays.contains(lv.date) ? 1 : 0;
            }
        }
    }

    private static void setSubtitle(Product slot, String title) {
        if (title.length() == 0) {
            if (slot == null) {
                slot = activeScreen;
            }
            renderer.dismissNotice(slot);
            activeScreen = null;
        } else {
            activeScreen = slot;
            playCue(28);
            showTransientText(title, 500, 1500);
        }
    }

    public static void unlockAchievement(Product slot, boolean fromArena) {
        if (slot != null) {
            slot.owned = true;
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
                    Product.fighterPack.owned = true;
                }
                for (int i2 = 0; i2 < 10; i2++) {
                    if (isBossUnlock) {
                        fighterRank[i2] = 6;
                        fighterRating[i2] = rankValue(fighterBase[i2], 1);
                        gameState.unlockedFighters = 1023;
                    } else {
                        Product aAValue = Product.find("unlock_" + fighterIds[i2]);
                        if (unlockAllId || (aAValue != null && aAValue.owned)) {
                            fighterRank[i2] = Math.max(isBossUnlock ? 6 : 4, fighterRank[i2]);
                            fighterRating[i2] = rankValue(fighterBase[i2], 1);
                        }
                    }
                }
                if (fromArena) {
                    if (slot != Product.proPack && slot != Product.plusPack && slot != Product.fullPack
                            && slot != Product.unlockAll) {
                        if (slot == Product.largeCoins) {
                            gameState.coins += 100000.0f;
                            if (bonusPoints > 0.0f) {
                                bonusPoints += 100000.0f;
                            }
                        }
                    } else {
                        bossBattleItem.state = isBossUnlock ? 0 : bossBattleItem.state;
                        bossBattleItem.savedState = bossBattleItem.state;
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
                playCue(26);
            } else if (slot == Product.mediumCoins && fromArena) {
                startFade(20000.0f, true, true);
                if (bonusPoints > 0.0f) {
                    bonusPoints += 20000.0f;
                }
                playCue(26);
            }
            addMenuButtons((Choice[]) null, 0);
        }
    }

    private static void setTitle(Label label) {
        if (label != null && label.text.length() >= 10) {
            applyFont(colorFont);
            menuTitle = label.text;
            menuScale = renderer.measureText(label.text);
        } else {
            menuTitle = null;
        }
    }
}
