/*
 * Starts the game and reaches the two-player select through the menus, then lets two inputs drive
 * it: the host's own key calls for the first side and PadPlayer calls tagged SECOND for the other.
 * It checks the fighters, the power choice and the stage each input sets, and that neither fighter
 * is AI once the match is on. Then it shows that the second input moves the second fighter, and it
 * lets the first side fight until the match ends with side 0 as winner and the game returns to
 * screen 2.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 3, two players: each side picks its fighter and power moves on its own device, the stage
 * is chosen, both sides' keys drive their fighters, and the match has a winner; then back to
 * the select.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayersTest
	{
	/**
	 * The device index that PadPlayer uses for the second side.
	 */
	private static final int SECOND = 1;

	@Test
	public void bothSidesPickAndPlayUntilAWinner()
		{
		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.frames(5);
		host.key(96);
		assertTrue(host.waitScreen(1, 60));
		PadPlayer.choose(host, "MULTI PLAYER");
		assertTrue(host.waitScreen(20, 60));
		PadPlayer.choose(host, "2 PLAYERS");
		assertTrue(host.waitScreen(2, 60));
		assertEquals(10, MatchState.mode);
		host.frames(20);

		// each side moves its own cursor and confirms on its own device
		host.key(20);
		host.key(96);
		PadPlayer.key(host, 22, SECOND);
		PadPlayer.key(host, 96, SECOND);
		assertEquals(2, MatchState.characters[0]);
		// One row down on the first cursor gives fighter 2, and one column over on the second
		// gives 7.
		assertEquals(7, MatchState.characters[1]);
		host.key(96);
		PadPlayer.key(host, 96, SECOND);
		assertEquals(4, MenuScreen.playerChoices[1]);
		int stage = MatchState.stage;
		host.key(22);
		// The stage wraps within 1 to 8: stage 8 gives 8 % 8 + 1 = 1, and stage 3 gives 4.
		assertEquals(stage % 8 + 1, MatchState.stage);
		host.key(96);
		assertTrue(host.waitScreen(3, 200));
		assertTrue(host.waitScreen(0, 300));
		assertFalse(BattleEngine.heroes[0].isAi);
		assertFalse(BattleEngine.heroes[1].isAi);

		// the second player's keys walk the second fighter back, then the first player fights
		for (int i = 0; i < 200 && BattleEngine.roundPhase != 1; i++)
			{
			host.frames(1);
			}
		float x = BattleEngine.heroes[1].units[0].posX;
		PadPlayer.hold(host, 22, SECOND, 20);
		// Holding 22 for 20 frames on the second device must raise the second fighter's posX,
		// which is moving back for the fighter on the right.
		assertTrue(BattleEngine.heroes[1].units[0].posX > x);
		// The result screen (4) and the winner are read as soon as the first side's fight returns.
		PadPlayer.side0(host).fight(0, 8000);
		assertEquals(4, MenuScreen.screenState);
		assertEquals(0, MatchState.winner);
		assertTrue(host.waitScreen(2, 300));
		}
	}
