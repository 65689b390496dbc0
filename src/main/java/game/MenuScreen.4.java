package game;

import fight.util.ComboEntry;
import fight.util.GameBase;
import fight.util.GameClient;
import fight.util.MatchSetup;
import app.data.Choice;
import app.data.CompressedBlock;
import app.data.Label;
import app.data.PlayerState;
import app.data.Product;
import java.util.Vector;

public class MenuScreen extends ScriptLoader {

	public static MatchView activeMenu;
	public static MatchSetup matchSetup;
	
	static int fallbackSelection;
	static Sprite leftPanel;
	static Sprite rightPanel;
	static int selectedIndex2;
	static boolean isWin;
	public static int gridX;
	public static int gridY;
	public static int selectedFighterId;
	public static boolean allColorsUnlocked;
	static CompressedBlock lastReplay;
	public static int returnScreen;
	static float bonusPoints;
	static int deleteMedalCost;
	public static int arcadeStage;

	private static int matchPhase;
	private static CompressedBlock pendingReplay;
	public static int menuCursor;

	static MatchView mainMenu = new MatchView(null, 25, 50, 270, 150, 25, 0.50f, 3);
	static MatchView backMenu = new MatchView(null, 25, 25, 135, 200, 20, 0.3f, 2);
	static MatchView controllerSetupMenu = new MatchView(makeText("CONTROLLER SETUP"), 25, 25, 180, 200, 20, 0.27f, 2);
	static MatchView controllerMenu = new MatchView(makeText("CONTROLLER"), 25, 180, 270, 60, 20, 0.27f, 2);
	static MatchView creditsMenu = new MatchView(makeText("CREDITS"), 0, 0, 320, 240, 25, 0.32f, 2);
	static MatchView gameMenu = new MatchView(null, 25, 50, 270, 200, 28, 0.35f, 2);
	static MatchView playerStatsMenu = new MatchView(makeText("PLAYER STATS"), 25, 25, 190, 200, 25, 0.32f, 2);
	static MatchView mainMenu2 = new MatchView(makeText("MENU"), 25, 25, 160, 200, 24, 0.30f, 2);

	public static int screenState = 0;
	public static int nextScreen = -1;
	public static int[] playerChoices = new int[2];
	
	//Login
	public static String userName = "";
	public static String authToken = "";
	public static boolean hasEmail = false;
	public static Vector comboList, loadedRecords, historyList; 

	public static int activePlayer, opponentIndex;
	
	private static int[] fighterIds;

	static final Label[] nameFields;
	static final Label[] passwordFields;
	
	private static Choice playerStatsItem, backButton3, roomsButton, joinRoomItem, cancelButton, blankButton,
		saveButton;
	protected static Choice customQuotesItem;
	
