/*
 * Logs a second Online player in, then drives the game's ranked lobby (screen 11) against it. A
 * challenge is sent and declined, a quick match pairs the two, and READY appears once pings pass
 * between them. Both ready up and the server's G follows. The player's packets are awaited and
 * sent by code, while the game is driven by taps and soft keys.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.data.Packet;

import fight.util.GameClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19, the ranked lobby (screen 11) with a second player: the game sees the player, challenges
 * and is declined, meets the player by quick match; READY shows once the two have pinged each
 * other directly; both are ready and the server says go (G) with the match id.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest
	{
	private final Online online = new Online();

	@After
	public void stop()
		{
		online.stop();
		}

	@Test
	public void challengeQuickMatchReadyAndGo()
		{
		Online.Player other = online.player("Bravo_19", Online.token("bravo19"));
		assertTrue(other.login());

		GameHost host = MenuPath.rankedLobby("Alpha_19");

		// the other player is listed; a challenge goes out and is declined
		assertTrue(host.tapRow("Bravo_19"));
		// Soft key 0 challenges the tapped player; the other receives C with the game's name, and
		// the game waits on 14.
		assertTrue(host.softKey(0));
		Packet offer = other.await("C");
		assertNotNull(offer);
		assertEquals("Alpha_19", offer.getString("NAME", ""));
		assertTrue(host.until(14, 3000));
		// n with HINT CANCEL declines, and the game goes back to 11.
		other.send("n", "HINT", "CANCEL");
		assertTrue(host.until(11, 3000));

		// quick match: both search, the server pairs them
		other.send(".", "QM", "1");
		assertTrue(host.softKey(1));
		offer = other.await("C");
		assertNotNull(offer);
		assertEquals("Alpha_19", offer.getString("NAME", ""));
		// ROLE is the game's side, with -1 if missing; the remote player must hold the other
		// value, side ^ 1, so 0 pairs with 1.
		int side = offer.getInt("ROLE", -1, 6);
		assertTrue(host.until(14, 3000));
		assertEquals("Bravo_19", GameClient.remotePlayer.name);

		// READY is offered once the two have pinged each other directly
		for (int i = 0; i < 200 && !"READY".equals(Sprite.sprites[41].lines[0]); ++i)
			{
			host.sleep(50);
			other.answerPings();
			}
		assertEquals("READY", Sprite.sprites[41].lines[0]);

		// both ready: the server says go and the match runs peer to peer
		assertTrue(host.softKey(1));
		assertNotNull(other.await("R"));
		other.send("r");
		Packet go = other.await("G");
		assertNotNull(go);
		host.sleep(500);
		// After G, the game holds the same match id and roles as the packet.
		assertEquals(go.getInt("MTCID", 0, 6), GameClient.matchId);
		assertEquals(side, GameClient.localPlayer.role);
		assertEquals(side ^ 1, GameClient.remotePlayer.role);
		}
	}
