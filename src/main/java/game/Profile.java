/*
 * Holds the saved records, settings and progress as plain public fields, each at zero, empty or a
 * new array when created. MatchState takes several of these arrays and currentSave when it first
 * loads, so writes through either class reach the same data.
 */
package game;

import app.data.PlayerState;

/**
 * The save profile: the player's records, settings and progress that ScriptLoader.saveConfig
 * writes to the options file and loadConfig reads back, and the five journey save slots.
 */
public class Profile
{
  public int versusWins;
  public int versusLosses;
  public int versusDraws;
  public int versusRounds;
  public int versusMatches;
  public String readme = "";
  public String resolution = "";
  public int frameSkip;
  public int defeated;
  public int continues;
  public int playerSide;
  public int arcadeSetting;
  public int playerArcade;
  public int playerPalette;
  public int customIndex;
  public int secretIndex;
  public int bossArcade;
  public int endings;
  public int hardEndings;
  public String language = "";
  public int joystickSlot;
  public int highExperience;
  public int arcadeData;
  public int networkStatus;
  public String comboNotes = "";
  public int[] scorePair = new int[2];
  public int[] recordPair = new int[2];
  public int[] playCounts = new int[10];
  public int[][][] customColors = new int[10][3][6];
  /**
   * The five slots start null; only currentSave begins with an object.
   */
  public PlayerState[] savedPlayers = new PlayerState[5];
  public PlayerState currentSave = new PlayerState();
  public int[] fighters = new int[2];
  public int[] colorIndices = new int[2];
  public float[][] slotColors = new float[2][8];
  public float levelProgress;
  public float levelProgressShown;
  public int portraitIndex;
  public int ratePromptCount;
}
