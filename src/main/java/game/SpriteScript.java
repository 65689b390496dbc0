/*
 * The constructor tokenises the script once, pairs each '(' with its ')' and stores the repeat
 * counts. step then interprets tokens from pc until a Q, an end marker, the end of the tokens, or
 * 1000 tokens. pc, the loops stack and the timers persist between calls, so each call resumes
 * where the last one stopped. step writes directly to the Sprite's position, shift, alpha, label
 * and state.
 */
package game;

import java.util.Vector;

/**
 * Runs a sprite's script (Sprite.script's source), one frame per call: the commands up to the
 * next Q. The script moves the sprite (X, Y absolute; A, O shift it; a signed number is added),
 * fades it (SetAlpha), shows its text lines (PTn), waits (Q), repeats a group "(...)n" n times
 * (forever without n), jumps to labels ":Ln" with "If [!]state(n) >>Ln", "If Tn op v >>Ln" and
 * keeps timers Tn; "T0='text'" sets the text, and "..." ends the sprite.
 */
class SpriteScript
{
  private final String[] tokens;
  /**
   * closeOf[i] is the index of the ')' for a '(' at i, and openOf[j] the index of the '(' for a
   * ')' at j; all other entries stay 0.
   */
  private final int[] closeOf;
  private final int[] openOf;
  /**
   * counts[j] is the repeat count after the ')' at j; -1 means none or a negative count, which
   * step treats as repeat forever.
   */
  private final int[] counts;
  private int pc;
  /**
   * Stack of open groups, each an int[] of {index of its '(', repetitions left}.
   */
  private final Vector loops = new Vector();
  /**
   * Timers T0 to T7, all starting at 0.
   */
  private final float[] timers = new float[8];

