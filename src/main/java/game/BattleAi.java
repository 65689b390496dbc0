package game;

import app.data.StringList;
import fight.util.GameClient;

/**
 * Every member is static, so all callers share one set of AI and lesson state; unqualified names
 * such as heroes, state, deltaTime, localize, startDialog, findIndex and lengthOf are reached
 * through GameState or its supertypes.
 */
public class BattleAi extends GameState {
   /**
    * units[0] of the hero updateAi is driving; mode 4 and decideAction compare its posY with
    * BattleEngine.GROUND to tell ground from air, and decideAction writes params[5] on it.
    */
   static SpriteState selfSprite;
   /**
    * units[0] of the opponent passed to updateAi; its position, vertical speed and animation feed
    * the distance, canHit and inMeleeRange tests, and a walk in mode 2 is cancelled while its
    * animation has time left.
    */
   static SpriteState foeSprite;
   /**
    * The attack sprite the AI is guarding against. findTarget or pickSpecialAttack set it,
    * noLiveTarget clears it once its owner is gone or its animation has run out, and the guard
    * code reads its attackHeight to add a crouch for height 1.
    */
   static SpriteState chosenTarget;
   /**
    * While non-null, mode 7 skips pickSpecialAttack. It holds a foe projectile or the foe's own
    * sprite and is dropped at the start of mode 7 once that sprite has no owner or its animation
    * has ended.
    */
   static SpriteState threatSprite;
   /**
    * State of the hero being handled. updateAi, advanceStep, startStage and runCommands with a
    * hero repoint it, the script words '0' and '1' switch it, and updateAi sets it to null after
    * the decision pass, so helpers that read it need one of these first.
    */
   static ScreenBuffer aiState;
   /**
    * Set to "" by the apostrophe stage flag as a marker; startStage then replaces it with the
    * lesson's last ';' field and removes that field from the steps. Null means the lesson has no
    * closing line.
    */
   public static String closingText;
   /**
    * The opponent script of the last step line startStage read, or null when that line had no
    * fifth '/' field.
    */
   public static String opponentScript;
   /**
    * When true, retryStage puts the lesson back at step 0 instead of starting the next one, and a
    * 'P' script word with holdTimerMax above 0 queues the move's keys instead of changing state
    * directly. startStage, retryStage and the word H0 set it false.
    */
   public static boolean replayMode;
   /**
    * Scratch split buffer shared by startStage and runCommands; each split overwrites it, so its
    * contents hold only until the next split.
    */
   static String[] tokens = new String[64];
   /**
    * The ';' fields of one lesson line: field 0 is the title or the flag string, later fields are
    * steps. Its length, 16, is the limit passed to the split.
    */
   static String[] stageLines = new String[16];
   /**
    * Step arrays are indexed by step number (field index minus firstStep) and filled by
    * startStage; advanceStep and resetStepState copy the current entry into aiState. stepTags
    * holds the animation name that tryFinishStep, checkCounter and tryAdvanceOnHit compare with.
    */
   public static String[] stepTags = new String[16];
   /**
    * The first character of a step's name field as a char code; other methods compare it with 42,
    * 45, 49, 66 and 71, the codes of '*', '-', '1', 'B' and 'G', to decide which events act on the
    * step.
    */
   public static int[] stepKinds = new int[16];
   /**
    * How many completions the step needs; startStage stores 1 when the count field is 0 or absent.
    */
   public static int[] stepCounts = new int[16];
   /**
    * Step name without its kind character; advanceStep builds "name (n/max)" labels from it.
    */
   public static String[] stepNames = new String[16];
   /**
    * Lesson last started by startStage, -1 before any; retryStage starts currentLesson + 1.
    */
   public static int currentLesson = -1;
   // Wake-up inputs per fighter
   static final String[][] counterMoves = new String[][]{
      {"46B", "C", "22A"},
      {"26A", "26C", "26B"},
      {"26A", "24C", "26C"},
      {"24A", "26B", "26C"},
      {"26C", "46A", "46B"},
      {"26C", "24A", "24A"},
      {"26B", "22C", "24A"},
      {"26A", "26B", "46C"},
      {"22B", "22A", "26C"},
      {"22B", "22C", "46C"}
   };
   // Weights per difficulty for reacting to an incoming attack: ignore, block, counter
   static final int[][][] defenseWeights = new int[][][]{
      {{60, 15, 5}, {35, 45, 20}, {10, 50, 40}, {1, 49, 50}, {1, 40, 59}},
      {{50, 25, 5}, {30, 50, 20}, {5, 45, 50}, {1, 39, 60}, {1, 24, 74}}
   };
   // Weights per difficulty for the move table column to attack with; the last column means no attack
   static final int[][][] attackWeights = new int[][][]{
      {{40, 25, 5, 30}, {40, 25, 25, 20}, {35, 25, 30, 10}, {33, 33, 33, 0}, {33, 33, 33, 0}},
      {{50, 20, 10, 20}, {25, 30, 35, 10}, {20, 20, 60, 0}, {10, 10, 80, 0}, {3, 3, 95, 0}}
   };
   /**
    * Key strings for act names 16..22 (index act - 16) and for moves 16..27 in decideAction (index
    * move - 16), so moves 24..27 reuse the plain buttons. Entries 4..7 use queueKeys' hold syntax:
    * "2+A+A-2-" presses down, presses A, releases A and releases down over four ticks.
    */
   static final String[] actSequences = new String[]{
      "A", "B", "C", "D", "2+A+A-2-", "2+B+B-2-", "2+C+C-2-", "2+D+D-2-", "A", "B", "C", "D"
   };
   /**
    * Per fighter id, rows of '|'-separated commands for runCommands, ending with an "" row that
    * every scan stops on. A "gN" alternative runs row N-1 of the same fighter. updateAi tries the
    * rows starting with "if" whenever the hero is ready on the ground with no rows queued, and
    * decideAction never picks them.
    */
   static final String[][] fighterScripts = new String[][]{
      {
         "walk;40|6+D+D-6-",
         "act;D_SL|repeat;[1,2]|g1",
         "act;D_K|repeat;[1,3]|g1",
         "2+D+D-2-|act;SL|22A",
         "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|26B;26D;22A;44;g1;g3",
         ""
      },
      {
         "walk;40|6+D+D-6-",
         "act;D_K|repeat;[1,3]|g1",
         "act;D_K|repeat;[1,3]|26A;26B",
         "2+D+D-2-|6+C+C-6-|act;D_SL|act;BS",
         "act;D_SL|repeat;[1,2]|act;SL|26A;8 #12 26A",
         "act;D_SL|repeat;[1,2]|act;SL|g1",
         "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|26B;44;46A;46B;g1;g2;g3;g4;g5;g6",
         ""
      },
      {
         "walk;40|6+D+D-6-",
         "act;D_K|repeat;[1,3]|walk;40|6+D+D-6-",
         "act;D_BS|repeat;[1,3]",
         "2+D+D-2-|act;D_K|act;D_SL|26A",
         "act;D_SL|act;D_K|repeat;[1,3]|g4;66",
         "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|46A;26A;24C;44;426C;g1;g2;g4",
         ""
      },
      {
         "walk;40|6+D+D-6-",
         "act;D_K|repeat;[1,3]|g1",
         "act;D_SL|repeat;[1,3]|44",
         "2+D+D-2-|act;D_K|act;K|22B",
         "walk;40|act;D_SL|22B|6A|act;SL|22B|g4",
         "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|22A;22B;24C;44;26B;44;g1;g2;g3;g4",
         ""
      },
      {
         "walk;40|6+D+D-6-",
         "act;D_K|repeat;[1,3]",
         "act;D_SL|repeat;[1,2]",
         "2+D+D-2-|act;D_SL|repeat;[1,3]",
         "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|24A;24B;46A;44;44;g1;g2",
         ""
      },
      {
         "act;D_K|repeat;[1,3]|44",
         "act;D_SL|repeat;[1,3]",
         "act;SL|act;D_K|act;SL|act;D_K|act;SL|act;D_K|act;SL|walk;40|6+D+D-6-",
         "2+D+D-2-|act;D_K|act;SL|walk;40|6+D+D-6-",
         "if;ai.fell|walk;[40,60]|waitfor;ai.canbehit|46C;24A;44;g1;g3",
         ""
      },
      {
         "act;D_K|repeat;[1,3]|walk;40|6+D+D-6-",
         "act;D_SL|repeat;[1,3]",
         "2+D+D-2-|act;D_K|act;D_SL|26A|act;D_K|act;D_SL|26B;g1;26D",
         "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|26A;26B;28A;24C;26C;g1",
         ""
      },
      {
         "walk;40|6+D+D-6-",
         "act;D_K|repeat;[1,3]|g1",
         "act;D_SL|repeat;[1,3]",
         "2+D+D-2-|act;D_K|act;D_SL|26A|act;BS",
         "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|24C;46C;462A;462B;44;46C;66;g1;g2;g3",
         ""
      },
      {
         "walk;40|6+D+D-6-",
         "act;D_K|repeat;[1,2]|g1",
         "act;D_SL|repeat;[1,2]|BS",
         "act;SL|repeat;[1,2]|D_BS",
         "22B|repeat;[1,2]|46A",
         "2+D+D-2-|act;D_SL|26C;26A|22A;22B",
         "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|22B;22B;62A;44;44;g1;g2;g3;g4;g5",
         ""
      },
      {
         "walk;40|6+D+D-6-",
         "act;D_K|repeat;[1,3]|g1",
         "act;D_K|repeat;[1,3]|26A;26B",
         "2+D+D-2-|6+C+C-6-|act;D_SL|act;BS",
         "act;D_SL|repeat;[1,2]|act;SL|26A;8 #12 26A",
         "act;D_SL|repeat;[1,2]|act;SL|g1",
         "if;ai.fell|walk;[45,65]|waitfor;ai.canbehit|26B;22B;26A;44;24A;46C;24A;g1;g3;g4",
         ""
      }
   };
   // Scripts referenced by negative entries of the move table
   static String[] specialScripts = new String[]{
      "8 #12 26A", "if;ai.p2|8 #18 26D", "if;ai.p1|8 #18 24D", "84 #18 B", "8 #12 26A", "8 #15 26B", "8 #24 26B"
   };
   // Random delay range before a queued input sequence starts, per difficulty
   static final int[][][] inputDelays = new int[][][]{
      {{16, 20}, {8, 16}, {4, 8}, {0, 1}, {0, 1}}, {{25, 30}, {16, 24}, {8, 15}, {0, 7}, {0, 1}}
   };
   // Per fighter: range rows for melee, close, mid, far, air; then the close and far distances
   static final int[][] rangeTable = new int[][]{
      {0, 0, 1, 1, 2, 50, 170},
      {0, 0, 1, 1, 2, 50, 180},
      {0, 1, 2, 2, 3, 50, 180},
      {0, 0, 1, 1, 2, 50, 180},
      {0, 1, 2, 2, 3, 50, 180},
      {0, 1, 2, 2, 3, 50, 190},
      {0, 0, 1, 1, 2, 50, 180},
      {0, 0, 1, 1, 2, 50, 180},
      {0, 0, 1, 1, 2, 50, 150},
      {0, 0, 1, 1, 2, 50, 180}
   };
   // Move indices per fighter, range row and column; negative values point into specialScripts
   static final int[][][][] moveTable = new int[][][][]{
      {
         {
            {70, 21, 20, 17, 16, 70, 40},
            {33, 37, 40},
            {28, 30, 31, 32},
            {0}
         },
         {{7, 34, 35, 38, 39, 40}, {34, 35, 38, 39, 40, 34, 35, 40}, {40, 29, 31, 32}, {0}},
         {{24}, {25}, {25}, {0}},
         {new int[16]}
      },
      {
         {
            {70, 21, 20, 17, 16, 18, 70, 22, 40},
            {-1, 33, 34, 34, 35, 37, 38, 40},
            {28, 29, 30, 31, 32},
            {0}
         },
         {{7, 34, 34, 34, 35}, {34, 34, 35}, {28, 31}, {0}},
         {{25}, {36}, {36}, {0}},
         {{0}}
      },
      {
         {{70}, {37, 40}, {28, 30, 32}, {0}},
         {{70, 21, 18, 20, 17, 16, 70, 22}, {33, 34, 35, 40}, {28, 30, 31}, {0}},
         {{7, 36, 38, 36, 38, 40}, {36, 38}, {30, 31, -2}, {0}},
         {{25}, {36}, {29}}
      },
      {
         {
            {70, 21, 18, 20, 17, 16, 70, 22, 37},
            {33, 33, 37, 36},
            {28, 29, 30, 31, 32},
            {0}
         },
         {{7, 34, 35, 36}, {34, 35, 36}, {36, 28, 32}, {0}},
         {{25, 26, 24}, {35, 26}, {35, 24}, {0}},
         {{0}}
      },
      {
         {
            {70},
            {37, 37, 38},
            {38, 28, 29, 30, 31, 32},
            {35, 36, 35}
         },
         {
            {70, 21, 20, 18, 17, 16, 70, 18, 22},
            {33, 34, 34, 38, 38},
            {38, 29, 30, 31, 32},
            {35, 36, 35}
         },
         {{7, 33}, {33}, {31, 32}, {35, 36, 35}},
         {{25, 24, 26}, {37}, {37}, {0}}
      },
      {
         {
            {70, 21, 20, 18, 17, 16, 70, 18, 22},
            {34, 35, 38, 40, 35},
            {28, 29, 30, 31, 32},
            {0}
         },
         {{7, 33}, {34, 38, 34, 40}, {28, 30, 31, 32}, {0}},
         {{7, 33, -4}, {33, 34, 37, -4, 40, 37, -4}, {28, 30, 31, 32}, {0}},
         {{24, 25, 26}, {25}, {25}}
      },
      {
         {
            {70, 21, 18, 20, 17, 16, 70, 22, 22},
            {35, 36, 39, 39},
            {28, 29, 30, 31, 32},
            {0}
         },
         {{7, 35, 33, 40}, {35, 33, 40, 39}, {30, 31, 32}, {0}},
         {{25, 33, 34, 34}, {26, 34, 38, 37}, {24, 34, 33}, {0}},
         {{0}}
      },
      {
         {
            {70, 21, 18, 20, 17, 16, 70, 22, 22},
            {33, 34, 37, 41},
            {29, 30, -3, 32},
            {0}
         },
         {{7, 35, 34}, {34, 35, 36, 37, 41, 39}, {30, 31, -3, 32}, {0}},
         {{25}, {26}, {28}, {0}},
         {{0}}
      },
      {
         {
            {70, 21, 18, 20, 17, 16, 37, 22, 37},
            {37, 37, 38},
            {28, 29, 30, 31, 32},
            {0}
         },
         {{39, 36, 36}, {36, 38, 39}, {31, 29}, {0}},
         {{25, 24}, {24, 25}, {25, 24}, {0}},
         {{0}}
      },
      {
         {
            {70, 21, 20, 17, 16, 18, 70, 22},
            {-4, 33, 34, 37, 38, 39, -4, 39},
            {28, 29, 30, 31, 32},
            {0}
         },
         {{7, 7, -5, -6}, {34, 38, 39, -5}, {30, 31}, {0}},
         {{25, 24}, {26, 25}, {36, 39}, {0}},
         {{0}}
      }
   };
   static final int[][] slotTable = new int[][]{{1, 0, 3}, {4, 7, 3}, {0, 3, 3}, {2, 4, 3}, {1, 6, 3}, {7, 2, 3}, {8, 8, 3}};
   // Modes picked at random when the AI has nothing else to do
   private static final int[] idleModes = new int[]{9, 8, 8};

