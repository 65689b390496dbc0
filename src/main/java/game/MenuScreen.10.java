package game;

import fight.util.ComboEntry;
import fight.util.GameClient;
import app.data.Choice;
import app.data.CompressedBlock;
import app.data.Packet;
import app.data.Product;
import app.data.StringListArray;
import java.util.Vector;

public class MenuScreen extends ScriptLoader {
   public static MatchView activeMenu;
   static Sprite primaryButton;
   static Sprite secondaryButton;
   static int selectedIndex2;
   public static int arialFont;
   public static boolean allColorsUnlocked;
   public static int idleTicks;
   public static int returnScreen;
   static boolean bossMode;
   static float pendingUpgradeCost;
   private static int lastSlot;
   private static int inputDelay;
   private static boolean leaveRoomPending;
   private static boolean productsRefreshed;
   private static int coinAnimTicks;
   private static boolean saveAfterCoinAnim;
   private static boolean coinAnimating;
   public static int transitionTicks;
   static MatchView popupMenu = new MatchView(null, 120, 90, 80, 145, 20, 0.32F, 3);
   static MatchView recordList = new MatchView(null, 25, 50, 270, 150, 25, 0.5F, 3);
   static MatchView controllerSetupMenu = new MatchView(localizeTitle("CONTROLLER SETUP"), 25, 25, 180, 200, 20, 0.27F, 2);
   static MatchView tutorialsMenu = new MatchView(localizeTitle("TUTORIALS"), 25, 25, 200, 200, 25, 0.32F, 2);
   static MatchView playerStatsMenu = new MatchView(localizeTitle("PLAYER STATS"), 25, 25, 190, 200, 25, 0.32F, 2);
   public static int screenState = 0;
   public static int nextScreen = -1;
   public static String userName = "";
   public static String authToken = "";
   public static Vector comboList;
   public static Vector loadedRecords;
   private static StringBuffer keysBuffer;
   public static int activeSlot;
   public static int focusedButton;
   private static Choice[] menuChoices;
   public static String hintText;
   public static int idleThreshold;
   public static String statusText;
   public static boolean showCoins;

   public static void enterScreen(int screen) {
      int defaultGroup = 1;
      if(screen == 100) {
         if(renderer.textOf(inputField).length() > 0 && !inputBusy) {
            submitInput();
         }
      } else if(inputDelay <= 0 && canEnterScreen(screen)) {
         if(screenState == 33 && pendingUpgradeCost > 0.0F && screen != 34) {
            openDialog(localize("Do you confirm all of your upgrades?"), 4010, 1, 20);
         } else if(screenState == 36 && screen == 35) {
            openDialog(localize("Leave the room?"), 3760, 1, 20);
         } else {
            // These redirects must run in this order. With bit 0x400 set, screen 11 becomes 23
            // before the connection check could send it to 36.
            if(screen == 11 && (matchState.gameMode & 0x400) != 0) {
               screen = 23;
            }

            if(screen == 11 && GameClient.connectionState == 1) {
               screen = 36;
            }

            if(screen == 36 && GameClient.connectionState == 0) {
               screen = 11;
            }

            if(screen == 15 && (matchState.gameMode & 0x400) != 0) {
               screen = 23;
            }

            if(screen == 36) {
               if(GameClient.countEntries((ComboEntry[])null) > 0 || GameClient.session.phase == 7) {
                  GameClient.statusMessage = localize("Get ready for the next battle!");
               }
            } else if((screen == 11 || screen == 15 || screen == 23 || screen == 1 || screen == 28 && matchState.gameMode == 24576 && allColorsUnlocked) && isIdleCheckEnabled() && idleTicks > idleThreshold) {
               onIdleTimeout();
               idleTicks = 0;
               if(allColorsUnlocked) {
                  screen = 28;
               } else if(screen != 11 && screen != 15) {
                  if(screen == 1) {
                     screen = 1;
                  } else {
                     screen = 23;
                  }
               } else {
                  screen = 15;
               }
            }

            if(screen == 4) {
               if(isIdleCheckEnabled()) {
                  // While inputDelay is positive, enterScreen ignores every request except 100.
                  inputDelay = 80;
                  idleTicks = 0;
                  leaveRoomPending = matchState.gameMode == 6 && GameClient.isConnected() && GameClient.onlinePlayerCount > 0;
               }
            } else if(screen == 23) {
               resetMenuState();
               resetSelection();
            } else if(screen == 11) {
               resetMenuState();
            } else if(screen != 1 && screen != 16 && screen != 23 && screen != 15) {
               if(screen == 0 && screenState == 8) {
                  closeSettings();
               } else if(screen == 28 || screen == 31) {
                  // Re-entering the current screen sets the return target to 1, so going back
                  // cannot land on the same screen.
                  returnScreen = screenState != screen?screenState:1;
               }
            } else {
               resetMenuState();
               GameClient.disconnect();
            }

            // From any screen but 0, and for any target but 17, the change is only queued with a
            // 10-tick transition. A repeated request for the already queued target does nothing
            // here.
            if(screenState != 0 && screen != 17) {
               if(nextScreen != screen) {
                  nextScreen = screen;
                  transitionTicks = 10;
                  GameEngine.cursor[0] = 0;
                  GameEngine.cursor[1] = 0;
                  hintText = "";
                  if(screen == 2) {
                     Sprite.hide(1);
                     Sprite.hide(2);
                     Sprite.hide(3);
                     Sprite.hide(4);
                     Sprite.hide(40);
                     Sprite.hide(49);
                     Sprite.hide(50);
                  } else {
                     // The hidden range starts at 0 when entering screen 0 or leaving screen 17;
                     // otherwise it starts at 1.
                     Sprite.hideRange(screen == 0 || screenState == 17?0:defaultGroup, 60);
                  }
               }
            } else {
               nextScreen = screen;
               transitionTicks = 10;
               GameEngine.cursor[0] = 0;
               GameEngine.cursor[1] = 0;
               refreshScreen();
            }

            // Screens 16 and 17 keep their current buttons.
            if(screen != 17 && screen != 16) {
               updateButtons();
            }
         }
      }

   }