  SpriteScript(String source)
  {
    Vector list = new Vector();
    int i = 0;
    int n = source.length();
    while (i < n) {
      char c = source.charAt(i);
      // Spaces only separate tokens and are never kept.
      if (c == ' ') {
        i++;
      } else if (c == '(' || c == ')') {
        int start = i++;
        if (c == ')') {
          // A ')' takes the digits and '-' after it, so ")3" and ")-1" are single tokens that
          // carry their count.
          while (i < n && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '-')) {
            i++;
          }
        }
        list.addElement(source.substring(start, i));
      } else {
        int start = i;
        while (i < n && source.charAt(i) != ' ' && source.charAt(i) != '(' && source.charAt(i) != ')') {
          // Quoted text is skipped whole, so spaces and brackets inside 'text' stay in one token;
          // an unclosed quote runs to the end of the source.
          if (source.charAt(i) == '\'') {
            int end = source.indexOf('\'', i + 1);
            i = end < 0 ? n : end + 1;
          } else {
            i++;
          }
        }
        // a command with its argument in parentheses, as SetAlpha(+0.1), SetColor2(FFFFFFFF) or state(1)
        if (i < n && source.charAt(i) == '(' && i > start && Character.isLetterOrDigit(source.charAt(i - 1))) {
          // The argument ends at the first ')', so it cannot hold nested brackets; with no ')' the
          // token runs to the end.
          int end = source.indexOf(')', i);
          i = end < 0 ? n : end + 1;
        }
        list.addElement(source.substring(start, i));
      }
    }
    tokens = new String[list.size()];
    list.copyInto(tokens);
    closeOf = new int[tokens.length];
    openOf = new int[tokens.length];
    counts = new int[tokens.length];
    // Brackets are paired with a stack; an unmatched '(' keeps closeOf 0, and an unmatched ')'
    // keeps openOf 0 and count 0.
    Vector open = new Vector();
    for (int t = 0; t < tokens.length; t++) {
      if (tokens[t].equals("(")) {
        open.addElement(Integer.valueOf(t));
      } else if (tokens[t].startsWith(")") && open.size() > 0) {
        int o = ((Integer) open.lastElement()).intValue();
        open.removeElementAt(open.size() - 1);
        closeOf[o] = t;
        openOf[t] = o;
        String count = tokens[t].substring(1);
        // For example ")3" gives 3, while ")" gives "", which is not a number and so -1, and ")-2"
        // also gives -1.
        counts[t] = !isNumber(count) || count.startsWith("-") ? -1 : Integer.parseInt(count);
      }
    }
  }

  /** Runs the script up to the next frame; false once the sprite's script has ended. */
  boolean step(Sprite s)
  {
    // The guard ends a call whose loop never reaches a Q, so a group without Q cannot hold up the
    // frame; pc stays inside the loop for the next call.
    for (int guard = 0; guard < 1000 && pc < tokens.length; guard++) {
      String t = tokens[pc++];
      if (t.equals("(")) {
        // Pushes the group with the count read from its matching ')'.
        loops.addElement(new int[] { pc - 1, counts[closeOf[pc - 1]] });
      } else if (t.startsWith(")")) {
        int[] loop = (int[]) loops.lastElement();
        // A count of -1 loops forever. Otherwise the pre-decrement makes ")3" run the body three
        // times: 3 becomes 2 and jumps back, 2 becomes 1 and jumps back, 1 becomes 0 and falls
        // through. ")1" and ")0" run it once.
        if (loop[1] < 0 || --loop[1] > 0) {
          pc = loop[0] + 1;
        } else {
          loops.removeElementAt(loops.size() - 1);
        }
      } else if (t.equals("...") || t.equals("..,")) {
        // State -2 marks the sprite as ended; false tells the caller to stop stepping it.
        s.state = -2;
        return false;
      } else if (t.equals("If")) {
        boolean test = condition(s);
        // condition consumes its own tokens first, so the token read here is the one after the
        // test.
        String jump = pc < tokens.length ? tokens[pc++] : "";
        // A ">>Ln" token jumps only when the test holds; otherwise it is just consumed.
        if (jump.startsWith(">>") == test) {
          jumpTo(jump.substring(2));
        }
      } else if (t.startsWith("SetAlpha(")) {
        String v = t.substring(9, t.length() - 1);
        if (isNumber(v)) {
          float a = Float.parseFloat(v);
          // A signed value is added to the alpha and an unsigned one replaces it, then the result
          // is clamped to 0..1; for example, alpha 0.95 with SetAlpha(+0.1) gives 1.0.
          s.color[3] = Math.max(0.0F, Math.min(1.0F, v.startsWith("+") || v.startsWith("-") ? s.color[3] + a : a));
        }
      } else if (t.startsWith("T0='")) {
        // Takes the text between "T0='" and the closing quote; Math.max keeps the end from falling
        // before the start, so a bare "T0='" gives "".
        s.label = t.substring(4, Math.max(4, t.length() - 1));
      } else if (t.length() > 1 && t.charAt(0) == 'T' && Character.isDigit(t.charAt(1))) {
        // "Tn=v" sets timer n, "Tn+v" or "Tn-v" adds to it, and anything else after the digit is
        // ignored; "T0='" tokens never get here because they are matched above.
        int k = t.charAt(1) - '0';
        String v = t.substring(2);
        if (v.startsWith("=") && isNumber(v.substring(1))) {
          timers[k] = Float.parseFloat(v.substring(1));
        } else if ((v.startsWith("+") || v.startsWith("-")) && isNumber(v)) {
          timers[k] += Float.parseFloat(v);
        }
      } else if (t.equals("Q") || t.endsWith("Q") && !t.startsWith("SetFont")) {
        String before = t.substring(0, t.length() - 1);
        // The fused move is applied before the frame ends.
        if (before.length() > 1 && "XYAO".indexOf(before.charAt(0)) >= 0 && isNumber(before.substring(1))) {
          move(s, before.charAt(0), before.substring(1));
        }
        show(s, t);
        return true;
      } else if (t.length() > 1 && "XYAO".indexOf(t.charAt(0)) >= 0 && isNumber(t.substring(1))) {
        move(s, t.charAt(0), t.substring(1));
      } else {
        // Every other token, labels ":Ln" and unknown commands included, only gets the PTn check.
        show(s, t);
      }
    }
    // Also true when the 1000-token guard stopped the call short of the end.
    return pc < tokens.length;
  }

  // PTn shows text line n
  private void show(Sprite s, String t)
  {
    int p = t.indexOf("PT");
    if (p >= 0 && p + 2 < t.length() && Character.isDigit(t.charAt(p + 2)) && s.lines != null) {
      s.label = s.lines[t.charAt(p + 2) - '0'];
    }
  }

  private void move(Sprite s, char what, String v)
  {
    // parseFloat accepts the leading sign, so "+5" adds 5 and "5" sets 5; any letter other than X,
    // Y or A moves shiftY.
    float n = Float.parseFloat(v);
    boolean add = v.startsWith("+") || v.startsWith("-");
    switch (what) {
    case 'X':
      s.posX = add ? s.posX + n : n;
      break;
    case 'Y':
      s.posY = add ? s.posY + n : n;
      break;
    case 'A':
      s.shiftX = add ? s.shiftX + n : n;
      break;
    default:
      s.shiftY = add ? s.shiftY + n : n;
    }
  }

  private boolean condition(Sprite s)
  {
    String c = pc < tokens.length ? tokens[pc++] : "";
    boolean not = c.startsWith("!");
    if (not) {
      c = c.substring(1);
    }
    boolean result;
    // state(n) compares with the sprite's current state.
    if (c.startsWith("state(") && isNumber(c.substring(6, c.length() - 1))) {
      result = s.state == Integer.parseInt(c.substring(6, c.length() - 1));
    } else if (c.length() > 2 && c.charAt(0) == 'T') {
      // The digit picks the timer and the third character is the operator. If nothing follows the
      // operator, the limit is the next token: "T1>" then "30" compares timer 1 with 30.
      float value = timers[c.charAt(1) - '0'];
      String rest = c.substring(3);
      String limitText = rest.length() > 0 ? rest : pc < tokens.length ? tokens[pc++] : "";
      float limit = isNumber(limitText) ? Float.parseFloat(limitText) : 0.0F;
      char op = c.charAt(2);
      // Any operator other than '=' or '>' is taken as '<', and a limit that is not a number
      // counts as 0.
      result = op == '=' ? value == limit : op == '>' ? value > limit : value < limit;
    } else {
      result = false;
    }
    return not ? !result : result;
  }

  private void jumpTo(String label)
  {
    // Searches from the first token, so the first matching label wins; an unknown label leaves pc
    // just after the jump token.
    for (int t = 0; t < tokens.length; t++) {
      if (tokens[t].equals(":" + label)) {
        pc = t + 1;
        // leaving the groups that were open, as a jump out of a loop does
        while (loops.size() > 0 && ((int[]) loops.lastElement())[0] > t) {
          loops.removeElementAt(loops.size() - 1);
        }
        return;
      }
    }
  }

  private static boolean isNumber(String v)
  {
    try {
      // parseFloat also accepts a leading '+' or '-' and forms such as "1e3", so isNumber is true
      // for those.
      Float.parseFloat(v);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
