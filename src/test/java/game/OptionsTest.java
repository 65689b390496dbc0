package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 14: the options (screen 7). The frame rate, music, sound and resolution chosen there are saved
 * in the options file on the way out and read back by the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class OptionsTest
	{
	private static String shown(String name)
		{
		MatchView menu = MenuScreen.activeMenu;
		for (int i = 0; i < menu.itemCount; ++i)
			{
			app.data.Choice c = menu.itemAt(i);
			if (c.value.alias.equals(name))
				{
				return c.options[c.selected].alias;
				}
			}
		return null;
		}

	@Test
	public void choicesAreSavedAndReadBackByTheNextStart()
		{
		GameHost host = MenuPath.mainMenu();
		assertTrue(MenuPath.open(host, "OPTIONS", 7));
		assertEquals("60", shown("FrameRate"));
		host.key(21); // left from the first rate wraps round to the last
		MenuPath.select(host, "MUSIC");
		host.key(21);
		MenuPath.select(host, "SOUND");
		host.key(21);
		host.key(21);
		MenuPath.select(host, "Resolution");
		host.key(22);
		assertEquals("30", shown("FrameRate"));
		String resolution = shown("Resolution");
		assertTrue(MenuPath.open(host, "Back", 1));
		host.key(4);
		assertTrue(host.waitScreen(16, 60));
		host.frames(5);
		assertTrue(host.activity.isFinishing());

		// a new process starts with the defaults in memory
		GameEngine.resizeMode = 0;
		GameState.profile.frameSkip = 0;
		GameState.profile.resolution = "";
		GameState.musicOptions.selected = 5;
		GameState.sfxOptions.selected = 4;
		host = MenuPath.mainMenu();
		assertTrue(MenuPath.open(host, "OPTIONS", 7));
		assertEquals("30", shown("FrameRate"));
		assertEquals("4", shown("MUSIC"));
		assertEquals("2", shown("SOUND"));
		assertEquals(resolution, shown("Resolution"));
		assertEquals(1, GameState.profile.frameSkip);
		}
	}