   static void drawCoinBalance(int x, int y, int align) {
      // While the animation runs, the countdown continues even when showCoins is off.
      if(coinAnimating && coinAnimTicks > 0) {
         --coinAnimTicks;
      } else if(!showCoins) {
         return;
      }

      // Once the countdown is below 100, a tenth of the pending coins moves each frame: 100
      // pending becomes 90, then 81. When 10 or fewer remain, the rest is added at once and the
      // animation ends.
      if(coinAnimTicks < 100 && matchState.pendingCoins > 0.0F) {
         if(matchState.pendingCoins <= 10.0F) {
            matchState.coins += matchState.pendingCoins;
            matchState.pendingCoins = 0.0F;
            coinAnimTicks = 0;
            coinAnimating = false;
            showCoins = true;
            // Saving waits until the transfer finishes, so the stored balance includes every
            // pending coin.
            if(saveAfterCoinAnim) {
               saveAfterCoinAnim = false;
               ScriptLoader.saveState2();
            }
         } else {
            // Move a tenth of the pending coins into the balance each frame
            float step = matchState.pendingCoins / 10.0F;
            matchState.coins += step;
            matchState.pendingCoins -= step;
         }
      }

      String coinText;
      if(matchState.pendingCoins == 0.0F) {
         coinText = String.valueOf((int)matchState.coins);
      } else {
         coinText = String.format("%d &1(+%d)", new Object[]{Integer.valueOf((int)matchState.coins), Integer.valueOf((int)matchState.pendingCoins)});
      }

      readTokensFont(arialFont);
      // The width is estimated at the same 0.2 scale that drawLabel uses. With a nonzero align,
      // the text is placed against the 320 width and the icon sits 18 units to its left.
      float estimatedWidth = renderer.textWidth(coinText) * 0.2F;
      renderer.drawImageWithTag(Chunk.pool[15].images[0], hit(align == 0?x:320 - x - estimatedWidth - 18.0F, y, 20.0F, 20.0F), Chunk.pool[15].parts[280].region(), null, 0);
      drawLabel(coinText, labelX(align == 0?x + 18:320 - x - estimatedWidth, y, 320.0F, 20.0F), GameEngine.colorCyan, 2, 0.2F);
   }

