/*
 * Gives an Online server a second player who logs in and pushes a journey save. The game goes from
 * screen 17 to the journey hub and picks LEADERBOARDS. The first pick raises dialog 3010, where
 * Alpha_18 is typed. The second pick, after a pause, opens screen 27 with Delta_18's row. The
 * server is stopped after each test so it does not outlive it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fight.util.ComboEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18, the journey leaderboard: another player's journey save is on the server; the journey
 * hub's LEADERBOARDS asks for a FighterTag first, then lists that player's level (screen 27,
 * JOURNEY MODE), and BACK returns to the journey hub.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyLeaderboardTest
	{
	private final Online online = new Online();

	@After
	public void stop()
		{
		online.stop();
		}

	@Test
	public void journeyLevelsListedAndBackToTheHub()
		{
		Online.Player other = online.player("Delta_18", Online.token("delta18"));
		assertTrue(other.login());
		// The save's fourth field, 40, is what the row shows as LEVEL 40.00.
		other.push("DATA|J0;A,Dana,0,40,0,0,0,0,0,0,0,0");

		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.tap(160, 120);
		assertTrue(host.until(1, 3000));
		assertTrue(host.pick("JOURNEY MODE"));
		assertTrue(host.until(23, 3000));
		assertTrue(host.pick("LEADERBOARDS"));
		host.frames(40);
		assertEquals(3010, GameState.dialogId);
		host.key(96);
		assertTrue(host.type("Alpha_18"));
		// A pause in real time, not frames, before LEADERBOARDS is picked a second time.
		host.sleep(1500);

		assertTrue(host.pick("LEADERBOARDS"));
		assertTrue(host.until(27, 3000));
		assertEquals("JOURNEY MODE", MenuScreen.activeMenu.title.alias);
		assertEquals(1, MenuScreen.historyList.size());
		assertEquals("&31. &1Delta_18 &2LEVEL &440.00", ((ComboEntry) MenuScreen.historyList.get(0)).displayText);

		// Key 4 acts as BACK, as in the other tests.
		host.key(4);
		assertTrue(host.until(23, 3000));
		}
	}
