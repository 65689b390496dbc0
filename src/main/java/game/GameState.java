/*
 * Holds the game's shared static state and the helpers the rest of the game calls. Chat lines go
 * through showMessage into one MenuEntry per channel in entries, and selectedIndex picks the
 * channel on show. The dialog is one set of static fields: startDialog or startList fills them,
 * handleInput and dialogPointer turn keys and touches into an answer, and endDialog clears them
 * before MenuScreen.onDialog gets it. Each frame flushMessages advances the timers, pulse and
 * blink, and drawFrame draws the match or the active menu, then any dialog on top.
 */
package game;

import app.data.Choice;
import app.data.Label;
import app.data.StringList;
import app.data.StringListArray;
import game.data.MenuEntry;

import java.util.Vector;

/**
 * The game's shared static state: the two fighters, the match and save state, the chat and text
 * entry, the dialog, and the small string, array and geometry helpers that the game code calls
 * unqualified.
 */
public class GameState
{
  /**
   * fighterA and fighterB are read from this array when the class loads, so they must stay
   * declared after it; both names then refer to the same two Hero objects as heroes[0] and
   * heroes[1].
   */
  public static Hero[] heroes = { new Hero(), new Hero() };
  public static Hero aiHero;
  public static Hero foeHero;
  public static Hero fighterA = heroes[0];
  public static Hero fighterB = heroes[1];

  /**
   * profile is created before state because creating a MatchState loads that class, whose static
   * fields take the profile's arrays and current save; with the order swapped they could read a
   * null profile.
   */
  public static Profile profile = new Profile();
  public static MatchState state = new MatchState();

  public static SessionInfo session = new SessionInfo();
  public static TextInput textInput = new TextInput();
  public static AudioState audio = new AudioState();
  public static StringList credits = new StringList();

  // the chat panel: one entry per channel, its lines newest last
  public static Vector entries = new Vector();
  /**
   * Index into entries of the chat channel on show; currentChannel treats an index past the end,
   * as with no entries yet, as no channel.
   */
  public static int selectedIndex;
  public static int menuState;
  /**
   * Set to 300 by every chat line and lowered by one per flushMessages call, so it reaches 0 300
   * frames after the last line.
   */
  public static int messageTimer;
  public static String lastChatChannel = "";
  public static String playerName = "";

  // text entry (the on-screen keyboard or the native overlay)
  public static int inputMode;
  /**
   * The mode Enter acts on: 1 sends the text as chat on the current channel, and any other value
   * passes it to MenuScreen.onTextEntered.
   */
  public static int textInputMode;
  public static String textPrompt;
  /**
   * Typed characters are refused once pendingText is this long; deletions, Enter and Escape still
   * work.
   */
  public static int textMaxLength;

  // the modal dialog: its text, its answers, and the view that shows them
  public static MatchView activeDialog;
  /**
   * Only the first dialogAnswerCount slots count; startList copies at most this array's 32
   * entries.
   */
  public static String[] dialogAnswers = new String[32];
  public static int dialogAnswerCount;
  /**
   * Non-null while a dialog is open; handleInput ignores keys and drawFrame draws no dialog while
   * it is null.
   */
  public static String message;
  public static int dialogId;
  public static int dialogFlags;
  /**
   * Frames left before the dialog takes input, lowered by one in each flushMessages call.
   */
  public static int dialogDelay;
  /**
   * Index of the highlighted answer, kept from 0 to dialogAnswerCount - 1 by the wrapping moves in
   * handleInput.
   */
  public static int dialogChoice;
  public static String pendingDialog;
  public static StringBuffer messageBuffer = new StringBuffer();
  public static StringBuffer textBuffer = new StringBuffer();

  public static boolean debugMode;
  public static boolean paused;
  public static boolean blockInput;
  public static boolean dirtyFlag;
  public static boolean refreshFlag;
  public static boolean showLoading;
  public static boolean showPing;
  public static boolean hasMenu;
  public static boolean blink;
  public static boolean customColorsEnabled;
  public static boolean updateAcknowledged;
  public static String updateLink = "";

  public static float pulse;
  public static float pulseA;
  public static float pulseB;
  public static float dimLevel = 0.5F;
  public static float recoverStep = 0.05F;
  public static double fovDegrees = 45.0;
  /**
   * Counts flushMessages calls and drives pulse and blink.
   */
  public static long frameCount;
  public static int deltaTime = 1;
  public static int pauseState;
  public static int playerIndex;
  public static int currentMusic;
  public static int currentTrack = -1;
  public static int activeSide;
  public static int localRangeEnd;