   /**
    * Names of the "act" script command. 16..22 index actSequences: the four buttons (named as in
    * GameEngine.directionCodes) and the crouching A, B and C.
    */
   static final String[] actNames = new String[]{
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
      "SL", "BS", "K", "PW", "D_SL", "D_BS", "D_K"
   };

   /** Power move level 2 (move 32) needs a full meter. */
   static boolean hasFullMeter(Hero hero) {
      // Full means at least meterLevel3; pickMoveLabel and decideAction use this as the level-2
      // test.
      return hero.meter >= hero.meterLevel3;
   }

   /**
    * Returns first for rolls below 33, second for 33..65, and the fallback otherwise. Mode 7 turns
    * the one-digit results into mode numbers, while a fallback such as "24A" is queued as keys.
    */
   private static String pickRandomOr(int first, int second, String fallback) {
      int roll = ScriptLoader.randomRangeAlt(0, 100);
      if (roll < 33) {
         fallback = String.valueOf(first);
      } else if (roll < 66) {
         fallback = String.valueOf(second);
      }
      return fallback;
   }

   /**
    * Scans one moveTable row from the front or the back and returns the input text of the first
    * entry the hero can use now, "" when a '|' special script was parsed instead, or null when
    * nothing fits. Both callers treat null and "" alike as no keys.
    */
   static final String pickMoveLabel(Hero hero, int range, int column) {
      int step = -1;
      int end = lengthOf(moveTable[hero.fighterId][range][column]);
      int index;
      // A coin flip picks the direction so entries near either end get the first chance; going
      // backwards, index starts at the last entry and the loop stops at -1.
      if (ScriptLoader.randomRangeAlt(0, 1) == 0) {
         step = 1;
         index = 0;
      } else {
         end--;
         index = end;
         end = -1;
      }

      for (; index != end; index += step) {
         int move = moveTable[hero.fighterId][range][column][index];
         // Non-negative entries, and any entry while the hero isn't ready, go through the label
         // lookup; only a ready hero expands a negative entry into a special script.
         if (move >= 0 || !hero.ready) {
            Label label = null;
            for (int i = 0; i < hero.moveLabelCount; i++) {
               if (hero.moveLabels[i].index == move) {
                  label = hero.moveLabels[i];
                  break;
               }
            }

            // On the ground (posY below 20) only labels without hasHash fit; in the air a label
            // needs hasBang or hasHash.
            if (label != null && (hero.units[0].posY < 20.0F && !label.hasHash || hero.units[0].posY >= 20.0F && (label.hasBang || label.hasHash))) {
               // Moves 28..29 give level 0, 30..31 level 1, 32..33 level 2. For levels 0 and 1
               // only the move equipped through slotOffsets counts: move 30 passes only when
               // slotOffsets[1] is 2.
               int level = (move - 28) / 2;
               if (level >= 0 && level < 2 && move != hero.slotOffsets[level] + 28) {
                  continue;
               }

               // A move with enough meter for its level is returned; moves above 32 are returned
               // with no meter check, and entries such as 7 or 24 fail both tests and are passed
               // over.
               if (level == 0 && hero.meter >= hero.meterLevel1 || level == 1 && hero.meter >= hero.meterLevel2 || level == 2 && hasFullMeter(hero)) {
                  return label.getText(hero.controlMode);
               }

               if (move > 32) {
                  return label.getText(hero.controlMode);
               }
            }
         } else {
            // Entry -1 maps to specialScripts[0], -2 to [1], and so on.
            String special = specialScripts[-move - 1];
            // A script without '|' is a plain key string and is returned as it is.
            if (special.indexOf("|") < 0) {
               return special;
            }

            // Otherwise it is parsed into the current aiState's command rows; when an "if" in it
            // fails, the scan moves on to the next entry.
            if (runCommands(special, null, 0)) {
               return "";
            }
         }
      }

      // No entry fitted the hero's position and meter.
      return null;
   }

   /**
    * Counts one completion of the active player's current lesson step and moves on when the step's
    * count is reached. After the last step it either repeats that step, while the hit goal from
    * the '#' flag is unmet, or hands over to retryStage.
    */
   public static void advanceStep() {
      aiState = heroes[MenuScreen.activePlayer].aiState;
      // Once stepIndex is no longer below lineCount, calls only show the banner at the end.
      if (aiState.stepIndex < TrainingHud.lineCount) {
         int previousStep = aiState.stepIndex;
         // stepIndex -1, set by startStage, makes the first call load step 0 without counting a
         // completion.
         if (previousStep < 0) {
            aiState.counterMax = stepCounts[0];
            aiState.counter = 0;
            aiState.stepIndex = 0;
         } else {
            // With counterMax 3 the first two calls only relabel the step "(1/3)" and "(2/3)"; the
            // third reaches the count, labels it "(3/3)" and moves to the next step.
            aiState.counter++;
            if (aiState.counter >= aiState.counterMax) {
               aiState.stepIndex++;
               if (aiState.stepIndex == TrainingHud.lineCount) {
                  // The last step stays current, with its counter and the hero's hitsTaken reset,
                  // until hitCount reaches minHits; minHits 12 with hitCount 9 sends the player
                  // through it again.
                  if (heroes[MenuScreen.activePlayer].hitCount < aiState.minHits) {
                     aiState.counter = 0;
                     aiState.stepIndex--;
                     heroes[MenuScreen.activePlayer].hitsTaken = 0;
                     return;
                  }

                  if (aiState.counterMax > 1) {
                     TrainingHud.slotLabels[previousStep] = stepNames[previousStep] + " (" + aiState.counter + "/" + aiState.counterMax + ")";
                  }

                  // retryStage may start the next lesson, which calls advanceStep again; the lines
                  // after this read whatever stepIndex that left.
                  retryStage();
               } else {
                  if (aiState.counterMax > 1) {
                     TrainingHud.slotLabels[previousStep] = stepNames[previousStep] + " (" + aiState.counter + "/" + aiState.counterMax + ")";
                  }

                  // Loads the next step's count; the sound marks the change of step.
                  aiState.counterMax = stepCounts[aiState.stepIndex];
                  aiState.counter = 0;
                  ScriptLoader.playSound(24);
               }

               // On the normal path moveKind still holds the step just finished; '-' steps (45)
               // leave the HUD speed alone, others lower it by 0.125.
               if (aiState.moveKind != 45) {
                  TrainingHud.adjustSpeed(-0.125F);
               }
            } else {
               if (aiState.counterMax > 1) {
                  TrainingHud.slotLabels[previousStep] = stepNames[previousStep] + " (" + aiState.counter + "/" + aiState.counterMax + ")";
               }

               // A partial completion only flashes the HUD for 20 ticks.
               TrainingHud.flashTimer = 20;
            }
         }

         // Copies the current step's kind and tag into aiState, where the step checks compare them
         // with what the heroes do.
         int step = aiState.stepIndex;
         aiState.moveKind = stepKinds[step];
         aiState.moveTag = stepTags[step];
         TrainingHud.splitIndex = step;
      } else {
         BattleEngine.showResultBanner(localize("GREAT!"));
      }
   }

   /**
    * Clears a player's current and last button masks, pending key code and moveFlags 0..8, so the
    * hero starts from no keys down.
    */
   static void resetSlot(int player) {
      GameEngine.buttonMasks[player] = 0;
      GameEngine.lastButtonMasks[player] = 0;
      GameEngine.pendingKeyCodes[player] = 0;

      for (int key = 0; key <= 8; key++) {
         heroes[player].moveFlags[key] = false;
      }
   }

