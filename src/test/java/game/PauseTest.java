/*
 * Checks the pause flow against two values. BattleEngine.tick advances only while the fight runs,
 * and it is sampled before and after a run of frames to tell a running fight from a held one. The
 * size of Options.bin in the app's files directory grows only at the quit from the main menu, not
 * when a match is left.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 30: BACK in a match opens the pause menu (13), which holds the fight; Continue goes on with
 * it; Back to Main Menu leaves it; BACK on the main menu quits (16): the options are saved and the
 * Activity finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseTest
	{
	@Test
	public void pauseContinueLeaveAndQuit()
		{
		GameHost host = MenuPath.mainMenu();
		File options = new File(host.activity.getFilesDir(), "Options.bin");
		// The file size before play is kept as the baseline: leaving the match must not change it,
		// and only the quit may.
		long seeded = options.length();
		MenuPath.tutorialMatch(host);
		assertEquals(0, MenuScreen.screenState);
		long tick = BattleEngine.tick;
		host.frames(30);
		assertTrue(BattleEngine.tick > tick);

		host.key(4);
		assertTrue(host.waitScreen(13, 60));
		host.frames(40);
		assertEquals("Continue | Gamepad Setup... | Command List | Select Course | Back to Main Menu", GameHost.items());
		tick = BattleEngine.tick;
		host.frames(30);
		// Equal ticks across 30 frames show that the pause menu holds the fight.
		assertEquals(tick, BattleEngine.tick);

		assertTrue(MenuPath.open(host, "Continue", 0));
		host.frames(30);
		assertTrue(BattleEngine.tick > tick);

		host.key(4);
		assertTrue(host.waitScreen(13, 60));
		host.frames(40);
		assertTrue(MenuPath.open(host, "Back to Main Menu", 1));
		// Leaving the match for the main menu has not written the options file.
		assertEquals(seeded, options.length());

		host.key(4);
		assertTrue(host.waitScreen(16, 60));
		// A few frames let the quit write the file before it is measured and before the activity
		// is checked as finishing.
		host.frames(5);
		assertTrue(options.length() > seeded);
		assertTrue(host.activity.isFinishing());
		}
	}