   private static void buildRecordText(int ranking, CompressedBlock record) {
      // keysBuffer is shared, so it is cleared before the title is built and again before the tag
      // letters.
      keysBuffer.setLength(0);
      if(ranking > 0) {
         keysBuffer.append("&3").append(ranking).append(" &0");
      } else {
         keysBuffer.append("&0");
      }

      keysBuffer.append(record.name).append(" &1").append(record.hits).append(" ").append(localize("HITS")).append(" &2").append(record.damage).append(" ").append(localize("DMG")).append(" &5").append(record.points).append(" ").append("PTS");
      if(matchState.verifiedRecords.contains(record.id)) {
         keysBuffer.append(" &1").append(localize("OK!"));
      }

      record.title = keysBuffer.toString();
      keysBuffer.setLength(0);

      for(int iter = 0; iter < record.tagCount; ++iter) {
         // Tags are read as unsigned bytes. Values without a case add no letter, and tagText
         // becomes null when no letter was added.
         switch(record.tags[iter] & 255) {
         case 9:
            keysBuffer.append("G");
            break;
         case 10:
            keysBuffer.append("K");
            break;
         case 28:
         case 29:
            keysBuffer.append("#");
            break;
         case 30:
         case 31:
            keysBuffer.append("$");
            break;
         case 32:
            keysBuffer.append("N");
         }
      }

      if(keysBuffer.length() > 0) {
         record.tagText = keysBuffer.toString();
      } else {
         record.tagText = null;
      }

   }

   static void refreshCharacterSlot(int slot, boolean showButtons) {
      int character = matchState.characters[slot];
      Sprite button = Sprite.play(slot + 44, (String)null);
      button.direction = slot == 0?1:-1;
      button.progress = 0.0F;
      hintText = "";
      statusText = "";
      if(!isCharacterUnlocked(character)) {
         Product product = Product.current;
         button.caption = product != null && product.unlockable?localize("Unlock"):localize("LOCKED");
         // A locked button stays enabled only in the active slot, and only while no online players
         // are present.
         if(GameClient.onlinePlayerCount > 0 || activeSlot != slot) {
            Sprite.disable(slot + 44);
         }

         int orderIndex = 0;

         // This looks for the character among the first ten unlockOrder entries and falls back to
         // index 0 if it is absent. The loop always ends after a single pass through the hint
         // logic.
         while(true) {
            if(orderIndex >= 10) {
               orderIndex = 0;
            } else if(unlockOrder[orderIndex] != character) {
               ++orderIndex;
               continue;
            }

            if(slot == activeSlot) {
               // Only the first applicable reason is shown, checked in this order: no connection,
               // then lite version, then no release yet.
               if(GameEngine.noConnection) {
                  hintText = localize("Please enable your\r&4Internet Connection");
                  break;
               }

               if(GameEngine.liteVersion) {
                  hintText = localize("&4Available in\r&1FULL VERSION");
                  break;
               }

               if(releaseState[character] < 0) {
                  hintText = localize("COMING SOON");
                  break;
               }

               int endings = bitCount(matchState.arcadeClears);
               if(character == 8) {
                  // Endings left is 7 minus the number of set arcade-clear bits, so 3 clears show
                  // 4.
                  hintText = localize("WAYS TO UNLOCK:&7\r\r1-Beat &4Arcade Mode&7\rwith &2Any 7 Fighters&7\r&9Endings Left: ") + (7 - endings);
               } else {
                  hintText = localize("WAYS TO UNLOCK:&7\r\r1-Beat &4Arcade Mode&7\rwith &2'") + unlockHints[orderIndex];
               }

               hintText = hintText + String.format(localize("&7\r\r2-Play &1Journey Mode&7 till\r&5Level %d&7\r\r"), new Object[]{Integer.valueOf(unlockLevels[character])});
               if(hasUnlockOption()) {
                  hintText = hintText + (GameEngine.forumUnlock?localize("3-&2Join Forums and Post"):localize("3-&2Complete Unlock"));
               }
            }
            break;
         }
      } else {
         button.caption = localize("Select");
         if(bossMode) {
            statusText = bossVariations[character] < 6?localize("Beat &1Bosses&7 in &4Journey Mode&7\rto &2unlock&7 more boss variations"):localize("All Boss Variations Unlocked");
         } else if(activeSlot == slot && (matchState.arcadeClears & 1 << character) != 0) {
            if(!Product.current.restricted) {
               statusText = localize("Arcade Mode Complete");
               if(colorLevels[character] < applyUpgrade(colorModes[character], 1)) {
                  statusText = statusText + String.format(localize("\r&4Finish again to unlock Color%d"), new Object[]{Integer.valueOf(colorLevels[character] + 1)});
               } else {
                  statusText = statusText + localize("\r&5All Colors Unlocked");
               }
            }
         } else if(slot == 0 && matchState.gameMode == 32768 && (matchState.arcadeClears & 1 << character) == 0) {
            statusText = localize("Finish Arcade Mode to Unlock");
         }
      }

      button.lines[0] = button.caption;
      if(showButtons) {
         showSlotButtons(slot);
      }

   }