   /**
    * Loads lesson number lesson of stage from state.stages, whose items come in pairs: item
    * 2*lesson holds '|'-separated message pages and item 2*lesson+1 the ';'-separated lesson line.
    * A list of three pairs has lessons 0..2; lesson 3 marks the course complete instead. An empty
    * list does nothing.
    */
   public static void startStage(int stage, int lesson) {
      StringBuffer sb = new StringBuffer();
      StringList stageList = state.stages[stage];
      if (stageList.count > 0) {
         if (lesson < stageList.count / 2) {
            String lessonLine = state.stages[stage].items[lesson * 2 + 1];
            int firstStep = 1;
            // lineCount counts every field; field 0 is the title, or the flag string handled
            // below.
            int lineCount = ScriptLoader.splitOnChar(stageLines, stageLines.length, lessonLine, ';');
            TrainingHud.pageIndex = 0;
            TrainingHud.trainingTitle = stageLines[0];
            // Both heroes leave the free AI: the trainee gets controlMode 5 and the opponent
            // controlMode 1, and rankLimit, matchLength, matchPhase and timeLimit get values that
            // the flags may change below.
            BattleEngine.setMoveSet(heroes[MenuScreen.activePlayer], 0);
            heroes[0].isAi = false;
            heroes[1].isAi = false;
            heroes[MenuScreen.activePlayer].controlMode = 5;
            heroes[MenuScreen.opponentIndex].controlMode = 1;
            MatchState.rankLimit = 1;
            MatchState.matchLength = 1;
            MenuScreen.matchPhase = 0;
            MatchState.timeLimit = 3;
            // Each '|' part becomes one HUD message page; the entry after the last is set to null
            // to end the pages.
            int textCount = ScriptLoader.splitOnChar(
               tokens, tokens.length, state.stages[stage].items[lesson * 2], '|'
            );

            for (int i = 0; i < textCount; i++) {
               TrainingHud.messagePages[i] = tokens[i];
            }

            TrainingHud.messagePages[textCount] = null;
            TrainingHud.currentMessage = tokens[0];
            // Steps exclude the title field; flag and closing fields are taken off below.
            TrainingHud.lineCount = lineCount - 1;
            TrainingHud.slotCursor = 0;
            TrainingHud.splitIndex = 0;
            TrainingHud.speedScale = 1.0F;
            aiState = heroes[MenuScreen.activePlayer].aiState;
            aiState.minHits = 0;
            aiState.scriptLen = 0;
            aiState.phase = 0;
            aiState.holdTimerMax = 0;
            resetSlot(MenuScreen.activePlayer);
            closingText = null;
            replayMode = false;
            // A short first line that starts with a plain ASCII character other than '~' holds stage flags
            if (stageLines[0].length() < 8 && stageLines[0].charAt(0) < 127 && stageLines[0].charAt(0) != 126) {
               // With a flag string, steps start at field 2 and the title moves to field 1.
               firstStep = 2;
               TrainingHud.lineCount--;
               TrainingHud.trainingTitle = stageLines[1];
               applyStageFlags(stageLines[0]);
            }

            // closingText is null here unless the apostrophe flag set it to "", so only then is
            // the last field used as closing text.
            if (closingText != null) {
               closingText = stageLines[lineCount - 1];
               TrainingHud.lineCount--;
               lineCount--;
            }

            // The hit goal from a '#' flag is shown on a second title line.
            if (aiState.minHits > 0) {
               TrainingHud.trainingTitle = TrainingHud.trainingTitle + "\r(" + String.format(localize("%d HITS)"), Integer.valueOf(aiState.minHits));
            }

            currentLesson = lesson;
            // -1 makes the advanceStep call at the end load step 0 without counting.
            aiState.stepIndex = -1;
            TrainingHud.labelColumnOffset = 50.0F;
            TrainingHud.valueColumnOffset = 50.0F;

            // Each step field splits on '/' into kind character plus name, input notation, an
            // optional repeat count, the animation tag, and an optional opponent script. With
            // three fields the third is the tag; with four or more the third is the count and the
            // fourth the tag.
            for (int line = firstStep; line < lineCount; line++) {
               int fieldCount = ScriptLoader.splitOnChar(tokens, tokens.length, stageLines[line], '/');
               TrainingHud.slotNamesP1[line - firstStep] = tokens[1];
               sb.setLength(0);

               // Mirror the numpad directions left to right
               for (int i = 0; i < tokens[1].length(); i++) {
                  // Builds the notation as seen from the other side by swapping the numpad
                  // columns: "236A" becomes "214A", since 2 stays while 3 and 6 become 1 and 4.
                  char ch = tokens[1].charAt(i);
                  switch (ch) {
                     case '1':
                        ch = '3';
                        break;
                     case '3':
                        ch = '1';
                        break;
                     case '4':
                        ch = '6';
                        break;
                     case '6':
                        ch = '4';
                        break;
                     case '7':
                        ch = '9';
                        break;
                     case '9':
                        ch = '7';
                        break;
                     default:
                        break;
                  }

                  sb.append(ch);
               }

               TrainingHud.slotNamesP2[line - firstStep] = sb.toString();
               int repeatCount;
               if (fieldCount > 3) {
                  repeatCount = Integer.parseInt(tokens[2]);
               } else {
                  repeatCount = 1;
               }

               // A count of 0 is stored as 1, so every step needs at least one completion.
               stepCounts[line - firstStep] = repeatCount == 0 ? 1 : repeatCount;
               // A name field "Xname" gives kind 'X' and name "name".
               stepNames[line - firstStep] = tokens[0].substring(1);
               stepKinds[line - firstStep] = tokens[0].charAt(0);
               stepTags[line - firstStep] = fieldCount > 3 ? tokens[3] : tokens[2];
               // The opponent's script is cleared for every step line, so after the loop it runs
               // the script of the last step line, or none if that line had no fifth field.
               heroes[MenuScreen.opponentIndex].aiState.scriptLen = 0;
               if (fieldCount > 4) {
                  setScript(heroes[MenuScreen.opponentIndex], tokens[4]);
                  heroes[MenuScreen.opponentIndex].isAi = false;
                  opponentScript = tokens[4];
               } else {
                  opponentScript = null;
               }

               // Counted steps start labelled "(0/N)"; single ones show just the name.
               TrainingHud.slotLabels[line - firstStep] = tokens[0].substring(1) + (repeatCount > 1 ? " (0/" + repeatCount + ")" : "");
               ScriptLoader.display.selectFont(MenuScreen.colorFont);
               // Each HUD column is as wide as its widest entry scaled by 0.3, but never narrower
               // than the 50 set above.
               float labelWidth = ScriptLoader.display.textWidth(TrainingHud.slotLabels[line - firstStep]) * 0.3F;
               if (labelWidth > TrainingHud.labelColumnOffset) {
                  TrainingHud.labelColumnOffset = labelWidth;
               }

               ScriptLoader.display.selectFont(MenuScreen.symbolsFont);
               float nameWidth = ScriptLoader.display.textWidth(tokens[1]) * 0.3F;
               if (nameWidth > TrainingHud.valueColumnOffset) {
                  TrainingHud.valueColumnOffset = nameWidth;
               }
            }

            // advanceStep then loads step 0 because stepIndex is -1.
            startDialog("", 1000, 0);
            advanceStep();
            return;
         }

         // Past the last lesson, the course is done.
         BattleEngine.showResultBanner(localize("GREAT!"));
         // The bonus is paid only while the stage's bit is still clear, so only the first
         // completion scores; stage 2 gives (2 + 1) * 25 = 75.
         if ((MatchState.unlockedFlags & 1 << MenuScreen.arcadeStage) == 0) {
            BattleEngine.showBonusScore(heroes[MenuScreen.activePlayer], (MenuScreen.arcadeStage + 1) * 25);
         }
         // the course is complete: the course list marks it and opens the next one
         MatchState.unlockedFlags = MatchState.tutorialMask |= 1 << MenuScreen.arcadeStage;
      }
   }

   /**
    * Enters AI mode mode after that mode's one-time setup; updateState then runs the mode each
    * tick.
    */
   private static void startCommand(int mode, String argument) {
      switch (mode) {
         case 4:
            // Mode 4 presses up and forward and releases them in hold syntax, then holds forward
            // for 16 plus a roll between 2 and 5 ticks.
            queueKeys("8+6+6-8-");
            aiState.timer = ScriptLoader.randomRangeAlt(2, 5) + 16;
            break;
         case 5:
            // Mode 5 holds back; the guard code at the end of updateState keeps it held while a
            // target lives.
            pressButton(aiHero.backKey);
            break;
         case 6:
            // Mode 6 presses buttons 1 and 3 together, adding down against a height-1 attack.
            if (chosenTarget.animation.attackHeight == 1) {
               pressButton(aiHero.downKey);
            }

            pressButton(1);
            pressButton(3);
            break;
         case 8:
         case 9:
            // Idle modes 8 and 9 get a timer that shrinks with difficulty: 120..160 ticks at
            // difficulty 0, 80..120 at difficulty 2.
            aiState.timer = ScriptLoader.randomRangeAlt(120 - aiState.difficulty * 20, 160 - aiState.difficulty * 20);
            break;
         default:
            break;
      }

      aiState.mode = mode;
   }

   /**
    * In training, sends the active player's lesson back to step 0 while the current step has kind
    * '-' (45) or 'B' (66).
    */
   static final void triggerIfReady(Hero hero) {
      if (hero.playerIndex == MenuScreen.activePlayer && MatchState.mode == 512 && (hero.aiState.moveKind == 45 || hero.aiState.moveKind == 66)) {
         resetStepState(hero);
      }
   }

   /**
    * Counts a completion when the active player's current animation is the step tag and the step
    * kind equals the moveKind the caller passes.
    */
   static final void tryFinishStep(Hero hero, int moveKind) {
      if (hero.playerIndex == MenuScreen.activePlayer && MatchState.mode == 512 && hero.aiState.moveKind == moveKind && hero.units[0].animName.equals(hero.aiState.moveTag)) {
         advanceStep();
      }
   }

   /**
    * Resets an AI hero's decision state: makes it aiHero, returns it to idle mode 7 with a fresh
    * timer, empties its rows and key queue, may queue "4268D", and releases buttons 1..8
    * (releaseButton ignores 0).
    */
   static final void resetState(Hero self, Hero foe) {
      if (self.isAi) {
         aiHero = self;
         self.aiState.mode = 7;
         self.aiState.timer = ScriptLoader.randomRangeAlt(120 - self.aiState.difficulty * 20, 160 - self.aiState.difficulty * 20);
         self.aiState.commandCount = 0;
         self.aiState.waiting = false;
         self.aiState.zoneHits = ScriptLoader.randomRangeAlt(0, 2);
         // The queue is cleared before the optional queueKeys below, so those keys start a fresh
         // queue.
         self.aiState.queue = null;
         self.aiState.holding = false;
         // The keys need energy below a roll of 1..7, charge other than 1, a foe hitCount above a
         // roll of 0..2, grounded false, and either level above 1 or foe energy below 15.
         if (self.energy < ScriptLoader.randomRangeAlt(1, 7) && self.charge != 1 && foe.hitCount > ScriptLoader.randomRangeAlt(0, 2) && !self.grounded && (self.aiState.level > 1 || foe.energy < 15.0F)) {
            queueKeys("4268D");
         }

         for (int key = 0; key <= 8; key++) {
            releaseButton(key);
         }
      }
   }

   /**
    * Loads a space-separated word script that updateAi plays for a hero with controllerType 1; a
    * null script sets scriptLen 0 so nothing plays. Position, wait and delay state reset and the
    * hero's keys are released, and a non-null script is also stored in ScreenBuffer.scriptLog.
    */
   public static void setScript(Hero hero, String script) {
      // At most 100 words are read, the limit passed to the split.
      hero.aiState.scriptLen = script != null ? ScriptLoader.splitOnChar(
         hero.aiState.script, 100, script, ' '
      ) : 0;
      hero.aiState.scriptPos = 0;
      hero.aiState.waitMode = 0;
      hero.aiState.delayFrames = 0;
      hero.aiState.holding = false;
      resetSlot(hero.playerIndex);
      if (script != null) {
         ScreenBuffer.scriptLog[hero.fighterId][ScreenBuffer.scriptSlot] = script;
      }
   }

   /**
    * Prepares a hero for a match: mode 7 with a 60..100 tick delay, no rows, level and phase 0, no
    * script, and a difficulty chosen by match mode. difficulty indexes the five rows of the weight
    * and delay tables, so it has to stay within 0..4.
    */
   static final void initState(Hero hero, boolean unused) {
      Hero opponent = heroes[hero.playerIndex ^ 1];
      hero.aiState.mode = 7;
      hero.aiState.timer = ScriptLoader.randomRangeAlt(60, 100);
      hero.aiState.commandCount = 0;
      hero.aiState.holding = false;
      hero.aiState.level = 0;
      hero.aiState.phase = 0;
      hero.aiState.scriptLen = 0;
      if (MatchState.mode == 17) {
         // Mode 17 scales with the number of cleared stages among bits 0..8.
         int cleared = 0;

         for (int stage = 0; stage < 9; stage++) {
            if ((MatchState.clearedStages & 1 << stage) != 0) {
               cleared++;
            }
         }

         // Below two cleared stages: cleared + aiLevel - 2, floored at 0; aiLevel 2 with one
         // cleared stage gives 1.
         if (cleared < 2) {
            hero.aiState.difficulty = Math.max(cleared + (MatchState.aiLevel - 2), 0);
         } else {
            // From two on: (cleared - 2) / 3 + aiLevel capped at 4; eight cleared with aiLevel 1
            // gives 6 / 3 + 1 = 3.
            cleared -= 2;
            hero.aiState.difficulty = Math.min(4, cleared / 3 + MatchState.aiLevel);
         }
      } else if (MatchState.mode == 256) {
         hero.aiState.difficulty = 2;
      } else if (MatchState.mode == 1041) {
         // Mode 1041 uses comboLength - 1 while wins are left, otherwise totalTime divided by 200,
         // or 300 in slow mode; 700 at normal speed gives 3. Both are capped at 4.
         hero.aiState.difficulty = MatchState.matchStats.winsLeft > 0
            ? Math.min(4, hero.comboLength - 1)
            : Math.min(4, MatchState.matchStats.totalTime / (GameEngine.slowMode ? 300 : 200));
      } else if (MatchState.mode == 512) {
         hero.aiState.difficulty = 1;
      } else {
         hero.aiState.difficulty = MatchState.aiLevel;
      }

      // Outside modes with bit 32, actionType 1 enables the recovery branch of pickRecoveryMove.
      if ((MatchState.mode & 32) == 0) {
         hero.actionType = 1;
         hero.actionSub = 0;
      }
   }

   /**
    * Appends a key string to aiHero's queue, which updateAi plays one input per tick. Strings
    * longer than three characters also get a start delay from inputDelays, 16..20 ticks at normal
    * speed and difficulty 0; a hero that isn't isAi always waits a single tick.
    */
   static final void queueKeys(String keys) {
      int delay = 0;
      if (aiHero.aiState != null) {
         // When the string has an 'E' past its first character, one coin flip turns every 'E' into
         // A or B.
         if (keys.indexOf(69, 0) > 0) {
            keys = keys.replace('E', ScriptLoader.randomRangeAlt(0, 100) > 50 ? 'A' : 'B');
         }

         if (keys.length() > 0) {
            // A '+' past the first character switches playback to hold syntax, where each key is
            // followed by '+' to press or '-' to release; the flag comes from the new keys only
            // but governs the whole queue.
            aiHero.aiState.holdFlag = keys.indexOf(43, 0) > 0;
            aiHero.aiState.queue = aiHero.aiState.queue == null ? keys : aiHero.aiState.queue + keys;
            aiHero.aiState.heldKey = 0;
            // Table 1 is used in slow mode.
            if (keys.length() > 3) {
               int table = GameEngine.slowMode ? 1 : 0;
               delay = ScriptLoader.randomRangeAlt(
                  inputDelays[table][aiHero.aiState.difficulty][0], inputDelays[table][aiHero.aiState.difficulty][1]
               );
            }

            aiHero.aiState.waitDelay = delay;
            if (!aiHero.isAi) {
               aiHero.aiState.waitDelay = 1;
            }
         }
      }
   }

