/*
 * Exercises Packet over a loopback Connection, Connection.bind's port search, UTF-8 decoding, and
 * Base64 encoding and decoding.
 */
package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketTest
	{
	private static Packet receive(Connection connection) throws InterruptedException
		{
		Packet packet = new Packet();
		// Polls up to 200 times at 10 ms, about two seconds, and returns the still-empty packet if
		// nothing came.
		for (int i = 0; i < 200 && !connection.receive(packet); ++i)
			{
			Thread.sleep(10);
			}
		return packet;
		}

	@Test
	public void keysAndValuesSurviveALoopbackTrip() throws Exception
		{
		Connection server = new Connection(0);
		// The returned port is the one bound within the given range.
		int port = server.bind(27900, 27950, 0);
		assertTrue(port >= 27900);
		Connection client = new Connection(0);
		assertEquals(0, client.connect("127.0.0.1", port));

		Packet out = new Packet();
		out.startPacket("l", 0);
		out.writeKeyString("NAME", "Fighter_1");
		out.writeKeyInt("LPARAM", -1234);
		// 300 copies of 'x' check a value longer than 255 characters.
		out.writeKeyString("LONG", new String(new char[300]).replace('\0', 'x'));
		// The 7 is read back as the int at position 0, and the timestamp comes back from the
		// trailer.
		assertTrue(out.send(client, 7, 123456789L, 1000));

		Packet in = receive(server);
		// readTrailer runs before the other reads, which then start at the op string.
		assertTrue(in.readTrailer());
		assertEquals(123456789L, in.timestamp);
		assertEquals(7, in.readIntAt(0));
		assertEquals("l", in.readString());
		assertEquals("Fighter_1", in.getString("NAME", ""));
		assertEquals(-1234, in.getInt("LPARAM", 0, 6));
		assertEquals(300, in.getString("LONG", "").length());
		// Missing keys give the default that was passed.
		assertEquals("none", in.getString("MISSING", "none"));
		assertEquals(5, in.getInt("MISSING", 5, 6));
		client.close();
		server.close();
		}

	@Test
	public void aTcpConnectionBindsAFreePortOfItsRange() throws Exception
		{
		Connection first = new Connection(1);
		int port = first.bind(27960, 27970, 0);
		assertTrue(port >= 27960 && port < 27970);
		// the port taken, the next one; a timeout makes the channel blocking
		Connection second = new Connection(1);
		// Starting the search at the port already taken makes bind move on to a higher one.
		int next = second.bind(port, 27970, 500);
		assertTrue(next > port && next <= 27970);
		second.close();
		first.close();
		}

	@Test
	public void utf8TextKeepsCharactersBeyondSixteenBits()
		{
		String text = "GG \u00e9\u20ac \uD83D\uDE00!";
		byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		assertEquals(text, Packet.readUtf8(bytes, 0, bytes.length));
		}

	@Test
	public void base64RoundTripsAndRejectsBadInput()
		{
		byte[] bytes = {0, 1, 2, -1, -128, 127, 64};
		// Lengths 0 to 7 cover every remainder modulo 3, so each padding case is tried.
		for (int n = 0; n <= bytes.length; ++n)
			{
			byte[] part = java.util.Arrays.copyOf(bytes, n);
			assertArrayEquals(part, Base64.decodeString(new String(Base64.encodeBytes(part))));
			}
		assertEquals("TWFu", new String(Base64.encodeBytes("Man".getBytes())));
		// Three characters are not a multiple of four, and '!' is outside the alphabet; both give
		// null.
		assertEquals(null, Base64.decodeString("abc"));
		assertEquals(null, Base64.decodeString("ab!="));
		}
	}
