/*
 * Runs the game as the connecting side against a BluetoothPeer that stands for the paired device.
 * The bonded-device set is emptied first to get the no-device message, then refilled with the
 * peer. holdGame() keeps the game's connect pending so the connecting status can be seen, and
 * acceptGame() then lets it through. Because the link runs on its own thread, each wait runs one
 * frame and sleeps 10 ms, up to 100 times.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import fight.util.GameClient;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Job 21: Bluetooth versus as PLAYER 2 SIDE. With no paired device the game says so; once the
 * other device is paired it connects to it, opens the select screen, the two devices exchange
 * their selections, play the match to a winner and vote a rematch.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJoinTest
	{
	@Test
	public void playerTwoSideConnectsToThePairedDevice() throws Exception
		{
		BluetoothPeer other = new BluetoothPeer("Other");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
		GameHost host = BluetoothTest.openBluetoothMode();

		StoreTest.choose(host, "PLAYER 2 SIDE");
		for (int i = 0; i < 100 && GameState.message == null; ++i)
			{
			host.frames(1);
			Thread.sleep(10);
			}
		assertEquals("No paired device to connect to.", GameState.message);
		host.key(96);

		Shadows.shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singletonList(other.device)));
		other.holdGame();
		StoreTest.choose(host, "PLAYER 2 SIDE");
		BluetoothTest.waitFor(host, "Connecting to Other...");

		other.acceptGame();
		for (int i = 0; i < 100 && MenuScreen.screenState != 2; ++i)
			{
			host.frames(1);
			Thread.sleep(10);
			}
		assertEquals(2, MenuScreen.screenState);

		// the game's frames carry its selection blob; the first player's frame sets the delay
		host.frames(10);
		Thread.sleep(100);
		// Byte 9 of the game's frame is the record type 33, the selection record, right after the
		// mark at byte 8.
		assertEquals(33, other.last()[9]);
		// As the first player, the peer sends the input delay 4 with its selection;
		// readRemoteInt("F") turning 5 shows the blob arrived.
		other.sendSelection(1, new String[] { "UN", "Other Player", "F", "5" }, 4);
		for (int i = 0; i < 100 && GameClient.readRemoteInt("F") != 5; ++i)
			{
			host.frames(1);
			Thread.sleep(10);
			}
		assertEquals("Other Player", GameClient.readRemoteString("UN"));
		assertEquals(5, GameClient.readRemoteInt("F"));

		// it picks as the game picks; the match runs on its input bytes (it stands still) to a winner
		other.mirror = true;
		// From here the peer echoes the game's picks and sends empty inputs, so the game's own
		// side, player 1, is the one that wins.
		host.key(96);
		host.sleep(1000);
		host.key(96);
		assertTrue(host.until(0, 15000));
		PadPlayer.side0(host).fight(1, 30000);
		assertEquals(4, MenuScreen.screenState);
		assertEquals(1, MatchState.winner);
		// the rematch vote goes over the link too: REMATCH plays again
		assertTrue(host.until(22, 15000));
		assertTrue(host.pick("Rematch"));
		assertTrue(host.until(0, 5000));
		}
	}
