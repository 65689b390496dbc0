// Stand-in for the platform's game services (player sign-in, leaderboards and achievements),
// which are not available here. It signs in when asked (as a player does in the platform's own
// sign-in), keeps the scores submitted while signed in and reports what it holds; nothing leaves
// the process.
package gameservices;

import java.util.ArrayList;
import java.util.List;

public class GameServices {
    private static boolean signedIn;
    private static int lastView = -1;
    private static final List<int[]> scores = new ArrayList<int[]>();

    private GameServices() {
    }

    public static synchronized boolean signIn() {
        signedIn = true;
        return true;
    }

    public static synchronized void signOut() {
        signedIn = false;
    }

    public static synchronized boolean isSignedIn() {
        return signedIn;
    }

    // the achievements view; the leaderboards are views 0 and 1
    public static final int ACHIEVEMENTS = 2;

    // shows one of the service views; only when signed in
    public static synchronized boolean show(int view) {
        if (!signedIn) {
            return false;
        }
        lastView = view;
        return true;
    }

    public static synchronized boolean submitScore(int board, int score) {
        if (!signedIn) {
            return false;
        }
        scores.add(new int[] { board, score });
        return true;
    }

    // ---- what it holds ----

    public static synchronized int getLastView() {
        return lastView;
    }

    public static synchronized int getScoreCount() {
        return scores.size();
    }

    // the best score submitted to a board, or -1
    public static synchronized int getBestScore(int board) {
        int best = -1;
        for (int[] s : scores) {
            if (s[0] == board && s[1] > best) {
                best = s[1];
            }
        }
        return best;
    }

    public static synchronized void reset() {
        signedIn = false;
        lastView = -1;
        scores.clear();
    }
}
