/*
 * Serves an info file whose version line carries the link, and reaches the main menu with
 * MenuPath.locate. MenuScreen.playTime is then pushed forward in frames, so the prompt comes due
 * without waiting seven minutes. Each opened link is read as the data of the next activity the
 * Robolectric shadow saw started.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Job 28, the rate prompt: with the link of the server-info file's version line, the main menu
 * asks once the frames played pass the play time (25200, seven minutes at 60 a second, added at
 * once to those counted); YES opens the link and ends the prompts, and RATE THIS GAME in the
 * options opens it as well.
 */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest
	{
	/**
	 * The second line is the version line, and its third field is the link the prompt and the
	 * options item open.
	 */
	private final InfoFile file = new InfoFile("x|ZZ|localhost:27878", "*|1.300|https://store.example/norvovia");

	/**
	 * Runs after each test, a failed one too, so the file is stopped before the next test starts.
	 */
	@After
	public void stop()
		{
		file.stop();
		}

	@Test
	public void askedAfterThePlayTime()
		{
		GameHost host = new GameHost();
		MenuPath.locate(host, file, "Alpha_28");
		host.frames(60);
		assertNull(GameState.message);
		// 7 * 60 * 60 = 25200 frames, the play time at 60 frames a second. Adding it at once
		// crosses the threshold within the next frames.
		MenuScreen.playTime += 7 * 60 * 60;
		host.frames(80);
		assertEquals(400, GameState.dialogId);
		host.key(96);
		assertEquals("https://store.example/norvovia", Shadows.shadowOf(host.activity).getNextStartedActivity().getDataString());

		// the prompts are over; the options' item still opens the link
		MenuScreen.playTime += 9 * 60 * 60;
		host.frames(60);
		assertNull(GameState.message);
		assertTrue(MenuPath.open(host, "OPTIONS", 7));
		MenuPath.select(host, "RATE THIS GAME");
		host.key(96);
		assertEquals("https://store.example/norvovia", Shadows.shadowOf(host.activity).getNextStartedActivity().getDataString());
		}
	}
