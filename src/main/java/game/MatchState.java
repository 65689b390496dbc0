/*
 * Keeps the match, menu, progress and settings state as static fields that the game reads and
 * writes directly; a MatchState instance carries nothing of its own. Several fields take the
 * current Profile's arrays and journey save when the class first loads, so writes through either
 * name reach the same data. select updates fighter and profile.currentSave together; assigning
 * only one of them would leave the two names apart.
 */
package game;

import app.data.Label;
import app.data.PlayerState;
import app.data.StringList;

/**
 * The state of the match and the game session. Its fields are static: the game reaches them as
 * MatchState.x and through GameState.state. The per-side arrays and the five journey slots are
 * the profile's own (GameState.profile); the current journey save is set through select.
 */
public class MatchState
{
  // the game mode: 17 arcade, 10 two players, 16400 versus computer, 32 training, 512 tutorial,
  // 1041 journey, 2048 colour edit, 24576 combos, 32768 ending theatre, 6 net play, 256 attract,
  // bit 0x1000 replay
  public static int mode;
  public static int gameMode;
  public static int aiLevel = 2;

  // the current journey save, and the five save slots
  public static PlayerState fighter = GameState.profile.currentSave;
  /**
   * The profile's savedPlayers array itself, so profiles[i] = p fills the profile's slot; its five
   * entries start null.
   */
  public static PlayerState[] profiles = GameState.profile.savedPlayers;
  public static int profileIndex;
  public static int saveIndex;
  public static int fighterSlot;

  // per side: the fighters chosen, their colours, levels, round wins and settings
  // the profile keeps the same arrays under its names (fighters, colorIndices, slotColors)
  public static int[] characters = GameState.profile.fighters;
  public static int[] colors = GameState.profile.colorIndices;
  public static float[][] palettes = GameState.profile.slotColors;
  /**
   * The per-side arrays have two entries, side 0 and side 1, matching sideCount.
   */
  public static int[] variants = new int[2];
  public static int[] levels = new int[2];
  public static int[] roundWins = new int[2];
  public static int[] characterFlags = new int[2];
  public static int[] playerSlots = new int[2];
  public static int[] sideKeys = new int[2];
  public static int[][] fighterStats = new int[2][8];
  // the plays per fighter (PLAYC)
  public static int[] playCounts = GameState.profile.playCounts;
  // per fighter its three custom colours (the colour edit's six values each)
  public static int[][][] customColors = GameState.profile.customColors;
  /**
   * Its own 10 by 3 by 3 table, not shared with the profile and all zero at load.
   */
  public static int[][][] costs = new int[10][3][3];

  // the match
  public static int winner;
  public static int lastWinner;
  /**
   * roundsToWin starts at 2 and roundTime at 99 until the game sets them.
   */
  public static int roundsToWin = 2;
  public static int roundsMode;
  public static int roundCount;
  public static int roundTime = 99;
  public static int roundResult;
  public static int roundLimit;
  public static float timeLeft;
  public static boolean timerVisible;
  public static boolean running;
  public static boolean hudHidden;
  public static int stage;
  public static int stageId;
  public static int selectedStage;
  public static int handicap;
  public static int bossPowers;
  public static int bossFlag;
  public static int hitCount;
  // the combo trainer's state (MenuScreen.setGameState): -1 outside the combo mode, 0 reset,
  // 1 ready, 2-3 recording (GameEngine keeps the input), 4-8 the result, 101 a combo played back
  public static int phase;
  public static int randomSeed;
  public static int speedLevel;
  public static float speedScale = 1.0F;
  public static float fightTimer;
  public static float matchTime;
  public static float timerA;
  public static float timerB;
  public static int matchLength;
  public static int timeLimit;
  public static int rankLimit;
  public static int matchPoints;
  public static float matchScore;
  public static float scoreValue;
  public static float totalScore;
  public static int gemSlots;
  public static int debugFlags;
  public static int startPlayer;
  public static int customTimer = -1;
  public static int fighterA;
  public static int fighterB;
  public static int slotA;
  public static int slotB;
  public static int chosenResult;
  public static int progress;
  public static boolean trainingActive;
  public static int dummyAction;
  public static int dummyBlock;
  public static int dummyStance;
  public static int dummyTech;
  public static boolean continueAllowed;
  public static int courseStage;
  public static int tutorialStep;
  public static int tutorialMask;
  public static int storyProgress;
  public static int arcadeRound;
  public static int selectedDifficulty;
  public static int selectedColor;
  public static int selectedSlot;
  public static int selectedValue;
  /**
   * 2 at load, matching the two-entry per-side arrays.
   */
  public static int sideCount = 2;
  public static int retryCount;
  public static int warnCount;
  public static int rosterIndex;
  public static int winnerIndex;
  public static int playTimer;
  public static int introTimer;
  public static int elapsedTime;
  public static int lastFighter;
  public static int lastFighterLevel;
  public static int lastLevel;
  public static int lastRevert;
  public static int lastSlot;
  public static int lastStage;
  public static int lastResult;
  public static int resumed;
  public static float cursorX;
  public static float cursorY;
  public static boolean inputCaptured;
  public static boolean inputDirty;
  public static Object pendingCommand;
  public static Object roomRule;
  public static int captchaValue;
  public static int netMode;
  /**
   * A fresh MatchStats at load, both of its totals 0.
   */
  public static MatchStats matchStats = new MatchStats();
  public static StringList[] stages = new StringList[0];

  // the match's texts
  public static String levelText = "";
  public static String damageText = "";
  public static String comboDamageText = "";
  public static String multiplierText = "";
  public static String startupText = "";
  public static String activeText = "";
  public static String recoveryText = "";
  public static String fighterCode = "";
  public static Label news;
  // the moves of the combo being recorded (MenuScreen.recordInput)
  public static StringBuffer inputLog = new StringBuffer();

  // the player's progress and currency
  public static float coins;
  public static float pendingCoins;
  public static float bankedMedals;
  public static int continues;
  public static int purchaseType;
  public static int needsSave;
  public static int arcadeClears;
  public static int arcadeProgress;
  public static int arcadeWins;
  public static int arcadeCleared;
  public static int arcadeCredits;
  public static int clearedMask;
  public static int allClearMask;
  public static int clearedStages;
  public static int unlockedFlags;
  public static int unlockMask;
  public static int unlockedFighters;
  public static int insaneEndings;
  public static int highExp;
  public static int secretLevel;
  public static int secretMask;
  public static String completedCombos = "";
  public static String learnedCombos = "";
  public static String favoriteList = "";
  public static String savedReplays = "";
  public static String ownedRecords = "";
  public static String verifiedRecords = "";
  public static Object arenaState = "";

  // settings
  public static int musicVolume = 3;
  public static String language = "";
  public static String selectedLanguage = "";
  public static String resolutionName = "";
  public static String storeRegion = "";
  public static int server;

  // the runtime flags
  public static int soundFlags;
  public static int variant;
  public static boolean netReady;
  public static boolean online;
  public static Object pendingAction;

  /** Makes p the current journey save. */
  public static void select(PlayerState p)
  {
    // a saved fighter's character (index) under the names the menus read it
    if (p != null && p.index >= 0) {
      // The chained assignment gives slot, characterId and slotIndex all the value of p.index; a
      // null p or a negative index leaves them untouched.
      p.slot = p.characterId = p.slotIndex = p.index;
    }
    // Both names are set, so MatchState.fighter and GameState.profile.currentSave refer to the
    // same save after a call; a null p clears both.
    fighter = p;
    GameState.profile.currentSave = p;
  }
}
