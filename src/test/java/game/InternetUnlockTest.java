/*
 * Connects a MOGA controller, starts the game and enters screen 1, then toggles GameHost's network
 * state and checks the messages that follow. Going offline raises the no-connection notice once,
 * and A clears it. A second offline call raises nothing. Coming back raises the unlockable notice
 * while the menu stays and COLOR EDIT keeps its Unlock caption.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bda.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 33, the online content unlock: with option "M" on (a MOGA controller's connection sets the
 * options), the menus say so when the network goes away (once, not again while it stays away),
 * and when it comes back that all content is unlockable; what is locked stays locked
 * (COLOR EDIT).
 */
@RunWith(RobolectricTestRunner.class)
public class InternetUnlockTest
	{
	@Test
	public void theUnlockFollowsTheConnection()
		{
		GameHost.runControllerService();
		Controller.connect(Controller.ACTION_VERSION_MOGA);
		GameHost host = new GameHost().start();
		host.frames(5);
		press(host, 96);
		press(host, 96);
		// Waits up to 3000 for screen 1, the menu where option M must be set and no message shown.
		assertTrue(host.until(1, 3000));
		host.frames(30);
		assertTrue(GameEngine.hasOption("M"));
		assertNull(GameState.message);

		GameHost.network(false);
		host.frames(5);
		assertEquals("Please enable your Internet Connection\rto be able to unlock\r&4All Game Content.", GameState.message);
		press(host, 96);
		host.frames(20);
		assertNull(GameState.message);
		// network(false) again while already offline must leave the message null, so the notice is
		// tied to the loss and not to each call.
		GameHost.network(false);
		host.frames(20);
		assertNull(GameState.message);

		GameHost.network(true);
		host.frames(5);
		assertEquals("All game content is unlockable.", GameState.message);
		// The notice is shown over screen 1 and does not leave it.
		assertEquals(1, MenuScreen.screenState);
		assertEquals("COLOR EDIT", MenuScreen.activeMenu.itemAt(6).value.alias);
		assertEquals("Unlock", MenuScreen.activeMenu.itemAt(6).caption);
		}

	/**
	 * Holds the button for two frames and lets four more pass, so the game sees one press and one
	 * release.
	 */
	private static void press(GameHost host, int key)
		{
		Controller.press(key);
		host.frames(2);
		Controller.release(key);
		host.frames(4);
		}
	}
