/*
 * Unlocks colour edit through the saved HARDENDS mask, changes the third fighter's first custom
 * colour with the pad, and checks that leaving the editor rewrites CUSTCL.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 13, colour edit: with the progress the game saves once arcade is cleared on insane with all ten fighters
 * (HARDENDS), it opens on the fighter select, the pad edits the fighter's custom colour, and
 * leaving saves it (CUSTCL).
 */
@RunWith(RobolectricTestRunner.class)
public class ColorEditTest
	{
	@Test
	public void unlockedByTheInsaneClearsTheColoursAreEditedAndSaved() throws Exception
		{
		// 1023 is 2^10 − 1, all ten bits set, one for each fighter.
		SavedOptions.write("HARDENDS", "1023");
		GameHost host = MenuPath.mainMenu();
		assertTrue(MenuPath.open(host, "COLOR EDIT", 2));
		assertEquals(2048, MatchState.mode);
		host.frames(20);

		// the third fighter, its first colour value up twice, the next value down (already 0)
		host.key(20);
		host.key(96);
		assertEquals(2, MatchState.characters[0]);
		host.key(22);
		host.key(22);
		host.key(20);
		host.key(21);
		int[] colour = GameState.profile.customColors[2][0];
		assertEquals(10, colour[0]);
		// The second value was already 0 and stays 0 after the decrease, so it does not go below
		// zero.
		assertEquals(0, colour[1]);
		host.key(96);

		// The saved text is taken before leaving, so the change can be seen in the options file
		// itself.
		String before = SavedOptions.text("CUSTCL");
		host.key(4);
		assertTrue(host.waitScreen(1, 60));
		assertNotEquals(before, SavedOptions.text("CUSTCL"));
		}
	}