  // the sound and music volumes, saved under their tags
  public static Choice sfxOptions = new Choice(Label.intern("SOUND"), Label.internAll(new String[] { "OFF", "1", "2", "3", "4" }, 5), 5, 4, "SFXVOL");
  public static Choice musicOptions = new Choice(Label.intern("MUSIC"), Label.internAll(new String[] { "OFF", "1", "2", "3", "4", "5" }, 6), 6, 5, "MUSVOL");

  public static float[] furyColor = { 1.0F, 0.5F, 0.0F, 1.0F };
  public static float[] maxColor = { 1.0F, 1.0F, 0.0F, 1.0F };
  public static float[][] meterColors = { { 0.0F, 0.4F, 1.0F, 1.0F }, { 1.0F, 0.0F, 0.0F, 1.0F }, { 1.0F, 1.0F, 0.0F, 1.0F } };
  public static float[][] paletteColors = { { 1.0F, 0.6F, 0.6F, 1.0F }, { 0.6F, 1.0F, 0.6F, 1.0F }, { 0.6F, 0.8F, 1.0F, 1.0F }, { 1.0F, 1.0F, 0.6F, 1.0F }, { 1.0F, 0.7F, 1.0F, 1.0F } };

  public static String[] characterPrefixes = { "fighter1", "fighter2", "fighter3", "fighter4", "fighter5", "fighter6", "fighter7", "fighter8", "fighter9", "fighter10" };
  public static int[] characterMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
  public static int[] unlockedCharacters = new int[10];
  // per fighter the colours unlocked; each starts with its first
  public static int[] unlockedColors = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
  public static int[] achievements = new int[90];
  public static int[] expUnlocks = new int[10];
  public static int[][] expRewards = new int[0][];
  public static String[] savedStrings = new String[10];
  public static int[] idTable = new int[64];
  public static game.Label[][] menuEntries = new game.Label[16][64];
  public static Transform[] transforms = new Transform[0];
  /**
   * Eleven groups of sound values, empty until filled; indexInTable finds a value's group from its
   * thousands.
   */
  public static int[][] soundGroups = new int[11][0];
  public static String[] soundGroupNames = { "", "", "", "", "", "", "", "", "", "", "" };
  public static String[] helpRows = new String[0];
  // option lists of the menus' choices
  public static Label[] defaultOptions = {};
  public static Label[] toggleOptions = Label.internAll(new String[] { "OFF", "ON" }, 2);
  public static Label[] regionOptions = Label.internAll(new String[] { "AMERICA", "EUROPE", "ASIA" }, 3);
  public static Label[] systemOptions = Label.internAll(new String[] { "ALL", "ANDROID", "OTHER" }, 3);
  public static Label[] statusOptions = Label.internAll(new String[] { "ONLINE", "AWAY", "BUSY" }, 3);
  public static Label[] playbackSpeedOptions = Label.internAll(new String[] { "x1", "x2", "x4", "x8" }, 4);
  public static Label[] frameDelayOptions = Label.internAll(new String[] { "AUTO", "1", "2", "3", "4", "5" }, 6);
  public static Label[] opponentStateOptions = Label.internAll(new String[] { "STAND", "CROUCH", "JUMP", "CPU" }, 4);
  public static Label[] startingPositionOptions = Label.internAll(new String[] { "CENTER", "LEFT CORNER", "RIGHT CORNER" }, 3);
  public static Label[] startingHealthOptions = Label.internAll(new String[] { "100%", "75%", "50%", "25%" }, 4);
  public static Label[] comboTargetOptions = Label.internAll(new String[] { "OFF", "ON" }, 2);
  public static Label[] tierNames = Label.internAll(new String[] { "TIER 1", "TIER 2", "TIER 3", "TIER 4", "TIER 5", "TIER 6", "TIER 7", "TIER 8" }, 8);
  public static String[] inputNames = { "-", "U", "D", "B", "F", "LP", "HP", "LK", "HK", "S", "T" };

  public static StringListArray localTables;
  public static StringList firstLocalList;
  public static StringList secondLocalList;
  public static StringList thirdLocalList;
  public static StringList fourthLocalList;
  public static StringList fifthLocalList;
  public static StringList sixthLocalList;
  public static StringList seventhLocalList;
  public static StringList eighthLocalList;
  public static StringList ninthLocalList;

  /**
   * Shared by every drawText call, so the array handed to drawTextRun is overwritten by the next
   * call.
   */
  private static final float[] rectScratch = new float[4];

