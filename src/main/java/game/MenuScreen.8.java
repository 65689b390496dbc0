package game;

import app.data.Choice;
import app.data.Label;
import app.data.Packet;
import app.data.Product;
import fight.util.GameClient;
import fight.util.MatchSetup;

// This class is responsible for...
//   -Using key, mouse, and touch input to modify the menu sprites and make selections
//   -Setting values in BattleEngine to start and run a battle

public class MenuScreen extends Painter
{
   public static MatchView activeMenu;
   public static MatchSetup fontData;
   public static int comboPosition;
   static int cooldown;
   static boolean wrapAlternates;
   public static int[] comboMoves;
   private static int pendingPurchaseSide;
   private static boolean dataReady;
   static MatchView mainMenu = new MatchView(null, 25, 50, 270, 150, 25, 0.5F, 3);
   static MatchView backMenu = new MatchView(null, 25, 25, 135, 200, 20, 0.3F, 2);
   static MatchView trainingMenu = new MatchView(localize("TRAINING MENU"), 25, 25, 190, 200, 25, 0.32F, 2);
   static MatchView controllerSetupMenu = new MatchView(localize("CONTROLLER SETUP"), 25, 25, 180, 200, 20, 0.27F, 2);
   static MatchView gamepadSetupMenu = new MatchView(localize("GAMEPAD SETUP"), 25, 25, 180, 125, 18, 0.22F, 2);
   static MatchView tutorialsMenu = new MatchView(localize("TUTORIALS"), 25, 25, 200, 200, 25, 0.32F, 2);
   static MatchView playerStatsMenu = new MatchView(localize("PLAYER STATS"), 25, 25, 190, 200, 25, 0.32F, 2);
   public static int screenState = 0;
   public static int slotLabels = -1;
   public static int[] playerChoices = new int[2];
   public static int[] cursorX = new int[2];
   public static int[] cursorY = new int[2];
   public static String userName = "";
   public static String currentTitle;
   private static String currentHint;
   public static int opponentIndex;
   private static int[] fighterIds;
   private static Choice[] fighterSlotButtons;
   private static Choice fighter1Button;
   private static Choice fighter2Button;
   static final int[] menuOrderMap;
   static Choice[] controlMenuItems;
   private static Choice[] comboButtons;
   private static String[] labelStrings;
   private static String[][] comboNames;
   private static final int[] gridFighters;
   static final int[] fighterGridX;
   static final int[] fighterGridY;

   /**
    * Rewrites the control menu from the current device's layout. Items 2 onward get key names,
    * item 1 gets the device list, and items 13 and 14 get a visibility value of 1 or -1.
    */
   private static void refreshSlotLabels() {
      int visibility = 1;
      int[] layout = GameEngine.controlLayouts[GameEngine.layoutIndices[GameEngine.currentDevice]];

      // The loop starts at 1 and writes item i + 1, so items 0 and 1 are never touched here.
      for(int i = 1; i < lengthOf(GameEngine.controlLayouts[0]); ++i) {
         controlMenuItems[i + 1].options[0].text = textures.lookup(layout[menuOrderMap[i + 1]]);
         controlMenuItems[i + 1].selected = 0;
      }

      controlMenuItems[1].options = Label.internAll(GameEngine.deviceNames, GameEngine.deviceIndex);
      controlMenuItems[1].value = GameEngine.deviceIndex;
      // the last two entries are hidden unless the extended layouts are available
      if(!GameEngine.extendedControls || GameEngine.layoutIndices[GameEngine.currentDevice] < 2) {
         visibility = -1;
      }

      controlMenuItems[13].value = visibility;
      controlMenuItems[14].value = visibility;
   }

