/*
 * Reads tokens through a shared static cursor: text is the line being read and pos is the index
 * each reader moves past what it consumed. Callers therefore set text and pos first and then read
 * tokens in order. Only readNumber skips separators, so readWord and readIdentifier must start
 * right at their token.
 */
package game;

/**
 * A cursor over one line of AI script text (BattleAi.evaluateCondition): words, identifiers and
 * numbers, where "[a,b]" stands for a random number from a to b.
 */
class ScriptEngine {
    static String text = "";
    static int pos;
    static int[] imageTable = new int[16];

    /** Reads the letters at the cursor; "" when the text there does not start with a letter. */
    static String readWord(int unused) {
        int start = pos;
        while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
            pos++;
        }
        return text.substring(start, pos);
    }

    /** Reads letters, digits and '_' at the cursor. */
    static String readIdentifier() {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
            pos++;
        }
        return text.substring(start, pos);
    }

    /** Skips blanks and separators, then reads a number or a "[a,b]" range; fallback if none. */
    static int readNumber(int fallback) {
        // Separators are skipped even when no number follows, so pos stays past them on a
        // fallback.
        while (pos < text.length() && " ,;:=(".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        if (pos < text.length() && text.charAt(pos) == '[') {
            pos++;
            // The high bound defaults to the low one, so "[5]" draws from 5 to 5; a missing ']' is
            // tolerated.
            int low = readNumber(0);
            int high = readNumber(low);
            if (pos < text.length() && text.charAt(pos) == ']') {
                pos++;
            }
            return ScriptLoader.randomRangeAlt(low, high);
        }
        int start = pos;
        if (pos < text.length() && text.charAt(pos) == '-') {
            pos++;
        }
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        // No digits, or a lone '-', counts as no number: pos goes back to start, so at "-x" the
        // fallback is returned with pos on the '-'.
        if (pos == start || pos == start + 1 && text.charAt(start) == '-') {
            pos = start;
            return fallback;
        }
        // A digit run beyond the int range makes parseInt throw NumberFormatException.
        return Integer.parseInt(text.substring(start, pos));
    }
}
