/*
 * Plays the far end of a Bluetooth link inside Robolectric. The constructor grants the permission,
 * turns the adapter on and pairs one fake device; connectToGame() or acceptGame() then joins a
 * socket, and link() wires its streams. A daemon thread reads each length-prefixed frame into
 * received and, for every frame, answers with either a mirrored copy or the last frame built by
 * sendSelection. The test thread and that reader share answer, mirror and the output stream, hence
 * the volatile fields and the synchronized send().
 */
package game;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import app.data.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The other device of a Bluetooth versus match, paired with this one, on Robolectric's Bluetooth
 * shadows: it connects to the game's listening socket (the game as PLAYER 1 SIDE) or is the paired
 * device the game connects to (PLAYER 2 SIDE), reads the frames the game sends and sends its own,
 * each after its 2-byte length, as the game on the other device does.
 */
class BluetoothPeer
	{
	final BluetoothDevice device;
	private DataOutputStream output;
	final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

	/** Bluetooth is on and the other device, named as given, is paired. */
	BluetoothPeer(String name)
		{
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		Shadows.shadowOf(device).setName(name);
		Shadows.shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singletonList(device)));
		}

	/** Connects to the socket the game listens on. */
	void connectToGame() throws Exception
		{
		// The game's listening server socket is a private field, so it is read by reflection;
		// deviceConnected() hands back the socket the game accepts.
		Field server = game.data.SettingsStore.class.getDeclaredField("server");
		server.setAccessible(true);
		link(Shadows.shadowOf((BluetoothServerSocket) server.get(GameEngine.settingsStore)).deviceConnected(device));
		}

	/** Keeps the game's connection to this device waiting until acceptGame(). */
	void holdGame() throws IOException
		{
		Shadows.shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).blockConnect();
		}

	/** Takes the link the game opens to this device (Robolectric gives every device one socket). */
	void acceptGame() throws IOException
		{
		// The streams are linked before the connect is unblocked, so the peer is already reading
		// when the game starts sending.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		link(socket);
		Shadows.shadowOf(socket).unblockConnect();
		}

	/** The frame it sent last, sent again for each frame of the game's, as the other device sends one a frame. */
	private volatile byte[] answer;

	/** Sends a frame as the game on the other device builds it: its selection blob, its delay. */
	void sendSelection(int phase, String[] keysAndValues, int inputDelay) throws IOException
		{
		Packet blob = new Packet(256);
		blob.data[0] = (byte) phase;
		blob.offset = 1;
		for (int i = 0; i < keysAndValues.length; i += 2)
			{
			blob.writeString(keysAndValues[i]);
			blob.writeUtf8String(keysAndValues[i + 1]);
			}
		Packet frame = new Packet(512);
		// sender and receiver hashes (no server gave any), the frame mark, then the records
		frame.offset = 8;
		frame.data[frame.offset++] = 36;
		frame.data[frame.offset++] = 33;
		// The blob's length is written as one byte, so a selection blob must stay within 255
		// bytes.
		frame.data[frame.offset++] = (byte) blob.offset;
		System.arraycopy(blob.data, 0, frame.data, frame.offset, blob.offset);
		frame.offset += blob.offset;
		// Each record is a type byte, a length byte and that many bytes, so the delay record is
		// 69, 1, then the delay; a delay of 0 leaves the record out.
		if (inputDelay > 0)
			{
			frame.data[frame.offset++] = 69;
			frame.data[frame.offset++] = 1;
			frame.data[frame.offset++] = (byte) inputDelay;
			}
		answer = java.util.Arrays.copyOf(frame.data, frame.offset);
		send(answer);
		}

	private void link(BluetoothSocket socket)
		{
		// The feeder is what the game reads from its socket and the sink is what it writes, so
		// output goes to the game and input comes from it.
		output = new DataOutputStream(Shadows.shadowOf(socket).getInputStreamFeeder());
		final DataInputStream input = new DataInputStream(Shadows.shadowOf(socket).getOutputStreamSink());
		Thread reader = new Thread(new Runnable()
			{
			public void run()
				{
				try
					{
					while (true)
						{
						// Each frame arrives as an unsigned 2-byte length followed by its bytes;
						// any IOException ends the loop without a report.
						byte[] frame = new byte[input.readUnsignedShort()];
						input.readFully(frame);
						received.add(frame);
						if (mirror)
							{
							send(mirrored(frame));
							}
						else if (answer != null)
							{
							send(answer);
							}
						}
					}
				catch (IOException e)
					{
					}
				}
			});
		// A daemon thread, so a reader still blocked at the end of a test does not keep the JVM
		// running.
		reader.setDaemon(true);
		reader.start();
		}

	/** From now on it answers each frame with the same selection (the same picks), standing still in the match. */
	volatile boolean mirror;

	/**
	 * The frame the other device sends back: the game's selection and input records as its own,
	 * with nothing pressed in the inputs (their frames still there).
	 */
	static byte[] mirrored(byte[] frame)
		{
		byte[] back = new byte[frame.length];
		// The copy starts with 8 zero bytes and the mark 36, then copies records from offset 9,
		// stepping by each record's length byte plus 2; for example, a selection record of length
		// 20 takes 22 bytes.
		int length = 9;
		back[8] = 36;
		for (int i = 9; i + 1 < frame.length; i += (frame[i + 1] & 0xFF) + 2)
			{
			int size = (frame[i + 1] & 0xFF) + 2;
			// the input delay is the first player's to set
			if (frame[i] != 69)
				{
				System.arraycopy(frame, i, back, length, size);
				// In an input record (type 36), each 5-byte group starting 6 bytes in has its
				// first four bytes zeroed and its fifth kept.
				for (int f = length + 6; frame[i] == 36 && f < length + size; f += 5)
					{
					java.util.Arrays.fill(back, f, f + 4, (byte) 0);
					}
				length += size;
				}
			}
		return java.util.Arrays.copyOf(back, length);
		}

	/**
	 * Synchronized because both the test thread and the reader thread send, and one frame's length
	 * and bytes must not interleave with another's.
	 */
	synchronized void send(byte[] frame) throws IOException
		{
		output.writeShort(frame.length);
		output.write(frame);
		output.flush();
		}

	byte[] last()
		{
		// Returns null until the game has sent a frame.
		return received.isEmpty() ? null : received.get(received.size() - 1);
		}
	}