   private static void readRecords(Packet packet) {
      // If the packet has no DATA section, the loaded records are left untouched.
      int offset = packet.findSection("DATA", 6);
      if(offset >= 0) {
         packet.position = offset;
         // The old list is snapshotted before it is cleared, so a record whose id was already
         // loaded keeps its existing object. Only new records are initialised from the two leading
         // bytes.
         CompressedBlock[] previous = new CompressedBlock[loadedRecords.size()];
         loadedRecords.toArray(previous);
         int size = loadedRecords.size();
         loadedRecords.setSize(0);
         int count = packet.readShort();

         for(int i1 = 0; i1 < count; ++i1) {
            String id = packet.readString();
            String name = packet.readString();
            String kind = packet.readString();
            int firstValue = packet.readByte();
            int secondValue = packet.readByte();
            int index = 0;

            // Reuse an already loaded record with the same id
            CompressedBlock record;
            while(true) {
               if(index >= size) {
                  record = null;
                  break;
               }

               record = previous[index];
               if(record.id.equals(id)) {
                  break;
               }

               ++index;
            }

            if(record == null) {
               record = new CompressedBlock();
               record.init(firstValue, secondValue, 0, 0, 0, 0, 0, 0, 0, 0);
            }

            record.id = id;
            record.name = name;
            if(kind.equals("M") || kind.equals("m")) {
               record.kind = 'M';
               record.opponent = "";
               record.winner = packet.readByte();
               record.damage = packet.readInt();
               record.hits = packet.readInt();
               record.points = packet.readInt();
               int tagCount = packet.readByte() & 255;
               record.tagCount = Math.min(tagCount, record.tags.length);

               // Every tag byte is read, even past the array length, so that the packet position
               // stays aligned. Only the first tags.length values are stored.
               for(int tag = 0; tag < tagCount; ++tag) {
                  int tagValue = packet.readByte();
                  if(tag < record.tags.length) {
                     record.tags[tag] = (byte)tagValue;
                  }
               }

               buildRecordText(-1, record);
            } else {
               record.kind = 'C';
               record.opponent = kind;
               record.messageId = packet.readShort();
               record.level = packet.readByte() & 255;
               // Only the low four bits hold the winner, and the values 1 and 2 choose which name
               // gets the &1 marker.
               record.winner = packet.readByte() & 15;
               packet.readByte();
               record.title = levelLabel(record.level) + (record.winner == 1?" &1":" &2") + record.name + "&7 vs " + (record.winner == 2?" &1":" &2") + record.opponent;
               record.tagText = null;
               record.owned = matchState.ownedRecords.contains(record.id)?1:0;
               String message = localize(messageText(record.messageId));
               if(message.length() > 0) {
                  record.title = record.title + " &0\"" + message + "\"";
               }
            }

            // Every entry ends with one byte that is skipped, whatever its kind.
            packet.readByte();
            loadedRecords.add(record);
         }

         recordList.reset();
         // This scrolls to the end of the list at 20 units per record; for example, 12 records
         // with a menu height of 150 give 90.
         recordList.scrollY = Math.max(0, count * 20 - activeMenu.height);
         return;
      }
   }

   private static void onProductUpdated(Product product, boolean refresh) {
      // Nothing happens until the popup menu and the first choice exist. Without refresh, only the
      // flags and the unlock table are updated.
      if(popupMenu != null && menuChoices[0] != null) {
         GameEngine.liteVersion = false;
         GameEngine.noConnection = false;
         if(refresh) {
            productsRefreshed = true;
            saveState2();
         }

         fillUnlockTable(50, unlockFlags);
         if(refresh) {
            refreshProducts();
         }

         if(hasPanel(2) && refresh) {
            selectSlot(lastSlot);
            loadSlot(lastSlot, true);
            refreshCharacterSlot(lastSlot, true);
         }

         if(refresh) {
            scheduleScreen(26);
            hintText = "";
         }
      }

   }

