/*
 * Walks from the title to the options with StoreTest.choose and tries the player stats item both
 * before and after GameServices.signIn. GameServices.getLastView then shows which view each stats
 * item asked the services to open.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameservices.GameServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 17: player stats (29) through the platform's game services: refused while the player is
 * not signed in; once signed in, the achievements and both leaderboards are shown by the services.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStatsTest
	{
	@Test
	public void playerStatsOpenOnlyOnceSignedIn()
		{
		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.tap(160, 120);
		assertTrue(host.waitScreen(1, 60));
		StoreTest.choose(host, "OPTIONS");
		assertTrue(host.waitScreen(7, 60));

		StoreTest.choose(host, "&1PLAYER STATS");
		host.frames(30);
		// The game is still on the options screen (7) after 30 frames: without sign-in the item
		// does not open screen 29.
		assertEquals(7, MenuScreen.screenState);

		// the player signs in through the platform
		GameServices.signIn();
		// Key 96 is the A button. It confirms the item still under the cursor, now with the player
		// signed in.
		host.key(96);
		assertTrue(host.waitScreen(29, 60));
		assertEquals("ACHIEVEMENTS | LEADERBOARDS (RANKED) | LEADERBOARDS (ETERNAL) | Back", GameHost.items());
		StoreTest.choose(host, "ACHIEVEMENTS");
		assertEquals(GameServices.ACHIEVEMENTS, GameServices.getLastView());
		StoreTest.choose(host, "LEADERBOARDS (RANKED)");
		// The ranked leaderboard is reported as view 0 and the eternal one as view 1.
		assertEquals(0, GameServices.getLastView());
		StoreTest.choose(host, "LEADERBOARDS (ETERNAL)");
		assertEquals(1, GameServices.getLastView());
		}
	}
