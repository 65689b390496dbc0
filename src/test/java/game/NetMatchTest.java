package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fight.util.GameClient;

import game.data.MenuEntry;

import gameservices.GameServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19, the online match: a quick match with another player is played in lockstep to a winner,
 * with chat inside the match (job 20); the rematch vote (22) plays it again, ending the play
 * reports the result to the server and returns to the lobby, where the ranked score the server
 * raised goes to the platform's ranked leaderboard (job 17: the player is signed in there).
 */
@RunWith(RobolectricTestRunner.class)
public class NetMatchTest
	{
	private final Online online = new Online();

	@After
	public void stop()
		{
		online.stop();
		}

	@Test
	public void quickMatchPlayedToTheResult()
		{
		Online.Player other = online.player("Bravo_19", Online.token("bravo19"));
		assertTrue(other.login());
		GameServices.signIn();
		GameHost host = MenuPath.rankedLobby("Alpha_19");
		host.sleep(2000);
		other.send(".", "QM", "1");
		assertTrue(host.softKey(1));
		assertNotNull(other.await("C"));
		assertTrue(host.until(14, 3000));
		// the other player plays along from here: it answers the game's frames with its own
		other.playMirror();
		for (int i = 0; i < 200 && !"READY".equals(Sprite.sprites[41].lines[0]); ++i)
			host.sleep(50);
		assertTrue(host.softKey(1));
		other.send("r");
		assertTrue(host.until(2, 5000));
		host.sleep(1000);
		host.key(96);
		host.sleep(1000);
		host.key(96);
		assertTrue(host.until(0, 15000));

		// chat in the match: MENU opens the line, it goes to the other player and back
		host.key(82);
		assertTrue(host.type("good luck"));
		other.say = "you too";
		for (int i = 0; i < 100 && !(chat().contains("Bravo_19: you too") && "good luck".equals(other.heard)); ++i)
			host.sleep(50);
		assertEquals("good luck", other.heard);
		assertTrue(chat().contains("Bravo_19: you too"));

		// the other player stands still: the game's side wins; REMATCH plays the match again
		int side = GameClient.localPlayer.role;
		PadPlayer.side0(host).fight(side, 30000);
		assertEquals(4, MenuScreen.screenState);
		assertEquals(side, MatchState.winner);
		assertTrue(host.until(22, 15000));
		assertTrue(host.pick("Rematch"));
		assertTrue(host.until(0, 5000));
		PadPlayer.side0(host).fight(side, 30000);
		assertEquals(side, MatchState.winner);
		assertTrue(host.until(22, 15000));
		// END VERSUS PLAY reports the result (RES 1: won); the server settles it with the other
		// player's and the game returns to the lobby with the win counted
		assertTrue(host.pick("End Versus Play"));
		// the vote goes to the other player in the game's frames before the game acts on it
		for (int i = 0; i < 100 && other.vote != 3; ++i)
			host.sleep(50);
		assertEquals(3, other.vote);
		other.send("s", "MTCID", String.valueOf(GameClient.matchId), "RES", "2", "PNTS", "0");
		assertTrue(host.until(11, 5000));
		for (int i = 0; i < 100 && GameClient.localPlayer.wins != 1; ++i)
			host.sleep(50);
		assertEquals(1, GameClient.localPlayer.wins);
		assertEquals(GameClient.localPlayer.score, GameServices.getBestScore(0));
		}

	/** The chat lines of all channels. */
	private static String chat()
		{
		StringBuilder b = new StringBuilder();
		for (Object o : GameState.entries)
			for (int i = 0; i < ((MenuEntry) o).count; ++i)
				b.append(((MenuEntry) o).lines[i]).append('\n');
		return b.toString();
		}
	}