  /**
   * A null text gives "". Otherwise the interned Label's alias is used when it is non-empty and
   * the text itself when not, so text without an alias shows as written.
   */
  public static String localize(String text)
  {
    if (text == null) {
      return "";
    }
    String alias = Label.intern(text).alias;
    return alias == null || alias.length() == 0 ? text : alias;
  }

  public static void copyBytes(byte[] source, int sourceStart, byte[] dest, int destStart, int length)
  {
    System.arraycopy(source, sourceStart, dest, destStart, length);
  }

  /**
   * Counts entries up to the first null, not the array length: { "a", "b", null, "c" } gives 2,
   * and a null array gives 0.
   */
  public static int countOf(String[] values)
  {
    if (values == null) {
      return 0;
    }
    int n = 0;
    while (n < values.length && values[n] != null) {
      n++;
    }
    return n;
  }

  public static int lengthOf(int[] values)
  {
    return values == null ? 0 : values.length;
  }

  public static int lengthOf(byte[] values)
  {
    return values == null ? 0 : values.length;
  }

  // how many characters of text are among the first count keys
  public static int countChar(String text, char[] keys, int count)
  {
    int n = 0;
    for (int i = 0; i < text.length(); i++) {
      for (int k = 0; k < count; k++) {
        if (text.charAt(i) == keys[k]) {
          n++;
          break;
        }
      }
    }
    return n;
  }

