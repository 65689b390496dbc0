/*
 * Plays one arcade run through the real menus: a CPU opponent beaten by PadPlayer, then a
 * deliberate loss through MenuPath.loseToTheNext, then the continue screen (21) and the end of the
 * run. Progress is checked both in memory (arcadeWins) and in the options file (DEFEATED), and the
 * two are expected to carry the same bit.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2, the arcade game: pick a fighter, the VS screen, a fight won against the CPU (the run's
 * progress saved), the next opponent, a fight lost, the continue screen (a skip refused for want
 * of medals), the end of the run and game over.
 */
@RunWith(RobolectricTestRunner.class)
public class ArcadeTest
	{
	@Test
	public void winSavesTheRunThenALossOffersContinuesAndEndsInGameOver() throws Exception
		{
		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.frames(5);
		host.key(96);
		assertTrue(host.waitScreen(1, 60));
		PadPlayer.choose(host, "SINGLE PLAYER");
		assertTrue(host.waitScreen(20, 60));
		PadPlayer.choose(host, "ARCADE GAME");
		assertTrue(host.waitScreen(2, 60));
		assertEquals(17, MatchState.mode);

		// the fighter, then ready: the CPU has taken its opponent
		host.frames(20);
		host.key(96);
		host.key(96);
		assertTrue(host.waitScreen(3, 100));
		assertTrue(host.waitScreen(0, 300));
		int opponent = MatchState.characters[1];
		assertEquals(opponent, BattleEngine.heroes[1].fighterId);
		assertTrue(BattleEngine.heroes[1].isAi);

		PadPlayer.side0(host).fight(0, 8000);
		assertEquals(4, MenuScreen.screenState);
		assertEquals(0, MatchState.winner);
		// A single win sets only the opponent's bit: beating fighter 4, for example, leaves 1 << 4
		// = 16 both in the run state and in the saved DEFEATED entry.
		assertEquals(1 << opponent, MatchState.arcadeWins);
		assertEquals(1 << opponent, SavedOptions.read("DEFEATED"));

		// the next opponent, one not beaten yet; the player idles and the CPU wins
		MenuPath.loseToTheNext(host, opponent);
		assertTrue(host.waitScreen(21, 300));
		assertEquals("Skip && Continue | Decrease Difficulty | %50 Health | MAX Power Bar | End Arcade Mode", GameHost.items());

		// skipping the opponent costs medals the player does not have
		host.key(96);
		host.frames(30);
		assertEquals("Not Enough Medals!", GameState.message);
		// Moving down and confirming clears the message, while the game stays on the continue
		// screen.
		host.key(20);
		host.key(96);
		host.frames(30);
		assertEquals(null, GameState.message);
		assertEquals(21, MenuScreen.screenState);

		PadPlayer.choose(host, "End Arcade Mode");
		assertTrue(host.waitScreen(18, 100));
		assertTrue(host.waitScreen(1, 400));
		// Ending the run removes the saved progress, so the next start offers no resume.
		assertEquals(0, SavedOptions.read("DEFEATED"));
		}
	}
