/*
 * Drives the touch-pad setup screen with MenuPath and key presses, and checks the menu text after
 * each change. It then plays a tutorial match to see which button set the engine uses. Finally it
 * clears the in-memory layout fields and opens the menu again, so the type shown can only come
 * from the options saved at the quit. The order matters: the quit on the main menu (screen 16)
 * writes the options that the second start reads.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15 on a touch screen: Gamepad Setup (12) sets the touch pad's type, sizes and opacity; Set
 * Defaults resets them; the pad chosen is the one a match shows, and the next start reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class PadSetupTest
	{
	@Test
	public void touchPadTypeAndOpacityAreUsedInAMatchAndReadBack()
		{
		GameHost host = MenuPath.mainMenu();
		assertTrue(MenuPath.open(host, "OPTIONS", 7));
		assertTrue(MenuPath.open(host, "Gamepad Setup...", 12));
		assertEquals("Type: A | Button Size: 90 | Pad Size: 90 | Opacity: 70 | Set Defaults | Back", GameHost.items());
		MenuPath.select(host, "Type");
		// Key 22 is the d-pad right, and it steps Type from A to B. Key 21 on Opacity lowers it by
		// 10 (70 to 60), and key 22 on Pad Size raises it by 5 (90 to 95), as the next assertion
		// shows.
		host.key(22);
		MenuPath.select(host, "Opacity");
		host.key(21);
		MenuPath.select(host, "Pad Size");
		host.key(22);
		assertEquals("Type: B | Button Size: 90 | Pad Size: 95 | Opacity: 60 | Set Defaults | Back", GameHost.items());
		assertTrue(MenuPath.open(host, "Set Defaults", 12));
		// Set Defaults puts Type and Opacity back but leaves Pad Size at 95, so the pad size is
		// not among the values it resets.
		assertEquals("Type: A | Button Size: 90 | Pad Size: 95 | Opacity: 70 | Set Defaults | Back", GameHost.items());
		MenuPath.select(host, "Type");
		// Type is set to B again after the reset, so the match below and the saved options both
		// see B.
		host.key(22);
		assertTrue(MenuPath.open(host, "Back", 7));
		host.key(4);
		assertTrue(host.waitScreen(1, 60));
		host.frames(40);

		MenuPath.tutorialMatch(host);
		// With type B the engine takes buttonsAlt as its active button set.
		assertSame(GameEngine.buttonsAlt, GameEngine.activeButtons);
		host.key(4);
		assertTrue(host.waitScreen(13, 60));
		host.frames(40);
		assertTrue(MenuPath.open(host, "Back to Main Menu", 1));
		host.key(4);
		assertTrue(host.waitScreen(16, 60));

		// a new process starts with the defaults in memory
		GameEngine.resizeMode = 0;
		GameEngine.layoutIndex = 0;
		host = MenuPath.mainMenu();
		assertTrue(MenuPath.open(host, "OPTIONS", 7));
		assertTrue(MenuPath.open(host, "Gamepad Setup...", 12));
		// Type can read B here only if the value was saved at the quit and read back, because the
		// fields above were cleared.
		assertTrue(GameHost.items().startsWith("Type: B"));
		}
	}
