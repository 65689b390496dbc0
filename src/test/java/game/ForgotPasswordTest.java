/*
 * Registers an e-mail for one FighterTag in the ranked lobby, and creates a second player on the
 * Online server without one. It then restarts the game so that the saved FighterTag is refused.
 * Forgot Password is tried for both: the one without an e-mail stays logged out, while the
 * registered one is reset. A later start then enters a new password in the lobby, which the server
 * accepts. restart destroys the Activity and starts a new GameHost in the same process, so the
 * title is skipped.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fight.util.GameClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 22, the account: a saved FighterTag refused after a restart (the loader makes a new
 * password) comes back in through Forgot Password, which needs its registered e-mail; at the next
 * start the lobby asks for a new password, which the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest
	{
	private final Online online = new Online();

	@After
	public void stop()
		{
		online.stop();
		}

	@Test
	public void forgotPasswordLetsTheSavedFighterTagBackIn() throws Exception
		{
		// a FighterTag with an e-mail registered, saved on this device
		GameHost host = MenuPath.rankedLobby("Yankee_24");
		MenuPath.fighterTagItem(host, 3030, "yankee@example.org");
		// A second FighterTag with no e-mail, for the case where Forgot Password is refused.
		assertTrue(online.player("Zulu_24", Online.token("zulu24")).login());

		// after a restart the saved FighterTag is refused (the loader makes a new password)
		host = restart(host);
		assertTrue(host.pick("RANKED MATCH"));
		host.sleep(1500);
		// Dialog 3005 is the refusal that the forgotPassword helper starts from.
		assertEquals(3005, GameState.dialogId);
		// a FighterTag that has no e-mail: Forgot Password is refused, the player stays out
		forgotPassword(host, "Zulu_24");
		assertEquals("This e-mail address is not registered for this FighterTag.", GameState.message);
		// loginMode 0 and no connection mean the refused request left the player out; the
		// registered tag ends with loginMode 2 instead.
		assertEquals(0, MenuScreen.loginMode);
		assertFalse(GameClient.isConnected());

		// Forgot Password for the saved one: the server resets it
		host.key(96);
		host.frames(20);
		host.key(4);
		assertTrue(host.until(15, 3000));
		assertTrue(host.pick("RANKED MATCH"));
		host.sleep(1500);
		forgotPassword(host, "Yankee_24");
		assertEquals(2, MenuScreen.loginMode);

		// at the next start RANKED MATCH reaches the lobby, which asks for the new password
		host.key(96);
		host.frames(20);
		host = restart(host);
		assertTrue(host.pick("RANKED MATCH"));
		assertTrue(host.until(11, 3000));
		host.frames(20);
		assertTrue(host.type("newpass24"));
		host.sleep(1500);
		// A direct login with the password typed in the lobby shows that the server kept it.
		assertTrue(online.player("Yankee_24", Online.token("newpass24")).login());
		}

	/** In the wrong-password dialog: Try again with the FighterTag given, refused too, then Forgot Password. */
	private static void forgotPassword(GameHost host, String fighterTag)
		{
		host.key(96);
		assertTrue(host.type(fighterTag));
		host.sleep(1500);
		assertEquals(3005, GameState.dialogId);
		// DPAD down (20) moves from Try again to Forgot Password before A.
		host.key(20);
		host.key(96);
		host.sleep(1500);
		}

	/** From the net play menu or the lobby, BACK to the main menu; a restart from there, then NET PLAY. */
	private static GameHost restart(GameHost host)
		{
		host.key(4);
		assertTrue(host.until(15, 3000));
		host.key(4);
		assertTrue(host.until(1, 3000));
		// The old Activity goes through pause, stop and destroy before a new host starts, as on a
		// real restart.
		host.controller.pause().stop().destroy();
		host = new GameHost().start();
		// the same process: the title is not shown again
		assertTrue(host.waitScreen(1, 60));
		assertTrue(host.pick("NET PLAY"));
		assertTrue(host.until(15, 3000));
		return host;
		}
	}
