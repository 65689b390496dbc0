/*
 * Drives the whole account flow through the running game against the local Online server.
 * Online.Player clients log in beside the game to seed or inspect the server's side, while
 * GameHost presses keys and types text. All steps share one server and one game, so their order
 * matters: the FighterTag must exist before the e-mail and password items, and the password change
 * must come before the second device's login and the refused Switch User. stop() shuts the server
 * down after the test.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fight.util.GameClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 22, the account: a FighterTag is created (the field refuses a name under four letters), an
 * e-mail registered, the password changed, the player logs in again; another player's FighterTag
 * is refused with this password; the cloud save is pushed to the server and restored from it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
	{
	private final Online online = new Online();

	@After
	public void stop()
		{
		online.stop();
		}

	@Test
	public void fighterTagPasswordEmailAndCloudSave() throws Exception
		{
		// Another player's FighterTag is created first, with a different password, so the later
		// Switch User to it has something to refuse.
		Online.Player other = online.player("Bravo_22", Online.token("another1"));
		assertTrue(other.login());

		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.tap(160, 120);
		assertTrue(host.until(1, 3000));
		assertTrue(host.pick("NET PLAY"));
		assertTrue(host.until(15, 3000));

		// RANKED MATCH asks for a FighterTag first; one under four letters is refused
		assertTrue(host.pick("RANKED MATCH"));
		host.frames(40);
		assertEquals(3010, GameState.dialogId);
		host.key(96);
		// The text field is still open after "Al", which shows the short name was refused; the
		// longer name then reaches the lobby (11) connected under that name.
		assertTrue(host.type("Al"));
		assertNotNull(host.textField());
		assertTrue(host.type("Alpha_22"));
		assertTrue(host.until(11, 5000));
		host.sleep(500);
		assertTrue(GameClient.isConnected());
		assertEquals("Alpha_22", GameClient.localPlayer.name);

		// the FighterTag item: register an e-mail (the cloud save is pushed, then the lobby opens)
		MenuPath.fighterTagItem(host, 3030, "alpha@example.org");

		// change the password, then log in again with it
		MenuPath.fighterTagItem(host, 3020, "secret22");
		host.key(4);
		assertTrue(host.until(15, 3000));
		assertTrue(host.pick("RANKED MATCH"));
		assertTrue(host.until(11, 5000));
		host.sleep(500);
		assertTrue(GameClient.isConnected());

		// the server keeps the new password, the e-mail and the pushed save
		Online.Player device = online.player("Alpha_22", Online.token("secret22"));
		assertTrue(device.login());
		assertEquals("alpha@example.org", device.in.getString("EMAIL", ""));
		assertNotNull(device.in.getString("COINS", null));

		// Switch User to another player's FighterTag: this password is refused; try again
		host.key(4);
		assertTrue(host.until(15, 3000));
		assertTrue(host.pick("FighterTag"));
		host.frames(40);
		host.key(20);
		host.key(96);
		assertTrue(host.type("Bravo_22"));
		host.sleep(1500);
		assertEquals(3005, GameState.dialogId);
		assertEquals("Wrong password for this FighterTag.", GameState.message);
		host.key(96);
		assertTrue(host.type("Alpha_22"));
		host.sleep(1500);
		assertTrue(GameClient.isConnected());
		assertEquals("Alpha_22", GameClient.localPlayer.name);

		// a save pushed from another device comes back with RESTORE PURCHASED ITEMS
		device.push("DATA|COINS;777;ACADE;3;ENDI;5;GTIME;2");
		host.key(4);
		assertTrue(host.until(1, 3000));
		assertTrue(host.pick("OPTIONS"));
		assertTrue(host.until(7, 3000));
		assertTrue(host.pick("&3RESTORE PURCHASED ITEMS"));
		host.sleep(1500);
		assertEquals(777, (int) MatchState.coins);
		assertEquals(3, MatchState.arcadeCredits);
		// the arcade clears come with it, and the main menu keeps them with the options
		assertEquals(5, MatchState.clearedMask);
		host.key(96);
		host.frames(20);
		host.key(4);
		assertTrue(host.until(1, 3000));
		// The pushed save had ENDI 5 and GTIME 2. Two hours is 7200 s × 60 = 432000 frames, and
		// the check uses >= because play time keeps counting while the test runs.
		assertEquals(5, SavedOptions.read("ENDINGS"));
		// and the play time, two hours of frames
		assertTrue(SavedOptions.read("GTIME") >= 432000);
	}
	}
