/*
 * Reaches the single-player versus-computer select from the first screen and makes every choice
 * with the first side's keys. These are both fighters, both power choices and a stage one step on.
 * It checks that only the second fighter is AI and has the picked id 7. The player then sends
 * nothing, and it waits up to 8000 for screen 4 with side 1 as winner on two round wins, then for
 * the return to screen 2.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4, versus computer: the player picks a fighter for each side, the power moves and a
 * stage; the CPU drives the second fighter and wins against an idle player; back to the select.
 */
@RunWith(RobolectricTestRunner.class)
public class VersusComputerTest
	{
	@Test
	public void bothPicksAStageAndTheCpuWins()
		{
		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.frames(5);
		host.key(96);
		assertTrue(host.waitScreen(1, 60));
		PadPlayer.choose(host, "SINGLE PLAYER");
		assertTrue(host.waitScreen(20, 60));
		PadPlayer.choose(host, "VS COMPUTER");
		assertTrue(host.waitScreen(2, 60));
		assertEquals(16400, MatchState.mode);
		host.frames(20);

		// the player's fighter one row down, then the computer's one column over
		host.key(20);
		host.key(96);
		assertEquals(2, MatchState.characters[0]);
		host.key(22);
		host.key(96);
		// Unlike the two-player select, the computer's fighter is picked with the same keys, so
		// this second confirm sets characters[1].
		assertEquals(7, MatchState.characters[1]);
		// each side's power moves, then the stage select: one stage on
		host.key(96);
		// Two confirms accept both sides' power moves before the stage select.
		host.key(96);
		assertEquals(4, MenuScreen.playerChoices[0]);
		int stage = MatchState.stage;
		host.key(22);
		// The same wrap as in the two-player select: stage 8 becomes 1.
		assertEquals(stage % 8 + 1, MatchState.stage);
		host.key(96);
		assertTrue(host.waitScreen(3, 200));
		assertTrue(host.waitScreen(0, 300));
		assertFalse(BattleEngine.heroes[0].isAi);
		assertTrue(BattleEngine.heroes[1].isAi);
		assertEquals(7, BattleEngine.heroes[1].fighterId);

		assertTrue(host.waitScreen(4, 8000));
		// No input is sent during the fight, so the AI side wins, and roundWins[1] of 2 shows it
		// took two rounds.
		assertEquals(1, MatchState.winner);
		assertEquals(2, MatchState.roundWins[1]);
		assertTrue(host.waitScreen(2, 300));
		}
	}
