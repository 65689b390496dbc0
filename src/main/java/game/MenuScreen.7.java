package game;

import app.data.Choice;
import app.data.CompressedBlock;
import app.data.Packet;
import app.data.PlayerState;
import game.data.Session;
import app.data.Stats;
import fight.util.ComboEntry;
import fight.util.GameBase;
import fight.util.GameClient;

import java.io.OutputStream;
import java.util.Vector;

public class MenuScreen extends ScriptLoader {
	static int inputLocked;
	static int overlayX;
	static int overlayY;
	static int selectedIndex2;
	public static int menuIndex;
	static int cooldown;
	public static int returnScreen;
	static boolean bossMode;
	public static int loginMode;
	static float bonusPoints;
	public static int lastReplayIndex;
	private static int hotspotCount;
	static MatchView mainMenu = new MatchView(null, 25, 50, 270, 150, 25, 0.5F, 3);
	static MatchView controllerSetupMenu = new MatchView(getText("CONTROLLER SETUP"), 25, 25, 180, 200, 20, 0.27F, 2);
	static MatchView creditsMenu = new MatchView(getText("CREDITS"), 0, 0, 320, 240, 25, 0.32F, 2);
	static MatchView bannerPanel = new MatchView(null, 25, 60, 200, 150, 24, 0.32F, 2);
	static MatchView playerStatsMenu = new MatchView(getText("PLAYER STATS"), 25, 25, 190, 200, 25, 0.32F, 2);
	static MatchView mainMenu2 = new MatchView(getText("MENU"), 25, 25, 160, 200, 24, 0.3F, 2);
	
	public static int screenState = 0;
	public static int[] playerChoices = new int[2];
	public static int[] cursorY = new int[2];
	public static String userName = "";
	public static String authToken = "";
	public static String newPassword = "";
	public static String email = "";
	public static boolean hasEmail = false;
	public static Vector comboList;
	public static Vector historyList;
	private static Slot[] hotspots;
	private static StringBuffer keysBuffer;
	private static String currentHint;
	public static int activePlayer;
	public static int opponentIndex;
	private static Choice medals2500Button;
	private static Choice tryAgainButton;
	private static Choice medals1Button;
	private static Choice decreaseDifficultyItem;
	private static Choice continueSaveButton;
	private static Choice maxPowerItem;
	private static Choice endArcadeItem;
	private static Choice backButton2;
	private static Choice editFighterButton;
	private static Choice continueJourneyItem;
	private static Choice changeFighterItem;
	private static Choice statsButton;
	private static Choice saveButton;
	private static Choice endJourneyItem;
	private static Choice continueJourneyButton;
	protected static Choice customQuotesItem;
	private static Choice[] buttonList;
	static String fontName;
	private static int lastSelectedFighter;
	static Stats fighterList;
	static String[] dialogOptions;
	static Choice[] continueButtons;
	static final int[] fighterGridX;
	static final int[] fighterGridY;
	public static String hintText2;
	public static int hintCount;
	
	static void showPasswordPrompt(boolean confirm) {
		newPassword = GameClient.localPlayer.readField("PWD6", "");
		// With no stored password, only the error code is shown.
		if(newPassword.length() == 0) {
			showErrorCode(55);
		} else {
			if(loginMode != 0) {
				showMessage(localize("Please check your e-mail to\rreceive your new password."), 20, 0);
			} else if(email.length() > 4 && email.contains("@")) {
				String text = localize("YOUR PASSWORD AND E-MAIL ADDRESS:")
						+ "\r&1" + newPassword + "\r&2" + email;
				if(confirm) {
					dialogOptions[0] = "&2" + localize("Change Password");
					dialogOptions[1] = "&4" + localize("Switch User");
					dialogOptions[2] = localize("Cancel");
					startList( text, dialogOptions, 3, 3020, 0, 30);
				} else {
					showMessage(text, 60, 0);
				}
			} else if(hasEmail && confirm) {
				dialogOptions[0] = "&4" + localize("Register E-mail");
				dialogOptions[1] = "&2" + localize("Change Password");
				dialogOptions[2] = localize("Cancel");
				startList("&4" + localize("Register your e-mail and win " + 500 + " medals!") + "\r&7" + localize("YOUR PASSWORD:") + "\r&1" + newPassword, dialogOptions, 3, 3030, 0, 30);
			} else {
				showMessage( localize("YOUR PASSWORD:") + "\r&1" + newPassword, 20, 0);
			}
			// The password is cleared once the message text is built, so it does not stay in the
			// static field.
			newPassword = "";
		}
	}
	