   /**
    * Turns '|'-separated commands into rows of aiState.commandTable, each split on ';' and ended
    * by an "" entry. Returns true only when every part was read. An "if" whose value is 0 stops
    * parsing and leaves earlier rows queued. Player 0 parses nothing. Without a hero the current
    * aiState is used, so it must already be set.
    */
   static final boolean runCommands(String script, Hero hero, int unused) {
      // finished stays false unless every part is read.
      boolean finished = false;
      if (hero != null) {
         aiState = hero.aiState;
         if (hero.playerIndex == 0) {
            return finished;
         }
      }

      // Commands split with the shared tokens buffer; each command's parts split straight into the
      // next free commandTable row.
      int count = ScriptLoader.splitOnChar(tokens, tokens.length, script, '|');
      int index = 0;

      while (true) {
         if (index >= count) {
            finished = true;
            break;
         }

         int partCount = ScriptLoader.splitOnChar(
            aiState.commandTable[aiState.commandCount], 16, tokens[index], ';'
         );
         // "repeat;N" copies the previous row N - 1 more times, since that row is already queued
         // once: "act;D_K|repeat;3" leaves three act rows. A repeat therefore needs an earlier
         // row.
         if (aiState.commandTable[aiState.commandCount][0].equals("repeat")) {
            int repeats = evaluateCondition(aiState.commandTable[aiState.commandCount][1]) - 1;

            for (int i = 0; i < repeats; i++) {
               int part;
               // Copies part by part up to the previous row's "" terminator, then writes a
               // terminator after the copy.
               for (part = 0; aiState.commandTable[aiState.commandCount - 1][part].length() > 0; part++) {
                  aiState.commandTable[aiState.commandCount][part] = aiState.commandTable[aiState.commandCount - 1][part];
               }

               aiState.commandTable[aiState.commandCount++][part] = "";
            }
         } else if (aiState.commandTable[aiState.commandCount][0].equals("if")) {
            // A zero condition ends parsing with finished false and the rows before it still
            // queued; a passing "if" adds no row, and the next part overwrites it.
            if (evaluateCondition(aiState.commandTable[aiState.commandCount][1]) == 0) {
               break;
            }
         } else {
            // Any other command is kept with an "" after its last part, which runAiScript's copy
            // loop stops on.
            aiState.commandTable[aiState.commandCount++][partCount] = "";
         }

         index++;
      }

      return finished;
   }

   /**
    * Returns the first index whose running weight total exceeds a 0..100 roll; the last index
    * takes whatever is left, so its own weight is never read. With {40, 25, 5, 30}: rolls below 40
    * give 0, below 65 give 1, below 70 give 2, the rest 3.
    */
   private static int pickWeighted(int[] weights, int count) {
      int index = 0;
      int roll = ScriptLoader.randomRangeAlt(0, 100);
      int sum = 0;

      for (; index < count - 1; index++) {
         sum += weights[index];
         if (roll < sum) {
            return index;
         }
      }

      index = count - 1;
      return index;
   }

   /**
    * advanceStep calls this after the last step. Normally it clears both players' keys and starts
    * the next lesson of the current arcade stage; in replay mode it puts the same lesson back at
    * step 0, restores the two control modes and clears the current aiState's script.
    */
   public static void retryStage() {
      if (!replayMode) {
         for (int player = 0; player < 2; player++) {
            resetSlot(player);
         }

         ScriptLoader.playSound(14);
         startStage(MenuScreen.arcadeStage, currentLesson + 1);
         return;
      }

      resetStepState(heroes[MenuScreen.activePlayer]);
      replayMode = false;
      heroes[MenuScreen.activePlayer].controlMode = 5;
      heroes[MenuScreen.opponentIndex].controlMode = 1;
      aiState.scriptLen = 0;
      aiState.scriptPos = 0;
      aiState.phase = 0;
      resetSlot(MenuScreen.activePlayer);
   }

   /**
    * Rewinds a hero's lesson to step 0 and reloads its count, kind and tag. Only step 0's label is
    * reset to "(0/N)"; other steps keep their last labels.
    */
   public static void resetStepState(Hero hero) {
      hero.aiState.stepIndex = 0;
      hero.aiState.counterMax = stepCounts[0];
      hero.aiState.moveKind = stepKinds[0];
      hero.aiState.moveTag = stepTags[0];
      hero.aiState.counter = 0;
      if (hero.aiState.counterMax > 1) {
         TrainingHud.slotLabels[0] = stepNames[0] + " (0/" + hero.aiState.counterMax + ")";
      }

      TrainingHud.splitIndex = 0;
   }

   /**
    * Counts a completion for a 'G' (71) step when called for the opponent while the trainee's
    * animation is the step tag and its hitsTaken is exactly 1.
    */
   static final void tryAdvanceOnHit(Hero hero, Hero trainee) {
      if (hero.playerIndex == MenuScreen.opponentIndex && MatchState.mode == 512 && trainee.units[0].animName.equals(trainee.aiState.moveTag) && trainee.hitsTaken == 1 && trainee.aiState.moveKind == 71) {
         advanceStep();
      }
   }

   // Flags are a letter followed by a digit, '#' takes two digits
   private static void applyStageFlags(String flags) {
      // Both heroes' actionType and actionSub start at 0, so only the 'C' and 'c' flags give them
      // a sub-action.
      heroes[0].actionType = 0;
      heroes[0].actionSub = 0;
      heroes[1].actionType = 0;
      heroes[1].actionSub = 0;

      for (int i = 0; i < flags.length(); i++) {
         // The next character is read before the switch, so the string can't end on a flag letter;
         // an unknown character advances by one.
         int value = flags.charAt(i + 1) - 48;
         switch (flags.charAt(i)) {
            case '#':
               // '#' reads two digits: "#12" gives 1 * 10 + 2 = 12 hits.
               aiState.minHits = value * 10 + flags.charAt(i + 2) - 48;
               i += 2;
               break;
            case '\'':
               // The apostrophe only marks that the lesson has a closing line; the character after
               // it is skipped.
               closingText = "";
               i++;
               break;
            case 'B':
               MatchState.timeLimit = value;
               // B0 also empties the trainee's meter.
               if (value == 0) {
                  heroes[MenuScreen.activePlayer].meter = 0.0F;
               }

               i++;
               break;
            case 'C':
               heroes[MenuScreen.activePlayer].actionSub = value;
               i++;
               break;
            case 'D':
               aiState.holdTimerMax = value;
               i++;
               break;
            case 'H':
               MatchState.matchLength = value;
               i++;
               break;
            case 'P':
               BattleEngine.setMoveSet(heroes[MenuScreen.activePlayer], value);
               i++;
               break;
            case 'U':
               MenuScreen.matchPhase = value;
               i++;
               break;
            case 'Z':
               // Z5 gives 5 * 0.05 + 0.75 = 1.0, startStage's default; Z0 gives 0.75.
               TrainingHud.speedScale = value * 0.05F + 0.75F;
               i++;
               break;
            case 'c':
               heroes[MenuScreen.opponentIndex].actionSub = value;
               i++;
               break;
            default:
               break;
         }
      }
   }

   /**
    * Runs one tick of aiState.mode for aiHero. Returns true when the tick ended a mode or
    * committed to an action; modes 8 and 9 run mode 7 first and yield when it returns true. Modes
    * 0 and 5 fall through to the guard code at the end.
    */
   static final boolean updateState(int mode) {
      switch (mode) {
         case 0:
            // Mode 0 runs the command rows; the mask is cleared each tick, and queued keys supply
            // the input.
            GameEngine.buttonMasks[aiHero.playerIndex] = 0;
            // While a row waits and the hero stands, more than 20 ticks in STAND give up the wait
            // and drop the remaining rows.
            if (aiState.commandCount > 0 && aiState.waiting && aiHero.moveId == BattleEngine.STAND) {
               if (aiHero.stateTime > 20) {
                  aiState.waiting = false;
                  aiState.commandCount = 0;
                  aiState.mode = 7;
               }

               // Keeps the guard code below aimed at the current incoming attack.
               chosenTarget = BattleEngine.findTarget(aiHero, foeHero, false);
               break;
            }

            // With no rows left and the hero ready, return to mode 7.
            if (aiHero.ready && aiState.commandCount == 0) {
               aiState.mode = 7;
            }

            return false;
         case 1:
            // Mode 1 is the "wait;N" countdown, then back to running rows.
            if (--aiState.timer <= 0) {
               aiState.waiting = false;
               aiState.mode = 0;
            }

            return false;
         case 2:
            // Mode 2 walks to walkTarget; an active foe animation cancels the walk and its rows.
            if (foeSprite.animation.timeLeft > 0.0F) {
               aiState.waiting = false;
               aiState.mode = 7;
               aiState.commandCount = 0;
               return false;
            }

            // Within 5 of the target the walk ends: with walkTarget 40, distance 37 stops, 30
            // backs off and 50 walks in.
            if (aiState.distance > aiState.walkTarget - 5.0F && aiState.distance < aiState.walkTarget + 5.0F) {
               aiState.waiting = false;
               aiState.mode = 0;
               releaseButton(aiHero.forwardKey);
               releaseButton(aiHero.backKey);
               return false;
            }

            if (aiState.distance < aiState.walkTarget - 5.0F) {
               releaseButton(aiHero.forwardKey);
               pressButton(aiHero.backKey);
               return false;
            }

            pressButton(aiHero.forwardKey);
            releaseButton(aiHero.backKey);
            return false;
         case 3:
            // Mode 3 holds until the "waitfor" condition is nonzero.
            if (evaluateCondition(aiState.waitFor) != 0) {
               aiState.mode = 0;
               aiState.waiting = false;
            }

            return false;
         case 4:
            // Mode 4 holds forward for the timer set by startCommand, then, if the hero is ready
            // and above GROUND, picks a move from the air row, rangeTable column 4.
            if (aiState.timer > 0) {
               aiState.timer--;
               pressButton(aiHero.forwardKey);
               return false;
            }

            if (aiHero.ready && selfSprite.posY > BattleEngine.GROUND) {
               decideAction(rangeTable[aiHero.fighterId][4]);
            }

            releaseButton(5);
            releaseButton(6);
            aiState.mode = 7;
            aiState.timer = 0;
            return true;
         case 5:
            break;
         case 6:
            // Mode 6 keeps buttons 1 and 3 held while a live target remains and the hero isn't in
            // GUARD.
            if (!noLiveTarget() && aiHero.moveId != BattleEngine.GUARD) {
               if (chosenTarget.animation.attackHeight == 1) {
                  pressButton(1);
                  pressButton(3);
                  pressButton(aiHero.downKey);
                  return false;
               }

               pressButton(1);
               pressButton(3);
               return false;
            }

            // Once in GUARD, the reaction repeats when a roll beats the ignore weight: difficulty
            // 2 at level 0 has weight 10, so rolls above 10 keep it.
            if (aiHero.moveId == BattleEngine.GUARD && chosenTarget != null && ScriptLoader.randomRangeAlt(0, 100) > defenseWeights[aiState.level > 0 ? 1 : 0][aiState.difficulty][0]) {
               startCommand(6, "");
               return false;
            }

            releaseButton(1);
            releaseButton(3);
            releaseButton(aiHero.downKey);
            aiState.mode = 7;
            return true;
         case 7: {
            // Mode 7 is the idle decision tick.
            releaseButton(8);
            releaseButton(4);
            if (threatSprite != null && (threatSprite.owner == null || threatSprite.animation.timeLeft <= 0.0F)) {
               threatSprite = null;
            }

            // Projectile and low-attack replies need the hero ready on the ground, no standing
            // threat, and difficulty above 1 or level above 0; prepareTicks delays them.
            if (aiState.queueFlag
               && threatSprite == null
               && (aiState.difficulty > 1 || aiState.level > 0)) {
               if (aiState.prepareTicks > 0) {
                  aiState.prepareTicks--;
               } else {
                  String reply = pickSpecialAttack();
                  if (reply != null) {
                     // A one-character reply such as "6" or "5" is a mode number for startCommand;
                     // longer replies are key strings.
                     if (reply.length() == 1) {
                        startCommand(reply.charAt(0) - 48, reply.substring(1));
                     } else {
                        queueKeys(reply);
                     }

                     return false;
                  }
               }
            }

            // A live incoming attack while no target is held and the hero is ready triggers a
            // defence choice.
            SpriteState incoming = BattleEngine.findTarget(aiHero, foeHero, false);
            if (noLiveTarget() && incoming != null && aiHero.ready) {
               chosenTarget = incoming;
               // Column 3 of the range row lists follow-ups. A first entry above 0 enables them,
               // and the foe's attackHeight picks one, so the row needs an entry for every height that
               // can occur.
               boolean canFollowUp = moveTable[aiHero.fighterId][aiState.rangeIndex][3][0] > 0 && aiState.queueFlag;
               // 0 ignores, 1 guards, 2 counters; difficulty 2 at level 0 uses {10, 50, 40}: rolls
               // below 10 ignore, below 60 guard, the rest counter.
               int response = pickWeighted(defenseWeights[aiState.level > 0 ? 1 : 0][aiState.difficulty], 3);
               // A charged hero above difficulty 1 rerolls an ignore between 0 and 1.
               if (response == 0 && aiHero.charge > 0 && aiState.difficulty > 1) {
                  response = ScriptLoader.randomRangeAlt(0, 1);
               }

               // Guarding needs the hero ready on the ground; otherwise response 1 starts nothing
               // this tick.
               if (response == 1 && aiState.queueFlag) {
                  startCommand(5, "");
                  return true;
               }

               if (response == 2) {
                  // A follow-up from column 3 is tried on a roll below 2 above level 0, below 1
                  // otherwise; failing that, mode 6 reacts with buttons 1 and 3.
                  if (canFollowUp && aiState.queueFlag && ScriptLoader.randomRangeAlt(0, 3) < (aiState.level > 0 ? 2 : 1)) {
                     queueKeys(
                        aiHero.getSkillLabel(moveTable[aiHero.fighterId][aiState.rangeIndex][3][foeSprite.animation.attackHeight])
                     );
                     return true;
                  }

                  startCommand(6, "");
                  return true;
               }
            } else if (aiState.distance > 90.0F && aiState.distance < 140.0F && !foeHero.decided && aiState.queueFlag) {
               foeHero.decided = true;
               if (ScriptLoader.randomRangeAlt(0, 6) < 3) {
                  startCommand(4, "");
                  return true;
               }
            } else {
               // In melee with the foe hittable, a roll may queue forward or back with D in hold
               // syntax.
               if (aiState.inMeleeRange && aiState.queueFlag && aiState.canHit && ScriptLoader.randomRangeAlt(0, 2) == 0) {
                  queueKeys(ScriptLoader.randomRangeAlt(0, 1) == 0 ? "6+D+D-6-" : "4+D+D-4-");
                  return true;
               }

               // Otherwise a move for the current range row is chosen once prepareTicks, counted
               // down only on ready ground ticks, reaches 0.
               if (!foeHero.decided && aiState.canHit && selfSprite.posY == BattleEngine.GROUND) {
                  if (aiState.prepareTicks > 0) {
                     if (aiState.queueFlag) {
                        aiState.prepareTicks--;
                     }
                  } else {
                     decideAction(aiState.rangeIndex);
                  }
               }
            }

            // A command above changed the mode, so the idle timer is left alone.
            if (aiState.mode != 7) {
               return false;
            }

            // The idle timer counts down with buttons 5 and 6 released; at 0 mode 9 or 8 starts,
            // idleModes holding 9 once and 8 twice.
            if (aiState.timer > 0) {
               aiState.timer--;
               releaseButton(5);
               releaseButton(6);
               return false;
            }

            startCommand(idleModes[ScriptLoader.randomRangeAlt(0, 2)], "");
            return true;
         }
         case 8:
            // Mode 8 walks forward; mode 7's reactions run first and end this tick when one is
            // taken.
            if (updateState(7)) {
               return false;
            }

            // A positive foe hitState ends the walk at once.
            if (foeHero.hitState > 0) {
               aiState.mode = 7;
               return false;
            }

            // Forward is held until the timer runs out or the gap is 40 or less, then mode 7
            // starts with a new idle timer.
            if (aiState.timer > 0 && aiState.distance > 40.0F) {
               aiState.timer--;
               pressButton(aiHero.forwardKey);
               releaseButton(aiHero.backKey);
               return false;
            }

            aiState.mode = 7;
            aiState.timer = ScriptLoader.randomRangeAlt(120 - aiState.difficulty * 20, 160 - aiState.difficulty * 20);
            return false;
         case 9:
            if (updateState(7)) {
               return false;
            }

            // Mode 9 queues "66" each ready ground tick while more than 50 apart, then returns to
            // mode 7 with a short 1..10 tick timer.
            if (aiState.timer > 0 && aiState.distance > 50.0F) {
               aiState.timer--;
               if (aiState.queueFlag) {
                  queueKeys("66");
               }

               return false;
            }

            aiState.mode = 7;
            aiState.timer = ScriptLoader.randomRangeAlt(1, 10);
            releaseButton(5);
            releaseButton(6);
            return false;
         default:
            return false;
      }

      // Modes 0 and 5 guard against the chosen target
      if (noLiveTarget()) {
         // Once the target is gone the guard ends and mode 7 resumes.
         releaseButton(aiHero.backKey);
         releaseButton(aiHero.downKey);
         aiState.mode = 7;
         return true;
      }

      // Height 1 adds down to back; other heights release down.
      if (chosenTarget.animation.attackHeight == 1) {
         pressButton(aiHero.backKey);
         pressButton(aiHero.downKey);
      } else {
         pressButton(aiHero.backKey);
         releaseButton(aiHero.downKey);
      }

      return false;
   }