  // the index of a sound in its group, the group being value / 1000 - 1
  public static int indexInTable(int value)
  {
    int group = value / 1000 - 1;
    if (group < 0 || group >= soundGroups.length) {
      return -1;
    }
    for (int i = 0; i < soundGroups[group].length; i++) {
      if (soundGroups[group][i] == value) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Scans only the first count entries, skipping nulls, and returns the earliest match, so
   * duplicates resolve to the first; a null name never matches. count must not exceed the table's
   * length.
   */
  public static int findIndex(String name, String[] table, int count)
  {
    for (int i = 0; i < count; i++) {
      if (table[i] != null && table[i].equals(name)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Stores at most max pieces and drops the rest of the text: "a,b,c" with max 2 gives "a" and
   * "b". Empty pieces are kept, so "a,,b" gives three pieces and "a," gives "a" and an empty one;
   * max 0 returns 0. parts needs max slots.
   */
  public static int split(String[] parts, int max, String text, char separator)
  {
    int n = 0;
    int start = 0;
    while (n < max) {
      int end = text.indexOf(separator, start);
      if (end < 0) {
        parts[n++] = text.substring(start);
        break;
      }
      parts[n++] = text.substring(start, end);
      start = end + 1;
    }
    return n;
  }

  public static Bounds newBounds(float x, float y, float width, float height)
  {
    Bounds r = new Bounds();
    r.left = x;
    r.top = y;
    r.right = width;
    r.bottom = height;
    return r;
  }

  /**
   * Returns a new FloatRect on every call; drawDialog makes one per line per frame.
   */
  public static FloatRect bounds(float x, float y, float width, float height)
  {
    FloatRect r = new FloatRect();
    r.x = x;
    r.y = y;
    r.width = width;
    r.height = height;
    return r;
  }

  public static FloatRect layout(float x, float y, float width, float height, int align)
  {
    return bounds(x, y, width, height);
  }

  /**
   * Copies the rectangle into rectScratch as x, y, width, height and returns drawTextRun's result
   * unchanged.
   */
  public static float drawText(String text, FloatRect r, float[] color, int align, float scale)
  {
    rectScratch[0] = r.x;
    rectScratch[1] = r.y;
    rectScratch[2] = r.width;
    rectScratch[3] = r.height;
    return ScriptLoader.display.drawTextRun(text, rectScratch, color, align, 0, scale);
  }

  public static float[] rect(float x, float y, float width, float height)
  {
    return new float[] { x, y, width, height };
  }

  public static float[] color(float r, float g, float b, float a)
  {
    return new float[] { r, g, b, a };
  }

  // the flag image of a two-letter country code; zz stands for none
  public static String flagName(String country)
  {
    return country == null || country.length() != 2 ? "zz" : country.toLowerCase();
  }

  // a step of t from value towards target
  public static float approach(float value, float target, float t)
  {
    return value + (target - value) * t;
  }

  /**
   * Copies only the shorter length, so arrays of different sizes never overrun and extra dest
   * entries keep their values; dest comes first, unlike System.arraycopy.
   */
  public static void copyVector(float[] dest, float[] source)
  {
    System.arraycopy(source, 0, dest, 0, Math.min(dest.length, source.length));
  }

  public static void setFont(int font)
  {
    ScriptLoader.display.selectFont(font);
  }

  public static void fillRect(float x, float y, float width, float height, float[] color)
  {
    ScriptLoader.display.fillRect(x, y, width, height, color);
  }

  /**
   * The rectangles are turned into fresh float arrays for drawSprite; a null uv is passed on as
   * null.
   */
  public static void drawImage(int texture, FloatRect r, FloatRect uv, float[] color)
  {
    ScriptLoader.display.drawSprite(texture, rect(r.x, r.y, r.width, r.height), uv == null ? null : rect(uv.x, uv.y, uv.width, uv.height), color, 0);
  }

  // chat: a line said by 'from' on the channel 'channel', shown to 'owner'
  public static void showMessage(String owner, String channel, String from, String text)
  {
    MenuEntry entry = findEntry(channel);
    if (entry == null) {
      entry = new MenuEntry(channel);
      entries.addElement(entry);
    }
    entry.add(from + ": " + text);
    if (!from.equals(owner) || !channel.equals(currentChannel())) {
      entry.unread = 1;
    }
    messageTimer = 300;
  }

  /**
   * Linear search by label; the first entry with that label wins.
   */
  private static MenuEntry findEntry(String channel)
  {
    for (int i = 0; i < entries.size(); i++) {
      MenuEntry e = (MenuEntry) entries.elementAt(i);
      if (e.label.equals(channel)) {
        return e;
      }
    }
    return null;
  }

  /**
   * Gives "" when selectedIndex is past the end, as with no channels yet.
   */
  private static String currentChannel()
  {
    return selectedIndex < entries.size() ? ((MenuEntry) entries.elementAt(selectedIndex)).label : "";
  }

  /**
   * A null name is ignored. A missing channel is created first, then selected, its unread mark
   * cleared and its label made ScriptLoader.currentCategory.
   */
  public static void selectByName(String channel)
  {
    if (channel == null) {
      return;
    }
    MenuEntry entry = findEntry(channel);
    if (entry == null) {
      entry = new MenuEntry(channel);
      entries.addElement(entry);
    }
    selectedIndex = entries.indexOf(entry);
    entry.unread = 0;
    ScriptLoader.currentCategory = entry.label;
  }

  /**
   * A null text starts empty; pendingText is the copy that the keys edit and Enter hands on, while
   * text keeps the starting value.
   */
  public static void startTextEntry(String prompt, String text, int mode, int maxLength)
  {
    textPrompt = prompt;
    textInput.text = text == null ? "" : text;
    textInput.pendingText = textInput.text;
    textMaxLength = maxLength;
    inputMode = mode;
    textInputMode = mode;
    // the text field: the platform's own over the menus, the engine's keyboard in a match
    if (prompt != null) {
      ScriptLoader.display.openTextField(0, 60, 320, 120);
    }
  }

  // a notice: the text and an OK
  public static void startDialog(String text, int id, int flags)
  {
    startDialog(text, id, flags, 0);
    dialogAnswerCount = 1;
    dialogAnswers[0] = localize("OK");
  }

  // a question: the text, YES and NO, flags 1 highlighting NO; it takes input after delay frames
  public static void startDialog(String text, int id, int flags, int delay)
  {
    message = text;
    dialogId = id;
    dialogFlags = flags;
    dialogDelay = delay;
    dialogAnswerCount = 2;
    dialogAnswers[0] = localize("YES");
    dialogAnswers[1] = localize("NO");
    dialogChoice = flags & 1;
    activeDialog = MenuScreen.mainMenu;
  }

  // a question with a list of answers; the answer chosen goes to MenuScreen.onDialog
  public static void startList(String text, String[] answers, int count, int id, int selected, int delay)
  {
    startDialog(text, id, 0, delay);
    dialogAnswerCount = Math.max(1, Math.min(count, dialogAnswers.length));
    if (count > 0) {
      System.arraycopy(answers, 0, dialogAnswers, 0, dialogAnswerCount);
    } else {
      dialogAnswers[0] = localize("OK");
    }
    dialogChoice = Math.max(0, Math.min(selected, dialogAnswerCount - 1));
  }

  public static Label label(String text)
  {
    return Label.intern(text);
  }

  /**
   * Clearing message stops handleInput and the dialog drawing; clearing activeDialog lets
   * drawFrame run the match again.
   */
  public static void endDialog()
  {
    message = null;
    activeDialog = null;
  }

  // a dialog's input: 1 answers with the highlighted answer, 2 and 27 close it with -1, 5-8 move
  public static void handleInput(int key, float x, float y)
  {
    if (message == null || dialogDelay > 0) {
      return;
    }
    int n = dialogAnswerCount;
    if (key == 5 || key == 7) {
      dialogChoice = (dialogChoice + n - 1) % n;
      return;
    }
    if (key == 6 || key == 8) {
      dialogChoice = (dialogChoice + 1) % n;
      return;
    }
    int answer;
    if (key == 1) {
      answer = dialogChoice;
    } else if (key == 2 || key == 27) {
      answer = -1;
    } else {
      return;
    }
    int id = dialogId;
    endDialog();
    MenuScreen.onDialog(id, answer);
  }

  // a touch on a dialog answers with the row touched
  public static void dialogPointer(int action, float x, float y)
  {
    int row = (int) ((y - 145.0F) / 12.0F);
    if (y >= 145.0F && row < dialogAnswerCount && x >= 30.0F && x < 290.0F) {
      dialogChoice = row;
      handleInput(1, x, y);
    }
  }

  /**
   * A dark blue panel at (20, 50), 280 by 140, with the message above and one 12-unit answer row
   * per entry from y 145; the highlighted answer is drawn yellow and the others with a null
   * colour.
   */
  private static void drawDialog()
  {
    fillRect(20.0F, 50.0F, 280.0F, 140.0F, color(0.0F, 0.0F, 0.2F, 0.9F));
    drawText(message, bounds(30.0F, 60.0F, 260.0F, 80.0F), null, 1, 0.5F);
    int n = dialogAnswerCount;
    for (int i = 0; i < n; i++) {
      drawText(dialogAnswers[i], bounds(30.0F, 145.0F + i * 12.0F, 260.0F, 12.0F), i == dialogChoice ? color(1.0F, 1.0F, 0.0F, 1.0F) : null, 1, 0.4F);
    }
  }

  // a key of the text entry: a character, 8 deletes, 10 sends, 27 cancels
  public static void handleKeyPress(int key)
  {
    String text = textInput.pendingText;
    if (key == 27) {
      inputMode = 0;
      menuState = 0;
    } else if (key == 10) {
      int mode = textInputMode;
      inputMode = 0;
      textInputMode = 0;
      if (mode == 1) {
        fight.util.GameClient.sendChat(currentChannel(), text);
      } else {
        MenuScreen.onTextEntered(text);
      }
      textInput.pendingText = "";
    } else if (key == 8) {
      if (text.length() > 0) {
        textInput.pendingText = text.substring(0, text.length() - 1);
      }
    } else if (key >= 32 && text.length() < textMaxLength) {
      textInput.pendingText = text + (char) key;
    }
  }

  // the menu key in a match opens the pause menu
  public static void handleKeyPress(int key, int unused)
  {
    // Only key 86 acts; it is passed to the menus as key 27, the key that cancels elsewhere.
    if (key == 86) {
      MenuScreen.handleMenuKey(27);
    }
  }

  /**
   * Empties messageBuffer only; textBuffer is left as it is.
   */
  public static void clearText()
  {
    messageBuffer.setLength(0);
  }

  /**
   * Runs once per frame. pulse follows sin(frameCount * 0.15) moved into 0..1, one cycle about
   * every 42 frames, and pulseB is its complement. blink is true for 8 frames and false for the
   * next 8: frames 0-7 on, 8-15 off.
   */
  public static void flushMessages()
  {
    if (messageTimer > 0) {
      messageTimer--;
    }
    if (dialogDelay > 0) {
      dialogDelay--;
    }
    frameCount++;
    MenuScreen.playTime++;
    pulse = (float) (Math.sin(frameCount * 0.15) * 0.5 + 0.5);
    pulseA = pulse;
    pulseB = 1.0F - pulse;
    blink = (frameCount / 8 & 1) == 0;
  }

  // the frame: the match or the menus, then the dialog on top
  public static void drawFrame(boolean visible)
  {
    // the loading: the game data at the start, then one queued asset a frame
    ScriptLoader.pollLoading(true);
    // The match is updated only on screen state 0 with no dialog, and it is updated even when not
    // visible, with visible passed on; menus render only when visible.
    if (MenuScreen.screenState == 0 && activeDialog == null) {
      BattleEngine.updateFrame(visible);
    } else if (visible && MenuScreen.activeMenu != null) {
      MenuScreen.activeMenu.render();
    }
    if (visible && message != null) {
      drawDialog();
    }
  }

  /**
   * Closes any dialog and returns the chat selection, menu state and text entry to 0;
   * textInputMode and pendingText are left for the next startTextEntry to overwrite.
   */
  public static void reset()
  {
    // the chat lines stay: the closing panel still draws the selected channel (GameEngine)
    endDialog();
    selectedIndex = 0;
    menuState = 0;
    inputMode = 0;
  }
}