   private static void applyPowerSelection() {
      Hero dummy = BattleEngine.heroes[1];
      if(trainingMenu.findShortcut("Powers 1") >= 0) {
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
         if(match.selectedSlots[0] != first) {
            resetRound();
         }

         if(match.selectedSlots[1] != second) {
            resetRound();
         }

         match.selectedSlots[0] = first;
         match.selectedSlots[1] = second;
         // Both sides go back to palette 0 every time this runs.
         match.selectedCounts[0] = 0;
         match.selectedCounts[1] = 0;
         TrainingHud.showFighters(fighterMoves[match.selectedSlots[0]], fighterMoves[match.selectedSlots[1]]);
         // same fighter on both sides: give the second one the next palette
         if(first == second && heroes[0].pressCount == 0 && heroes[1].pressCount == 0) {
            // selectedCounts[0] is always 0 at this point, so this is 1 % paletteCounts: 1 with
            // four palettes, and 0 (the same palette) with only one.
            match.selectedCounts[1] = (match.selectedCounts[0] + 1) % paletteCounts[first];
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
      Hero dummy = BattleEngine.heroes[1];

      for(int i = 0; i < 32; ++i) {
         dummy.flags[i] = false;
      }

      BattleEngine.heroes[0].actionLocked = false;
      GameEngine.heldKeys[1] = 0;
      // This clears the dummy's flags again and can reset the round before the dummy setup below.
      applyPowerSelection();
      match.dummyAction = dummyActionChoice.selected;
      // In mode 24576 only the power and fighter choices apply, and no dummy action is set up.
      if(match.mode != 24576) {
         int action1 = trainingMenu.findShortcut("Action 1");
         int action2 = trainingMenu.findShortcut("Action 2");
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
         match.dummyBlock = dummyBlockChoice.selected;
         match.dummyTech = dummyTechChoice.selected;
         match.dummyStance = dummyStanceChoice.selected;
         setPlayerMode(heroes[0], false);
         match.trainingActive = true;
         GameEngine.actionTimer = 0;
         // This uses side ^ 1, the side opposite the current one, not always heroes[1].
         heroes[side ^ 1].screen.level = dummyLevelChoice.selected;
      }
   }

   /**
    * Combo names are read from disk only while comboNames[0][0] is null. After that, only the
    * learned counts are rebuilt.
    */
   private static void loadComboNames() {
      if(comboNames[0][0] == null) {
         for(int fighter = 0; fighter < 10; ++fighter) {
            if(isSlotUsable(fighter)) {
               boolean exists = fileExists("combo_" + fighterNames[fighter] + ".bin");
               Packet packet = new Packet(4096);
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
         if(isSlotUsable(fighter)) {
            int learned = 0;
            int total = 0;

            // total always reaches 10, so 3 learned names shows "3/10".
            for(int i = 0; i < 10; ++i) {
               ++total;
               if(match.learnedCombos.contains(comboNames[fighter][i])) {
                  ++learned;
               }
            }

            // The button index only advances for usable fighters, so comboButtons follows the
            // order of usable fighters, not fighter numbers.
            comboButtons[button++].text = total > 0?learned + "/" + total:"";
         }
      }
   }

   private static void showFavouriteMenu() {
      // Titles shorter than 2 characters get no list.
      if(currentTitle.length() >= 2) {
         String key = ":" + currentTitle + ":";
         labelStrings[0] = new StringBuilder("&1").append(GameClient.localPlayer.favourites.contains(key)?translate("UNFAVOURITE"):translate("FAVOURITE")).toString();
         int count;
         if(GameClient.roomMode == 1) {
            // In room mode 1, KICK is offered only when the local user is players[0] and the
            // focused name is someone else.
            if(fontData.players[0] != null && userName.equals(fontData.players[0].name) && !currentTitle.equals(userName)) {
               labelStrings[1] = "&4" + translate("KICK");
               count = 2;
            } else {
               count = 1;
            }
         } else {
            labelStrings[1] = new StringBuilder("&2").append(GameClient.localPlayer.ignored.contains(key)?translate("UNIGNORE"):translate("IGNORE")).toString();
            count = 2;
         }

         // MUTE comes after the tagged entries and CANCEL, untagged, comes last. For example, room
         // mode 1 without kick gives FAVOURITE, MUTE, CANCEL, which is 3 entries.
         labelStrings[count] = new StringBuilder("&3").append(GameClient.localPlayer.muted.contains(key)?translate("UNMUTE"):translate("MUTE")).toString();
         labelStrings[count + 1] = translate("CANCEL");
         showList(currentTitle, labelStrings, count + 2, 7500, 0, 10);
      }
   }

   private static void refreshPadSettings() {
      // The extra 0.01 stops float error from truncating one step low: 0.69999 × 100 + 0.01 gives
      // 70, not 69.
      gamepadSetupMenu.selectValue("Pad", String.valueOf((int)(GameEngine.padScale * 100.0F + 0.01F)));
      gamepadSetupMenu.selectValue("Button", String.valueOf((int)(GameEngine.buttonScale * 100.0F + 0.01F)));
      gamepadSetupMenu.selectValue("Opacity", String.valueOf((int)(GameEngine.padOpacity * 100.0F + 0.01F)));
      gamepadSetupMenu.selectValue("Type", GameEngine.padType);
   }

   private static void updateFocusedName() {
      // The index is checked first so itemAt is never called at or past itemCount.
      if((activeMenu.selectedIndex < backMenu.itemCount?backMenu.itemAt(activeMenu.selectedIndex):null) == null) {
         currentTitle = "";
      } else {
         currentTitle = backMenu.itemAt(activeMenu.selectedIndex).title.text;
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

   private static void loadOptionList() {
      int count = GameClient.localPlayer.getInt("COUNT", 0);
      String current;
      // The selected name is read before itemCount is reset, so the selection can be found again
      // after the rebuild.
      if(fighterSlotButtons[backMenu.selectedIndex] == null) {
         current = "";
      } else {
         current = fighterSlotButtons[backMenu.selectedIndex].title.text;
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

      removeName(GameClient.localPlayer.favourites, current);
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
            setTint(verdict.color, won?GameEngine.verdictWinColor:GameEngine.verdictLoseColor);
            verdict.state = 2;
         }

         Sprite title = Sprite.sprites[3];
         if(title != null) {
            // Anything but a win uses the lose tint, including the tournament and empty titles.
            title.lines[0] = won?translate("YOU WIN"):lost?translate("YOU LOSE"):GameClient.tournamentFlag != 0?GameClient.tournamentId.toUpperCase():"";
            setTint(title.color, won?GameEngine.titleWinColor:GameEngine.titleLoseColor);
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
      // Returns 128 without doing anything while the slotLabels sprite has focus, and 0 otherwise.
      boolean swapped = false;
      int result;
      if(Sprite.isFocused(slotLabels)) {
         result = 128;
      } else {
         // When this side's choice is exactly one ahead of the other's and mode bit 0x4000 is set,
         // input goes to the other side. swapped flips it back near the end.
         if(playerChoices[side] == playerChoices[side ^ 1] + 1 && (match.mode & 0x4000) != 0) {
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

                     int alternates = alternateCounts[match.selectedSlots[player]];
                     if(match.mode == 2048) {
                        heroes[player].pressState++;
                        if(heroes[player].pressState > 3) {
                           heroes[player].pressState = 1;
                        }
                     } else if(heroes[player].pressCount == 0) {
                        if(heroes[player].pressState > 0) {
                           heroes[player].pressState++;
                           if(heroes[player].pressState > 3) {
                              heroes[player].pressState = 0;
                              if(alternates > 0 && (match.mode & 0x400) == 0) {
                                 heroes[player].pressCount = 1;
                              }
                           }
                        } else {
                           // With four palettes, a press after palette 3 wraps back to 0. It then
                           // enters the extra palette states if extraPalettes is set, or otherwise
                           // alternate 1 when alternates exist and mode bit 0x400 is clear.
                           match.selectedCounts[player]++;
                           if(match.selectedCounts[player] == paletteCounts[match.selectedSlots[player]]) {
                              if(extraPalettes) {
                                 heroes[player].pressState = 1;
                              } else if(alternates > 0 && (match.mode & 0x400) == 0) {
                                 heroes[player].pressCount = 1;
                              }

                              match.selectedCounts[player] = 0;
                           }
                        }
                     } else {
                        heroes[player].pressCount++;
                        heroes[player].pressState = 0;
                        match.selectedCounts[player] = 0;
                        // After the last alternate, the count returns to 0 (plain palettes). In
                        // mode 17 with wrapAlternates it restarts at alternate 1 instead.
                        if(heroes[player].pressCount > alternates) {
                           heroes[player].pressCount = match.mode == 17 && wrapAlternates?1:0;
                        }
                     }

                     // Each player owns ten portrait sprites starting at player * 10 + 10, so
                     // player 1 with slot 3 uses sprite 23.
                     Sprite.sprites[player * 10 + 10 + match.selectedSlots[player]].drawMode = getDisplayFrame(player, heroes[player].pressCount);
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
            int previous = match.selectedSlots[side];
            int fighter = gridFighters[cursorY[side] * 2 + cursorX[side]];
            if(confirm) {
               // The opponent side may pick any fighter unless mode bit 0x4000 is set. Otherwise
               // only usable slots are accepted.
               boolean allowed = side == opponentIndex && (match.mode & 0x4000) == 0?true:isSlotUsable(fighter);
               if(cooldown == 0 && !isSlotUsable(fighter)) {
                  // pick a random usable fighter instead
                  int randomFighter;
                  // This loop needs at least one usable fighter among the values randomRange(0, 8)
                  // can return, or it never ends.
                  for(randomFighter = fighter; !isSlotUsable(randomFighter); randomFighter = randomRange(0, 8)) {
                  }

                  match.selectedSlots[side] = randomFighter;
                  refreshFighterSlot(side, false);
                  previous = fighter;
                  fighter = randomFighter;
                  allowed = true;
               }

               // A pick for any seat other than the local one is always accepted.
               if(GameClient.onlineState > 0 && side != GameClient.localPlayer.seat) {
                  allowed = true;
               }

               // Mode 32768 also needs the fighter's unlock bit, so fighter 3 needs bit value 8.
               if(match.mode == 32768 && (match.unlockMask & 1 << fighter) == 0) {
                  allowed = false;
               }

               Product product = Product.featured;
               // When a pick is refused offline, the featured product is offered and the side is
               // remembered. In every other case sound 55 plays.
               if(!allowed && (!freePlay || product == null || !product.granted)) {
                  if(GameClient.onlineState == 0) {
                     if(product != null && (product.available || freePlay)) {
                        applyProduct(product, "");
                        pendingPurchaseSide = side;
                     } else {
                        playSound(55);
                     }
                  } else {
                     playSound(55);
                  }
               } else {
                  Sprite.sprites[previous + (side * 10 + 10)].state = -1;
                  if(registerPick(fighter, side, key)) {
                     swapped = true;
                  }
               }
            } else if(fighter != previous) {
               // Moving onto another cell only previews that fighter and does not register a pick.
               Sprite.sprites[previous + (side * 10 + 10)].state = -1;
               match.selectedSlots[side] = fighter;
               refreshFighterSlot(side, true);
               playSound(27);
               updateUnlockButton(side, true);
            }
         } else if(playerChoices[side] == 1 && playerChoices[side ^ 1] >= 1) {
            // Side 0 uses buttons 40 and 41, and side 1 uses buttons 42 and 43.
            Sprite first = Sprite.sprites[side * 2 + 40];
            Sprite second = Sprite.sprites[side * 2 + 41];
            if(key == 0) {
               for(int button = side * 2 + 40; button < side * 2 + 42; ++button) {
                  if(Sprite.sprites[button].containsPoint(x, y)) {
                     playSound(27);
                     pressButton(button, true);
                  }
               }
            } else if(key != 7 && key != 8) {
               if(key == 5 || key == 6) {
                  playSound(27);
                  pressButton(side * 2 + 40 + cursorY[side], true);
               }
            } else {
               // Up and down move the 0.45 highlight to the other button of the pair.
               Sprite.sprites[side * 2 + 40 + cursorY[side]].glowRadius = 0.0F;
               Sprite.sprites[side * 2 + 40 + (cursorY[side] ^ 1)].glowRadius = 0.45F;
               cursorY[side] ^= 1;
               playSound(27);
            }

            if(confirm) {
               confirmSide(side);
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
               if(GameClient.onlineState > 0) {
                  GameClient.sendCommand(2, "P", BattleEngine.heroes[side].moveSet);
                  GameClient.sendCommand(2, "B", BattleEngine.match.stageId);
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
               if(match.progress < 2 && match.mode == 17) {
                  match.progress = 1;
               }

               if(match.mode == 17) {
                  match.chosenResult = heroes[side].resultCode;
               }

               first.glowRadius = 0.0F;
               second.glowRadius = 0.0F;
               Sprite.select(side * 2 + 40);
               Sprite.select(side * 2 + 41);
               playSound(24);
               if(playerChoices[0] == 0 && playerChoices[1] == 0) {
                  Sprite.sprites[34].lines[0] = translate("SLASHER SELECT");
                  playSound(1101);
               }

               // A nonzero cooldown stops unusable slots from being replaced with a random
               // fighter.
               cooldown = 30000;
               updateUnlockButton(side, true);
            }
         } else if(playerChoices[side] == 1 && match.mode == 2048) {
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
                  cursorX[side] = fighterGridX[match.selectedSlots[0]];
                  cursorY[side] = fighterGridY[match.selectedSlots[0]];
                  Sprite.select(2);
                  Sprite.select(3);
                  Sprite.setLabel(30, (String)null);
                  Sprite.setLabel(31, (String)null);
                  Sprite.setLabel(32, (String)null);
                  updateUnlockButton(side, true);
                  Sprite.sprites[34].lines[0] = translate("SLASHER SELECT");
                  int[] offset = portraitOffsets[match.selectedSlots[side]];
                  Sprite.setLabel(match.selectedSlots[0] + 10,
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
}