   /**
    * Picks a wake-up for an AI hero whose actionType is 1, 6 or 7. For 6 and 7, while hitState is
    * negative or the hero is in GUARD, RISE or move 59, it returns a matching move label's index,
    * else 15, or 18 for a plain C; otherwise 0. Type 1 may queue keys through queueKeys, which
    * writes to aiHero's queue, and returns 0.
    */
   static final int pickRecoveryMove(Hero hero) {
      int variant = 2;
      int minDifficulty = 1;
      int result = 0;
      String chosen = null;
      if (hero.isAi && (hero.actionType == 1 || hero.actionType == 6 || hero.actionType == 7)) {
         if (hero.actionType >= 6) {
            if (hero.hitState < 0 || hero.moveId == BattleEngine.GUARD || hero.moveId == BattleEngine.RISE || hero.moveId == 59) {
               String keys;
               if (hero.actionType == 7) {
                  keys = pickMoveLabel(hero, hero.aiState.rangeIndex, 2);
                  // Type 7 cycles five patterns by patternIndex: pattern 0 keeps a column-2 move
                  // from pickMoveLabel when its keys contain D, patterns 0 and 1 otherwise use
                  // "D", and patterns 2..4 use counterMoves entries 0..2.
                  int pattern = hero.aiState.patternIndex % 5;
                  if (keys == null || keys.length() == 0 || !keys.contains("D") || pattern != 0) {
                     if (pattern < 2) {
                        keys = "D";
                     } else {
                        keys = counterMoves[hero.fighterId][pattern - 2];
                     }
                  }

                  // A plain "C" returns 18 with no keys; anything else returns 15 unless a label
                  // matches below.
                  if (keys.equals("C")) {
                     keys = "";
                     result = 18;
                  } else {
                     result = 15;
                  }
               } else {
                  // Type 6 cycles through the three counterMoves entries.
                  keys = counterMoves[hero.fighterId][hero.aiState.patternIndex % 3];
                  result = 15;
               }

               // Advances the cycle so the next wake-up takes the next pattern.
               hero.aiState.patternIndex++;
               BattleEngine.faceOpponent(hero, BattleEngine.heroes[hero.playerIndex ^ 1]);
               if (keys.length() > 1) {
                  // variant is 2 by default and 1 when an 'A' appears past the first character; it
                  // goes into params[5] of the matched move.
                  if (keys.indexOf(65, 0) > 0) {
                     variant = 1;
                  }

                  // Labels may write the strength as 'E', so "26A" also matches a label reading
                  // "26E".
                  String anyStrength = keys.replace('A', 'E').replace('B', 'E');

                  for (int i = 0; i < hero.moveLabelCount; i++) {
                     Label label = hero.moveLabels[i];
                     // Only labels with neither hasBang nor hasHash qualify, compared by their
                     // controlMode 1 text.
                     if (!label.hasBang && !label.hasHash && (label.getText(1).equals(anyStrength) || label.getText(1).equals(keys))) {
                        hero.units[0].params[5] = variant;
                        // Moves 28..31 match only when equipped through slotOffsets; other indices
                        // match directly.
                        if (label.index < 28 || label.index > 31) {
                           return label.index;
                        }

                        if (label.index == hero.slotOffsets[0] + 28 || label.index == hero.slotOffsets[1] + 28) {
                           return label.index;
                        }
                     }
                  }
               }
            }
         } else if (hero.aiState.waiting && hero.hitState > 0) {
            hero.aiState.waiting = false;
            hero.ready = true;
         } else if (hero.aiState.difficulty > 1 && (hero.hitState < 0 || (hero.moveId == BattleEngine.GUARD || hero.moveId == BattleEngine.RISE) && hero.aiState.difficulty > 2)) {
            // Above level 0 a column-2 move containing D is tried first.
            if (hero.aiState.level > 0) {
               chosen = pickMoveLabel(hero, hero.aiState.rangeIndex, 2);
               if (chosen != null && chosen.length() > 0 && chosen.contains("D")) {
                  queueKeys(chosen);
               } else {
                  chosen = null;
               }
            }

            // With no wins left in mode 1041 the bar is 2 or 3; otherwise it is 1, which every
            // hero here already passes since the branch needs difficulty above 1.
            int threshold = MatchState.mode == 1041 && MatchState.matchStats.winsLeft == 0
               ? ScriptLoader.randomRangeAlt(0, 1) + 2
               : minDifficulty;
            // Falls back to a random counterMoves entry within 100 apart, on a roll below 65 or
            // always above difficulty 3.
            if (chosen == null
               && (ScriptLoader.randomRangeAlt(0, 99) < 65 || hero.aiState.difficulty > 3)
               && hero.aiState.distance < 100.0F
               && (hero.aiState.level > 0 || hero.aiState.difficulty > threshold)) {
               queueKeys(counterMoves[hero.fighterId][ScriptLoader.randomRangeAlt(0, 2)]);
            }
         }
      }

      return result;
   }

   /**
    * Returns "6" or "5" on a coin flip; mode 7 turns these into startCommand modes.
    */
   private static String pickRandomText(int first, int second) {
      return String.valueOf(ScriptLoader.randomRangeAlt(0, 100) >= 50 ? first : second);
   }

   /**
    * Counts a completion for a '*' (42) or '-' (45) step, or a '1' (49) step with nonzero contact
    * flags, when called for the opponent whose contact sprite's animation is the step tag while
    * the trainee has taken at most one hit.
    */
   static final void checkCounter(Hero hero, Hero trainee) {
      if (hero.playerIndex == MenuScreen.opponentIndex && MatchState.mode == 512 && hero.contact.sprite != null && hero.contact.sprite.animName.equals(trainee.aiState.moveTag) && trainee.hitsTaken <= 1
         && (trainee.aiState.moveKind == 42 || trainee.aiState.moveKind == 45 || trainee.aiState.moveKind == 49 && hero.contact.flags != 0)) {
         advanceStep();
      }
   }

   /**
    * Pops rows from the front of aiState.commandTable and starts them, running on past rows that
    * finish at once ("if", "g" alternatives, keys followed by a wait). Returns true when it
    * started a command or one is still waiting, false when there were no rows or they ran out or
    * were dropped.
    */
   static final boolean runAiScript() {
      boolean busy = false;
      if (aiState.commandCount != 0) {
         // A waiting command holds the queue; modes 0 to 3 clear waiting.
         if (!aiState.waiting) {
            String[] command = new String[16];
            aiState.mode = 0;

            while (aiState.commandCount > 0) {
               int partCount;
               // Copies row 0 up to the "" terminator runCommands wrote.
               for (partCount = 0; aiState.commandTable[0][partCount].length() > 0; partCount++) {
                  command[partCount] = aiState.commandTable[0][partCount];
               }

               // Shifts the other rows up by one to drop row 0.
               for (int row = 0; row < aiState.commandCount - 1; row++) {
                  for (int column = 0; column < 16; column++) {
                     aiState.commandTable[row][column] = aiState.commandTable[row + 1][column];
                  }
               }

               aiState.commandCount--;
               // "wait;N" counts N ticks in mode 1; a third part is looked up with
               // findCommandIndex and that button pressed.
               if (command[0].equals("wait")) {
                  aiState.mode = 1;
                  aiState.timer = evaluateCondition(command[1]);
                  aiState.waiting = true;
                  if (command[2].length() > 0) {
                     pressButton(BattleEngine.findCommandIndex(aiHero, command[2]));
                  }

                  return true;
               }

               // "waitfor;cond" stays in mode 3 until the condition holds.
               if (command[0].equals("waitfor")) {
                  aiState.mode = 3;
                  aiState.waitFor = command[1];
                  aiState.waiting = true;
                  return true;
               }

               if (!command[0].equals("act")) {
                  // "walk;N" moves to distance N in mode 2; N may be any form evaluateCondition
                  // accepts.
                  if (command[0].equals("walk")) {
                     aiState.mode = 2;
                     aiState.walkTarget = evaluateCondition(command[1]);
                     aiState.waiting = true;
                     return true;
                  }

                  // A failed "if" drops every remaining row; a passing one moves on to the next
                  // row at once.
                  if (command[0].equals("if")) {
                     if (evaluateCondition(command[1]) == 0) {
                        break;
                     }
                     continue;
                  }

                  // A plain entry lists alternatives; "gN" runs line N of the fighter's scripts
                  partCount--;
                  // A plain row lists alternatives and one is taken at random: "26B;26D;22A" picks
                  // one of its three.
                  String choice = command[ScriptLoader.randomRangeAlt(0, partCount)];
                  // "gN" appends the rows of fighterScripts row N-1 (none for player 0) and the
                  // loop carries on with them.
                  if (choice.charAt(0) == 'g') {
                     int group = Integer.parseInt(choice.substring(1));
                     runCommands(fighterScripts[aiHero.fighterId][group - 1], aiHero, group);
                     continue;
                  }

                  queueKeys(choice);
                  // Keys followed by a wait row start that wait in the same tick.
                  if (aiState.commandCount != 0 && (aiState.commandTable[0][0].equals("waitfor") || aiState.commandTable[0][0].equals("wait"))) {
                     continue;
                  }

                  return true;
               }

               // An act runs only with the hero ready on the ground; otherwise the loop breaks and
               // every row is dropped.
               if (aiHero.ready && aiHero.units[0].posY == BattleEngine.GROUND) {
                  int act = findIndex(command[1], actNames, actNames.length);
                  if (act < 0) {
                     ScriptLoader.logScriptError("AI invalid act name:" + command[1]);
                  } else if (act >= 16 && act <= 22) {
                     queueKeys(actSequences[act - 16]);
                     aiState.waiting = true;
                  }

                  return true;
               }

               break;
            }

            // Reached when the rows run out or are dropped.
            aiState.mode = 7;
            aiState.commandCount = 0;
            aiState.waiting = false;
            return busy;
         }

         busy = true;
      }

      return busy;
   }