   private static void setupChoiceButtons(Choice choice, int which) {
      primaryButton = Sprite.instances[40];
      String caption;
      if(choice.step <= 0) {
         caption = localize("Select");
      } else {
         caption = localize("Change");
      }

      if(!GameEngine.compactButtons) {
         setButton(0, caption, GameEngine.colorPrimary, 1);
         setButton(1, localize("Back"), GameEngine.colorSecondary, 2);
         secondaryButton = Sprite.instances[41];
      } else if(choice.step < 3) {
         setButton(0, caption, choice.step != 0?GameEngine.colorCyan:GameEngine.colorPrimary, 1);
         Sprite.instances[41].state = -1;
         secondaryButton = null;
      } else {
         // A negative which sets both buttons, while 0 or 1 sets only that one.
         if(which < 0 || which == 0) {
            setButton(0, localize("Next"), GameEngine.colorSecondary, 1);
         }

         if(which < 0 || which == 1) {
            setButton(1, localize("Previous"), GameEngine.colorTertiary, 2);
         }

         secondaryButton = Sprite.instances[41];
      }

   }

   public static void uploadRecord(CompressedBlock record) {
      Packet packet = new Packet(16384);
      record.write(packet);
      GameClient.send(userName, authToken, packet, 'U');
   }

   public static void promoteSelectedCombo(String id) {
      // selectedIndex2 must be a valid index into comboList. The record moves to the front under
      // its new id before the list is stored.
      CompressedBlock record = (CompressedBlock)comboList.get(selectedIndex2);
      record.id = id;
      comboList.remove(record);
      comboList.add(0, record);
      storeCombos((Packet)null);
      refreshComboList();
   }

   public static int handlePointer(float pointerX, float pointerY) {
      // 128 is returned when no pointer handler ran, for example while a dialog is open or
      // pointers are disabled.
      int result = 128;
      if(activeDialog != null) {
         dialogPointer(0, pointerX, pointerY);
      } else if(pointerEnabled) {
         if(activeMenu != null) {
            // A drag of under 2 counts as a tap. The drag state is cleared on every release,
            // whether it was a tap or not.
            if(activeMenu.dragDistance < 2.0F) {
               Arena.focusedPlayer = focusedButton >= 0?activeSlot:(GameClient.onlinePlayerCount > 0?GameClient.session.localPlayer:0);
               result = dispatchPointer(pointerX, pointerY, 0);
            }

            activeMenu.touchX = 0.0F;
            activeMenu.touchY = 0.0F;
            activeMenu.startX = 0.0F;
            activeMenu.startY = 0.0F;
            activeMenu.dragSpeed = 0.0F;
            activeMenu.dragDistance = 0.0F;
         } else {
            result = dispatchPointer(pointerX, pointerY, 0);
         }
      }

      return result;
   }

   static Sprite createMoveButton(int id, boolean toggle) {
      int side;
      // Ids below 42 use fighter 0 and direction 1; the rest use fighter 1 and direction -1.
      if(id < 42) {
         side = 0;
      } else {
         side = 1;
      }

      Fighter fighter = Arena.fighters[side];
      int character = matchState.characters[side];
      String[] labels = specialLabels[character];
      Sprite previous = Sprite.instances[id];
      Sprite button = Sprite.create(id, 0, 520, 640, 92, 150, 22, id < 42?0:4, 0);
      int loadout;
      // Even ids control loadout bit 0 and odd ids control bit 1, and toggling flips only that
      // bit: loadout 2 becomes 3 on an even id and 0 on an odd one.
      if((id & 1) == 0) {
         if(toggle) {
            loadout = fighter.loadout & 2 | fighter.loadout & 1 ^ 1;
         } else {
            loadout = fighter.loadout;
         }

         setLabelColor(button.labelId, GameEngine.colorHighlight);
         // Bit 0 picks label 0 or 1 here, while bit 1 picks label 2 or 3 below.
         button.lines[0] = labels[loadout & 1].replace('\r', ' ');
      } else {
         if(toggle) {
            loadout = fighter.loadout & 1 | (fighter.loadout >> 1 ^ 1) << 1;
         } else {
            loadout = fighter.loadout;
         }

         setLabelColor(button.labelId, GameEngine.colorSecondary);
         button.lines[0] = labels[(loadout >> 1) + 2].replace('\r', ' ');
      }

      fighter.skin.apply(skinData[character]);
      Arena.applyLoadout(fighter, loadout);
      fighter.activeStyle = (id & 1) == 0?fighter.styleA:fighter.styleB;
      fighter.baseStyle = fighter.activeStyle;
      fighter.styleLocked = false;
      fighter.actionTimer = 0;
      fighter.playerIndex = side;
      button.font = "mini";
      button.frame = 0;
      Sprite.play(id, "X0 A-" + 150 + " Y" + ((id & 1) == 0?"100":"125") + " SetFont(game) (A+10 IX+17Y+8PT0Q)" + 15 + " :L1 IX+17Y+8PT0Q If state(1) >>L1 (A-10 IX+17Y+8PT0Q)" + 15 + " ...").direction = id < 42?1:-1;
      return button;
   }