	private static Vector itemQueue;
	private static Choice[] buttonList, courseButtons;
	private static Choice[] emptyItems;
	private static Choice[] leaderboardMenuItems;
	static final int[] controlItemIndices;
	static Choice[] controlMenuItems;
	static Choice[] arcadeItems;
	private static Choice[] comboButtons;
	private static int[][] keyBindingTable;
	static String[] filterTags;
	public static String filterString;
	static int[] defaultStats;
	private static final String[] rankNames;
	static String[] dialogOptions;
	public static String hintText2;
	public static int hintCount;
	public static Vector menuQueue;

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
					updateMenuButtons(item, isLeft ? (direction < 0 ? 1 : 0) : -1);
					playSound(24);
				}
			}
			if (isLeft) {
				if (!GameEngine.showTexts && direction < 0) {
					FightEngine.handleKeyInput(27, 0);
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
				FightEngine.handleKeyInput(27, 0);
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
			if (handleTouch(pointerX, pointerY, action, buttonId) == 128) {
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
				changeMenu(100);
				return buttonId;
			case -93:
			case -92:
			case -91:
				// The price is checked before anything is charged. -91 to -93 become purchase
				// types 1 to 3.
				if (matchState.medals < purchaseCost) {
					showNotEnoughMedals(21);
					return buttonId;
				} else {
					matchState.medals -= (float) purchaseCost;
				}
				matchState.purchaseType = -buttonId - 90;
				if (matchState.continues > 0) {
					matchState.continues--;
				}
				updateMatchState();
				changeMenu(2);
				return buttonId;
			case -90:
				// first drops to -1 once saved, so a second press only plays the refusal sound.
				if (saveButton.first < 0) {
					playSound(55);
				} else {
					// Free saves are spent first, and 1000 medals are charged only when none are
					// left.
					if (matchState.profile.saves > 0 || matchState.medals >= 1000) {
						playSound(28);
						if (matchState.profile.saves > 0) {
							matchState.profile.saves--;
						} else {
							matchState.medals -= 1000;
						}
						matchState.profile.status = 0;
						matchState.profile.commit();
						matchState.needsSave = 1;
						updateMatchState();
						saveButton.first = -1;
						// The subtitle reads "N Saves Left" above one, "1 Save Left" at one, and
						// is empty at zero.
						saveButton.subtitle = matchState.profile.saves > 1 ? String.format(localize("%d Saves Left"),
								new Object[]{Integer.valueOf(matchState.profile.saves)}) : matchState.profile.saves == 1 ? localize(
										"1 Save Left") : "";
								saveButton.value.alias = localize("SAVED");
								renderer.submitScore(1, (int) matchState.profile.points);
								rebuildMenu();
					} else {
						showNotEnoughMedals(23);
					}
				}
				return buttonId;
			case -89:
				confirmRevert(23);
				return buttonId;
			case -88:
				setAchievementNotice(Product.ultimateUnlock, "");
				return buttonId;
			case -87:
				mainMenu.layoutReady = 23;
				changeMenu(34);
				return buttonId;
			case -86:

				if (matchState.gameMode == 1041) {
					// The price is 1500 above level 1200 and 1000 otherwise. Banked medals are
					// halved, so 800 becomes 400.
					float cost = matchState.profile.level > 1200 ? 1500 : 1000;
					if (matchState.medals < cost) {
						showNotEnoughMedals(21);
						return buttonId;
					} else {
						matchState.medals -= cost;
					}
					matchState.bankedMedals /= 2f;
					matchState.purchaseType = 1;
					updateMatchState();
					changeMenu(3);
				} else {
					matchState.continues--;
					changeMenu(3);
				}
				return buttonId;
			case -85:
				matchState.arcadeProgress = 0;
				updateMatchState();
				changeMenu(18);
				return buttonId;
			case -84:

				if (matchState.gameMode == 1041) {
					// 2500 medals buy a full restore: banked medals return to the purse and the
					// active fighter refills to 100. A pending boss is cancelled in exchange for
					// one stat point.
					if (matchState.medals < 2500) {
						showNotEnoughMedals(screenState);
						return buttonId;
					} else {
						matchState.medals -= 2500;
					}
					matchState.medals += matchState.bankedMedals;
					matchState.bankedMedals = 0;
					fighters[activePlayer].life = 100;
					fighters[activePlayer].hitCount = 0;
					fighters[activePlayer].power = 100;
					fighters[activePlayer].stamina = 100;
					if (matchState.profile.bossId > 0) {
						matchState.profile.bossId = 0;
						matchState.profile.bossFlag = 0;
						matchState.profile.stats[randomRange(0, 3)]++;
						Effects.trigger(20);
					}
					matchState.profile.vitality = 100;
					matchState.profile.status = 0;
					matchState.profile.commit();
					updateMatchState();
					changeMenu(23);
				} else {
					if (matchState.medals < unlockCost) {
						showNotEnoughMedals(21);
						return buttonId;
					} else {
						matchState.medals -= (float) unlockCost;
					}
					// This sets one bit per unlocked opponent character, so character 5 sets 0x20.
					// Java masks the shift count to 5 bits, so character ids must stay below 32 or
					// they reuse a low bit.
					matchState.arcadeProgress |= 1 << matchState.characters[opponentIndex]; 
					updateMatchState();
					changeMenu(2);
				}
				return buttonId;
			case -83:
				changeMenu(33);
				return buttonId;
			case -82:
				opponentIndex = activePlayer ^ 1;
				// A boss row applies only on every 20th level. Level 60 reads soulEaterRows[2],
				// and only a row whose [3] is 1 starts a fight, against the id in [1].
				if (matchState.profile.level / 20 - 1 >= 0 && matchState.profile.level / 20 - 1 < soulEaterRows.length &&
						matchState.profile.level % 20 == 0 && soulEaterRows[matchState.profile.level / 20 - 1][3] == 1) {
					matchState.profile.bossId = matchState.profile.level / 20 - 1 < soulEaterRows.length ? soulEaterRows[matchState.profile.level / 20 - 1][1] : 0;
					matchState.profile.bossFlag = 1;
					showDialog(localize("Are you ready to fight a &1SOUL EATER&7?\rIf you lose this match you will never\ruse your character again!"), 1970, 1, 30);
				} else {
					matchState.profile.bossId = 0;
					matchState.profile.bossFlag = 0;
					changeMenu(3);
				}
				return buttonId;
			case -81:
				changeMenu(32);
				return buttonId;
			case -80:
				matchState.bankedMedals = 0;
				changeMenu(18);
				return buttonId;
			case -76:
			case -75:
			case -74:
			case -73:
			case -72:
			case -71:
				int[] current = keyBindingTable[-buttonId - 71];
				menuCursor = fastMode ? 20 : 100;
				if (current[0] == 106) {
					playSound(39);
					buildStageSelection();
					return 128;
				} else if (current[0] == 115) {
					// Only the first profile using the opponent's character gets its palette
					// reset. Entries 0 to 5 come from defaultStats, and 6 and 7 are fixed at 1 and
					// 0.
					for (int i = 0; i < 5; i++) {
						PlayerState state = matchState.profiles[i];
						if (state != null && state.characterId == matchState.characters[opponentIndex]) {
							for (int j = 0; j < 6; j++) {
								state.palette[j] = defaultStats[j];
							}
							state.palette[6] = 1;
							state.palette[7] = 0;
							break;
						}
					}
				}
				else if (applyUpgrade(current[0], current[1]) < 0
						&& arcadeItems[-buttonId - 71].subtitle.length() == 0) {
					arcadeItems[-buttonId - 71].subtitle = localize("Reached MAX");
					arcadeItems[-buttonId - 71].value.alias = localize("Skip && Continue");
					playSound(55);
					return buttonId;
				}
				matchState.profile.bossId = 0;
				matchState.profile.bossFlag = 0;
				matchState.profile.status = 0;
				// The profile is committed only up to level 101, but match state is always
				// updated.
				if (matchState.profile.level <= 101) {
					matchState.profile.commit();
				}
				updateMatchState();
				// Auto-levelup
				if (fastMode && debugMode) {
					buildStageSelection();
					matchState.profile.level += 20;
					matchState.profile.totalPoints += 400;
					matchState.profile.points += 400;
					onLevelUp();
					playSound(26);
					return buttonId;
				}
				hintText2 = "";
				hintCount = 0;
				// Above level 1200, an upgrade pick other than a palette reset offers to store the
				// colour in one of three custom slots.
				if (matchState.profile.level > 1200 && current[0] != 115) {
					dialogOptions[0] = localize("NO");
					dialogOptions[1] = "&1"+String.format(localize("Custom %d"), 1);
					dialogOptions[2] = "&2"+String.format(localize("Custom %d"), 2);
					dialogOptions[3] = "&3"+String.format(localize("Custom %d"), 3);
					showChoiceDialog(localize("Save this color?"), dialogOptions, 4, 5000, 0, 20);
				} else {
					changeMenu(23);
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
				changeMenu(37);
				return buttonId;
			case -21 :
				likeCurrentFighter();
				cancelButton.first = -2;
				return buttonId;
			case -20 :
				mainMenu2.itemCount = 0;
				buttonList[mainMenu2.itemCount++] = roomsButton;
				buttonList[mainMenu2.itemCount++] = fighterSelect;
				buttonList[mainMenu2.itemCount++] = joinRoomItem;
				buttonList[mainMenu2.itemCount++] = blankButton;
				mainMenu2.setItems(20, buttonList, mainMenu2.itemCount);
				mainMenu2.activeMenu = makeText("JOIN A ROOM");
				mainMenu2.layoutReady = 15;
				backMenu.setItems(36, emptyItems, 0);
				changeMenu(20);
				return buttonId;
			case -19:
				showListMenu(1, 250, makeText("WIN QUOTES"));
				comboButtons[0] = customQuotesItem;
				mainMenu2.layoutReady = 15;
				return buttonId;
			case -18 : 
				if( renderer.isSignedIn()) {
					playerStatsItem.first = 0;
					playerStatsMenu.setItems(29, leaderboardMenuItems, leaderboardMenuItems.length);
					changeMenu(29);
				}
				else {
					playerStatsItem.first = -1;
					playSound(55);
				}
				return buttonId;
			case -17:
				changeMenu(31);
				return buttonId;
			case -16 : 
				resetSelection();
				GameClient.connection.reset();
				changeMenu(0);
				return buttonId;
			case -15 :
				changeMenu(25);
				return buttonId;
			case -13:
				addEntry("LB|J");
				return buttonId;
			case -12:
				addEntry("LB|TOP;0");
				return buttonId;
			case -11:
				changeMenu(28);
				return buttonId;
			case -10:
				changeMenu(19);
				return buttonId;
			case -9:
				activePlayer = 0;
				opponentIndex = -1;
				activeSide = 0;
				matchState.gameMode = 6; 
				matchPhase = 0;
				GameClient.errorText = null;
				GameClient.roomMode = 1;
				matchSetup = new MatchSetup();
				matchSetup.roomName = nameFields[0].alias;
				// The password is empty when its field was left untouched or blank. Any password
				// forces mode 0.
				matchSetup.password = passwordFields[0].name.equals(passwordFields[0].alias) || passwordFields[0].alias.length() == 0 ? "" 
					: normalizeName(passwordFields[0].alias);
				if (matchSetup.password.length() > 0) {
					modeSelect.selected = 0;
				}
				// The selected round option's name must parse as an integer, or parseInt throws.
				matchSetup.rounds = Integer.parseInt(roundSelect.options[roundSelect.selected].name);
				matchSetup.mode = modeSelect.selected;
				matchSetup.players[0] = GameClient.localPlayer;
				matchSetup.time = timeSelect.selected;
				matchSetup.speed = speedSelect.selected;
				matchSetup.timeLimit = timeSelect.selected;
				matchSetup.country = GameClient.countryCode.toLowerCase();
				GameClient.localPlayer.fighterId = fighterIds[fighterSelect.selected];
				GameClient.startCreateRoom(userName, authToken, matchSetup.encode(false));
				return buttonId;
			case -8:
				activePlayer = 0;
				opponentIndex = -1;
				activeSide = 0;
				matchState.gameMode = 6;
				matchPhase = 0;
				GameClient.errorText = null;
				GameClient.roomMode = 0;
				changeMenu(11);
				return buttonId;
			case -7:
				// Index 0 yields 0, and any other row stores its fighter id plus one. Row 2 gives
				// fighterIds[1] + 1.
				selectedFighterId = (activeMenu.selectedIndex > 0 ? fighterIds[activeMenu.selectedIndex-1] + 1 : 0);
				changeMenu(10);
				return buttonId;
			case -6:
				if (screenState == 13 || screenState == 21 || screenState == 23) {
					if (matchState.gameMode == 4096) {
						changeMenu(returnScreen != screenState ? returnScreen : 1);
					} else {
						changeMenu(1);
					}
				}
				else {
					FightEngine.handleKeyInput(27, 0);
				}
				return buttonId;
			case -5:
				changeMenu(9);
				return buttonId;
			case -4 :
				if ( (matchState.gameMode & 0x20) != 0 || matchState.gameMode == 24576 ) {
					applyActionSelection();
				}
				changeMenu(0);
				return buttonId;
			case -3:
				changeMenu(GameEngine.showCursor ? 26 : 12);
				return buttonId;
		case -2:
			applyActionSelection();
			resetSelection();
			changeMenu(0);
			return buttonId;
			case -1 :
				if (matchState.gameMode == 17 && matchState.arcadeProgress != 0) {
					showDialog(localize("Your Arcade game progess will be lost.\rWill you exit?"), 300, 1, 50);
				} else if (matchState.gameMode == 1041 && screenState == 13) {
					confirmRevert(1);
				} else {
					changeMenu(1);
				}
				return buttonId;
			case -203 : 
			case -202 : 
			case -201 : 
				// Online, a vote counts only once and only for a seated player. Offline, it always
				// counts. -201 to -203 store votes 1 to 3.
				if (GameClient.onlineState > 0 && GameClient.localPlayer.vote == 0 && GameClient.localPlayer.seat >= 0) {
					GameClient.localPlayer.vote = -buttonId - 200;
					lastReplay = null;
					gameMenu.itemCount = 3;
				}
				else if (GameClient.onlineState == 0) {
					GameClient.localPlayer.vote = -buttonId - 200;
					lastReplay = null;
					gameMenu.itemCount = 3;
				}
				return buttonId;
			case -204:
				saveRecord(lastReplay);
				lastReplay = null;
				gameMenu.itemCount = 3;
				gameMenu.selectedIndex = 0;
				return buttonId;
			case -303 : 
				// Sound 55 is played here, as on every refused action in this method.
				if(!renderer.openService(1))  
					playSound(55);
				return buttonId;
			case -302 : 
				if(!renderer.openService(0))
					playSound(55);
				return buttonId;
			case -301 : 
				if(!renderer.openMainService())
					playSound(55);
				return buttonId;
			case -99 : {
				refreshTimeLabel();
				if (backButton3.first < 0) {
					playSound(55);
				} else {
					reloadRecords();
				}
				return buttonId;
			}
			case -101 : 
				openMenu(3002);
				return buttonId;
			case 58 : case 59 : case 60 : case 61 : case 62 : case 63 :
				
				// Outside debug, a course opens only below courseList.unlockedCount and when its
				// button's first is not negative.
				if( !debugMode && (buttonId - 58 >= courseList.unlockedCount || courseButtons[buttonId - 58].first < 0) ) {
					playSound(55);
					showMessage(localize("Complete previous course to unlock!"), 250, 0);
				}
				else {
					arcadeStage = buttonId - 58;
					activePlayer = 0;
					opponentIndex = 1;
					activeSide = 0;
					matchState.gameMode = 512;
					GameClient.errorText = null;
					resetSelection();
					changeMenu(0);
				}
				return buttonId;
			case 110 :
			case 111 :
			case 112 :
			case 113 :
			case 114 :
				// Buttons 110 to 114 select profile slots 0 to 4. An empty slot gets a fresh
				// PlayerState, and a characterId below zero marks it as new.
				matchState.profileIndex = buttonId - 110;
				if (matchState.profiles[buttonId - 110] == null) {
					matchState.profiles[buttonId - 110] = new PlayerState();
				}
				matchState.profile = matchState.profiles[buttonId - 110];
				if (matchState.profile.characterId < 0) {
					matchState.profile.create();
					matchState.arcadeProgress = 0;
					activePlayer = GameEngine.playerSide;
					opponentIndex = activePlayer ^ 1;
					activeSide = activePlayer;
					setPlayerMode(fighters[activePlayer], true);
					playerChoices[opponentIndex] = 0;
					matchState.selectedColor = playerChoices[activePlayer] < 0 ? -1 
							: fighters[activePlayer].colorIndex;
					matchState.roundWins[0] = 0;
					matchState.roundWins[1] = 0;
					matchState.lastResult = -1;
					matchState.needsSave = 1;
					changeMenu(2);
				} else if (matchState.profile.status < 0) {
					if (debugMode) {
						playSound(28);
						matchState.profile.status = 0;
					} else {
						// Integer division truncates toward zero. Level 410 gives 5000 + 5 * 200 =
						// 6000, and level 100 gives 5000 + (-1) * 200 = 4800, so fighters below
						// level 160 cost less than 5000.
						deleteMedalCost = 5000 + (matchState.profile.level - 160)
								/ 50 * 200;
						dialogOptions[0] = "&1"
								+ localize("DELETE");
						dialogOptions[1] = "&5"
								+ localize("REVIVE")
								+ " &4"
								+ String.format(localize("%d Medals"),
										deleteMedalCost);
						dialogOptions[2] = localize("Cancel");
						showChoiceDialog(
								localize("This fighter is lost forever!\rDo you wish to delete?"),
								dialogOptions, 3, 1975, 1, 20);
					}
				} else {
					dialogOptions[0] = localize("Select");
					dialogOptions[1] = "&1"+localize("DELETE");
					showChoiceDialog(matchState.profile.name, dialogOptions, 2, 1980, 0, 20);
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
					int i = (int) ((pointerY - activeMenu.originY - activeMenu.scrollOffset) / activeMenu.rowHeight);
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
					changeScreen(0);
			} 
			break;
	
		case 17 :
			changeMenu(1);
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
				int i = (int) ((pointerY - activeMenu.originY - activeMenu.scrollOffset + 4) / 20);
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
							addEntry("LB|TOP;0");
							break;
						case 41:
							// The list starts 11 places above the player's own ranking and never
							// below 0.
							addEntry("LB|MY;"+Math.max(0, GameClient.localPlayer.ranking - 11));
							break;
						case 42:
							addEntry("LB|FAV");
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
					int i = (int) ((pointerY - activeMenu.originY - activeMenu.scrollOffset + 4) / 20);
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
							selectedIndex2 = activeMenu.selectedIndex;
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
						addEntry(matchState.gameMode == 24576 ? "REP|m;20" 
								: "REP|c;20");
						query = null;
						Sprite.setLabel(j, query).pressState = -1;
						break;
					case 42:
						addEntry(matchState.gameMode == 24576 ? "REP|M;20" 
								: "REP|C;20");
						query = null;
						Sprite.setLabel(j, query).pressState = -1;
						break;
					case 43:
						query = localize("SEARCH BY FIGHTERTAG:");
						addTextEntry(query, "", 4, 15);
						query = null;
						Sprite.setLabel(j, query).pressState = -1;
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
				activeMenu.selectedIndex = Math.min(menuQueue.size() - 1, activeMenu.selectedIndex + 1);
				break;
			}
			if (action == 0) {
				int i = (int) ((pointerY - activeMenu.originY - activeMenu.scrollOffset + 4) / 20);
				if (pointerX < 180 && i >= 0 && i < menuQueue.size()) {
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
							setAchievementNotice((Product) itemQueue.get(mainMenu.selectedIndex), "");
						}
						break;
					}
					// Each shop row holds item id and price
					int[] items;
					// Rows are three ints wide; only the id at +0 and the price at +1 are read.
					// Levels above 1200 use the high table.
					if (matchState.profile.level > 1200) {
						items = shopItemsHigh;
					} else {
						items = shopItems;
					}
					int row = activeMenu.selectedIndex;
					int itemId = items[row * 3 + 0];
					int price = items[row * 3 + 1];
					// Ids of 100 or more are single items. Buying the one already in stats[5] is
					// refused, and these ids pass 0 to applyUpgrade instead of 1.
					if (itemId >= 100 && matchState.profile.stats[5] == itemId) {
						playSound(55);
						break;
					}
					if (price > matchState.medals) {
						playSound(55);
						showNotEnoughMedals(33);
						break;
					}
					if (applyUpgrade(itemId, itemId >= 100 ? 0 : 1) < 0) {
						showMessage(localize("Reached MAX"), 10, 0);
						playSound(55);
						break;
					}
					// A negative bonusPoints means no purchase is tracked yet. It records the
					// medals held at the first purchase, and once 5000 have been spent since then
					// the hint appears.
					if (bonusPoints < 0) {
						bonusPoints = matchState.medals;
					}
					playSound(25);
					matchState.medals -= (float) price;
					if (bonusPoints - matchState.medals >= 5000) {
						hintText2 = localize("FREE SAVE POINT EARNED!");
						hintCount = 286;
					}
					break;
				}
				case 41:
					changeMenu(screenState == 33 ? 23 : activeMenu.layoutReady);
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
				int i = (int) ((pointerY - activeMenu.originY - activeMenu.scrollOffset + 4) / 20);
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
						selectedIndex2 = activeMenu.selectedIndex;
						if (playReplay(28, null)) {
							activeMenu.selectedIndex = 0;
						}
						break;
					case 41: 
						// Delete selected replay
						if (comboList.size() > 0 && activeMenu.selectedIndex < comboList.size()) {
							showDialog(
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
						selectedIndex2 = activeMenu.selectedIndex;
						addTextEntry("Enter a Description", ((CompressedBlock) comboList.get(selectedIndex2)).id, 4, 15);
						break;
					case 43: 
						// Save Record to online server
						if (matchState.gameMode == 24576 && allColorsUnlocked) {
							showDialog(localize("Reset all combo completion states?"), 2150, 1, 35);
						} else if (userName.equals("") || GameBase.nameError(userName) != null
								|| authToken.equals("")) {
							changeMenu(11);
						} else {
							saveRecord((CompressedBlock) comboList.get(activeMenu.selectedIndex));
						}
						Sprite.setLabel(j, (String) null).pressState = -1;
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
				changeMenu(12);
				return 128;
			case -6:
				if (!GameEngine.showTexts && (GameEngine.hasKeyboard || GameEngine.showCursor) && screenState == 12) {
					changeMenu(26);
					return 128;
				}
				changeMenu(matchState.gameMode == 0 ? 7 : (matchState.gameMode & 0x20) == 0 ? 13 : 8);
				return 128;
			case -2 :
				if (!GameEngine.showTexts) {
					renderer.saveControls();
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
				if (GameEngine.showTexts) {
					// The touch pad resets to a centred stick, 0.7 opacity and layout 0.
					GameEngine.stickX = GameEngine.stickCenter;
					GameEngine.stickY = GameEngine.stickCenter;
					GameEngine.padOpacity = 0.7f;
					GameEngine.padLayout = 0;
					layoutButtons();
					GameEngine.applyPadLayout();
				} else {
					int[] padKeys = GameEngine.padFrameMap[GameEngine.keyboardSlots[GameEngine.activeSlot]];
					int[] customKeys = GameEngine.padKeyMap[GameEngine.keyboardSlots[GameEngine.activeSlot]];
					// Index 0 is skipped. Only keys 1 and up are restored from padKeyMap, and
					// their labels are refreshed.
					for (int i = 1; i < customKeys.length; i++) {
						padKeys[i] = customKeys[i];
						controlMenuItems[controlItemIndices[i]].options[0].alias = renderer.keyName(customKeys[i]);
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
}
