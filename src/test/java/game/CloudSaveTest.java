/*
 * Registers an e-mail, which pushes the cloud save, then checks the medal count across a relogin
 * and what a second device receives.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fight.util.GameClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 22, the cloud save: the medals won for the e-mail stay through the logins that follow (the
 * server sends the save back only to another device, which gets it).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest
	{
	private final Online online = new Online();

	@After
	public void stop()
		{
		online.stop();
		}

	@Test
	public void medalsWonAfterThePushStayAtTheNextLogins() throws Exception
		{
		GameHost host = MenuPath.rankedLobby("Yankee_28");
		// the save is pushed, then the lobby logs in again while the 500 medals are counted in
		MenuPath.fighterTagItem(host, 3030, "yankee@example.net");
		host.sleep(1500);
		host.frames(300);
		assertEquals(500f, MatchState.coins, 0f);

		host.key(4);
		assertTrue(host.until(15, 3000));
		assertTrue(host.pick("RANKED MATCH"));
		assertTrue(host.until(11, 5000));
		host.sleep(1500);
		assertTrue(GameClient.isConnected());
		// The relogin on the same device must keep the 500 medals rather than replace them with
		// the saved value on the server.
		assertEquals(500f, MatchState.coins, 0f);

		// another device logging in to the FighterTag gets the save
		Online.Player device = online.player("Yankee_28", MenuScreen.authToken);
		// A different UUID makes the server send the save; that save was pushed before the 500
		// medals were counted, so COINS reads "0".
		assertTrue(device.login("UUID", "ANOTHER-DEVICE"));
		assertEquals("0", device.in.getString("COINS", null));
		}
	}
