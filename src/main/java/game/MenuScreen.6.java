package game;

import game.data.ChatChannel;
import app.data.Choice;
import app.data.CompressedBlock;
import game.data.Label;
import app.data.Packet;
import fight.util.GameClient;
import fight.util.MatchSetup;

import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class MenuScreen extends ScriptLoader {
    public static MatchView activeMenu;
    public static MatchSetup matchSetup;
    public static boolean strictMode;
    public static int loginMode;
    private static int matchPhase;
    private static CompressedBlock pendingReplay;
    private static boolean awaitingResult;
    private static int readyCountdown;
    static MatchView mainMenu = new MatchView(null, 25, 50, 270, 150, 25, 0.5F, 3);
    static MatchView backMenu = new MatchView(null, 25, 25, 135, 200, 20, 0.3F, 2);

    static MatchView controllerSetupMenu = new MatchView(localizeTitle("CONTROLLER SETUP"),
            25, 25, 180, 200, 20, 0.27F, 2);
    static MatchView gamepadSetupMenu = new MatchView(localizeTitle("GAMEPAD SETUP"),
            25, 25, 180, 125, 18, 0.22F, 2);

    static MatchView tutorialsMenu = new MatchView(localizeTitle("TUTORIALS"), 25, 25, 200, 200, 25, 0.32F, 2);
    static MatchView creditsMenu = new MatchView(localizeTitle("CREDITS"), 0, 0, 320, 240, 25, 0.32F, 2);
    static MatchView playerStatsMenu = new MatchView(localizeTitle("PLAYER STATS"), 25, 25, 190, 200, 25, 0.32F, 2);

    public static int screenState = 0;

    public static int[] playerChoices = new int[2];

    public static String userName = "";
    public static String authToken = "";
    public static String newPassword = "";
    public static String email = "";
    public static String passwordInput = "";
    public static boolean hasEmail = false;
    public static Vector comboList;
    public static String currentTitle;
    private static String currentHint;
    public static int activePlayer;
    public static int opponentIndex;
    private static int[] fighterIds;
    private static Choice[] fighterSlotButtons;
    static final Label[] nameLabels;
    private static Choice emailButton;
    private static Choice resolutionButton;
    private static Choice colorButton;
    protected static Choice flagItem;
    private static Choice listButton;
    private static Choice flagButton;
    private static Choice classButton;
    private static Choice fighter1Button;
    private static Choice fighter2Button;
    protected static Choice extraButton;
    private static Choice[] emptyItems;
    static Choice[] controlMenuItems;
    private static Packet lobbyList;
    static String leaderboardKey;
    static String[] dialogOptions;
    public static boolean coinsAwarded;

    public static void onChoiceChanged(Choice item, int index) {
        if (item == confirmButton) {
            if (state.mode == 17) {
                if (index == 0) {
                    GameClient.resetMatch();
                } else {
                    GameClient.localPlayer.selection = state.selectedValue;
                    matchPhase = 17;
                    launchSession(0);
                }
            }
        } else if (item == resolutionButton) {
            state.selectedValue = index;
            if (GameClient.isConnected()) {
                GameClient.localPlayer.selection = index;
            }
        } else if (item == flagItem) {
            String flagCode = flagItem.options[flagItem.selected].data;
            // the last two characters of the entry hold the country code
            GameClient.countryCode = flagCode.substring(flagCode.length() - 2).toUpperCase();
        } else if (item == resetButton) {
            renderer.reset(0, 0);
        } else if (item == listButton || item == flagButton) {
            state.resolutionName = new StringBuilder(String.valueOf(activeMenu.getValue("Resolution"))).append(flagButton.selected == 0 ? "" : "f").toString();
        } else if (item == classButton) {
            state.selectedLanguage = engine.languages[index];
        } else if (item == colorButton) {
            state.selectedSlot = index;
            renderer.applySlot(state.selectedSlot);
        } else if (item == fighter1Button) {
            state.playerSlots[0] = fighterIds[index];
            refreshLayout();
        } else if (item == fighter2Button) {
            state.playerSlots[1] = fighterIds[index];
            refreshLayout();
        } else if (item == extraButton) {
            if (state.sideCount != extraButton.selected) {
                state.sideCount = extraButton.selected;
                refreshLayout();
            }
        } else if (item.value.name.equals("Side")) {
            engine.activeSlot = index;
            controlMenuItems[1].selected = engine.keyboardSlots[index];
            refreshSlotLabels();
        } else if (item.value.name.startsWith("Type")) {
            engine.layoutIndex = gamepadSetupMenu.getIndex("Type");
            engine.saveSettings();
        } else if (item.value.name.startsWith("Pad")) {
            engine.scaleY = Float.parseFloat(gamepadSetupMenu.getValue("Pad")) / 100.0F;
            engine.saveSettings();
        } else if (item.value.name.startsWith("Controller")) {
            engine.keyboardSlots[engine.activeSlot] = index;
            // the other side may not use the same controller
            if (engine.keyboardSlots[engine.activeSlot ^ 0x01] == index) {
                engine.keyboardSlots[engine.activeSlot ^ 0x01] = (engine.keyboardSlots[engine.activeSlot ^ 0x01] + 0x01) % engine.keyboardSlotCount;
            }
            for (int i = 0; i < lengthOf(engine.padRepeatX); i++) {
                engine.padRepeatX[i] = 0;
                engine.padRepeatY[i] = 0;
                engine.padRepeatCountX[i] = 0;
                engine.padRepeatCountY[i] = 0;
            }
            item.selected = index;
            refreshSlotLabels();
        } else if (item.value.name.startsWith("Button")) {
            engine.buttonScale = Float.parseFloat(gamepadSetupMenu.getValue("Button")) / 100.0F;
            engine.saveSettings();
        } else if (item.value.name.startsWith("Opacity")) {
            engine.buttonAlpha = Float.parseFloat(gamepadSetupMenu.getValue("Opacity")) / 100.0F;
            engine.saveSettings();
        }
    }

    public static void applyControlMode(Hero hero, boolean isActive) {
        Choice choice;
        if (!isActive) {
            choice = offToggle;
        } else if (engine.showMusic) {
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
        if (allowRequest(11)) {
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
            GameClient.pendingRecord.extraSize++;
            state.chatLog.append(label).append('\r');
        } else if (state.phase >= 1 && state.phase <= 3) {
            if (strictMode) {
                // replaying: the input has to match the recorded one
                if (GameClient.pendingRecord.extraSize < lengthOf(GameClient.pendingRecord.extraBytes)) {
                    if (GameClient.pendingRecord.extraBytes[GameClient.pendingRecord.extraSize] != (byte) idx) {
                        endSession(8);
                    } else {
                        GameClient.pendingRecord.extraSize++;
                    }
                }
            } else {
                if (state.phase > 1) {
                    state.chatLog.append(label).append('\r');
                }
                GameClient.pendingRecord.extraBytes[GameClient.pendingRecord.extraSize++] = (byte) idx;
                if (GameClient.pendingRecord.extraSize > 10 && players[activePlayer].controlFlag == 0) {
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
                refreshRoom(packet);
                if (packet.getString("NAME", null) != null) {
                    showScreen(36);
                }
            } else {
                loadOptionList();
                userName = GameClient.localPlayer.active;
                nameLabels[0].text = userName;
                backMenu.setItems(0x0b, fighterSlotButtons, backMenu.itemCount);
                int iconY = (int) (backMenu.selectedIndex * backMenu.rowHeight + backMenu.scrollOffset);
                if (iconY > backMenu.viewHeight || iconY < 0) {
                    backMenu.scrollOffset = -Math.max(0.0F, Math.min(backMenu.selectedIndex * backMenu.rowHeight, backMenu.maxScroll));
                }
                if (GameClient.localPlayer.level > 5) {
                    showLevelNotice(null, 3, GameClient.localPlayer.level);
                }
                if (!hasEmail) {
                    if (screenState == 0x0b) {
                        showScreen(15);
                    } else {
                        GameClient.resetMatch();
                    }
                }
                boolean needsSave = readAccountInfo(packet);
                int coinBonus = packet.getInt("COINS+", -1, 0x06);
                if (coinBonus > 0) {
                    awardCoins(coinBonus, true, true);
                    coinsAwarded = true;
                }
                if (needsSave) {
                    syncAccount();
                }
            }
        } else if (msgId.equals("C")) {
            matchPhase = state.mode == 6 ? matchPhase : (GameClient.roomMode == 2 ? 1041 : 17);
            switchScreen(GameClient.tournamentId.length() > 0 ? 43 : 14);
            state.mode = 6;
            resetBattleStats();
            activePlayer = 0;
            opponentIndex = -1;
            tickDelay = 0;
            GameClient.remotePlayer.status = 0;
            currentTitle = GameClient.remotePlayer.active;
            readyCountdown = 0;
            if (screenState == 0) {
                battle.sendRefresh();
            } else {
                Sprite.select(40);
                Sprite.select(41);
                Sprite.select(42);
                Sprite.select(43);
                showScreen(14);
            }
        } else if (msgId.equals("G")) {
            int localIdx = GameClient.localPlayer.side;
            int remoteIdx = localIdx ^ 0x01;
            state.playerSlots[remoteIdx] = GameClient.remotePlayer.fighterId < 0 ? remoteIdx : GameClient.remotePlayer.fighterId;
            state.playerSlots[localIdx] = GameClient.localPlayer.fighterId < 0 ? localIdx : GameClient.localPlayer.fighterId;
            state.sideKeys[localIdx] = GameClient.localPlayer.sideKey;
            state.sideKeys[remoteIdx] = 0;
            players[localIdx].boost = GameClient.localPlayer.boost;
            players[remoteIdx].boost = 0;
            players[remoteIdx].meter = players[localIdx].meter = 0;
            players[localIdx].tagged = GameClient.localPlayer.flags.contains("T");
            players[remoteIdx].tagged = GameClient.remotePlayer.flags.contains("T");
            GameClient.startMatch(localIdx + 1, false);
        } else if (!msgId.equals("N")) {
            if (msgId.equals("R")) {
                switchScreen(0x1A);
            } else if (msgId.equals("S")) {
                logScriptError(new StringBuilder(String.valueOf(userName)).append(" ==RESULTS==").toString());
                if (GameClient.localPlayer.side < 0) {
                    if (screenState != 0x24 && screenState != 4) {
                        if (state.roundResult >= 0) {
                            addReplay(GameClient.pendingRecord, false);
                        }
                        showScreen(4);
                    } else {
                        GameClient.statusText = localize("Get ready for the next battle!");
                    }
                } else {
                    int winnerSlot = Integer.parseInt(packet.getString("WINNER", "-1"));
                    String victory = packet.getString("VICTOR", "");
                    boolean localWon = winnerSlot == GameClient.localPlayer.side;
                    if (victory.length() > 0 && victory.equals(GameClient.localPlayer.active)) {
                        localWon = true;
                    }
                    if (victory.length() > 0 && victory.equals(GameClient.remotePlayer.active)) {
                        localWon = false;
                    }
                    int scoreDelta = Integer.parseInt(packet.getString("WSCORE", "0"));
                    if (scoreDelta < 0) {
                        scoreDelta = -scoreDelta;
                    }
                    String scoreMsg = packet.getString("WMSG", "");
                    int newScore = GameClient.localPlayer.score + (localWon ? scoreDelta : -scoreDelta);
                    currentHint = scoreMsg.length() > 0 ? localize(scoreMsg) : (String.format(localize("SCORE: %d"), newScore));
                    if (newScore != 0 && winnerSlot >= 0) {
                        currentHint += "(" + (localWon ? "+" : "-") + scoreDelta + ")";
                    }
                    if (screenState == 4) {
                        updateResultText();
                    }
                    if (screenState == 22) {
                        showScreen(11);
                    } else if ((screenState == 0 || screenState == 2) && (state.timerA < 0.1F || state.timerB < 0.0F)) {
                        if (screenState == 0) {
                            state.roundResult = victory.equals(GameClient.localPlayer.active) ? GameClient.localPlayer.side : GameClient.remotePlayer.side;
                            if (GameClient.syncLevel == 2) {
                                state.speedScale = -2.0F;
                            }
                            addReplay(GameClient.pendingRecord, false);
                            if (GameClient.syncLevel == 2) {
                                try {
                                    OutputStream replayFile = ScriptLoader.renderer.openOutput("DESYNC" + ((CompressedBlock) comboList.get(0)).id + ".bin", false);
                                    GameClient.writeReplayStreams(replayFile);
                                    replayFile.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (scoreMsg.length() > 0) {
                            String scoreParam = packet.getString("PARAM", "");
                            showNotice(localize(scoreMsg).replace("%d", scoreParam).replace("%s", scoreParam), 50, 0);
                        }
                        showScreen(11);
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
                    GameClient.localPlayer.ignoreList = ignoreList;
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
                        GameClient.localPlayer.settings.remove("PWD");
                        showNotice(localize(message), 50, screenState == 0x0b ? messageType : 0);
                        return;
                    } else if (action.equals("INVALIDPASS")) {
                        if (engine.paused) {
                            showNotice(localize("Please use a different FighterTag for this region."), 50, 15);
                            openLogin("");
                            return;
                        }
                        dialogOptions[0] = "&1" + localize("Try again");
                        dialogOptions[1] = "&4" + localize("Forgot Password");
                        dialogOptions[2] = "&7" + localize("Cancel");
                        showOptionsDialog(localize(message), dialogOptions, 3, 3005, 0, 30);
                        return;
                    } else if (action.equals("EUPDATE")) {
                        GameClient.localPlayer.settings.put("EMAIL", email);
                        syncAccount();
                        emailButton.status = -2;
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
                        showScreen(messageType);
                        showNotice(localize(message), 500, 0);
                        return;
                    } else if (action.equals("KICK")) {
                        showScreen(messageType);
                        showNotice(localize(message), 500, 0);
                        return;
                    } else if (action.equals("PUSHOK")) {
                        if (hasEmail) {
                            hasEmail = GameClient.takePendingResponse().equals("PUSH|0");
                        }
                        readAccountInfo(packet);
                        if (engine.pushState == 0) {
                            switchScreen(0x19);
                        }
                        return;
                    } else if (action.equals("ROOMC")) {
                        GameClient.statusText = localize("Joining Room...");
                        GameClient.startJoinRoom(userName, authToken, packet.getString("ROOMID", "0"), matchSetup.roomKey);
                        backMenu.setItems(0x24, emptyItems, 0);
                        return;
                    } else if (action.equals("ROOML")) {
                        showRoomList(packet);
                        showScreen(0x23);
                        return;
                    } else if (action.equals("PASSCH")) {
                        newPassword = passwordInput;
                        authToken = hashString(newPassword);
                        GameClient.localPlayer.settings.put("PWD6", newPassword);
                        GameClient.localPlayer.settings.put("PWD", authToken);
                        syncAccount();
                        switchScreen(0x19);
                    } else if (action.equals("EMAIL")) {
                        loginMode = 1;
                        GameClient.localPlayer.settings.put("EMAIL", email);
                        GameClient.localPlayer.settings.put("PRESET", "1");
                        switchScreen(0x19);
                        syncAccount();
                        emailButton.status = -2;
                    } else if (action.equals("PASSRESET")) {
                        loginMode = 2;
                        GameClient.localPlayer.settings.put("EMAIL", email);
                        GameClient.localPlayer.settings.put("PRESET", "2");
                        GameClient.localPlayer.settings.remove("PWD");
                        GameClient.localPlayer.settings.remove("PWD6");
                        authToken = newPassword = "";
                        syncAccount();
                        emailButton.status = -2;
                    } else if (action.equals("LB")) {
                        leaderboardKey = GameClient.takePendingResponse();
                        if (leaderboardKey.startsWith("LB|TOP;0") || leaderboardKey.startsWith("LB|MY") || leaderboardKey.startsWith("LB|J") || leaderboardKey.startsWith("LB|FAV")) {
                            lobbyList.copyFrom(packet);
                            showScreen(27);
                        } else {
                            updateLeaderboard(packet);
                        }
                        return;
                    } else if (action.equals("REP")) {
                        showReplayInfo(packet);
                        return;
                    } else if (action.equals("LIKE")) {
                        ScriptLoader.logScriptError("LIKES:" + packet.getInt("LIKED", -1, 0x06));
                        return;
                    } else if (action.equals("DOWN")) {
                        int payloadOffset = packet.findKey("RAW", 0x06);
                        if (payloadOffset > 0 && Packet.length > 100) {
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
                                    if (replay.id <= 0) {
                                        break;
                                    }
                                    if (replay.isSameBucket(GameClient.tick) && addReplay(replay, true) == 0) {
                                        downloaded++;
                                    }
                                }
                                if (downloaded > 0) {
                                    showTimedNotice(downloaded > 1 ? String.format(localize("%d Replays downloaded.\rWatch now?"), downloaded) : localize("Download Complete.\rWatch this replay now?"), 1200, 0, 0);
                                } else {
                                    showNotice(localize("No New Replay Found!"), 500, 0);
                                }
                                switchScreen(0x1C);
                            }
                        } else {
                            if (screenState != 0x1B) {
                                showNotice(localize("DIFFERENT VERSION.\rCAN NOT PLAY THIS REPLAY!"), 500, 0);
                            } else {
                                showNotice(localize("This gamer didn't upload\ra replay yet!"), 500, 0);
                            }
                            switchScreen(0x37);
                        }
                        return;
                    } else if (action.equals("UP")) {
                        String doneMsg = localize("Upload Complete!");
                        int savedMode = state.mode == 24576 ? 0x76E : (checkOnlineAccess(0x0b) ? 0x6C5 : 0);
                        showNotice(doneMsg, 500, savedMode);
                        switchScreen(0x1C);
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
                            refreshRoom((Packet) null);
                        }
                    }
                } else if (messageType == 0x0b && state.mode == 17) {
                    launchSession(GameClient.roomMode);
                    if (screenState == 14) {
                        showScreen(2);
                    }
                } else if (message.length() > 0) {
                    showNotice(localize(message).replace("%s", packet.getString("PARAM", "")), 500, messageType);
                }
            } else if (msgId.equals("A")) {
                int chatOffset = packet.findKey("CHAT", 0x06);
                String chatText = "";
                if (chatOffset > 0) {
                    chatText = Packet.readUtf8(packet.data, chatOffset, Packet.length);
                }
                String senderName = packet.getString("MSGID", "");
                String chatRoom = packet.getString("ROOM", senderName);
                String muteList = GameClient.localPlayer.muteList;
                if (muteList.contains(":" + senderName + ":")) {
                    logScriptError("MUTED:" + senderName + ":" + chatText);
                } else {
                    if (senderName.equals("Server")) {
                        String serverParam = packet.getString("PARAM", "");
                        if (chatText.equals("You win! You won %d points.") && serverParam.length() > 0 && state.speedScale >= 35.0F) {
                            awardCoins(Math.min(90, Math.max(35, Integer.parseInt(serverParam))) / 0x02, true, true);
                        }
                        chatText = localize(chatText);
                        if (serverParam.length() > 0) {
                            chatText = chatText.replace("%s", serverParam).replace("%d", serverParam);
                        }
                    } else {
                        currentTitle = senderName;
                    }
                    if (GameClient.matchState > 0 && GameClient.localPlayer.side >= 0 && !senderName.equals(GameClient.remotePlayer.active)) {
                        if (senderName.equals("Server")) {
                            battle.showTextBanner(chatText, 0);
                            postChat(senderName, senderName, "Server", chatText);
                        } else {
                            postChat(senderName, GameClient.localPlayer.active, chatRoom, chatText);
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
                        int chatIdx = postChat(senderName, GameClient.localPlayer.active, chatRoom, chatText);
                        if (chatRoom.equals("Common") && ((ChatChannel) chatChannels.get(chatIdx)).messageCount > 1) {
                            switchScreen(4);
                        } else {
                            lastChatRoom = chatRoom;
                            dialogStep = 2;
                            roundStartTick = 0;
                            state.pendingCommand = null;
                            switchScreen(5);
                        }
                    } else {
                        postChat(senderName, GameClient.localPlayer.active, chatRoom, chatText);
                        lastChatRoom = chatRoom;
                    }
                }
            } else if (msgId.equals("W")) {
                String captcha = packet.getString("CAPT", "");
                if (captcha.length() > 0) {
                    showTextPrompt(localize("ENTER THE TEXT YOU SEE:"), "", 4, 10);
                    state.captchaValue = renderer.loadImage(captcha, true, 0);
                } else {
                    showNotice(localize("Can't register to server!"), 500, 15);
                    switchScreen(0x37);
                }
            } else if (msgId.equals("m")) {
                int bestPing = GameClient.getBestPing();
                if (bestPing > 0 && readyCountdown >= 0) {
                    readyCountdown++;
                    if (bestPing > GameClient.tournamentMaxPing) {
                        if (readyCountdown == 10) {
                            showChoice(1, localize("READY"), engine.colorGreen, 1);
                            showTimedNotice(localize("Connection is too slow with this player.\rAre you sure you want to play?"), 2300, 1, 10);
                            readyCountdown = -1;
                        }
                    } else if (readyCountdown > 4) {
                        showChoice(1, localize("READY"), engine.colorGreen, 1);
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
}
