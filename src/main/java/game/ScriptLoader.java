/*
 * Reads the game's text, menu, sprite-map and font files and moves saved settings in and out of
 * the local player's property map; it also carries small parsing, random-number and drawing
 * helpers. Every reader opens its file with openStream, which first closes any earlier stream and
 * keeps the new one in the shared reader field. The byte helpers readByte, readShort,
 * readShortSafe and readInt all consume that one stream, so only one file can be parsed at a time
 * and a loader must finish, or call closeReader, before another opens. pollLoading drives startup
 * and calls startGame once loadStage reaches 2; startGame then runs loadStrings before loadLevels.
 * saveConfig and loadConfig must use the same property keys, and drawing, sound and purchase calls
 * forward to the GameEngine held in display.
 */
package game;

import app.data.Base64;
import app.data.Choice;
import app.data.Label;
import app.data.PlayerState;
import app.data.Product;
import app.data.SpriteData;
import app.data.StringList;
import app.data.StringListArray;
import app.data.StringListSet;
import app.data.StringMap;
import fight.util.ComboEntry;
import fight.util.GameBase;
import fight.util.GameClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class ScriptLoader extends GameState
{
  /**
   * The single open input stream that every read helper consumes; it is null whenever no file is
   * open.
   */
  private static InputStream reader;
  /**
   * English text by string id, read from en.txt only when a language code is set; it is allocated
   * once, sized by the first string count.
   */
  private static String[] translations;
  /**
   * Token array built by the latest readTokens call; it is replaced on every call.
   */
  private static String[] lineTokens;
  /**
   * Field count of the last line readTokens split; loadLevels checks it to see whether the
   * optional seventh and eighth fields are present.
   */
  private static int tokenCount;
  public static GameEngine display;
  public static String currentCategory;
  public static boolean comboEditMode;
  public static int launchCount;
  /**
   * Menu selection state; resetGame puts its index back to 0.
   */
  static Slot menuCursor = new Slot();
  /**
   * Startup progress counted by pollLoading; the value 2 means startGame has already run.
   */
  protected static int loadStage = 0;

  /**
   * Set by loadConfig when the downloaded version is newer than the client; openStream then tries
   * downloaded files by base name before bundled assets.
   */
  private static boolean useLocaleFiles;

  /**
   * Time of the last showVideoAd call; rewardPlayer pays out only when more than 5000 ms have
   * passed since then.
   */
  private static long videoAdStart;
  /**
   * Restore bookkeeping: 0 means no restore is running, 1 means a restore started and nothing has
   * come back yet, and each restored product adds one more.
   */
  private static int pendingRestores;
  /**
   * State of the generator in nextRandomFloat, kept in 0..2028; it starts from the clock modulo
   * 2029.
   */
  public static int seed = (int)(System.currentTimeMillis() % 2029L);
  public static int altSeed = (int)(System.currentTimeMillis() % 2029L);
  /**
   * Characters with codes above 384 from the last font loaded by loadSpriteSheet, in file order;
   * readScriptLine maps such a character to 0x800 plus its position here.
   */
  protected static String extraChars = "";

  /**
   * Scratch rows shared by readStringBlock and readBlockStrings; one block can hold at most 100
   * strings.
   */
  private static String[] lineBuffer = new String[100];
  /**
   * Scratch for readBlockArray when it has no earlier array to refill; it holds up to 100 blocks.
   */
  private static StringListArray blockBuffer = new StringListArray(100);
  /**
   * Lines of the language file indexed from 0; a '~' reference with number N in a script line
   * reads entry N-1.
   */
  public static String[] stringTable = new String[2048];
  /**
   * Label text by key, filled by loadLabels, readKeyValues and the define form in
   * readQuotedString, and read by the lookup forms there.
   */
  static StringMap labelMap = new StringMap(256);
  /**
   * Receives the code of each character above 127 that readScriptLine could not find in extraChars
   * when it is given no map of its own.
   */
  private static StringMap unknownLabels = new StringMap(256);
  /**
   * Reused scratch arrays that carry bounds to the display without allocating per call; a nested
   * drawing call would overwrite them.
   */
  private static float[] rectA = new float[4];
  private static float[] rectB = new float[4];

  /**
   * Number of pollLoading calls that may still be skipped while GameEngine.unusedCounterW is
   * non-zero.
   */
  private static int idleFrames = 1000;
  private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
  private static final String[] skipWords = { "", "", "", "", "", "", "", "", "", "" };
  private static final char[] emptyChars = new char[0];

  /**
   * Steps seed to seed*10 mod 2029 and scales it by 2028, so results lie in 0..1 and 1.0 can
   * occur; zero would map to itself forever, so it is replaced by 577 first. Example: seed 577
   * becomes 5770 mod 2029 = 1712, which returns about 0.844.
   */
  public static final float nextRandomFloat()
  {
    if (seed == 0) {
      seed = 577;
    }
    seed = seed * 10 % 2029;
    return seed / 2028.0F;
  }

  /**
   * Same generator as nextRandomFloat but on altSeed, so draws from one stream never shift the
   * other.
   */
  public static final float nextRandomFloatAlt() {
    if (altSeed == 0) {
      altSeed = 577;
    }
    altSeed = altSeed * 10 % 2029;
    return altSeed / 2028.0F;
  }

  /**
   * Builds the string table and the localized lists: it reads the language file into stringTable,
   * fills its blank entries from en.txt when a language is set, aliases English labels to
   * localized text for the id ranges listed at the top of local.txt, and then reads the rest of
   * local.txt into the block tables in a fixed order.
   */
  protected static final void loadStrings()
  {
    switch (0) {
    case 0:
      // Lines read from the language file; it sizes translations and is what a '?' range end
      // resolves to.
      int stringCount = 0;
      try
      {
        openStream(GameEngine.languageCode + ".txt");
        // a leading byte order mark marks a 16-bit encoded file
        boolean headerExists = (readShortSafe() == 65279);

        if (headerExists) {
          readShortSafe();
          readShortSafe();
        }

        // A file with the mark is read in 16-bit units by readScriptLine, which also remaps or
        // records non-ASCII characters; without it, each byte is one character.
        String line = headerExists ? readScriptLine(null) : readLineText();
        while (line != null)
        {
          // The line number counted from 0 is the string id.
          stringTable[stringCount++] = line;
          line = headerExists ? readScriptLine(null) : readLineText();
        }

        closeReader();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // The English fallback is loaded only for a non-empty language code.
      if (!GameEngine.languageCode.equals(""))
      {
        if (translations == null) {
          translations = new String[stringCount];
        }
        openStream("en.txt");
        int stringId;
        for (stringId = 0; stringId < stringCount; stringId++) {
          translations[stringId] = readLineText();
          if ((stringId > 0) && (stringTable[stringId].length() == 0)) {
            stringTable[stringId] = ("&1" + translations[stringId]);
          }
        }
        // Entry 0 of the English table is blanked after the fill.
        translations[0] = "";
        closeReader();
      }

      // local.txt starts with 1-based inclusive ranges written as start-end and ended by a # line;
      // '?' means the last string. Example: "3-?" with 40 strings gives ids 2 through 39.
      openStream("local.txt");
      String rangeToken = readScriptLineRaw();
      int endIdx = 0;
      while (!rangeToken.equals("#")) {
        // 45 is the character code of '-'.
        int dashPos = rangeToken.indexOf(45, 0);
        int startId = Integer.parseInt(rangeToken.substring(0, dashPos)) - 1;
        String endToken = rangeToken.substring(dashPos + 1);
        if (endToken.equals("?")) {
          endIdx = stringCount - 1;
        }
        else
        {
          endIdx = Integer.parseInt(endToken) - 1;
        }

        // The English text of each id in the range is interned as a Label whose alias is the
        // localized text, so code that looks up the English text gets the translation.
        if (translations != null)
          for (int i = startId; i <= endIdx; i++)
            Label.intern(translations[i]).alias = stringTable[i];
        rangeToken = readScriptLineRaw();
      }
      // One past the last range end, or 0 when that reaches stringCount. Example: with 40 strings,
      // an end of 39 gives 0 and an end of 20 gives 21.
      localRangeEnd = endIdx + 1 < stringCount ? endIdx + 1 : 0;
      break;
    default:
      openStream("local_" + GameEngine.languageCode + ".txt");
    }
    try
    {
      // The remaining sections must be read in this order, because each reader consumes lines up
      // to its own # terminator from the one stream.
      localTables = readBlockArray(localTables);
      // The stage tables are the same lists object as localTables.
      MatchState.stages = localTables.tables;
      firstLocalList = readBlockStrings(firstLocalList);
      secondLocalList = readBlockStrings(secondLocalList);
      thirdLocalList = readBlockStrings(thirdLocalList);
      fourthLocalList = readBlockStrings(fourthLocalList);
      fifthLocalList = readBlockStrings(fifthLocalList);
      sixthLocalList = readBlockStrings(sixthLocalList);
      seventhLocalList = readBlockStrings(seventhLocalList);
      eighthLocalList = readBlockStrings(eighthLocalList);
      ninthLocalList = readBlockStrings(ninthLocalList);
      // credits and the first list are the same object.
      credits = firstLocalList;
      // The move table section starts with an =N header line.
      MenuScreen.moveTable = readBlockList(MenuScreen.moveTable);
      closeReader();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Parses main.txt line by line with readTokens. A line M<n> is followed by n groups of menu
   * entry lines, each group ended by a # line; a line P<n> is followed by n lines of nine numbers
   * that become Transforms. Header lines starting with any other letter are ignored, and parsing
   * stops at a top-level # line or at the end of the file.
   */
  protected static final void loadLevels()
  {
    openStream("main.txt");
    String[] fields = readTokens();
    while (fields != null)
    {
      switch (fields[0].charAt(0))
      {
      case 'M':
        int screenCount = Integer.parseInt(fields[0].substring(1));

        for (int s = 0; s < screenCount; s++) {
          String[] entryFields = readTokens();
          int i = 0;
          while (entryFields != null) {
            // The first field is localized before use; the sixth field is parsed into the shared
            // idTable, and only the count of ids parsed is passed on.
            game.Label entry = new game.Label(localize(entryFields[0]), entryFields[1], entryFields[2], entryFields[3], entryFields[4], parseIntCsv(entryFields[5], idTable, idTable.length));

            if (tokenCount > 6)
              entry.setFlags(entryFields[6]);
            if (tokenCount > 7) {
              entry.scale = Float.parseFloat(entryFields[7]);
            }
            menuEntries[s][i] = entry;
            entryFields = readTokens();
            i++;
          }

          // A null after the last entry marks where screen s ends.
          menuEntries[s][i] = null; } break;
      case 'P':
        int posCount = Integer.parseInt(fields[0].substring(1));
        transforms = new Transform[posCount];

        for (int i = 0; i < posCount; i++) {
          String[] posFields = readTokens();
          transforms[i] = new Transform(Integer.parseInt(posFields[0]), Integer.parseInt(posFields[1]), Integer.parseInt(posFields[2]), Integer.parseInt(posFields[3]), Integer.parseInt(posFields[4]), Integer.parseInt(posFields[5]), Float.parseFloat(posFields[6]), Float.parseFloat(posFields[7]), Float.parseFloat(posFields[8]));
        }

        break;
      }

      fields = readTokens();
    }
    closeReader();
  }

  /**
   * Reads bytes up to a line feed and drops every byte below 32, such as CR and tab; a zero byte
   * or the end of the stream also ends the line, and read errors are treated as the end.
   */
  public static final String readLine() {
    StringBuffer lineBuffer = new StringBuffer();
    int charValue = -1;
    try
    {
      charValue = readByte();
      while ((charValue > 0) && (charValue != 10)) {
        if (charValue >= 32) {
          lineBuffer.append((char)charValue);
        }
        charValue = readByte();
      }
    }
    catch (Exception e)
    {
    }

    // null is returned only when the stream ended with nothing read, so a blank line comes back as
    // an empty string and callers can tell it from the end of the file.
    return (charValue <= 0) && (lineBuffer.length() <= 0) ? null : lineBuffer.toString();
  }

  /**
   * Close errors are ignored, and reader is always cleared so that the next openStream starts
   * fresh.
   */
  public static final void closeReader()
  {
    try
    {
      if (reader != null)
        reader.close();
    }
    catch (Exception e)
    {
    }
    reader = null;
  }

  /**
   * Returns the next quoted string of the open file, or an empty string after printing any read
   * error.
   */
  static final String readScriptText()
  {
    String resultStr;
    try
    {
      resultStr = readQuotedString();
    } catch (Exception e) {
      e.printStackTrace();
      resultStr = "";
    }

    return resultStr;
  }

  /**
   * Sends the current track with mode 1, the mode playMusic uses for the track it replaces;
   * currentTrack itself is left unchanged.
   */
  public static final void stopMusic()
  {
    if (currentTrack >= 0)
      display.playMusic(currentTrack, 1);
  }

  public static final long now()
  {
    return System.currentTimeMillis();
  }

  /**
   * Runs once loading finishes: strings first, because loadLevels localizes menu text, then
   * levels. It then offers an update when the server reports a newer version, or otherwise offers
   * to resume a saved arcade run, and finally re-grants the unlocks of every enabled
   * non-consumable product.
   */
  public static final void startGame()
  {
    loadStrings();
    loadLevels();

    MenuScreen.readShort();
    MenuScreen.readShortSafe();
    MenuScreen.buildFlagList();

    // A latestVersion of 0 or less means the server has reported nothing, so no update dialog
    // appears.
    if ((GameClient.latestVersion > 0) && (GameClient.latestVersion > GameBase.parseVersion(GameClient.clientVersion)))
    {
      updateLink = GameClient.updateUrl;
      updateAcknowledged = false;
      startDialog(
        localize("NEW VERSION AVAILABLE\rPLEASE UPDATE!"),
        1000,
        updateLink.length() > 0 ? 100 : 16);
    }
    else if (profile.defeated != 0)
    {
      startDialog(localize("Resume your Arcade Game?"), 600, 0, 30);
    }

    for (int i = 0; i < Product.count; i++) {
      Product p = Product.products[i];
      if ((p.enabled) && (!p.consumable))
        MenuScreen.unlockAchievement(p, false);
    }
  }

  public static void resetGame()
  {
    GameClient.resetRound();
    menuCursor.index = 0;
    display.onResume();
  }

  static final void quitGame()
  {
    display.quit();
  }

  /**
   * Copies network, profile, input, unlock and purchase state into the local player's properties
   * and hands them to display.saveState; every key written here must match what loadConfig reads
   * back.
   */
  public static void saveConfig()
  {
    ComboEntry s = GameClient.localPlayer;

    s.properties.put("COUNTRY", GameClient.countryCode);
    s.properties.put("LONGI", String.valueOf(GameClient.longitude));
    s.properties.put("LATI", String.valueOf(GameClient.latitude));
    s.properties.put("UPVER", GameClient.downloadVersion);
    s.properties.put("SRVADR", GameClient.serverHost);
    s.properties.put("", String.valueOf(GameClient.connectStage));
    s.properties.put("REGION", String.valueOf(GameClient.localPlayer.region));
    s.properties.put("", String.valueOf(GameClient.localPlayer.regionVariant));

    s.properties.put("", String.valueOf(profile.versusWins));
    s.properties.put("", String.valueOf(profile.versusLosses));
    s.properties.put("", String.valueOf(profile.versusRounds));
    s.properties.put("", String.valueOf(profile.versusDraws));
    s.properties.put("VSMATCHES", String.valueOf(profile.versusMatches));

    // The Choice objects form a list walked from last back through previous, and each stores its
    // selection under its own tag.
    for (Choice co = Choice.last; co != null; co = co.previous) {
      s.properties.put(co.tag, String.valueOf(co.selected));
    }
    // Pad mappings are saved only when a mapping table exists; each slot is written as a comma
    // list whose length is taken from slot 0.
    if (GameEngine.padFrameMap != null)
    {
      s.properties.put("SIDE0", String.valueOf(GameEngine.keyboardSlots[0]));
      s.properties.put("SIDE1", String.valueOf(GameEngine.keyboardSlots[1]));
      for (int i = 0; i < GameEngine.keyboardSlotCount; i++) {
        s.properties.put(GameEngine.keyboardIds[i], joinInts(GameEngine.padFrameMap[i], lengthOf(GameEngine.padFrameMap[0])));
      }
    }
    s.properties.put("", String.valueOf(GameEngine.scale));
    s.properties.put("", String.valueOf(GameEngine.scaleX));
    s.properties.put("PADA", String.valueOf(GameEngine.buttonAlpha));
    s.properties.put("PADTYP", String.valueOf(GameEngine.layoutIndex));
    // An empty resolution is not written, so any value already in the properties is kept.
    if (profile.resolution.length() > 0)
      s.properties.put("RESOL", profile.resolution);
    s.properties.put("FSKIP", String.valueOf(profile.frameSkip));

    s.properties.put("", String.valueOf(MenuScreen.startTimeMillis));
    s.properties.put("DEFEATED", String.valueOf(profile.defeated));
    s.properties.put("CONTINUES", String.valueOf(profile.continues));
    s.properties.put("PLSIDEI", String.valueOf(profile.playerSide));

    s.properties.put("", String.valueOf(profile.arcadeSetting));
    s.properties.put("PLARCA", String.valueOf(profile.playerArcade));
    s.properties.put("PLPAL", String.valueOf(profile.playerPalette));
    s.properties.put("CUSTOMI", String.valueOf(profile.customIndex));
    s.properties.put("SECRETI", String.valueOf(profile.secretIndex));
    s.properties.put("BOSSARC", String.valueOf(profile.bossArcade));
    s.properties.put("ENDINGS", String.valueOf(profile.endings));
    s.properties.put("HARDENDS", String.valueOf(profile.hardEndings));
    s.properties.put("", profile.language);

    // Five save slots: a slot whose index is negative is removed from storage, and a null slot
    // leaves whatever is already stored.
    for (int si = 0; si < 5; si++)
    {
      if (profile.savedPlayers[si] != null) {
        if (profile.savedPlayers[si].index < 0)
          s.properties.remove("" + si);
        else {
          s.properties.put("" + si, profile.savedPlayers[si].serialize(false, ""));
        }
      }
    }

    s.properties.put("JSLOT", String.valueOf(profile.joystickSlot));
    s.properties.put("HIGHEXP", String.valueOf(profile.highExperience));
    s.properties.put("ACADATA", String.valueOf(profile.arcadeData));

    s.properties.put("GTIME", String.valueOf(frameCount));

    s.properties.put("", joinInts(profile.scorePair, 2));
    s.properties.put("", joinInts(profile.recordPair, 2));
    s.properties.put("", joinInts(unlockedCharacters, 10));
    s.properties.put("UNCOLORS", joinInts(unlockedColors, 10));

    s.properties.put("PLAYC", joinInts(profile.playCounts, 10));
    // The custom colors are 10 entries of 3 arrays with 6 values each, one letter per value,
    // giving 180 characters that loadCustomChars splits back into equal parts.
    if (MenuScreen.customColorsEnabled)
    {
      StringBuffer b = new StringBuffer();
      b.setLength(0);
      for (int i = 0; i < 10; i++) {
        for (int j = 0; j < 3; j++) {
          encodeInts(profile.customColors[i][j], 6, b);
        }
      }
      s.properties.put("CUSTCL", b.toString());
    }

    s.properties.put("COINS", String.valueOf(MatchState.coins));
    s.properties.put("NSTATUS", String.valueOf(profile.networkStatus));

    // Enabled products store their quantity under their id, and disabled ones are removed, so
    // loading never sees a stale quantity.
    for (int i = 0; i < Product.count; i++) {
      Product p = Product.products[i];
      if (p.enabled) {
        s.properties.put(p.id, String.valueOf(p.quantity));
      }
      else {
        s.properties.remove(p.id);
      }
    }
    s.properties.put("ACHIEVE", joinInts(achievements, achievements.length));

    // Achievements are triples of state, index and value; a triple with state 2 and a non-zero
    // value unlocks the character that characterMap gives for the index, when that is in 0..9. The
    // list of unlocked characters was already written above, so these changes reach storage with
    // the next save.
    if (!GameEngine.debugFlagA)
    {
      for (int i = 0; i < achievements.length; i += 3) {
        if ((achievements[(i + 0)] == 2) && (achievements[(i + 2)] != 0)) {
          int c = characterMap[achievements[(i + 1)]];
          if ((c >= 0) && (c < 10))
            unlockedCharacters[c] = 1;
        }
      }
    }
    s.properties.put("LINKS", MenuScreen.filterString);
    s.properties.put("", profile.comboNotes);
    s.properties.put("COMBODONE", MatchState.completedCombos);
    s.properties.put("FAVLIST", s.favorites);
    s.properties.put("IGNORELIST", s.ignored);
    s.properties.put("MUTELIST", s.muted);

    // Up to 10 saved strings joined with '|' by joinBar; splitPipe reads them back.
    s.properties.put("", joinBar(savedStrings, 10, 10));

    display.saveState(s);
  }

  /**
   * Sets bit 8 of unusedCounterW and marks a restore as pending; onProductChanged clears both when
   * the restore ends.
   */
  public static void startRestore()
  {
    GameEngine.unusedCounterW |= 8;
    GameClient.statusText = localize("PLEASE WAIT...");
    pendingRestores = 1;
    display.hasAudio();
  }

  public static boolean hasProductA()
  {
    return display.isProductOwned(Product.testProduct);
  }

  public static boolean hasProductB() {
    return display.allowInput(true, -2);
  }

  public static boolean hasProductC() {
    return display.allowInput(true, 0);
  }

  public static boolean hasProductD() {
    return display.allowInput(false, 0);
  }

  public static boolean hasProductE() {
    return display.allowInput(true, 1);
  }

  /**
   * Returns the share of rectangle 1's area covered by rectangle 2. Rectangle 1 has centre (x1,y1)
   * and full size w1 by h1, while rectangle 2 reaches w2 and h2 to each side of (x2,y2). Example:
   * a 10 by 10 box at (0,0) and a second box at (5,0) with w2 = h2 = 5 overlap on x 0..5 and y
   * -5..5, which gives 50/100 = 0.5.
   */
  public static final float overlapRatio(float x1, float y1, float w1, float h1, float x2, float y2, float w2, float h2)
  {
    float area = 0.0F;
    float minX = x1 - w1 / 2.0F;
    float minY = y1 - h1 / 2.0F;
    float maxX = x1 + w1 / 2.0F;
    float maxY = y1 + h1 / 2.0F;

    // Clamping to the larger lower edge and the smaller upper edge yields the intersection; the
    // early returns give 0 when either axis has no overlap.
    if (!(x2 - w2 < minX))
      minX = x2 - w2;
    if (x2 + w2 < maxX)
      maxX = x2 + w2;

    if (minX > maxX) {
      return area;
    }
    if (!(y2 - h2 < minY))
      minY = y2 - h2;
    if (y2 + h2 < maxY)
      maxY = y2 + h2;

    if (minY > maxY) {
      return area;
    }
    area = (maxX - minX) * (maxY - minY) / (w1 * h1);
    return area;
  }

  /**
   * Copies the bounds into the shared rectA, draws the text with offset 0 and returns whatever the
   * display reports.
   */
  public static final float drawTextRect(String text, Bounds r1, float[] r2, int r2Idx, float scale)
  {
    rectA[0] = r1.left;
    rectA[1] = r1.top;
    rectA[2] = r1.right;
    rectA[3] = r1.bottom;

    return display.drawTextRun(text, rectA, r2, r2Idx, 0, scale);
  }

  public static final float drawTextRectOffset(String text, Bounds r1, float[] r2, int r2Idx, int offset, float scale)
  {
    rectA[0] = r1.left;
    rectA[1] = r1.top;
    rectA[2] = r1.right;
    rectA[3] = r1.bottom;

    return display.drawTextRun(text, rectA, r2, r2Idx, offset, scale);
  }

  public static final int countChar(String text, char char0)
  {
    int counter = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == char0)
        counter++;
    }
    return counter;
  }

  /**
   * Matches prefix at pos without regard to case, skipping any whitespace or control character in
   * s, and returns how many characters of s were consumed, or 0 on a miss. The prefix must be
   * lowercase, since only s is lowered. Each prefix character also absorbs repeats: "aab" matches
   * "ab" with length 3, and "A  Bc" matches "ab" with length 4.
   */
  private static int matchPrefixLength(String s, int pos, String prefix)
  {
    boolean match = false;
    int i = 0;
    int sIdx = pos;
    while (i < prefix.length()) {
      char p = prefix.charAt(i);
      match = false;
      while (sIdx < s.length()) {
        char sc = Character.toLowerCase(s.charAt(sIdx));
        if (sc <= ' ') {
          sIdx++;
        }
        else
        {
          if (sc != p) {
            break;
          }
          match = true;
          sIdx++;
        }
      }
      if (!match)
        return 0;
      i++;
    }
    return sIdx - pos;
  }

  /**
   * Stores up to maxCount integers and returns how many it stored; a null string gives 0, empty
   * fields such as in "1,,2" are skipped by the tokenizer, a non-numeric field throws
   * NumberFormatException, and entries past the count keep their old values.
   */
  public static int parseIntCsv(String str, int[] result, int maxCount)
  {
    int count = 0;
    if (str != null) {
      StringTokenizer tokenizer = new StringTokenizer(str, ",");
      while ((tokenizer.hasMoreTokens()) && (count < maxCount))
        result[(count++)] = Integer.parseInt(tokenizer.nextToken());
    }
    return count;
  }

  /**
   * Reads up to n bytes of the open stream into out; it returns -1 at the end of the stream or on
   * any read error.
   */
  public static final int readBytes(byte[] out, int n)
  {
    int bytesRead = -1;
    try
    {
      bytesRead = reader.read(out, 0, n);
    }
    catch (Exception e)
    {
    }
    return bytesRead;
  }

  /**
   * Splits on spaces without producing empty tokens, and makes each CR a token of its own.
   * Example: "A  B\rC" gives A, B, \r and C, so 4. Once maxTokens are stored, it returns maxTokens
   * without reading further.
   */
  public static final int splitSpaces(String[] result, int maxTokens, String text)
  {
    int count = 0;
    int len = text.length();
    int idx = 0;
    while (idx < len) {
      char c = text.charAt(idx);
      if (c == ' ') {
        idx++;
      }
      else
      {
        int idx2;
        if (count >= maxTokens) {
          return maxTokens;
        }
        if (c == '\r') {
          result[count] = "\r";
          idx++;
          count++;
        }
        else {
          for (idx2 = idx; idx2 < len; idx2++) {
            if ((text.charAt(idx2) == ' ') || (text.charAt(idx2) == '\r'))
              break;
          }
          result[(count++)] = text.substring(idx, idx2);
          idx = idx2;
        }
      }
    }
    return count;
  }

  /**
   * Keeps empty fields and always stores the segment after the last delimiter when there is room.
   * Example: "1,,2" with ',' gives 1, an empty string and 2, returning 3. With maxTokens 2,
   * "a,b,c" stores a and b and returns 2.
   */
  public static final int splitOnChar(String[] result, int maxTokens, String text, char delimiter)
  {
    int start = 0;
    int len = text.length();
    int count = 0;
    int idx = 0;
    while (idx < len) {
      if (text.charAt(idx) == delimiter) {
        if (count >= maxTokens) {
          return maxTokens;
        }
        result[(count++)] = text.substring(start, idx);
        start = idx + 1;
      }
      idx++;
    }
    if (count >= maxTokens) return maxTokens;
    result[count] = text.substring(start);
    return count + 1;
  }

  /**
   * Reads one script line of quoted items such as "A" "B", one item per pair of quotes; it returns
   * null at a # line or at the end of the file. An earlier list is refilled when it already holds
   * at least as many items.
   */
  private static final StringList readStringBlock(StringList previous) {
    String raw = readScriptLineRaw();
    if ((raw == null) || (raw.equals("#"))) {
      return null;
    }

    int len = raw.length();
    int count = 0;
    int idx = 0;
    while (idx < len)
    {
      if (raw.charAt(idx) == '"') {
        int start = idx + 1;
        int end = start + 1;
        char ch = raw.charAt(start);
        while (ch != '"') {
          ch = raw.charAt(end);
          end++;
        }

        lineBuffer[(count++)] = raw.substring(start, end - 1);
        // the character following the closing quote is skipped as well
        idx = end;
      }

      idx++;
    }

    if ((previous == null) || (previous.count < count)) {
      previous = new StringList();
    }
    previous.setItems(lineBuffer, count);
    return previous;
  }

  /**
   * Reads consecutive quoted-item lines up to a # line, one StringList per line, for at most 100
   * lines. Each block may refill the list at the same position in previous; without previous, the
   * result is sized to the number of blocks read, and with it, the same array object is returned.
   */
  private static StringListArray readBlockArray(StringListArray previous) {
    StringList block = readStringBlock(previous == null ? null : previous.tables[0]);

    int idx = 0;

    while (block != null)
    {
      blockBuffer.tables[idx] = block;
      block = readStringBlock(previous == null ? null : idx + 1 < previous.count ? previous.tables[(idx + 1)] : null);

      idx++;
    }

    StringListArray blockResult = previous;
    if (blockResult == null)
    {
      blockResult = new StringListArray(idx);
      System.arraycopy(blockBuffer.tables, 0, blockResult.tables, 0, idx);
    }
    return blockResult;
  }

  /**
   * Expects a header =N and then N block arrays; it returns null when the header is missing, and
   * creates the set with N entries when none is passed.
   */
  private static StringListSet readBlockList(StringListSet previous)
  {
    String raw = readScriptLineRaw();
    if (!raw.startsWith("=")) {
      return null;
    }

    int len = Integer.parseInt(raw.substring(1));

    if (previous == null) {
      previous = new StringListSet(len);
    }

    for (int i = 0; i < len; i++) {
      previous.sets[i] = readBlockArray(previous.sets[i]);
    }

    return previous;
  }

  /**
   * Like readLine, but backslash escapes are decoded: \n becomes LF and \r becomes CR, and any
   * other escaped character is replaced by one backslash. Example: the bytes A\nB give A, a line
   * feed and B.
   */
  private static final String readLineText()
  {
    StringBuffer lineBuffer = new StringBuffer();
    int charValue = 0;
    try
    {
      charValue = readByte();
      while ((charValue > 0) && (charValue != 10)) {
        if (charValue >= 32) {
          if (charValue == 92)
            switch (readByte()) {
            case 110: // 'n'
              charValue = 10;
              break;
            case 114: // 'r'
              charValue = 13;
              break;
            default:
              charValue = 92;
            }

          lineBuffer.append((char)charValue);
        }

        charValue = readByte();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return (lineBuffer.length() == 0) && (charValue < 0) ? null : lineBuffer.toString();
  }

  public static String formatDate(long n)
  {
    return new SimpleDateFormat("").format(new Date(n));
  }

  /**
   * The pattern follows SimpleDateFormat and uses the default time zone and locale.
   */
  public static String formatDateWith(long n, String format)
  {
    return new SimpleDateFormat(format).format(new Date(n));
  }

  /**
   * Reads a line of 16-bit little-endian units. A character above 127 becomes 0x800 plus its
   * position in extraChars when it is listed there, so position 3 gives 0x803; otherwise it is
   * kept and its code is recorded in missingChars, or in unknownLabels when that map is null.
   * Backslash escapes work as in readLineText.
   */
  private static final String readScriptLine(StringMap missingChars) {
    int charValue = 0;
    StringBuffer lineBuffer = new StringBuffer();
    try
    {
      charValue = readShortSafe();
      while ((charValue > 0) && (charValue != 10)) {
        if (charValue >= 32) {
          if (charValue > 127) {
            if (missingChars == null) {
              int idx = extraChars.indexOf(charValue, 0);
              if (idx >= 0)
                charValue = 0x800 | idx;
              else
                unknownLabels.put(String.valueOf(charValue), null);
            }
            else {
              missingChars.put(String.valueOf(charValue), null);
            }
          } else if (charValue == 92) {
            switch (readShortSafe()) {
            case 110: // 'n'
              charValue = 10;
              break;
            case 114: // 'r'
              charValue = 13;
              break;
            default:
              charValue = 92;
            }

          }

          lineBuffer.append((char)charValue);
        }

        charValue = readShortSafe();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return (lineBuffer.length() == 0) && (charValue < 0) ? null : lineBuffer.toString();
  }

  /**
   * Reads the given stream, not the shared reader, and drops codes 13 and below other than LF. It
   * returns null at the end of the stream, including when a last line has no line feed.
   */
  public static String readStreamLine(InputStream r) throws IOException
  {
    StringBuffer buf = new StringBuffer();
    for (int c = r.read(); c != -1; c = r.read()) {
      if (c == 10)
        return buf.toString();
      if (c > 13)
        buf.append((char)c);
    }
    return null;
  }

  /**
   * Stops at the first null, and writes an empty string as a single space so splitPipe, which
   * skips empty fields, keeps the positions. A bar follows each item while its index is below
   * width-1. Example: a, empty, b with n 3 and width 10 gives "a| |b|".
   */
  public static String joinBar(String[] arr, int n, int width)
  {
    StringBuffer b = new StringBuffer();
    for (int i = 0; (i < n) && (arr[i] != null); i++) {
      b.append(arr[i].length() == 0 ? " " : arr[i]);
      if (i < width - 1)
        b.append("|");
    }
    return b.toString();
  }

  /**
   * Base64-decodes each string and XORs its byte j with key character j, so the key position
   * restarts for every string and the key must be at least as long as each decoded value.
   */
  public static String mixStrings(String[] arr, String key)
  {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < arr.length; i++) {
      byte[] bytes = Base64.decodeString(arr[i]);
      for (int j = 0; j < bytes.length; j++) {
        b.append((char)(bytes[(j)] ^ key.charAt(j)));
      }
    }
    return b.toString();
  }

  /**
   * Prepares textures and sounds for a match between two character slots in 0..9. The two slots
   * load their sprite map and names when they are not yet loaded or when onlyPal is set, while the
   * other slots' textures are unloaded. Unless onlyPal is set, it then loads the current stage's
   * layers, unloads other stages, loads both players' texture pages and sound groups, and loads
   * the pages of pool entry 15.
   */
  public static final void loadMatchAssets(int playerIdx1, int playerIdx2, boolean onlyPal)
  {
    for (int i = 0; i < 10; i++)
    {
      if ((i == playerIdx1) || (i == playerIdx2)) {
        Chunk p = Chunk.pool[i];
        String prefix = characterPrefixes[i];

        if ((p.textureCount == 0) || (onlyPal)) {
          loadSprites(i, prefix + "", 2.0F);
          // The names list must hold exactly 72 entries, since readKeyValues reads count pairs;
          // otherwise it is recreated.
          if ((p.names == null) || (p.names.count != 72)) {
            p.names = new StringList(72);
          }
          readKeyValues(prefix + "", p.names);
        }
      }
      else {
        display.unloadTexture(i + 10);
      }
    }
    if (onlyPal) {
      return;
    }
    for (int i = 0; i < 8; i++)
    {
      if (i == Stage.current) {
        for (int j = 0; j < 8; j++) {
          if (Stage.layers[i][j] != null) {
            // Stage textures use slot i+200, matching the unloads below, and the id is copied into
            // layerCache for drawing.
            Stage.layers[i][j].textureId = display.loadTexture(Stage.layers[i][j].path, false, i + 200);
            Stage.layerCache[j].textureId = Stage.layers[i][j].textureId;
          }
        }
      } else {
        display.unloadTexture(i + 200);
      }
    }

    for (int i = 0; i < 10; i++)
    {
      Chunk p = Chunk.pool[i];
      String prefix = characterPrefixes[i];

      if ((i == playerIdx1) || (i == playerIdx2)) {
        // Texture pages are numbered from 1 in file names but stored from index 0; textureCount
        // comes from the loadMap call above.
        for (int j = 1; j <= p.textureCount; j++) {
          String pi = prefix + j;
          p.textureIds[(j - 1)] = display.loadTexture(pi, false, i + 10);
        }
        display.loadSoundGroup(i + 1, true);
      }
      else {
        display.loadSoundGroup(i + 1, false);
      }
    }
    Chunk p = Chunk.pool[15];
    for (int j = 1; j <= p.textureCount; j++) {
      p.textureIds[(j - 1)] = display.loadTexture("" + j, false, 0);
    }
  }

  /**
   * Passes the first bounds as separate numbers and the optional second bounds through the shared
   * rectB; null is passed when osv is null.
   */
  static final void drawRectAt(int slot, Bounds r11, float a, Bounds osv, float[] ctrl, int ctrlIdx, float alpha)
  {
    if (osv != null) {
      rectB[0] = osv.left;
      rectB[1] = osv.top;
      rectB[2] = osv.right;
      rectB[3] = osv.bottom;
    }

    display.drawSprite(slot,
      r11.left,
      r11.top,
      a,
      r11.right,
      r11.bottom,
      osv == null ? null : rectB, alpha, ctrl, ctrlIdx);
  }

  /**
   * Draws with both bounds copied into the shared scratch arrays, always with control index 0.
   */
  static final void drawRectPair(int slot, Bounds r11, Bounds osv, float[] ctrl)
  {
    rectA[0] = r11.left;
    rectA[1] = r11.top;
    rectA[2] = r11.right;
    rectA[3] = r11.bottom;

    if (osv == null) {
      display.drawSprite(slot, rectA, null, ctrl, 0);
    } else {
      rectB[0] = osv.left;
      rectB[1] = osv.top;
      rectB[2] = osv.right;
      rectB[3] = osv.bottom;
      display.drawSprite(slot, rectA, rectB, ctrl, 0);
    }
  }

  static final void drawRectPairOffset(int slot, Bounds r11, Bounds osv, float[] ctrl, int ctrlIdx)
  {
    rectA[0] = r11.left;
    rectA[1] = r11.top;
    rectA[2] = r11.right;
    rectA[3] = r11.bottom;

    if (osv != null) {
      rectB[0] = osv.left;
      rectB[1] = osv.top;
      rectB[2] = osv.right;
      rectB[3] = osv.bottom;
    }
    display.drawSprite(slot, rectA, osv == null ? null : rectB, ctrl, ctrlIdx);
  }

  /**
   * Any read error is printed and the chunk may stay partly filled.
   */
  static final void loadSprites(int idx, String fntpath, float scale)
  {
    try {
      loadMap(idx, fntpath, scale);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A null product means the restore has ended: the dialog reports success when at least one
   * product was counted, and sound 55 plays only when none was. Bit 8 of unusedCounterW is then
   * cleared and the count reset. Example: startRestore sets 1, two restored products raise it to
   * 3, and the null call shows the success message. An enabled non-consumable product grants its
   * unlocks and is counted during a restore.
   */
  public static void onProductChanged(Product product)
  {
    if ((product == null) && (pendingRestores > 0))
    {
      startDialog(
        pendingRestores > 1 ? localize("All Products successfully restored!") : localize("No products found to be restored."), 30, 0);

      if (pendingRestores > 0)
      {
        GameClient.statusText = null;
        if (pendingRestores == 1) {
          playSound(55);
        }
      }

      pendingRestores = 0;
      GameEngine.unusedCounterW &= -9;
    }

    if ((product != null) && (product.enabled) && (!product.consumable))
    {
      MenuScreen.unlockAchievement(product, false);
      if (pendingRestores > 0) {
        pendingRestores += 1;
      }
    }
  }

  /**
   * The second argument is ignored.
   */
  public static void setDisplay(GameEngine dp, int unused) {
    display = dp;
  }

  /**
   * Reads r.count pairs of quoted strings from the file: each key is mapped in labelMap to its
   * position as text, so a later $key$ in a script expands to that number, and each value goes to
   * r.items. The stream is closed even after an error.
   */
  static final void readKeyValues(String path, StringList r) {
    try {
      openStream(new StringBuilder().append(path).append("").toString());
      for (int i = 0; i < r.count; i++) {
        String key = readScriptText();
        labelMap.put(key, String.valueOf(i));
        r.items[i] = readScriptText();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    closeReader();
  }

  /**
   * Writes v as eight little-endian bytes starting at dst[c]. Example: 0x0102 gives 02, 01 and
   * then six zero bytes.
   */
  public static void writeLong(byte[] dst, int c, long v)
  {
    dst[(0 + c)] = (byte)(v >> 0);
    dst[(1 + c)] = (byte)(v >> 8);
    dst[(2 + c)] = (byte)(v >> 16);
    dst[(3 + c)] = (byte)(v >> 24);
    dst[(4 + c)] = (byte)(v >> 32);
    dst[(5 + c)] = (byte)(v >> 40);
    dst[(6 + c)] = (byte)(v >> 48);
    dst[(7 + c)] = (byte)(v >> 56);
  }

  /**
   * Reads eight hex digits as four channels from 0 to 1 and stores the first pair in ctrl[3] and
   * the last in ctrl[0]. Example: FF000080 gives ctrl[3] = 1.0 and ctrl[0] about 0.502.
   */
  static final void parseColor(float[] ctrl, String hex)
  {
    ctrl[3] = (Integer.parseInt(hex.substring(0, 2), 16) / 255.0F);
    ctrl[2] = (Integer.parseInt(hex.substring(2, 4), 16) / 255.0F);
    ctrl[1] = (Integer.parseInt(hex.substring(4, 6), 16) / 255.0F);
    ctrl[0] = (Integer.parseInt(hex.substring(6, 8), 16) / 255.0F);
  }

  /**
   * Each value becomes one letter, 'A' plus value/5, so values below 5 are lost. Example: 37
   * becomes 'H', which decodeInts turns back into 35.
   */
  public static void encodeInts(int[] values, int len, StringBuffer b) {
    for (int i = 0; i < len; i++)
      b.append((char)(values[i] / 5 + 'A'));
  }

  public static void decodeInts(int[] values, String s, int start, int len)
  {
    for (int i = 0; i < len; i++)
      values[i] = ((s.charAt(start + i) - 'A') * 5);
  }

  /**
   * Fills s through display.loadState and then restores each setting with a default for missing
   * keys; it returns true on every path. The keys must stay in step with saveConfig.
   */
  public static boolean loadConfig(ComboEntry s) {
    display.loadState(s);
    GameClient.downloadVersion = s.getString("UPVER", GameClient.clientVersion);
    GameClient.localPlayer.region = s.getInt("REGION", -1);
    GameClient.localPlayer.regionVariant = s.getInt("", GameClient.localPlayer.regionVariant);
    GameClient.longitude = s.getFloat("LONGI", 0.0F);
    GameClient.latitude = s.getFloat("LATI", 0.0F);
    // A downloaded version newer than the client's becomes the client version and turns on the
    // lookup of downloaded files in openStream.
    if (GameBase.parseVersion(GameClient.downloadVersion) > GameBase.parseVersion(GameClient.clientVersion))
    {
      useLocaleFiles = true;
      GameClient.clientVersion = GameClient.downloadVersion;
    }
    else {
      useLocaleFiles = false;
    }

    GameClient.serverHost = s.getString("SRVADR", GameClient.serverHost);
    // A configured local server overrides the saved host and marks the connection as stage 2 and
    // online.
    if (GameClient.localServer.length() > 0) {
      GameClient.serverHost = GameClient.localServer;
      GameClient.connectStage = 2;
      GameClient.online = true;
    }
    else if ((GameClient.serverHost.equals("localhost")) || (GameClient.serverHost.startsWith(""))) {
      GameClient.connectStage = 2;
      GameClient.online = true;
    }
    else {
      GameClient.serverHost = s.getString("SRVADR", GameClient.defaultHost);
      // A saved stage of 1 is restored as 0.
      GameClient.connectStage = s.getInt("", 0);
      if (GameClient.connectStage == 1) {
        GameClient.connectStage = 0;
      }
    }

    // Pad mappings are restored only without touch input, up to the first slot with no stored
    // value. The sides are reduced modulo the slot count, and with more than two or three slots
    // sides 0 and 1 are set to slots 2 and 3.
    if (!GameEngine.isTouch) {
      for (int i = 0; i < GameEngine.keyboardSlotCount; i++) {
        String v = s.get(GameEngine.keyboardIds[i]);
        if (v == null) {
          break;
        }

        parseIntCsv(v, GameEngine.padFrameMap[i], lengthOf(GameEngine.padFrameMap[0]));
      }
      GameEngine.keyboardSlots[0] = (GameClient.localPlayer.getInt("SIDE0", 0) % GameEngine.keyboardSlotCount);
      GameEngine.keyboardSlots[1] = (GameClient.localPlayer.getInt("SIDE1", 1) % GameEngine.keyboardSlotCount);
      if (GameEngine.keyboardSlotCount > 2)
        GameEngine.keyboardSlots[0] = 2;
      if (GameEngine.keyboardSlotCount > 3)
        GameEngine.keyboardSlots[1] = 3;
    }
    GameEngine.scale = s.getFloat("", GameEngine.scaleX);
    GameEngine.scaleX = s.getFloat("", GameEngine.scaleX);
    GameEngine.layoutIndex = s.getInt("PADTYP", 0);
    GameEngine.buttonAlpha = s.getFloat("PADA", 0.7F);

    // A user name that is already set wins over the stored NAME.
    MenuScreen.setUserName(MenuScreen.userName.length() == 0 ? s.getString("NAME", "") : MenuScreen.userName);

    MenuScreen.authToken = s.getString("", "");
    MenuScreen.newPassword = s.getString("", "");
    MenuScreen.email = s.getString("EMAIL", "");
    MenuScreen.hasEmail = (s.getInt("REG", 0) != 0);
    MenuScreen.loginMode = s.getInt("PRESET", 0);

    if ((MenuScreen.authToken.length() == 0) && (s.getString("UUID", "").length() > 0))
    {
      // A profile with a UUID but no stored token gets a new six-character password, and its
      // hashString value becomes the token.
      MenuScreen.newPassword = randomToken(6);
      MenuScreen.authToken = hashString(MenuScreen.newPassword);
      // kept where a changed password is kept (PASSCH), so the FighterTag item can show it
      s.properties.put("PWD6", MenuScreen.newPassword);
    }

    s.name = MenuScreen.userName;
    s.country = GameClient.countryCode;

    // Each choice uses its current selection as the default when its tag is missing.
    for (Choice cf = Choice.last; cf != null; cf = cf.previous) {
      cf.selected = s.getInt(cf.tag, cf.selected);
    }
    profile.resolution = s.getString("RESOL", GameEngine.resolutionName);

    profile.versusWins = s.getInt("");
    profile.versusLosses = s.getInt("");
    profile.versusDraws = s.getInt("");
    profile.versusRounds = s.getInt("", 3);

    profile.versusMatches = s.getInt("VSMATCHES");
    profile.readme = s.getString("README", "");

    profile.frameSkip = s.getInt("FSKIP");

    MenuScreen.startTimeMillis = s.getLong("", 0L);

    profile.defeated = s.getInt("DEFEATED");
    profile.continues = s.getInt("CONTINUES");
    profile.playerSide = s.getInt("PLSIDEI");

    profile.arcadeSetting = s.getInt("");
    profile.playerArcade = s.getInt("PLARCA");
    profile.playerPalette = s.getInt("PLPAL");
    profile.customIndex = s.getInt("CUSTOMI");
    profile.secretIndex = s.getInt("SECRETI");
    profile.bossArcade = s.getInt("BOSSARC");
    profile.endings = s.getInt("ENDINGS");
    profile.hardEndings = s.getInt("HARDENDS");
    profile.language = GameEngine.normalizeLanguage(s.getString("", profile.language));
    profile.highExperience = s.getInt("HIGHEXP");
    profile.arcadeData = s.getInt("ACADATA");

    frameCount = Long.parseLong(s.getString("GTIME", "0"));

    String v = s.get("");
    parseIntCsv(v, profile.scorePair, 2);
    if (profile.scorePair[0] < 0)
      profile.scorePair[0] = 0;
    if (profile.scorePair[1] < 0)
      profile.scorePair[1] = 0;
    parseIntCsv(s.get(""), profile.recordPair, 2);
    parseIntCsv(s.get(""), unlockedCharacters, 10);
    parseIntCsv(s.get("UNCOLORS"), unlockedColors, 10);
    parseIntCsv(s.get("PLAYC"), profile.playCounts, 10);
    int rix = -1;
    // Slot 0 is kept when empty while slots 1 to 4 are cleared; a filled slot is deserialized into
    // a reused or new PlayerState, and a level above 1200 turns on custom colors.
    for (int i = 0; i < 5; i++)
    {
      String v2 = s.getString("" + i, "");
      if (v2.length() == 0) {
        if (rix < 0)
          rix = i;
        if (i > 0)
          profile.savedPlayers[i] = null;
      }
      else {
        if (profile.savedPlayers[i] == null) {
          profile.savedPlayers[i] = new PlayerState();
        }
        PlayerState ch = profile.savedPlayers[i];
        ch.deserialize(v2, false);

        if (ch.level > 1200)
          customColorsEnabled = true;

        profile.currentSave.streak = 0;
        profile.currentSave.progress = 0;
      }
    }

    // A character counts as cleared when the character it maps to is unlocked. Example:
    // characterMap[3] = 7 with unlockedCharacters[7] = 1 sets bit 8 of endings and unlocks
    // character 3.
    for (int i = 0; i < 10; i++)
    {
      if ((characterMap[i] > 0) && (unlockedCharacters[characterMap[i]] > 0))
      {
        profile.endings |= 1 << i;
        unlockedCharacters[i] = 1;
      }
    }
    MatchState.clearedMask = profile.endings;
    MatchState.allClearMask = profile.hardEndings;
    MenuScreen.setClears();

    profile.joystickSlot = s.getInt("JSLOT");

    for (int i = 0; i < 10; i++) {
      expUnlocks[i] = 0;
    }
    // One reward per 400 experience, capped at the reward count; each reward is a slot and value
    // pair, and a negative slot is skipped. Example: 1250 experience gives rewards 0, 1 and 2.
    int rewardCount = Math.min(profile.highExperience / 400, expRewards.length);
    for (int i = 0; i < rewardCount; i++)
    {
      int[] c = expRewards[i];
      if (c[0] >= 0)
        expUnlocks[c[0]] = c[1];
    }
    String custom = s.get("CUSTCL");
    if (custom != null) {
      loadCustomChars(custom);
    }
    // 1023 has the ten low bits set, so every hard ending unlocks custom colors and all ten
    // characters.
    if (profile.hardEndings == 1023)
    {
      MenuScreen.customColorsEnabled = true;
      for (int i = 0; i < 10; i++) {
        unlockedCharacters[i] = 1;
      }
    }
    profile.networkStatus = s.getInt("NSTATUS", 0);

    parseIntCsv(s.get("ACHIEVE"), achievements, achievements.length);

    MenuScreen.filterString = s.getString("LINKS", "");
    profile.comboNotes = s.getString("", "");
    MatchState.completedCombos = s.getString("COMBODONE", "");
    s.favorites = s.getString("FAVLIST", "");
    s.ignored = s.getString("IGNORELIST", "");
    s.muted = s.getString("MUTELIST", "");
    splitPipe(s.get(""), savedStrings, savedStrings.length);

    display.setFrameRateMode(profile.frameSkip);

    MatchState.coins = s.getFloat("COINS", 0.0F);

    int credits = s.getInt("CREDITS");
    if (credits > 0)
    {
      // old credits are converted into coins once
      s.properties.remove("CREDITS");
      // Each old credit is worth 5000 coins, and the state is saved at once. Example: 3 credits
      // add 15000 coins.
      MatchState.coins = credits * 5000 + MatchState.coins;
      display.saveState(s);
    }

    return true;
  }

  /**
   * Records the start time so that rewardPlayer can require a watch of more than five seconds.
   */
  public static boolean showVideoAd() {
    videoAdStart = System.currentTimeMillis();
    return display.allowInput(true, 2);
  }

  public static boolean allowSpecialInput() {
    return display.allowInput(true, -5);
  }

  public static void blockDefaultInput() {
    display.allowInput(false, -1);
  }

  public static void allowDefaultInput() {
    display.allowInput(true, -1);
  }

  /**
   * Empty fields are skipped by the tokenizer; joinBar writes a space for an empty value so the
   * positions are kept.
   */
  public static int splitPipe(String str, String[] result, int maxParts)
  {
    int count = 0;
    if (str != null) {
      StringTokenizer tokenizer = new StringTokenizer(str, "|");
      while ((tokenizer.hasMoreTokens()) && (count < maxParts))
        result[(count++)] = tokenizer.nextToken();
    }
    return count;
  }

  /**
   * Reads one line per item up to a # line or the end of the file, dropping the first and last
   * character of each line, such as the quotes around "Text". It holds at most 100 lines and
   * always returns a list, which is empty when the block is.
   */
  private static StringList readBlockStrings(StringList previous)
  {
    String raw = readScriptLineRaw();

    int count = 0;
    while ((raw != null) && (!raw.equals("#"))) {
      lineBuffer[count] = raw.substring(1, raw.length() - 1);
      raw = readScriptLineRaw();
      count++;
    }

    if (previous == null) {
      previous = new StringList();
    }
    previous.setItems(lineBuffer, count);
    return previous;
  }

  /**
   * Expects a header =N and then N item blocks; it returns null when the header is missing.
   */
  private static StringListArray readBlocks(StringListArray previous) {
    String raw = readScriptLineRaw();

    if (!raw.startsWith("=")) {
      return null;
    }

    int len = Integer.parseInt(raw.substring(1));

    if (previous == null) {
      previous = new StringListArray(len);
    }

    for (int i = 0; i < len; i++) {
      previous.tables[i] = readBlockStrings(previous.tables[i]);
    }

    return previous;
  }

  /**
   * Returns the next script line as bytes, skipping lines that start with // after expansion. A
   * '~' reference is replaced by its string table entry, and a byte above 127 becomes '?'. A line
   * starting with [name] keeps the rest only when GameEngine.hasOption(name) holds, and otherwise
   * becomes empty; a kept rest that starts with // is then skipped. Example: "~0012" expands to
   * stringTable[11], and "[HD]Title" gives "Title" when HD is set.
   */
  private static final String readScriptLineRaw()
  {
    StringBuffer lineBuffer = new StringBuffer();
    String lineStr = "//";
    while (lineStr.startsWith("//"))
    {
      lineBuffer.setLength(0);
      int charValue = -1;
      try
      {
        charValue = readByte();
        while ((charValue > 0) && (charValue != 10)) {
          if (charValue >= 32) {
            if (charValue == 126) {
              // '~' is followed by a four digit string table reference
              int index = (readByte() - 48) * 1000 + (readByte() - 48) * 100 + (readByte() - 48) * 10 + (readByte() - 48);

              lineBuffer.append(stringTable[(index - 1)]);
            }
            else {
              if (charValue > 127)
                charValue = 63;
              lineBuffer.append((char)charValue);
            }
          }
          charValue = readByte();
        }
      }
      catch (Exception e) {
      }
      // At the end of the stream a partial line is still returned, and null comes back only when
      // nothing was read.
      if (charValue < 0)
        return lineBuffer.length() > 0 ? lineBuffer.toString() : null;
      lineStr = lineBuffer.toString();

      if ((lineStr.length() > 0) && (lineStr.charAt(0) == '[')) {
        int pos = lineStr.indexOf(93, 0);
        String flagName = pos > 0 ? lineStr.substring(1, pos) : "";
        if ((pos <= 0) || (!GameEngine.hasOption(flagName)))
          lineStr = "";
        else
          lineStr = lineStr.substring(pos + 1);
      }
    }
    return lineStr;
  }

  /**
   * Each byte is written low nibble first. Example: 0x3A gives "A3", so the text is not standard
   * hex order; size bytes are written, and null gives null.
   */
  public static String toHex(byte[] arr, int size)
  {
    if (arr != null) {
      StringBuffer b = new StringBuffer(arr.length * 2);
      for (int i = 0; i < size; i++) {
        b.append(hexDigits[(arr[(i)] & 0xF)]);
        b.append(hexDigits[((arr[(i)] & 0xF0) >> 4)]);
      }
      return b.toString();
    }
    return null;
  }

  /**
   * Joins the first n values with commas and no trailing comma. Example: 1, 2, 3 give "1,2,3".
   */
  public static String joinInts(int[] arr, int n)
  {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < n; i++) {
      b.append(arr[i]);
      if (i < n - 1)
        b.append(",");
    }
    return b.toString();
  }

  /**
   * Parses a binary sprite map into pool entry idx. Two tables of rectangles (n front, then m
   * back, four ints each) are followed by frames with anchor, bounds, texture page, front and back
   * counts and flags, and then an optional hitbox list. Sizes are divided by scale, or by twice
   * scale when this index's bit is set in halfScaleBanks, and textureCount ends as the highest
   * page used plus one.
   */
  static final void loadMap(int idx, String path, float scale) throws IOException {
    Chunk p = Chunk.pool[idx];

    short[] buf = new short[8192];

    boolean halfScale = (GameEngine.halfScaleBanks & 1 << idx) != 0;

    openStream(new StringBuilder().append(path).append("").toString());

    // The leading 16-bit value is read and discarded.
    readShort();

    int tgtIdx = 0;
    int n = readShort();
    for (int i = 0; i < n * 4; i++) {
      buf[(tgtIdx++)] = ((short)readInt());
    }
    int m = readShort();
    for (int j = 0; j < m * 4; j++) {
      buf[(tgtIdx++)] = ((short)readInt());
    }
    p.rects = new short[(n + m) * 4];

    int frameCount = readShort();
    int fi = 0;
    p.frames = new Viewport[frameCount];
    p.frameCount = frameCount;
    p.textureCount = 0;

    for (int ei = 0; ei < frameCount; ei++)
    {
      Viewport f = new Viewport();
      p.frames[ei] = f;

      f.anchorX = readShort();
      f.anchorY = readShort();
      f.left = readInt();
      f.top = readInt();
      f.right = readInt();
      f.bottom = readInt();
      f.texture = readShort();
      f.frontCount = readByte();
      f.backCount = readByte();
      f.flags = readByte();

      float scaleX = halfScale ? scale * 2.0F : scale;
      float scaleY = halfScale ? scale * 2.0F : scale;

      // Anchor and bounds are divided by the same factor, since scaleX and scaleY are always equal
      // here.
      f.anchorX /= scaleX;
      f.anchorY /= scaleX;
      f.scaledLeft = (f.left / scaleY);
      f.scaledRight = (f.right / scaleY);
      f.scaledTop = (f.top / scaleY);
      f.scaledBottom = (f.bottom / scaleY);

      if (f.texture < 0)
        f.texture = 0;
      if (f.texture >= p.textureCount) {
        p.textureCount = (f.texture + 1);
      }
      f.scaledWidth = (f.scaledRight - f.scaledLeft);
      f.scaledHeight = (f.scaledBottom - f.scaledTop);

      f.width = (f.right - f.left);
      f.height = (f.bottom - f.top);

      float cxPos = (f.scaledLeft + f.scaledRight) / 2.0F;
      // The reference point is the bottom edge at the horizontal centre, or the vertical centre
      // when flag 0x40 is set.
      float cyPos = (f.flags & 0x40) == 0 ? f.scaledBottom : (f.scaledTop + f.scaledBottom) / 2.0F;

      // Offsets point into p.rects; a frame's back rectangles follow its front ones, hence the
      // frontCount*4 step, and -1 means there are none.
      f.frontOffset = (f.frontCount > 0 ? fi : -1);
      f.backOffset = (f.backCount > 0 ? fi + f.frontCount * 4 : -1);

      for (int i = 0; i < f.frontCount + f.backCount; i++) {
        int cti = readShort();
        // Back references are numbered within the second table, so n is added to reach it in buf.
        if (i >= f.frontCount) {
          cti += n;
        }

        Bounds2 r = Bounds2.fromArray(buf, cti * 4);

        // right and bottom become width and height, and the stored position is the rectangle's
        // offset from the reference point. Example: bounds 0..100 give cxPos 50, and a box at left
        // 40 with width 20 gives x 0.
        r.right -= r.left;
        r.bottom -= r.top;

        p.rects[(fi + 2)] = r.right;
        p.rects[(fi + 3)] = r.bottom;
        p.rects[(fi + 0)] = ((short)(r.left + r.right / 2 - cxPos));
        p.rects[(fi + 1)] = ((short)((f.flags & 0x40) == 0 ? r.top + r.bottom - cyPos : r.top + r.bottom / 2 - cyPos));

        fi += 4;
      }

      f.hitboxOffset = -1;
    }

    int cvCount = readShort();

    if (cvCount > 0) {
      // Six shorts per hitbox: four read values, one left at 0 and the frame index; a final row of
      // -1 marks the end.
      p.hitboxes = new short[(cvCount + 1) * 6];

      for (int i = 0; i < cvCount; i++) {
        int ei = readShort();
        p.frames[ei].hitboxOffset = (i * 6);
        p.hitboxes[(i * 6 + 0)] = ((short)readShort());
        p.hitboxes[(i * 6 + 1)] = ((short)readShort());
        p.hitboxes[(i * 6 + 2)] = ((short)readShort());
        p.hitboxes[(i * 6 + 3)] = ((short)readShort());

        p.hitboxes[(i * 6 + 5)] = ((short)ei);
      }

      p.hitboxes[(cvCount * 6 + 0)] = -1;
      p.hitboxes[(cvCount * 6 + 1)] = -1;
      p.hitboxes[(cvCount * 6 + 2)] = -1;
      p.hitboxes[(cvCount * 6 + 3)] = -1;
      p.hitboxes[(cvCount * 6 + 4)] = -1;
      p.hitboxes[(cvCount * 6 + 5)] = -1;
    }
    closeReader();

    // The id array is allocated only on the first load and sized by that load's texture count.
    if (p.textureIds == null)
      p.textureIds = new int[p.textureCount];
  }

  /**
   * Reads an unsigned 16-bit little-endian unit, or -1 when either byte is missing, so a byte
   * order mark reads as 65279.
   */
  private static final int readShortSafe() throws IOException
  {
    int cvt = -1;
    int x = reader.read();
    if (x != -1) {
      int y = reader.read();
      if (y != -1)
        cvt = y << 8 | x;
    }
    return cvt;
  }

  /**
   * Called repeatedly during startup. While unusedCounterW is non-zero and skips remain, it only
   * counts down. Otherwise each call with allowLoad set advances loadStage, and the call that
   * reaches 2 runs startGame. From then on it returns display.loadQueued, and it returns -1 before
   * that.
   */
  public static final int pollLoading(boolean allowLoad)
  {
    int result = -1;
    if ((GameEngine.unusedCounterW != 0) && (idleFrames > 0)) {
      idleFrames -= 1;
    }
    else if (loadStage < 2)
    {
      if (allowLoad) {
        loadStage += 1;
      }
      if (loadStage == 2) {
        startGame();

        System.gc();
      }
    }
    else {
      result = display.loadQueued(allowLoad);
    }

    return result;
  }

  /**
   * Both ends can occur, each with half the chance of an inner value because of the rounding.
   * Example: a draw of 0.844 over 0..10 gives 8.
   */
  public static final int randomRange(int min, int max) {
    return Math.round(nextRandomFloat() * (max - min)) + min;
  }

  /**
   * Signed 16-bit little-endian; at the end of the stream each read gives -1, so the result is -1.
   */
  private static final int readShort() throws IOException {
    return (short)(reader.read() | reader.read() << 8);
  }

  public static final int randomRangeAlt(int min, int max) {
    altSeed = altSeed * 10 % 2029;
    return Math.round(altSeed / 2028.0F * (max - min)) + min;
  }

  /**
   * 32-bit little-endian; a missing byte gives -1, which turns the whole result into -1.
   */
  private static final int readInt() throws IOException {
    return reader.read() | reader.read() << 8 | reader.read() << 16 | reader.read() << 24;
  }

  /**
   * Returns 0..255, or -1 at the end of the stream.
   */
  private static final int readByte() throws IOException {
    int v = reader.read();
    return v != -1 ? v & 0xFF : -1;
  }

  /**
   * Skips lines starting with // and returns null at a # line or at the end of the file. It splits
   * on every comma, including commas inside quotes, and drops empty fields; a token wrapped in
   * quotes loses them. tokenCount and lineTokens hold the result until the next call.
   */
  private static final String[] readTokens()
  {
    String lineStr = readLine();
    while ((lineStr != null) && (lineStr.startsWith("//")))
      lineStr = readLine();

    if ((lineStr == null) || (lineStr.equals("#"))) {
      return null;
    }

    StringTokenizer t = new StringTokenizer(lineStr, ",");
    tokenCount = t.countTokens();
    lineTokens = new String[tokenCount];

    for (int i = 0; i < tokenCount; i++)
    {
      String nextToken = t.nextToken();
      if ((nextToken.startsWith("\"")) && (nextToken.endsWith("\"")))
      {
        nextToken = nextToken.substring(1, nextToken.length() - 1);
        nextToken = nextToken.replace("", "\r");
      }

      lineTokens[i] = nextToken;
    }

    return lineTokens;
  }

  /**
   * Skips to the next double quote and returns the text up to the closing quote, or an empty
   * string when the file ends first. Bytes 10 and below are dropped and other control bytes become
   * spaces, while // starts a comment to the end of the line. $\key$text$...$ defines a label and
   * emits it, $*key$ emits a known label or logs an error, and $key$ emits the label or the key
   * itself plus an error log. Example: "Hit $\P1$Hero$$ now" gives "Hit Hero now".
   */
  private static final String readQuotedString()
    throws IOException
  {
    StringBuffer strBuf = new StringBuffer();
    StringBuffer labelBuf = new StringBuffer();
    int charValue = readByte();
    while ((charValue != 34) && (charValue != -1)) {
      charValue = readByte();
    }

    if (charValue == -1) {
      return "";
    }

    for (;;) {
      charValue = readByte();

      if ((charValue == -1) || (charValue == 34)) {
        break;
      }

      if (charValue <= 10)
        continue;
      if (charValue == 36)
      {
        labelBuf.setLength(0);
        charValue = readByte();

        if (charValue == 92) {
          charValue = readByte();
          while ((charValue != 36) && (charValue != -1)) {
            labelBuf.append((char)charValue);
            charValue = readByte();
          }

          String key = labelBuf.toString();
          labelBuf.setLength(0);
          charValue = readByte();
          while ((charValue != 36) && (charValue != -1)) {
            if (charValue > 13)
              labelBuf.append((char)charValue);
            else {
              labelBuf.append(' ');
            }
            charValue = readByte();
          }

          String label = labelBuf.toString();
          labelMap.put(key, label);
          strBuf.append(label);

          // After the label text, everything up to the next '$' is skipped.
          charValue = readByte();
          while ((charValue != 36) && (charValue != -1)) {
            charValue = readByte();
          }
        } else if (charValue == 42) {
          charValue = readByte();
          while ((charValue != 36) && (charValue != -1)) {
            labelBuf.append((char)charValue);
            charValue = readByte();
          }

          String key = labelBuf.toString();
          String label = labelMap.get(key);

          if (label == null)
            logScriptError(new StringBuilder().append("UNKNOWN SCRIPT LABEL: ").append(key).toString());
          else {
            strBuf.append(label);
          }
        }
        else {
          // A zero byte or the end of the stream also ends the key here.
          while ((charValue != 36) && (charValue > 0)) {
            labelBuf.append((char)charValue);
            charValue = readByte();
          }
          String key = labelBuf.toString();
          String label = labelMap.get(key);

          if (label != null)
          {
            strBuf.append(label);
          } else {
            strBuf.append(key);
            logScriptError(new StringBuilder().append("UNKNOWN SCRIPT LABEL: ").append(key).toString());
          }
        }
      }
      else if (charValue == 47)
      {
        charValue = readByte();
        if (charValue == 47) {
          while ((charValue != 13) && (charValue != 10) && (charValue != -1))
            charValue = readByte();
        }
        else {
          strBuf.append('/');
          strBuf.append((char)charValue);
        }
      }
      else {
        if (charValue < 32)
          charValue = 32;
        strBuf.append((char)charValue);
      }
    }
    return strBuf.append("").toString();
  }

  /**
   * Runs only while labelMap is empty. It reads a count line and that many key and label line
   * pairs, then maps each idTable value to its index. Example: idTable[4] = 120 maps "120" to "4".
   * A read error leaves the labels partly filled, but the id entries are still added.
   */
  static final void loadLabels(String path)
  {
    if (labelMap.size > 0) {
      return;
    }

    try {
      openStream(path);
      int labelCount = Integer.parseInt(readLine());
      for (int i = 0; i < labelCount; i++) {
        String key = readLine();
        String label = readLine();
        labelMap.put(key, label);
      }
      closeReader();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    int t = 0;
    while (t < idTable.length) {
      labelMap.put(String.valueOf(idTable[t]), String.valueOf(t));
      t++;
    }
  }

  /**
   * Reads a text font description. Lines containing a quote each count one page, and other lines
   * with more than four fields give a glyph code followed by numbers. Each glyph has a slot of 8
   * shorts, found by its code, or by arrival order in extendedGlyphs for codes above 384. The
   * second and third numbers of the space glyph give the space width and line height, and element
   * 6 of each slot holds the glyph's page.
   */
  public static SpriteData loadSpriteSheet(String path)
  {
    SpriteData r = new SpriteData();
    StringBuffer customChars = new StringBuffer();
    String[] tokens = new String[8];
    try
    {
      openStream(new StringBuilder().append(path).append("").toString());
      for (String line = readLine(); line != null; line = readLine())
      {
        if (line.contains("\""))
          r.pageCount += 1;
        else {
          // At most 8 fields are read; extendedGlyphs holds 32768/8 = 4096 glyphs.
          int tokenCount = splitOnChar(tokens, 8, line, ',');
          if (tokenCount > 4) {
            int typeIdx = Integer.parseInt(tokens[0]);

            if (typeIdx > 127)
            {
              r.fullLatin = true;
            }
            short[] target;
            int offset;
            if (typeIdx > 384) {
              customChars.append((char)typeIdx);
              if (r.extendedGlyphs == null)
                r.extendedGlyphs = new short[32768];
              target = r.extendedGlyphs;
              offset = (customChars.length() - 1) * 8;
            }
            else {
              target = r.latinGlyphs;
              offset = typeIdx * 8;
            }
            for (int i = 1; i < tokenCount; i++) {
              target[(offset + i - 1)] = ((short)Integer.parseInt(tokens[i]));
            }
            if (typeIdx == 32) {
              r.spaceWidth = target[(offset + 2)];
              r.lineHeight = target[(offset + 3)];
            }

            if (r.pageCount == 0)
              target[(offset += 6)] = 0;
            else
              target[(offset += 6)] = ((short)(r.pageCount - 1));
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    closeReader();
    // Without a space glyph, the sizes come from the first glyph slot, with the space width cut to
    // 0.6 of the width when extended glyphs exist.
    if (r.lineHeight == 0.0F)
    {
      if (r.extendedGlyphs != null) {
        r.spaceWidth = (r.extendedGlyphs[2] * 0.6F);
        r.lineHeight = r.extendedGlyphs[3];
      }
      else {
        r.spaceWidth = r.latinGlyphs[2];
        r.lineHeight = r.latinGlyphs[3];
      }
    }
    // extraChars is replaced only when this font defined extended glyphs, which keeps
    // readScriptLine's remapping in step with the glyph order.
    if (customChars.length() > 0) {
      extraChars = customChars.toString();
    }

    return r;
  }

  /**
   * Returns the part after the last '/' or '\', or the path unchanged when it has neither.
   * Example: fonts/a.png gives a.png.
   */
  public static final String baseName(String path)
  {
    int n = path.length() - 1;
    while (n >= 0) {
      char c = path.charAt(n);
      if ((c == 47) || (c == 92)) {
        path = path.substring(n + 1);
        break;
      }
      n--;
    }

    return path;
  }

  /**
   * Closes any open stream, then tries a downloaded file by base name when useLocaleFiles is on,
   * and falls back to the bundled asset at the full path. It returns whether a stream is open.
   */
  public static final boolean openStream(String path)
  {
    if (reader != null) {
      closeReader();
    }
    if (useLocaleFiles) {
      String basePath = baseName(path);
      reader = display.openFile(basePath);
    }

    if (reader == null) {
      reader = display.openAsset(path);
    }

    return reader != null;
  }

  /** A file the game saved in its own files (a combo file), else as openStream finds it. */
  public static final boolean openSaved(String path)
  {
    // When the full-path file cannot be opened, openStream is tried, which may look for a
    // downloaded file by base name.
    if (reader != null) {
      closeReader();
    }
    reader = display.openFile(path);
    return reader != null || openStream(path);
  }

  static final void useFont(String msg)
  {
    display.useFont(msg);
  }

  /**
   * Errors are dropped while no display is set.
   */
  public static final void logScriptError(String msg)
  {
    if (display != null)
      display.logError(msg);
  }

  /**
   * For each character, h becomes 32*h plus the character code, with wraparound. The 64-bit result
   * is written as little-endian bytes and then as nibble-swapped hex, always 16 characters.
   */
  public static String hashString(String s)
  {
    long h = 1311862288733744077L;

    int len = s.length();
    byte[] ba = new byte[8];

    for (int i = 0; i < len; i++) {
      h += 31L * h + s.charAt(i);
    }

    writeLong(ba, 0, h);
    return toHex(ba, 8);
  }

  /**
   * Lowercases one character at a time, so the length is kept; 'I' always becomes ASCII 'i'.
   */
  public static final String toLowerFold(String s)
  {
    StringBuffer buffer = new StringBuffer(s);
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      char cvt = Character.toLowerCase(ch);
      switch (ch) {
      case 'I':
        cvt = 'i';
        break;
      }

      buffer.setCharAt(i, cvt);
    }
    return buffer.toString();
  }

  /**
   * Keeps the low 16 bits modulo 2029, with 0 replaced by 577 before masking; both generators get
   * the same seed. Example: 70000 gives 4464, then 406.
   */
  public static void seedRandom(int value) {
    seed = (0xFFFF & (value == 0 ? 577 : value)) % 2029;
    altSeed = seed;
  }

  public static String randomToken(int length) {
    StringBuffer b = new StringBuffer();
    // Reseeding here restarts both game generators from the clock as a side effect; the token
    // itself comes from SecureRandom.
    seedRandom((int)(System.currentTimeMillis() & 0xFFFFF));
    SecureRandom random = new SecureRandom();
    // the characters a token is drawn from are blank in this code: then it is drawn from digits
    for (int i = 0; i < length && "".length() == 0; i++)
      b.append(random.nextInt(10));
    if (b.length() > 0)
      return b.toString();
    for (int i = 0; i < length; i++)
      b.append("".charAt(random.nextInt("".length())));
    return b.toString();
  }

  /**
   * Splits the string into 30 equal parts, 10 entries of 3 arrays, each decoded by decodeInts; a
   * 180-character string gives 6 values per array, and leftover characters are ignored.
   */
  public static void loadCustomChars(String s) {
    int len = s.length() / 30;
    int offset = 0;
    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < 3; j++) {
        decodeInts(profile.customColors[i][j], s, offset, len);
        offset += len;
      }
    }
  }

  /**
   * Copies message into the shared textBuffer. At each position every skip word is tried in turn
   * through matchPrefixLength, and a match writes that many characters taken in rotation from
   * emptyChars and moves past the match; when nothing matches, one character is copied.
   */
  public static String expandTemplate(String message)
  {
    textBuffer.setLength(0);
    int pos = 0;
    while (pos < message.length()) {
      boolean matched = false;
      int start = pos;
      for (int s = 0; s < skipWords.length; s++) {
        int skip = matchPrefixLength(message, start, skipWords[s]);
        if (skip > 0) {
          for (int end = start; end < start + skip; end++) {
            textBuffer.append(emptyChars[((end - start) % emptyChars.length)]);
          }

          matched = true;
          start += skip;
        }
      }
      if (!matched) {
        textBuffer.append(message.charAt(start++));
      }
      pos = start;
    }
    return textBuffer.toString();
  }

  /**
   * Codes 1000 to 1999 replace the sound in currentMusic, stopping the old one first, before any
   * sound plays. Example: 1005 stops the earlier one and becomes currentMusic.
   */
  public static final void playSound(int n)
  {
    if ((n >= 1000) && (n < 2000)) {
      display.stopSound(currentMusic);
      currentMusic = n;
    }
    display.playSound(n, 0);
  }

  public static final void stopSound(int idx)
  {
    display.stopSound(idx);
  }

  /**
   * Does nothing for the track already playing; otherwise the old track gets mode 1 and the new
   * one starts with mode 2.
   */
  public static final void playMusic(int value)
  {
    if (value != currentTrack) {
      if (currentTrack >= 0)
        display.playMusic(currentTrack, 1);

      currentTrack = value;
      display.playMusic(value, 2);
    }
  }

  public static final int textureWidth(int index)
  {
    return display.textureWidth(index);
  }

  /**
   * Counts set bits across all 32 positions, so a negative number includes the sign bit. Example:
   * 11 (binary 1011) gives 3.
   */
  public static int countBits(int n)
  {
    int c = 0;
    for (int i = 0; i < 32; i++)
      if ((n & 1 << i) != 0)
        c++;
    return c;
  }

  /**
   * Only kind 1 has an effect: it raises idleThreshold by 20000, capped at 100000. Example: 90000
   * becomes 100000.
   */
  public static void addCoins(int kind)
  {
    if (kind == 1)
    {
      MenuScreen.idleThreshold = Math.min(MenuScreen.idleThreshold + 20000, 100000);
    }
  }

  /**
   * Kind 2 ends a video ad. If more than 5000 ms passed since showVideoAd, the timer restarts now,
   * idleThreshold grows by 1500 up to 60000 and a fade and sound 14 play; otherwise the timer is
   * pushed 8000 ms ahead and sound 32 plays. Example: a callback 7 s after the ad started pays,
   * and one after 3 s does not. Kind 1 adds 1000, capped at 60000.
   */
  public static void rewardPlayer(int kind)
  {
    if (kind == 2) {
      long nowTime = System.currentTimeMillis();
      if ((videoAdStart > 0L) && (nowTime - videoAdStart > 5000L))
      {
        MenuScreen.startTimeMillis = nowTime;
        MenuScreen.idleThreshold = Math.min(MenuScreen.idleThreshold + 1500, 60000);
        MenuScreen.startFade(150.0F, true, true);
        playSound(14);
      }
      else {
        MenuScreen.startTimeMillis = (nowTime + 8000L);
        playSound(32);
      }
      MenuScreen.updateFreeMedalsTimer();
    }
    else if (kind == 1)
    {
      MenuScreen.idleThreshold = Math.min(MenuScreen.idleThreshold + 1000, 60000);
    }
  }
}
