/*
 * Checks the main menu's idle timer by frame counts. 780 idle frames, one key and 200 more frames
 * stay under 900 frames since the last input, so the menu remains. After that the CPU match starts
 * by itself and is ended twice, once by a tap and once by a pad key.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 29: idling 900 frames on the main menu starts attract play, a CPU-vs-CPU match (mode 256);
 * input on the menu restarts the count; a tap on the ESC button, or a pad button, ends the attract
 * play on the main menu (and the button is not also taken as BACK there).
 */
@RunWith(RobolectricTestRunner.class)
public class AttractTest
	{
	@Test
	public void idleStartsCpuMatchAndInputEndsIt()
		{
		GameHost host = MenuPath.mainMenu();
		host.frames(780);
		host.key(20);
		host.frames(200);
		assertEquals(1, MenuScreen.screenState);

		assertTrue(host.waitScreen(0, 900));
		host.frames(100); // the VS screen, then the match
		assertEquals(0, MenuScreen.screenState);
		assertEquals(256, MatchState.mode);
		assertTrue(BattleEngine.heroes[0].cpuControlled && BattleEngine.heroes[1].cpuControlled);
		long tick = BattleEngine.tick;
		// A tap in the middle of the screen must not end the CPU match; the tick still advancing
		// shows the fight kept running.
		host.tap(160, 120);
		host.frames(30);
		assertEquals(0, MenuScreen.screenState);
		assertTrue(BattleEngine.tick > tick);
		host.tap(160, 232);
		assertTrue(host.waitScreen(1, 30));

		assertTrue(host.waitScreen(0, 1100));
		host.frames(100);
		assertEquals(0, MenuScreen.screenState);
		// The screen state of 1 right after the key shows the attract match ended on the main menu
		// and did not go past it.
		host.key(97);
		host.frames(30);
		assertEquals(1, MenuScreen.screenState);
		}
	}