   /**
    * Chooses an attack from range row range and queues it for aiHero, returning whether something
    * was committed. Column 3 means no attack and returns false at once.
    */
   static final boolean decideAction(int range) {
      int column;
      // Above level 1 the column is always 2; otherwise attackWeights decide, and at level 0,
      // difficulty 0, rolls of 70 and up give column 3.
      if (aiState.level > 1) {
         column = 2;
      } else {
         column = pickWeighted(attackWeights[aiState.level > 0 ? 1 : 0][aiState.difficulty], 4);
      }

      if (column != 3) {
         boolean found = false;
         int move = 0;

         while (!found) {
            // Close or in melee, a roll may run a random fighter script row instead.
            if ((aiState.tooClose || aiState.inMeleeRange) && ScriptLoader.randomRangeAlt(0, 2) == 0) {
               String line;
               do {
                  // Rerolls until the row is neither an "if" row nor the "" end.
                  line = fighterScripts[aiHero.fighterId][ScriptLoader.randomRangeAlt(
                     0,
                     countOf(fighterScripts[aiHero.fighterId]) - 1
                  )];
               } while (line.startsWith("if") || line.length() <= 0);

               runCommands(line, null, 0);
               return true;
            }

            int moveCount = lengthOf(moveTable[aiHero.fighterId][range][column]);
            // A random entry of the row, drawn again each time round the loop.
            move = moveTable[aiHero.fighterId][range][column][ScriptLoader.randomRangeAlt(0, moveCount - 1)];
            // As in pickMoveLabel, a negative entry is expanded only for a ready hero.
            if (move >= 0 || !aiHero.ready) {
               Label label = null;
               for (int i = 0; i < aiHero.moveLabelCount; i++) {
                  if (aiHero.moveLabels[i].index == move) {
                     label = aiHero.moveLabels[i];
                     break;
                  }
               }

               // Power moves 28..32 map to the equipped move of the level zoneHits selects, 28..29
               // below 2 and 30..31 at 2; powerMove keeps the equipped index when the row lists
               // it, else -1. With slotOffsets[0] 1 and zoneHits 0, a pick of 28 becomes 29 if the
               // row lists 29.
               if (move >= 28 && move <= 32) {
                  int powerMove = aiHero.slotOffsets[0] + 28;
                  check: {
                     if (move < 32) {
                        if (move >= 28 && move <= 29 && aiHero.aiState.zoneHits < 2) {
                           if (move != powerMove) {
                              for (int i = 0; i < moveCount; i++) {
                                 if (moveTable[aiHero.fighterId][range][column][i] == powerMove) {
                                    break check;
                                 }
                              }

                              powerMove = -1;
                           } else {
                              powerMove = move;
                           }
                        } else if (move < 30 || move > 31 || aiHero.aiState.zoneHits != 2) {
                           powerMove = -1;
                        } else {
                           powerMove = aiHero.slotOffsets[1] + 28;
                           if (move != powerMove) {
                              for (int i = 0; i < moveCount; i++) {
                                 if (moveTable[aiHero.fighterId][range][column][i] == powerMove) {
                                    break check;
                                 }
                              }

                              powerMove = -1;
                           } else {
                              powerMove = move;
                           }
                        }
                     } else {
                        // 32 needs no slot mapping.
                        powerMove = move;
                     }
                  }

                  // The air and ground test uses the label of the entry originally picked.
                  if (powerMove >= 28
                     && powerMove <= 32
                     && (aiHero.units[0].posY < 20.0F && !label.hasHash || aiHero.units[0].posY >= 20.0F && (label.hasBang || label.hasHash))) {
                     // Level is 0 for 28..29, 1 for 30..31 and 2 for 32. They need meterLevel1,
                     // meterLevel2 and hasFullMeter respectively. zoneHits is rolled again after a power
                     // move is accepted.
                     int level = (powerMove - 28) / 2;
                     if (level == 0 && aiHero.meter >= aiHero.meterLevel1 || level == 1 && aiHero.meter >= aiHero.meterLevel2 || level == 2 && hasFullMeter(aiHero)) {
                        aiHero.aiState.zoneHits = ScriptLoader.randomRangeAlt(0, 2);
                        found = true;
                     }
                  }

                  // On failure a new column is drawn from the level-0 weights until it isn't 3,
                  // and the loop picks again.
                  if (!found) {
                     do {
                        column = pickWeighted(attackWeights[0][aiState.difficulty], 4);
                     } while (column == 3);
                  }

                  // With found set the loop ends and move holds the equipped power move.
                  move = powerMove;
                  continue;
               }

               // Meter moves need repeatCounter at 0 or below and 24 meter; a ready hero then gets
               // 1..4 and takes the move. Each label move queued at the end lowers it by one, so 3
               // leaves 2 and two more label moves pass before the next meter move.
               if (label != null && label.usesMeter) {
                  if (aiState.repeatCounter <= 0 && aiHero.meter >= 24.0F) {
                     aiState.repeatCounter = aiHero.ready ? ScriptLoader.randomRangeAlt(1, 4) : -1;
                     found = aiHero.ready;
                  }

                  continue;
               }

               // Entry 0 is never taken; any positive index is.
               if (move > 0) {
                  found = true;
               }

               continue;
            }

            // A ready hero's negative entry runs specialScripts[-move - 1]: plain keys are queued,
            // a '|' script is parsed, and a failed "if" sends the loop round again.
            String special = specialScripts[-move - 1];
            if (special.indexOf("|") < 0) {
               queueKeys(special);
               return true;
            }

            if (runCommands(special, null, 0)) {
               return true;
            }
         }

         // Committing marks the foe as decided, which holds off mode 7's approach and move checks.
         foeHero.decided = true;
         // Since ready must be false for the first test, this returns early only for a hero that
         // isn't ready and has landed <= 0, drew column 0, or has bit 8 of hitState set.
         if (!aiHero.ready && (aiHero.ready || aiHero.landed <= 0 || column == 0 || (aiHero.hitState & 8) != 0)) {
            return found;
         }

         // Column 1 also sets the variant in params[5] to 1 or 2.
         if (column == 1) {
            selfSprite.params[5] = ScriptLoader.randomRangeAlt(1, 2);
         }

         // Moves 16..27 are plain button strings from actSequences, queued only when ready.
         if (move >= 16 && move <= 27) {
            if (aiHero.ready) {
               queueKeys(actSequences[move - 16]);
            }

            return true;
         }

         // Move 7 is queued only beyond 120 apart at level 0 or 200 at level 1, and never at level
         // 2.
         if (move == 7) {
            if (aiState.level == 0 && aiState.distance > 120.0F || aiState.level == 1 && aiState.distance > 200.0F) {
               queueKeys("D+C+C-D-");
            }

            return true;
         }

         // Anything else is queued as the move's input text.
         queueKeys(aiHero.getSkillLabel(move));
         aiState.repeatCounter--;
         return true;
      }

      return false;
   }