	private static void setupOverlay(boolean fadeOut, int drawMode) {
		Sprite.loadFont(fontName, 0);
		Sprite.create(0, 0, 0, 512, 256, 160, 80, 0, 0).drawMode = drawMode;
		if(fadeOut) {
			Sprite.setLabel(0, "SetAlpha(1) :L1 Q If state(1) >>L1 ( SetAlpha(-0.05) Q)20 ...");
			FloatRect rect = Sprite.sprites[0].frames[0];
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
						display.showText(slot.action.replace("$TAG$", userName));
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
		if(GameClient.matchState > 0 && GameClient.localPlayer.slotIndex == slot) {
			GameClient.setInputState(1, -1, true);
			if(fighters[slot].stage > 0) {
				fighters[slot].choice = 0;
				matchInfo.levels[slot] = 0;
			} else if(fighters[slot].choice > 0) {
				String code = "";
				// The choice is 1-based here, because 0 means no combo.
				int[] combo = matchInfo.comboTable[fighterId][fighters[slot].choice - 1];

				// encode the chosen combo as six letters
				for(int i = 0; i < 6; ++i) {
					// Each combo value maps to a letter in steps of five: 0..4 give 'A', 12 gives
					// 'C'. The combo row must hold at least six values.
					code = new StringBuilder(String.valueOf(code)).append((char)(combo[i] / 5 + 'A')).toString();
				}

				fighters[slot].code = code;
				matchInfo.levels[slot] = 0;
				GameClient.sendCommand(1, "T", code);
			}

			if(GameClient.replayMode) {
				GameClient.localPlayer.name = userName.length() > 0 ? userName : fighterNames[fighterId];
				GameClient.sendCommand(1, "UN", GameClient.localPlayer.name);
				GameClient.sendCommand(1, "RN", roomName.text);
				GameClient.sendCommand(1, "BSS", bossName.text);
				GameClient.sendCommand(1, "ABG", arenaName.text);
			}

			GameClient.sendIntCommand(1, "F", fighterId);
			GameClient.sendIntCommand(1, "I", fighters[slot].fighterId);
			GameClient.sendIntCommand(1, "IH", Config.optionFlags.contains("T") ? 1 : 0);
			GameClient.sendIntCommand(1, "S", fighters[slot].stage);
			GameClient.sendIntCommand(1, "C", fighters[slot].choice);
			GameClient.sendIntCommand(1, "L", matchInfo.levels[slot]);
			int current = customQuotesItem.current;
		}

		if(GameClient.matchState > 0 && matchInfo.characters[slot] == GameClient.localPlayer.characterIndex) {
			ComboEntry entry;
			if( playerSlot == GameClient.localPlayer.slotIndex) {
				entry = GameClient.localPlayer;
			} else {
				entry = GameClient.remotePlayer;
			}
			
			entry.savedLevel = matchInfo.levels[slot];
			entry.savedChoice = fighters[slot].choice;
		}

		if(matchInfo.readyMask == 0 || slot == opponentIndex || GameClient.matchState > 0) {
			showErrorCode(fighterId + 44);
		}

		if( matchInfo.readyMask == 0 && matchInfo.nextAction == 17 && slot == activePlayer) {
			matchInfo.lastSlot = slot;
			matchInfo.lastLevel = fighters[slot].choice;
			matchInfo.lastStage = fighters[slot].stage;
			matchInfo.lastFighter = matchInfo.characters[slot];
			matchInfo.lastFighterLevel = matchInfo.levels[slot];
			matchInfo.lastRevert = bossMode ? 1 : 0;
		} else if(matchInfo.nextAction == 17 && bossMode && slot == opponentIndex) {
			int stage = fighters[activePlayer].stage;
			// Raises the opponent up to two stages above the active player, capped by the
			// fighter's maximum. If that maximum is below the current stage, the stage itself is
			// the upper bound, so the range is never inverted: stage 5 with max 6 gives 5..6, and
			// with max 3 gives 5..5.
			int capped = Math.min(stage + 2, maxLevels[matchInfo.characters[opponentIndex]]);
			int upper = capped < stage ? stage : capped;
			fighters[opponentIndex].stage = randomBetween(stage, upper);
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

		if((matchInfo.nextAction & 0x8000) != 0) {
			matchInfo.rosterIndex = randomBetween(0, roster.count - 1);
			BattleEngine.resetRound();
			lastSelectedFighter = matchInfo.characters[activePlayer];
			changeMenu(6);
			playerChoices[0] = 0;
			playerChoices[1] = 0;
		} else if(matchInfo.nextAction == 1041) {
			startTextEntry(applyPingTokens("Enter Your Fighter's Name:", fighterLabels[fighterId]), userName, 4, 15);
		} else if(matchInfo.nextAction == 2048) {
			Sprite.select(30);
			Sprite.select(31);
			Sprite.select(32);
			Sprite.select(33);
			int[] colors = colorTables[matchInfo.characters[activePlayer]];
			int labelY;
			if(matchInfo.characters[ activePlayer] == 4) {
				labelY = 240;
			} else {
				labelY = 230;
			}
			
			Sprite.loadFont("coloredit0", 1000);
			// The last argument differs per player: player 0 gives 5120 and player 1 gives 5376.
			Sprite.create(2, colors[0], colors[1], colors[2], colors[3], colors[2] / 2, colors[3] / 2, 9, activePlayer * 256 + 5120);
			Sprite.setLabel(2, "X0 A-80 Y" + labelY + " (Q)5 (A+26 IP0Q)10 :L1 IP0Q If state(1) >>L1 (A-30 IP0Q)10 ... ");
			Sprite.loadFont("coloredit1", 1000);
			Sprite.create(3, colors[0] / 2, colors[1] / 2, colors[2] / 2, colors[3] / 2, colors[2] / 2, colors[3] / 2, 9, 5888);
			Sprite.setLabel(3, "X0 A-80 Y" + labelY + " (Q)5 (A+26 IP0Q)10 :L1 IP0Q If state(1) >>L1 (A-30 IP0Q)10 ... ");
			Sprite.sprites[34].lines[0] = localize("EDIT COLOR");
			updateUnlockButton(slot, false);
			loadCustomColors(activePlayer);
		} else {
			// When both players have confirmed, the menu goes straight to power select and skips
			// the rest of this method.
			if(playerChoices[0] == 1 && playerChoices[1] == 1) {
				Sprite.sprites[34].lines[0] = localize("POWER SELECT");
				Sprite.sprites[34].tint[1] = 0.0F;
				// both players picked the same fighter and level: move the second one to the next level
				if( matchInfo.characters[0] == matchInfo.characters[1] && matchInfo.levels[0] == matchInfo.levels[1]) {
					int[] moves = moveTable[matchInfo.characters[0]];
					// Wraps around the fighter's move count: with 3 moves, level 2 becomes 0.
					matchInfo.levels[1] = (matchInfo.levels[0] + 1) % moveCount[matchInfo.characters[0]];
					Sprite.sprites[matchInfo.characters[1] + 20].drawMode = moves[matchInfo.levels[1]];
				}

				for(int playerId = 0; playerId < 2; ++playerId) {
					fighters[playerId].pendingHits = 0;
					fighters[playerId].pendingBlocks = 0;
					buildFighterButton(playerId * 2 + 40, false);
					buildFighterButton(playerId * 2 + 41, false);
					if(GameClient.matchState > 0 && playerId != GameClient.localPlayer.slotIndex) {
						Sprite.sprites[playerId * 2 + 40].state = -1;
						Sprite.sprites[playerId * 2 + 41].state = -1;
					} else if((Config.showMusic || Config.showCursor || playerSlot == 0 || menuIndex == 0 || GameClient.matchState != 0) && ((matchInfo.nextAction & 0x10) == 0 || playerId != opponentIndex)) {
						updateUnlockButton(playerId, false);
					}
				}

				if(GameClient.matchState > 0) {
					cooldown = 15000;
				}
				return disabled;
			}

			if((matchInfo.nextAction & 0x10) != 0) {
				// Flips between slots 0 and 1 to get the other player.
				int playerId = slot ^ 1;
				if((matchInfo.nextAction & 1) != 0) {
					if( matchInfo.retryCount == 0) {
						pickRandomStage();
					}

					inputLocked = 1;
					resetBattleSide(playerId);
					disabled = false;
				} else {
					disabled = true;
				}

				Sprite sprite = Sprite.setLabel(45, (String)null);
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
			selected = (CompressedBlock)comboList.get(selectedIndex2 + 0);
		} else {
			selected = replay;
		}
		
		// Only replays tagged 'C' are version-checked, and ignoreVersion skips the check.
		if(selected.tag == 'C' && !selected.matchesVersion(GameBase.versionKey(GameClient.clientVersion)) && !ignoreVersion) {
			showMessage(localize("DIFFERENT VERSION.\rCAN NOT PLAY THIS REPLAY!"), 500, 0);
			showErrorCode(55);
		} else {
			textureId.load(selected.name, selected.title);
			loadReplayRecord(selected);
			if( GameClient.replayStatus.count <= 0) {
				showMessage(localize("INVALID REPLAY FILE!"), 500, 0);
				showErrorCode(32);
			} else {
				if(selected.tag == 'M') {
					activePlayer = selected.minLevel == 1 ? 1 : 0;
					opponentIndex = activePlayer ^ 1;
					prepareRound();
					changeMenu(0);
					matchInfo.playTimer = 99;
					matchInfo.nextAction = 24576;
					lastReplayIndex = selectedIndex2;
				} else {
					changeMenu(3);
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
			int length = display.readStored("replays", (byte[])null);
			if(length > 0) {
				Packet packet = new Packet(length);
				display.readStored("replays", packet.data);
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
			Config.debugFlagB = false;
			Config.debugFlagA = false;
		} else if(Config.hasOption("M")) {
			boolean offline;
			if(display.isFullscreen()) {
				offline = false;
			} else {
				offline = true;
			}

			// Reacts only when the state changes, so each message appears once per change and not
			// on every call.
			if( offline != Config.debugFlagB) {
				Config.debugFlagB = offline;
				if(offline) {
					int icon;
					if(!isFighterLocked(matchInfo.characters[0])) {
						icon = 1;
					} else {
						icon = 0;
					}

					showMessage( localize("Please enable your Internet Connection\rto be able to unlock\r&4All Game Content."), 500, icon);
				} else {
					showMessage(localize("All game content is unlockable."), 500, 0);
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
			keysBuffer.append("&7").append(String.format(localize("SCORE: %d"), (int)( matchInfo.scoreValue * 100.0F))).append("\r");
		}

		if( matchInfo.scoreValue > 0.0F) {
			// The grade uses the truncated score, so 2.7 is graded as 2.
			keysBuffer.append("&7").append(localize("GRADE:")).append(" ").append(ratingLabel((int)matchInfo.scoreValue)).append("\r");
		}

		// Masking with 1 keeps the winner index at 0 or 1.
		String comboText = getComboText(fighters[matchInfo.winnerIndex & 1].verdictIndex);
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

			// bubble sort by score, ascending
			while(swapped) {
				swapped = false;

				for(int index = 1; index < size - 1; ++index) {
					ComboEntry current = (ComboEntry)historyList.get(index);
					ComboEntry previous = (ComboEntry)historyList.get(index - 1);
					if( previous.score > current.score) {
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
		if(matchInfo.currentSave == null || matchInfo.currentSave.index < 0 || matchInfo.currentSave.lives < 0) {
			matchInfo.saveIndex = -1;

			for(int index = 0; index < 5; ++index) {
				PlayerState save = matchInfo.saves[index];
				if(save != null && save.index >= 0 && save.lives >= 0) {
					matchInfo.saveIndex = index;
					break;
				}
			}
		}

		if( matchInfo.saveIndex < 0) {
			// no usable save: take the first free slot
			for(int index = 0; index < 5; ++index) {
				PlayerState save = matchInfo.saves[index];
				if(save == null || save.index < 0) {
					if(save == null) {
						matchInfo.saves[index] = new PlayerState();
					}

					matchInfo.saveIndex = index;
					break;
				}
			}

			matchInfo.currentSave = matchInfo.saves[matchInfo.saveIndex];
			buttonList[0] = changeFighterItem;
			if(GameClient.networkRequired) {
			     buttonList[1] = editFighterButton;
			} else {
			     // Without the network, the edit button is left out and the next button goes into
			     // position 1.
			     count = 1;
			}
			
			changeFighterItem.label = getText("Create a Fighter");
			matchInfo.currentSave.index = -1;
		} else {
			matchInfo.currentSave = matchInfo.saves[matchInfo.saveIndex];
			buttonList[0] = continueJourneyItem;
			if(GameClient.networkRequired) {
			     buttonList[1] = editFighterButton;
			} else {
			     count = 1;
			}
			
			buttonList[count++] = statsButton;
			buttonList[count++] = changeFighterItem;
			if(matchInfo.currentSave.medals > 100 && matchInfo.currentSave.difference(matchInfo.currentSave.stats) > 5) {
				buttonList[count++] = saveButton;
				// The text depends on the remaining saves: more than one shows the count, one
				// shows "1 Save Left", and none shows a price of 1000 medals.
				saveButton.text = matchInfo.currentSave.gold > 1
						? String.format(localize("%d Saves Left"), matchInfo.currentSave.gold)
								: matchInfo.currentSave.gold == 1
								? localize("1 Save Left")
										: String.format(localize("%d Medals"), 1000);
				saveButton.selected = 0;
				saveButton.label.text = localize("SAVE");
				// The warning threshold rises by 50 each time it is shown. With warnCount 2, it
				// triggers once medals exceed the stats count by 100 or more.
				if(matchInfo.currentSave.medals - matchInfo.currentSave.stats.count >= matchInfo.warnCount * 50) {
					saveButton.label.text = "&1" + localize("SAVE");
					++matchInfo.warnCount;
					showMessage(localize("&4WARNING!&7\rIf you lose a fight in Journey Mode,\ryour stats will be reverted back to last save point!\rSo please SAVE wisely!"), 40, 0);
				}
			}

			changeFighterItem.label = getText("Create/Change Fighter");
			fighterList.copyFrom(matchInfo.currentSave);
			bonusPoints = -1.0F;
		}

		// The back button always goes last, which is why count + 1 items are passed on.
		buttonList[count] = backButton2;
		int shown = addMenuButtons(buttonList, count + 1);
		mainMenu2.setItems(23, buttonList, shown);
		mainMenu2.selectedIndex = 0;
		return true;
	}
	
	private static boolean setupResultMenu() {
		boolean valid = true;
		// Counts as not authenticated only when there have been no turns and the stats differ by
		// at most 5.
		boolean authenticated = matchInfo.currentSave.turns == 0 && matchInfo.currentSave.difference(matchInfo.currentSave.stats) <= 5 ? false : true;
		bannerPanel.itemCount = 0;
		tryAgainButton.label = getText("Try again");
		matchInfo.retryCount = 0;
		if(matchInfo.nextAction == 17) {
			if(matchInfo.readyMask != 0) {
				setupOverlay(true, 0);
				int count;
				// With continues left, both prices are halved: 500 and 250 instead of 1000 and
				// 500.
				if(matchInfo.continues > 0) {
					continueButtons[0] = tryAgainButton;
					tryAgainButton.text = matchInfo.continues == 1 ? localize("1 Continue") : String.format(localize("%d Continues"), matchInfo.continues);
					continueMedals = 500;
					retryMedals = 250;
					count = 1;
				} else {
					continueMedals = 1000;
					retryMedals = 500;
					count = 0;
				}

				if(matchInfo.characters[matchInfo.winnerIndex] != 8) {
					continueButtons[count] = medals1Button;
					medals1Button.text = String.format(localize("%d Medals"), continueMedals);
					++count;
				}

				continueButtons[count++] = decreaseDifficultyItem;
				decreaseDifficultyItem.text = String.format(localize("%d Medals"), retryMedals);
				continueButtons[count++] = continueSaveButton;
				continueSaveButton.text = decreaseDifficultyItem.text;
				continueButtons[count++] = maxPowerItem;
				maxPowerItem.text = decreaseDifficultyItem.text;
				continueButtons[count++] = endArcadeItem;
				bannerPanel.setItems(21, continueButtons, count);
				bannerPanel.selectedIndex = 0;
			} else {
				// With no ready players, the match is abandoned and the method reports failure.
				changeMenu(18);
				abandonMatch();
				valid = false;
			}
		} else {
			if(!hasEnoughScore() && matchInfo.totalScore < 1000.0F) {
				authenticated = false;
			}

			if(authenticated) {
				buttonList[bannerPanel.itemCount++] = tryAgainButton;
				if(matchInfo.currentSave.saveCount == 0) {
					tryAgainButton.label = getText("Continue Journey");
				}
			}

			// Players with more than 1200 medals pay 1500 instead of 1000.
			float price = matchInfo.currentSave.medals > 1200 ? 1500.0F : 1000.0F;
			tryAgainButton.text = String.format(localize("%d Medals"), (int)price);
			hintText2 = "";
			hintCount = 0;
			if(authenticated) {
				medals2500Button.text = String.format(localize("%d Medals"), 2500);
				buttonList[bannerPanel.itemCount++] = medals2500Button;
			}

			buttonList[bannerPanel.itemCount++] = matchInfo.currentSave.turns == 1 ? endJourneyItem : continueJourneyButton;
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
			if(!userName.equals("") && GameBase.findPlayer(userName) == null && !authToken.equals("")) {
				valid = true;
			} else {
				startTextEntry(localize("ENTER YOUR FIGHTERTAG:"), userName, 2, 15);
			}
		}

		return valid;
	}
	
	private static void updateSlotButtons() {
		for(int index = 0; index < 10; ++index) {
			// Bit i of readyMask controls sprite 50+i, so the grid tables need at least ten
			// entries.
			if((matchInfo.readyMask & 1 << index) != 0 && matchInfo.nextAction == 17) {
				Sprite.create(index + 50, 940, 425, 80, 80, 40, 40, 3, 0);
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
	
	
}