   static void readShortSafe() {
      for(int i1 = 0; i1 < moveTable.sections[0].count; ++i1) {
         moveTexts[i1 * 3 + 0] = moveTable.sections[0].rows[i1].cells[0];
         moveTexts[i1 * 3 + 1] = moveTable.sections[0].rows[i1].cells[1];
         moveTexts[i1 * 3 + 2] = moveTable.sections[0].rows[i1].cells[2];
      }

      for(int variant = 1; variant <= 7; ++variant) {
         // Variants 3, 4 and 7 are skipped, so their part of moveTexts keeps whatever it held
         // before.
         if(variant != 3 && variant != 4 && variant != 7) {
            for(int character = 0; character < 10; ++character) {
               // Each character block holds 32 rows of three strings, and blocks for one variant
               // sit ten characters apart above section 0's rows; for example, character 2 in
               // variant 5 starts at (3 + 40) * 96 = 4128.
               int base = (character + 1 + (variant - 1) * 10) * 32 * 3;
               StringListArray list = moveTable.sections[character + 1];
               int nextSuffix = 65;
               int order = 1;
               int lastType = 0;

               for(int row = 0; row < list.count; ++row) {
                  int offset = base + row * 3;
                  moveTexts[offset + 0] = list.rows[row].cells[0];
                  moveTexts[offset + 1] = list.rows[row].cells[1];
                  moveTexts[offset + 2] = list.rows[row].cells[2];
                  int type = countChar(list.rows[row].cells[1], moveKeys, moveKeys.length);
                  if(type > 0) {
                     int i2 = 0;

                     Slot slot;
                     while(true) {
                        if(slotTable[character][i2] == null) {
                           slot = null;
                           break;
                        }

                        // A slot matches when its type equals the row's type and its order is
                        // either negative, which accepts any position, or equal to the running
                        // order counter.
                        if(slotTable[character][i2].type != type || !(slotTable[character][i2].order < 0.0F) && slotTable[character][i2].order != (float)order) {
                           ++i2;
                           continue;
                        }

                        slot = slotTable[character][i2];
                        // The counter restarts at 1 whenever the matched type differs from the
                        // previous one, so ordered slots are counted within a run of rows of the
                        // same type.
                        if(type != lastType || lastType == 0) {
                           order = 1;
                           lastType = type;
                        }

                        if(slotTable[character][i2].order == (float)order) {
                           ++order;
                        }
                        break;
                     }

                     if(slot != null) {
                        // Types 28 to 32 map to special indexes 0 to 4, filling the labels
                        // createMoveButton reads.
                        if(type >= 28 && type <= 32) {
                           int special = type - 28;
                           specialNames[character][special] = slot.label;
                           specialLabels[character][special] = "#" + (special + 1) + " " + slot.label.replace('\r', ' ');
                        }

                        String name = slot.labelFor(variant);
                        // Moves ending in "E" get alternating A/B suffixes
                        if(name.length() > 1 && name.endsWith("E")) {
                           // Every 'E' in the name is replaced, not only the last one, and the A/B
                           // alternation restarts for each character and variant.
                           name = name.replace('E', (char)nextSuffix);
                           nextSuffix = nextSuffix == 65?66:65;
                        }

                        moveTexts[offset + 0] = list.rows[row].cells[0].replace("%m", slot.label.replace('\r', ' '));
                        moveTexts[offset + 1] = name;
                     }
                  }
               }
            }
         }
      }

   }
}