   /**
    * Per-tick input for one hero. A demo opponent gets canned input; a hero with controllerType 1
    * plays its word script, then its key queue, and with an empty queue runs the sensing, reflexes
    * and decision modes.
    */
   static final void updateAi(Hero self, Hero foe) {
      selfSprite = self.units[0];
      foeSprite = foe.units[0];
      GameState.aiHero = self;
      GameState.foeHero = foe;
      aiState = self.aiState;
      // During a demo, the hero other than the active player is driven here and nothing else runs
      // for it.
      if (MenuScreen.demoTimer > 0 && self.playerIndex != MenuScreen.activePlayer) {
         GameEngine.buttonMasks[self.playerIndex] = 0;
         // A running breakTimer takes priority over the demo input style.
         if (self.breakTimer > 0.0F) {
            pressButton(4);
         } else {
            switch (MenuScreen.demoSettings.inputStyle) {
               case 1:
                  pressButton(self.downKey);
                  break;
               case 2:
                  pressButton(self.upKey);
                  break;
               case 3:
                  if ((self.statusBits & 0x1f) == 25) {
                     pressButton(2);
                  }
                  break;
               default:
                  break;
            }

            // From 101 the demo timer counts up by deltaTime; at 180 the demo ends and restarts at
            // 0 when looping, or at 99 otherwise.
            if (MenuScreen.demoTimer >= 101 && !GameEngine.paused) {
               MenuScreen.demoTimer += deltaTime;
               if (MenuScreen.demoTimer >= 180) {
                  MenuScreen.demoTimer = !MenuScreen.demoLoop ? 99 : 0;
                  BattleEngine.finishDemo(true);
               }
            }
         }
      } else if (self.controllerType == 1) {
         if (aiState.scriptLen > 0) {
            // Script and queue both wait while delayFrames counts down; most key words set it to 1
            // so a press lasts a frame before the next word.
            if (aiState.delayFrames > 0) {
               aiState.delayFrames--;
               return;
            }

            // By default the next word is read only once the key queue is empty and the hero is
            // ready; the wait modes below can override this.
            boolean advance = aiState.queue == null && self.ready;
            // phase, set by the 'H' word, adds a standing reflex each tick.
            switch (aiState.phase) {
               case 1:
                  if (self.guardTimer > 0.0F) {
                     pressButton(4);
                  }
                  break;
               case 2:
                  if (self.breakTimer > 0.0F) {
                     pressButton(4);
                  }
                  break;
               case 3:
                  if (self.moveId == BattleEngine.LAUNCHED && self.hitState < 0 && !self.grounded && self.controllerType == 1 && self.contact.sprite.hitCount == 0 && self.aiState.queue == null) {
                     pressButton(1);
                     pressButton(2);
                     pressButton(4);
                     pressButton(self.backKey);
                     self.aiState.heldKey = 0;
                     self.aiState.waitDelay = 0;
                  }
                  break;
               case 4:
                  if (self.moveId != BattleEngine.LYING && self.moveId != BattleEngine.GUARD && selfSprite.animation.timeLeft == 0.0F && selfSprite.posY == BattleEngine.GROUND && self.stateTime > 10
                     && self.meter >= 24.0F && self.hitState > 0 && self.restTimer == 0 && foe.moveId != BattleEngine.THROW) {
                     // With only one of buttons 1 and 2 down, both are released this tick so the
                     // pair can be pressed together on a later one.
                     if ((GameEngine.buttonMasks[self.playerIndex] & 3) != 0 && (GameEngine.buttonMasks[self.playerIndex] & 3) != 3) {
                        GameEngine.buttonMasks[self.playerIndex] &= ~3;
                        break;
                     }

                     pressButton(1);
                     pressButton(2);
                  }
                  break;
               default:
                  break;
            }

            // Words act on target, which the '0' and '1' words switch.
            Hero target = self;
            // A positive waitMode counts frames in which the sprite isn't frozen; "A.10" presses A
            // and then waits 10 such frames.
            if (aiState.waitMode > 0) {
               if (selfSprite.freezeTime == 0.0F) {
                  aiState.waitMode--;
               }

               advance = aiState.waitMode == 0;
            } else if (aiState.waitMode == -1) {
               if (self.landed > 0 && self.units[0].animation.hitPhase == 1) {
                  aiState.waitMode = 0;
                  advance = true;
               } else {
                  advance = false;
               }
            } else if (aiState.waitMode == -2) {
               if (self.escapeTimer > 0.0F) {
                  pressButton(1);
                  pressButton(2);
                  GameEngine.lastButtonMasks[self.playerIndex] = 0;
                  aiState.waitMode = 0;
               }

               advance = false;
            } else if (aiState.waitMode == -3) {
               if (self.moveId == BattleEngine.STAND && advance) {
                  aiState.waitMode = 0;
               } else {
                  advance = false;
               }
            } else if (aiState.waitMode == -11) {
               if (foeSprite.animation.hitPhase == 2) {
                  aiState.waitMode = 0;
                  advance = true;
               } else if (aiState.phase != 5) {
                  SpriteState incoming = BattleEngine.findTarget(self, foe, false);
                  if (incoming != null) {
                     if (incoming.animation.attackHeight == 1) {
                        pressButton(self.downKey);
                     }

                     pressButton(incoming.facing < 0 ? 5 : 6);
                  }

                  advance = false;
               } else {
                  advance = false;
               }
            } else if (aiState.waitMode == -12) {
               if (foe.moveId == BattleEngine.JUMP && foeSprite.velocityY > 0.0F && Math.abs(foeSprite.velocityY) < 6.0F && Math.abs(selfSprite.posX - foeSprite.posX) < 130.0F) {
                  aiState.waitMode = 0;
                  advance = true;
               } else {
                  advance = false;
               }
            } else if (aiState.waitMode == -4) {
               if (aiState.waitValue < 0) {
                  advance = Math.abs(self.units[0].posX - foe.units[0].posX) > -aiState.waitValue;
                  if (!advance && self.ready) {
                     pressButton(self.backKey);
                  } else {
                     resetSlot(self.playerIndex);
                  }
               } else if (aiState.waitValue > 0) {
                  advance = Math.abs(self.units[0].posX - foe.units[0].posX) < aiState.waitValue;
                  if (!advance && self.ready) {
                     pressButton(self.forwardKey);
                  } else {
                     resetSlot(self.playerIndex);
                  }
               }
            }

            // One word per tick; only '0' and '1' loop straight on to the next word.
            while (advance) {
               // Each word starts with the target's masks and all 32 move flags cleared.
               GameEngine.buttonMasks[target.playerIndex] = 0;
               GameEngine.lastButtonMasks[target.playerIndex] = 0;

               for (int flag = 0; flag < 32; flag++) {
                  target.moveFlags[flag] = false;
               }

               // Past the last word the script ends and the keys are released.
               if (self.aiState.scriptPos >= self.aiState.scriptLen) {
                  self.aiState.scriptLen = 0;
                  self.aiState.holding = false;
                  resetSlot(self.playerIndex);
                  break;
               }

               String command = self.aiState.script[self.aiState.scriptPos++];
               // The wait marks are checked in a fixed order, '.' first, so one word sets one
               // wait.
               if (command.contains(".")) {
                  aiState.waitMode = Integer.parseInt(command.substring(command.indexOf(46, 0) + 1));
               } else if (command.contains(",")) {
                  aiState.waitMode = -1;
               } else if (command.contains("*")) {
                  aiState.waitMode = -2;
               } else if (command.contains("_")) {
                  aiState.waitMode = -3;
               } else if (command.contains("?")) {
                  // If already closer than the value, waitValue turns negative: "?100" at a gap of
                  // 60 gives -100, and the hero backs off until the gap exceeds 100.
                  aiState.waitMode = -4;
                  aiState.waitValue = Integer.parseInt(command.substring(command.indexOf(63, 0) + 1));
                  if (Math.abs(target.units[0].posX - foe.units[0].posX) < aiState.waitValue) {
                     aiState.waitValue = -aiState.waitValue;
                  }
               } else if (command.contains("%")) {
                  aiState.waitMode = -11;
               } else if (command.contains("'")) {
                  aiState.waitMode = -12;
               } else {
                  aiState.waitMode = 0;
               }

               // '+' and '-' in a word set or clear aiState.holding.
               if (command.contains("+")) {
                  aiState.holding = true;
               }

               if (command.contains("-")) {
                  aiState.holding = false;
               }

               // '0' and '1' choose which hero the following words drive, repoint aiHero and
               // aiState, and read the next word in the same tick.
               switch (command.charAt(0)) {
                  case '0':
                     target = heroes[0];
                     GameState.aiHero = target;
                     aiState = target.aiState;
                     advance = true;
                     continue;
                  case '1':
                     target = heroes[1];
                     GameState.aiHero = target;
                     aiState = target.aiState;
                     advance = true;
                     continue;
                  // Digits 2..9 are numpad directions built from the target's back, forward, up
                  // and down keys; '3' is back plus down.
                  case '2':
                     pressButton(target.downKey);
                     aiState.delayFrames = 1;
                     break;
                  case '3':
                     pressButton(target.backKey);
                     pressButton(target.downKey);
                     aiState.delayFrames = 1;
                     break;
                  case '4':
                     pressButton(target.backKey);
                     aiState.delayFrames = 1;
                     break;
                  case '5':
                     resetSlot(target.playerIndex);
                     aiState.delayFrames = 1;
                     break;
                  case '6':
                     pressButton(target.forwardKey);
                     aiState.delayFrames = 1;
                     break;
                  case '7':
                     pressButton(target.backKey);
                     pressButton(target.upKey);
                     aiState.delayFrames = 1;
                     break;
                  case '8':
                     pressButton(target.upKey);
                     aiState.delayFrames = 1;
                     break;
                  case '9':
                     pressButton(target.forwardKey);
                     pressButton(target.upKey);
                     aiState.delayFrames = 1;
                     break;
                  // '<' and '>' queue "44" or "66" for playback instead of pressing.
                  case '<':
                     queueKeys("44");
                     break;
                  case '>':
                     queueKeys("66");
                     break;
                  // A..D press buttons 1..4, E presses 1 and 2, F presses 3 and 4.
                  case 'A':
                     pressButton(1);
                     aiState.delayFrames = 1;
                     break;
                  case 'B':
                     pressButton(2);
                     aiState.delayFrames = 1;
                     break;
                  case 'C':
                     pressButton(3);
                     aiState.delayFrames = 1;
                     break;
                  case 'D':
                     pressButton(4);
                     aiState.delayFrames = 1;
                     break;
                  case 'E':
                     pressButton(1);
                     pressButton(2);
                     aiState.delayFrames = 1;
                     break;
                  case 'F':
                     pressButton(3);
                     pressButton(4);
                     aiState.delayFrames = 1;
                     break;
                  // 'H' plus a digit sets phase; H0 ends the script and puts the lesson of
                  // updateAi's foe back at step 0.
                  case 'H':
                     aiState.phase = command.charAt(1) - 48;
                     if (aiState.phase == 0) {
                        aiState.scriptLen = 0;
                        resetSlot(target.playerIndex);
                        resetStepState(foe);
                        replayMode = false;
                     }
                     break;
                  // 'P' plus a digit N selects move 27 + N, so P1 is 28 and P5 is 32; in replay
                  // mode with holdTimerMax set it is queued as keys, otherwise entered through
                  // changeState.
                  case 'P':
                  case 'p':
                     if (replayMode && aiState.holdTimerMax > 0) {
                        queueKeys(target.getSkillLabel(command.charAt(1) + 28 - 49));
                     } else {
                        BattleEngine.changeState(target, command.charAt(1) + 28 - 49, true);
                     }
                     break;
                  // 'S' plus N selects move 32 + N, so S1 is 33; an 'E' in its text becomes 'A'
                  // for lowercase s and 'B' for uppercase.
                  case 'S':
                  case 's':
                     queueKeys(
                        target.getSkillLabel(command.charAt(1) + 33 - 49)
                           .replace('E', command.charAt(0) == 's' ? 'A' : 'B')
                     );
                     break;
                  // V and W set the forward move flag and press button 3 or 1 in the same frame.
                  case 'V':
                  case 'v':
                     target.moveFlags[target.forwardKey] = true;
                     pressButton(3);
                     aiState.delayFrames = 1;
                     break;
                  case 'W':
                  case 'w':
                     target.moveFlags[target.forwardKey] = true;
                     pressButton(1);
                     aiState.delayFrames = 1;
                     break;
                  // Z0..Z3 set the meter to 0 or one of the three level thresholds.
                  case 'Z':
                     switch (command.charAt(1)) {
                        case '0':
                           target.meter = 0.0F;
                           break;
                        case '1':
                           target.meter = target.meterLevel1;
                           break;
                        case '2':
                           target.meter = target.meterLevel2;
                           break;
                        case '3':
                           target.meter = target.meterLevel3;
                           break;
                        default:
                           break;
                     }
                     break;
                  // '^' restarts the script at its first word.
                  case '^':
                     aiState.scriptPos = 0;
                     break;
                  // Lowercase a..d press down together with buttons 1..4.
                  case 'a':
                     pressButton(target.downKey);
                     pressButton(1);
                     aiState.delayFrames = 1;
                     break;
                  case 'b':
                     pressButton(target.downKey);
                     pressButton(2);
                     aiState.delayFrames = 1;
                     break;
                  case 'c':
                     pressButton(target.downKey);
                     pressButton(3);
                     aiState.delayFrames = 1;
                     break;
                  case 'd':
                     pressButton(target.downKey);
                     pressButton(4);
                     aiState.delayFrames = 1;
                     break;
                  default:
                     break;
               }

               advance = false;
            }

            // With nothing queued the scripted hero stops here, so the free AI never runs for it
            // while a script is loaded.
            if (aiState.queue == null) {
               return;
            }

            // Playback continues for the hero the script last selected, whose aiState is already
            // current.
            self = target;
         }

         // Key queue playback, one input per tick.
         if (aiState.queue != null) {
            // A key tapped without hold syntax stays down for holdTimerMax more ticks and is then
            // released.
            if (aiState.heldKey > 0) {
               if (aiState.holdTicks > 0) {
                  aiState.holdTicks--;
               } else {
                  releaseButton(aiState.heldKey);
                  aiState.heldKey = 0;
               }
            } else if (aiState.waitDelay > 0) {
               if (self.units[0].freezeTime <= 0.0F) {
                  aiState.waitDelay--;
               }

               GameEngine.buttonMasks[self.playerIndex] = 0;
            } else {
               if (aiState.queue.length() != 0) {
                  char ch = aiState.queue.charAt(0);
                  int next = 1;

                  // Spaces only separate groups and are skipped.
                  while (ch == ' ') {
                     ch = aiState.queue.charAt(next);
                     next++;
                  }

                  // "#N " sets a delay of N frames before the next input
                  if (ch == '#') {
                     int end;
                     for (end = next; aiState.queue.charAt(end) != ' '; end++) {
                     }

                     // The tick that reads "#N " counts as one, so N - 1 remain: in "8 #12 26A",
                     // after 8 is released the wait takes 11 more ticks before 26A.
                     aiState.waitDelay = Integer.parseInt(aiState.queue.substring(next, end)) - 1;
                     aiState.queue = aiState.queue.substring(end + 1);
                     return;
                  }

                  aiState.queue = aiState.queue.substring(next);
                  // Each character maps to a button through findDirectionIndex for this hero.
                  int button = BattleEngine.findDirectionIndex(self, ch);
                  // In hold syntax the sign after each key presses ('+') or releases ('-') it, so
                  // "6+D+D-6-" takes four ticks: forward down, D down, D up, forward up.
                  if (aiState.holdFlag) {
                     if (aiState.queue == null) {
                        releaseButton(button);
                        return;
                     }

                     if (aiState.queue.charAt(0) == '+') {
                        pressButton(button);
                     } else {
                        releaseButton(button);
                     }

                     aiState.queue = aiState.queue.substring(1);
                     if (aiState.queue.length() == 0) {
                        aiState.queue = null;
                     }

                     return;
                  }

                  // Without hold syntax the key is tapped: pressed now and released after
                  // holdTimerMax ticks, or on the next tick when that is 0.
                  pressButton(button);
                  aiState.heldKey = button;
                  aiState.holdTicks = aiState.holdTimerMax;
                  return;
               }

               // An empty queue ends playback and lets go of the last key.
               aiState.queue = null;
               releaseButton(aiState.heldKey);
            }
         } else {
            // The mode 32 AI and the training opponent first run their sub-action and actionType
            // handling; other non-AI heroes stop here, and other AI heroes go straight to sensing.
            if (self.isAi && MatchState.mode == 32 || MatchState.mode == 512 && self.playerIndex == MenuScreen.opponentIndex) {
               // actionSub 2 evades every tick; actionSub 1 only while evadeTime lasts, using it
               // up while the foe is ready and not in move 59.
               switch (self.actionSub) {
                  case 1:
                  case 2: {
                     if (!(self.evadeTime > 0.0F) && self.actionSub != 2) {
                        break;
                     }

                     for (int key = 0; key <= 8; key++) {
                        releaseButton(key);
                     }

                     if (self.actionSub == 1 && foe.ready && foe.moveId != 59) {
                        self.evadeTime -= deltaTime;
                     }

                     SpriteState incoming = BattleEngine.findTarget(self, foe, false);
                     if (incoming != null) {
                        if (incoming.animation.attackHeight == 1) {
                           pressButton(self.downKey);
                        }

                        pressButton(incoming.facing < 0 ? 5 : 6);
                     }
                     break;
                  }
                  default:
                     break;
               }

               // The training opponent does nothing beyond the evasion.
               if (MatchState.mode == 512) {
                  return;
               }

               // Only actionType 1 and unlisted values go on to the full AI; 4 and 5 hold up or
               // down, and the rest stop, type 7 pressing 1 and 3 while comboHits is positive.
               switch (self.actionType) {
                  case 0:
                  case 6:
                  case 7:
                     if (MatchState.mode == 512 && self.playerIndex != MenuScreen.activePlayer) {
                        GameEngine.buttonMasks[self.playerIndex] = 0;
                     }

                     if (self.actionType == 7 && self.comboHits > 0) {
                        pressButton(1);
                        pressButton(3);
                     }
                     return;
                  case 2:
                  case 3:
                     return;
                  case 4:
                     for (int key = 0; key < 8; key++) {
                        releaseButton(key);
                     }

                     pressButton(self.upKey);
                     return;
                  case 5:
                     for (int key = 0; key < 8; key++) {
                        releaseButton(key);
                     }

                     pressButton(self.downKey);
                     return;
                  default:
                     break;
               }
            } else if (!self.isAi) {
               return;
            }

            // Sensing for this tick; every decision below reads these fields.
            aiState.distance = Math.abs(selfSprite.posX - foeSprite.posX);
            aiState.inRange = foeSprite.posY > BattleEngine.GROUND && foeSprite.velocityY > 0.0F;
            aiState.inRangeFar = foeSprite.posY > 30.0F && foeSprite.velocityY < 0.0F;
            // canHit needs the foe's animation timeLeft at or below 0 yet above hitThreshold, and
            // foe damageLevel below 7 - difficulty: below 7 at difficulty 0, below 3 at 4.
            aiState.canHit = foeSprite.animation.timeLeft <= 0.0F && foeSprite.animation.timeLeft > self.hitThreshold && foe.damageLevel < 7 - aiState.difficulty;
            // Melee means 45 or closer with the foe idle on the ground.
            aiState.inMeleeRange = aiState.distance <= 45.0F && foeSprite.posY == BattleEngine.GROUND && foeSprite.animation.timeLeft == 0.0F;
            // Close and far bounds come from rangeTable columns 5 and 6, 50 and 170 for fighter 0.
            aiState.tooClose = aiState.distance < rangeTable[self.fighterId][5];
            aiState.tooFar = aiState.distance > rangeTable[self.fighterId][6];
            aiState.queueFlag = self.ready && selfSprite.posY == BattleEngine.GROUND;
            // level is 0..2: 1 at energy below 30 or with mode bit 4096, plus 1 when the foe's
            // rank reaches rankLimit outside bit-32 modes; mode 1041 with no wins left forces 0.
            if (MatchState.mode == 1041 && MatchState.matchStats.winsLeft <= 0) {
               aiState.level = 0;
            } else {
               aiState.level = !(self.energy < 30.0F) && (MatchState.mode & 4096) == 0 ? 0 : 1;
               if (foe.rank >= MatchState.rankLimit && (MatchState.mode & 32) == 0) {
                  aiState.level++;
               }
            }

            // Read by the "ai.fell" condition.
            aiState.enemyFree = foe.hitState < 0 && foeSprite.posY < BattleEngine.GROUND;
            // The foe's posX when it faces positive x, else 512 - posX; "ai.wall" compares it.
            aiState.wallDist = foeSprite.facing > 0 ? foeSprite.posX : 512.0F - foeSprite.posX;
            // Maps the situation to a moveTable row: melee reads column 0, close 1, far 3,
            // otherwise 2; fighter 0 at distance 100 is none of the first three and gets row 1
            // from column 2.
            aiState.rangeIndex = rangeTable[self.fighterId][aiState.inMeleeRange ? 0 : (aiState.tooClose ? 1 : (aiState.tooFar ? 3 : 2))];
            // With the hero free and no rows queued, each "if" row is tried in order and the first
            // whose condition holds is queued.
            if (aiState.queueFlag && aiState.commandCount == 0) {
               String line = fighterScripts[self.fighterId][0];

               for (int index = 0; line.length() > 0; line = fighterScripts[self.fighterId][index]) {
                  if (line.startsWith("if")) {
                     boolean started = runCommands(line, null, index + 1);
                     if (started) {
                        break;
                     }
                  }

                  index++;
               }
            }

            // At most one reflex fires per tick, and the script and mode machine run only when
            // none does.
            int guardRoll = ScriptLoader.randomRangeAlt(1, aiState.level > 0 ? 2 : 3);
            int roll = ScriptLoader.randomRangeAlt(1, 3);
            // Button 4 fires when guardTimer equals a roll of 1..3 (1..2 above level 0), or while
            // charged and guardTimer runs; difficulty must be at least roll.
            if (aiState.difficulty > roll - 1
               && (self.guardTimer == guardRoll || self.charge > 0 && self.guardTimer > 0.0F)) {
               pressButton(4);
            } else if (self.recoverDelay <= 0.0F && self.recoverCount >= roll && ScriptLoader.randomRangeAlt(1, 4 - aiState.level) == 1 && aiState.difficulty > 1) {
               pressButton(1);
               pressButton(2);
            } else if (self.escapeTimer == roll
               && self.moveId != BattleEngine.LYING
               && (ScriptLoader.randomRangeAlt(1, 4 - aiState.level) == 1
                  || self.comboLength > 2
                  || selfSprite.stateValue == 0)
               && aiState.zoneHits < 2
               && aiState.difficulty > 1) {
               pressButton(1);
               pressButton(2);
            } else if (self.comboHits > 0 && roll == 2 && aiState.difficulty > 1) {
               pressButton(1);
               pressButton(3);
            } else if (self.breakTimer > 2.0F && self.breakTimer <= aiState.difficulty + 3 && roll == 1) {
               pressButton(4);
            } else if (self.moveId == BattleEngine.THROWN && (self.statusBits & 0xff) < aiState.difficulty * 64) {
               queueKeys("46");
            } else {
               runAiScript();
               updateState(aiState.mode);
               // aiState is dropped after the decision pass.
               aiState = null;
            }
         }
      }
   }

