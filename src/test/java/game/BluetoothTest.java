/*
 * Runs the game as the listening side against a BluetoothPeer. The adapter is switched off for the
 * first attempt to get the start error, then on again. connectToGame() needs the server socket the
 * game opens while waiting, so it comes after the waiting status. openBluetoothMode() and
 * waitFor() are shared with BluetoothJoinTest.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import fight.util.GameClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Job 21: Bluetooth versus as PLAYER 1 SIDE. With Bluetooth off the game says it cannot start;
 * then it waits for the other device, pairs when it connects, opens the select screen, the two
 * devices exchange their selections and play the match to a winner.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
	{
	@Test
	public void playerOneSideWaitsPairsAndPlaysTheMatch() throws Exception
		{
		// The peer is created first because its constructor enables the adapter; the next line
		// turns the adapter off again.
		BluetoothPeer other = new BluetoothPeer("Other");
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		GameHost host = openBluetoothMode();

		StoreTest.choose(host, "PLAYER 1 SIDE");
		assertEquals("Can't start Bluetooth Connection.\rPlease try again later.", GameState.message);
		host.key(96);

		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		StoreTest.choose(host, "PLAYER 1 SIDE");
		waitFor(host, "Waiting for the other player...");

		other.connectToGame();
		for (int i = 0; i < 100 && MenuScreen.screenState != 2; ++i)
			{
			host.frames(1);
			Thread.sleep(10);
			}
		assertEquals(2, MenuScreen.screenState);
		assertEquals(1, GameClient.matchState);

		// the game's frames: its selection blob, and the input delay the first player sets
		host.frames(10);
		Thread.sleep(100);
		byte[] frame = other.last();
		assertEquals(36, frame[8]);
		assertEquals(33, frame[9]);
		// Byte 10 is the selection record's length, so the delay record follows at 11 plus that
		// length: with a 20-byte blob, the type 69 sits at 31.
		assertEquals(69, frame[11 + frame[10]]);

		// the other device's selection reaches the game
		other.sendSelection(1, new String[] { "UN", "Other Player", "F", "3" }, 0);
		for (int i = 0; i < 100 && GameClient.readRemoteInt("F") != 3; ++i)
			{
			host.frames(1);
			Thread.sleep(10);
			}
		assertEquals("Other Player", GameClient.readRemoteString("UN"));
		assertEquals(3, GameClient.readRemoteInt("F"));

		// the game picks; the other device confirms its pick as the second player's game does (the
		// fight's phase and its "P"); the game, the first player, picks the stage (4); the match
		// runs on the other device's input bytes (it stands still) to a winner, then the rematch vote
		host.key(96);
		host.sleep(1000);
		host.key(96);
		other.sendSelection(2, new String[] { "UN", "Other Player", "F", "3", "P", "0" }, 0);
		host.sleep(1000);
		assertEquals(4, MenuScreen.playerChoices[1]);
		// Mirror is turned on only after the selections, so in the match the peer's inputs are
		// empty and the game, as player 0, wins.
		other.mirror = true;
		host.key(96);
		assertTrue(host.until(0, 15000));
		PadPlayer.side0(host).fight(0, 30000);
		assertEquals(4, MenuScreen.screenState);
		assertEquals(0, MatchState.winner);
		assertTrue(host.until(22, 15000));
		}

	/** Starts the game and opens MULTI PLAYER, BLUETOOTH MODE. */
	static GameHost openBluetoothMode()
		{
		GameHost host = new GameHost().start();
		assertTrue(host.waitScreen(17, 20));
		host.tap(160, 120);
		assertTrue(host.waitScreen(1, 60));
		StoreTest.choose(host, "MULTI PLAYER");
		assertTrue(host.waitScreen(20, 60));
		StoreTest.choose(host, "BLUETOOTH MODE");
		// The message argument shows the actual item line when the menu differs.
		assertTrue(GameHost.items(), GameHost.items().startsWith("PLAYER 1 SIDE | PLAYER 2 SIDE | "));
		return host;
		}

	/** Runs frames until the status line reads the text (the link works on a thread of its own). */
	static void waitFor(GameHost host, String status) throws InterruptedException
		{
		// statusText is written by the link's thread, so each pass runs one frame and sleeps 10
		// ms, giving up after 100 passes.
		for (int i = 0; i < 100 && !status.equals(GameClient.statusText); ++i)
			{
			host.frames(1);
			Thread.sleep(10);
			}
		assertEquals(status, GameClient.statusText);
		}
	}
