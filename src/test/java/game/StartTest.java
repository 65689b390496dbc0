/*
 * Starts the game, waits up to 20 frames for the title (17) and taps the middle of the 320x240
 * screen. It then checks the main menu's item text, and BACK (key 4) there must reach screen 16.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start, the title, and any input to the main menu with its items. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
	{
	@Test
	public void titleThenAnyInputOpensTheMainMenu()
		{
		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.tap(160, 120);
		assertTrue(host.waitScreen(1, 60));
		assertEquals("TUTORIAL | SINGLE PLAYER | JOURNEY MODE | NET PLAY | MULTI PLAYER | OPTIONS | COLOR EDIT | CREDITS | QUIT GAME",
				GameHost.items());

		host.key(4);
		assertTrue(host.waitScreen(16, 60));
		}
	}
