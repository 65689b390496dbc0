/*
 * Has two Online players play a match through the server protocol, then opens the game's ranked
 * lobby and goes back to screen 15 to open the leaderboards. The rows on screen 27 are compared as
 * text built from MenuScreen.historyList after real-time pauses for the server's answers. The TOP
 * board is checked first, then SHOW ME and FAVOURITES through the soft keys.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.data.Packet;

import fight.util.ComboEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18, the server leaderboards (screen 27): two other players play a match whose result both
 * report; the game's LEADERBOARDS lists the winner first (in rank order), SHOW ME the game's own
 * rank, FAVOURITES its own row (asked for while the TOP board is shown, which asks for its next
 * page itself).
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest
	{
	private final Online online = new Online();

	@After
	public void stop()
		{
		online.stop();
		}

	/** The rows the leaderboard shows, "rank. name score" each. */
	private static String rows()
		{
		StringBuilder b = new StringBuilder();
		for (Object o : MenuScreen.historyList)
			{
			ComboEntry e = (ComboEntry) o;
			// Rank, name and score are separated by single spaces, one row per line.
			b.append(e.rank).append(". ").append(e.playerName).append(' ').append(e.score).append('\n');
			}
		return b.toString();
		}

	@Test
	public void topMineAndFavourites()
		{
		// a match between two other players, both reporting the result
		Online.Player winner = online.player("Bravo_18", Online.token("bravo18"));
		Online.Player loser = online.player("Charlie_18", Online.token("charlie18"));
		assertTrue(winner.login());
		assertTrue(loser.login());
		// Challenge, accept on both sides, both ready, then each reports for the match id that G
		// carries: RES 1 for the winner and 2 for the loser.
		winner.send("h", "OP", "Charlie_18");
		assertNotNull(winner.await("C"));
		assertNotNull(loser.await("C"));
		winner.send("r");
		loser.send("r");
		Packet go = loser.await("G");
		assertNotNull(go);
		String match = go.getString("MTCID", "");
		winner.send("s", "MTCID", match, "RES", "1", "PNTS", "0");
		loser.send("s", "MTCID", match, "RES", "2", "PNTS", "0");
		Packet result = loser.await("S");
		assertNotNull(result);
		// The server names Bravo_18 the victor, who then leads with 15 while the other two have 0.
		assertEquals("Bravo_18", result.getString("VICTOR", ""));

		GameHost host = MenuPath.rankedLobby("Alpha_18");
		// BACK leaves the lobby for screen 15, where LEADERBOARDS is.
		host.key(4);
		assertTrue(host.until(15, 3000));

		// TOP 20
		assertTrue(host.pick("LEADERBOARDS"));
		assertTrue(host.until(27, 3000));
		host.sleep(1000);
		assertEquals("LEADERBOARDS", MenuScreen.activeMenu.title.alias);
		assertEquals("1. Bravo_18 15\n2. Alpha_18 0\n3. Charlie_18 0\n", rows());

		// SHOW ME, then FAVOURITES
		assertTrue(host.softKey(1));
		host.sleep(1000);
		assertEquals("YOUR RANK", MenuScreen.activeMenu.title.alias);
		assertTrue(rows(), rows().contains("2. Alpha_18 0\n"));
		assertTrue(host.softKey(2));
		host.sleep(1000);
		assertEquals("FAVOURITES", MenuScreen.activeMenu.title.alias);
		// FAVOURITES shows only the game's own row, and its rank 2 is kept.
		assertEquals("2. Alpha_18 0\n", rows());
		}
	}
