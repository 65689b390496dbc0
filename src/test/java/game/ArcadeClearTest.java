/*
 * Seeds the options file with a run in progress, then checks that starting the game offers to
 * resume it and that winning the last fight walks through the ending screens and saves the clear.
 * SavedOptions is written before the GameHost starts, so the saved run is already there when the
 * start screen appears.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2, the saved run and the clear: the options file as the game writes it after the eighth
 * arcade win (the beaten opponents, the run's fighter) brings the resume prompt at the start; the
 * run goes on with the last opponent, and the ninth win clears the arcade: the final ending (5),
 * the fighter's ending (6), GAME CLEAR (18) with the fighter's clear saved, which unlocks the
 * ending theatre.
 */
@RunWith(RobolectricTestRunner.class)
public class ArcadeClearTest
	{
	@Test
	public void theResumedRunEndsInTheClear() throws Exception
		{
		// DEFEATED 1003 is 1111101011 in binary: eight fighters' bits are set and bits 2 and 4 are
		// clear, which is why the opponent below must be 2 or 4.
		SavedOptions.write("DEFEATED", "1003", "PLARCA", "3", "PLSIDEI", "0", "PLPAL", "0", "CONTINUES", "0", "BOSSARC", "0");
		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.frames(10);
		assertEquals("Resume your Arcade Game?", GameState.message);
		host.frames(40);
		host.key(96);
		assertTrue(host.waitScreen(2, 100));
		assertEquals(17, MatchState.mode);
		assertEquals(1003, MatchState.arcadeWins);
		assertEquals(3, MatchState.characters[0]);
		// the CPU takes one of the two fighters not beaten yet
		int opponent = MatchState.characters[1];
		assertTrue(opponent == 2 || opponent == 4);

		host.frames(20);
		host.key(96);
		assertTrue(host.waitScreen(0, 400));
		PadPlayer.side0(host).fight(0, 8000);
		assertEquals(4, MenuScreen.screenState);
		assertEquals(0, MatchState.winner);
		assertTrue(host.waitScreen(5, 200));
		assertTrue(host.waitScreen(6, 1000));
		assertTrue(host.waitScreen(18, 1000));
		assertEquals("GAME\rCLEAR", Sprite.sprites[49].lines[0]);
		// After the clear the mask holds only fighter 3's bit and DEFEATED is back to 0, so no run
		// is left to resume at the next start.
		assertEquals(1 << 3, MatchState.clearedMask);
		assertTrue(host.waitScreen(1, 600));
		assertEquals(1 << 3, SavedOptions.read("ENDINGS"));
		assertEquals(0, SavedOptions.read("DEFEATED"));

		host.frames(30);
		assertTrue(MenuPath.open(host, "SINGLE PLAYER", 20));
		assertEquals(0, MenuScreen.activeMenu.itemAt(6).first);
		}
	}