   /**
    * True when there is no target; a target whose owner is gone or whose animation has run out is
    * cleared first.
    */
   private static boolean noLiveTarget() {
      boolean gone = true;
      if (chosenTarget != null) {
         if (chosenTarget.owner != null && !(chosenTarget.animation.timeLeft <= 0.0F)) {
            gone = false;
         } else {
            chosenTarget = null;
         }
      }

      return gone;
   }

   /**
    * The first of the hero's units 1..9 that is active, owned and still animating; units[0], the
    * sprite updateAi reads as the hero's body, is skipped.
    */
   private static SpriteState findProjectile(Hero hero) {
      for (int i = 1; i < 10; i++) {
         SpriteState unit = hero.units[i];
         if (unit.owner != null && unit.active && unit.animation.timeLeft > 0.0F) {
            return unit;
         }
      }

      return null;
   }

   /**
    * Chooses a reply to a foe projectile by its name and the gap, or a crouching D against a close
    * height-1 attack. Null means no reply; one-character results are mode numbers.
    */
   private static String pickSpecialAttack() {
      String reply = null;
      SpriteState projectile = findProjectile(foeHero);
      if (projectile != null) {
         float gap = Math.abs(projectile.posX - aiHero.units[0].posX);
         // Names are matched with contains against the ';'-joined list.
         if ("MagicHigh;MagicAir;HugeBomb;BombFast;BombSlow;IceBolt;".contains(projectile.name)) {
            chosenTarget = projectile;
            threatSprite = projectile;
            switch (aiHero.fighterId) {
               case 0:
                  if (gap < 130.0F) {
                     // Fighter 0 answers with mode 6 or 5 on rolls below 66 and otherwise a fixed
                     // move, "24A" within 130 and "22B" further out.
                     reply = pickRandomOr(6, 5, "24A");
                  } else {
                     reply = pickRandomOr(6, 5, "22B");
                  }
                  break;
               case 4:
                  // Fighter 4 reacts only within 170 (160 for the second list), with mode 6 or 5
                  // inside 60.
                  if (gap < 60.0F) {
                     reply = pickRandomText(6, 5);
                  } else if (gap < 170.0F) {
                     reply = "26B";
                  }
                  break;
               default:
                  // Other fighters answer with mode 6 or 5 inside 130 and the keys "86 #22 B"
                  // further out.
                  if (gap < 130.0F) {
                     reply = pickRandomText(6, 5);
                  } else {
                     reply = "86 #22 B";
                  }
            }
         } else if (";MagicLow;SneakBombSlow;SneakBombFast;".contains(projectile.name)) {
            chosenTarget = projectile;
            threatSprite = projectile;
            switch (aiHero.fighterId) {
               case 0:
                  if (gap < 130.0F) {
                     reply = pickRandomOr(6, 5, "86 #19 B");
                  } else {
                     reply = "86";
                  }
                  break;
               case 4:
                  if (gap < 60.0F) {
                     reply = pickRandomText(6, 5);
                  } else if (gap < 160.0F) {
                     reply = "26A";
                  }
                  break;
               default:
                  if (gap < 130.0F) {
                     reply = pickRandomText(6, 5);
                  } else {
                     reply = "86 #22 B";
                  }
            }
         }
      }

      // With no projectile reply, a low attack of the foe is met with held down and D only when
      // close. From further away threatSprite stays on the foe, which holds off mode 7 until it is
      // cleared.
      if (reply == null || reply.length() == 0) {
         threatSprite = foeHero.units[0];
         switch (foeHero.units[0].animation.attackHeight) {
            case 1:
               if (!aiState.tooClose && !aiState.inMeleeRange) {
                  return null;
               }

               return "2+D+D-2-";
            default:
               threatSprite = null;
               break;
         }
      }

      return reply;
   }

   /**
    * Evaluates a script value: a number, or "ai.<test>" with an optional number after it; tests
    * give 1 or 0, and "cntr" always 1. Any other word sends the whole text to Integer.parseInt,
    * which throws on non-numeric text.
    */
   private static int evaluateCondition(String condition) {
      int result = 1;
      // ScriptEngine's reader is shared, so its position and text are reset first.
      ScriptEngine.pos = 0;
      ScriptEngine.text = condition;
      String word = ScriptEngine.readWord(0);
      if (word.length() == 0) {
         result = ScriptEngine.readNumber(0);
      } else if (word.equals("ai")) {
         // Skips the separator after "ai".
         ScriptEngine.pos++;
         String test = ScriptEngine.readIdentifier();
         if (test.equals("fell")) {
            if (!aiState.enemyFree) {
               result = 0;
            }
         } else if (test.equals("canbehit")) {
            if (!aiState.canHit) {
               result = 0;
            }
         } else if (test.equals("wall")) {
            // "ai.wall N" holds when the foe's wallDist is at most N.
            if (!(aiState.wallDist <= ScriptEngine.readNumber(0))) {
               result = 0;
            }
         } else if (test.equals("walk")) {
            // "ai.walk N" holds within 10 either side: N 80 accepts 70..90.
            int center = ScriptEngine.readNumber(0);
            if (aiState.distance >= center - 10 && aiState.distance <= center + 10) {
               return result;
            }

            result = 0;
         } else if (test.equals("p")) {
            // "ai.p N" checks that slot N - 1 is equipped with the meter for it: "ai.p2" holds
            // when slotOffsets[0] is 1 with meterLevel1 reached, or slotOffsets[1] is 1 with
            // meterLevel2 reached.
            int slot = ScriptEngine.readNumber(0) - 1;
            result = aiHero.slotOffsets[0] == slot && aiHero.meter >= aiHero.meterLevel1
               || aiHero.slotOffsets[1] == slot && aiHero.meter >= aiHero.meterLevel2 ? 1 : 0;
         } else if (test.equals("pw")) {
            if (!(aiHero.meter >= ScriptEngine.readNumber(0))) {
               result = 0;
            }
         } else if (!test.equals("cntr")) {
            result = 0;
         }
      } else {
         result = Integer.parseInt(condition);
      }

      return result;
   }

   /**
    * Clears bit button - 1 of aiHero's mask; zero and negative numbers do nothing.
    */
   private static final void releaseButton(int button) {
      if (button > 0) {
         GameEngine.buttonMasks[aiHero.playerIndex] &= ~(1 << button - 1);
      }
   }

   /**
    * Button numbers are 1-based: button n sets bit n-1, so pressButton(4) adds the value 8. Zero or
    * negative numbers do nothing, so an unmapped key index can be passed without a check. The mask
    * written is always aiHero's, so code that drives another hero must point aiHero at it first,
    * as the '0' and '1' script words do.
    */
   private static final void pressButton(int button) {
      if (button > 0) {
         GameEngine.buttonMasks[aiHero.playerIndex] |= 1 << button - 1;
      }
   }
}
