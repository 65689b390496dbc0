package game;

import app.data.Connection;
import app.data.Packet;

import fight.util.GameClient;

import java.net.DatagramSocket;

import server.GameServer;

/**
 * The online side of a test: the stand-in game server run in this JVM on a free UDP port of this
 * machine, the game pointed at it (the options' SRVADR=localhost, which GameHost writes, and that
 * port), and scripted players that speak the client's protocol with Packet and Connection as
 * GameClient does: a second player for the jobs that need two.
 */
public class Online
	{
	public final int port;
	private final GameServer server;
	private final Thread thread;

	/** The server, given what its operator gives it at the start (KEY=VALUE: NEWS, UPDATE, UPATH). */
	public Online(String... operatorKeys)
		{
		port = freePort();
		server = new GameServer(port, operatorKeys);
		if (server.open() != port)
			{
			throw new IllegalStateException("no UDP port for the server");
			}
		thread = new Thread(server, "stand-in server");
		thread.setDaemon(true);
		thread.start();
		GameClient.serverPort = port;
		}

	public void stop()
		{
		server.stop();
		}

	static int freePort()
		{
		try (DatagramSocket probe = new DatagramSocket(0))
			{
			return probe.getLocalPort();
			}
		catch (java.io.IOException e)
			{
			throw new IllegalStateException(e);
			}
		}

	/** The token a password is sent as (ScriptLoader.hashString), so a player can log in with it. */
	public static String token(String password)
		{
		return ScriptLoader.hashString(password);
		}

	/** A player of its own, on its own UDP port, speaking to the server as GameClient does. */
	public Player player(String name, String token)
		{
		return new Player(name, token);
		}

	public class Player
		{
		public final String name;
		public final String token;
		public int hash = -16843010;
		/**
		 * The test's thread, the keep-alive and the peer thread all send on this socket, and
		 * Connection.send fills one buffer of its own: two sends at once lost a packet (the ready
		 * that the server's go waits for) or threw. Each send holds the connection.
		 */
		public final Connection connection = new Connection(0);
		public final int localPort;
		private volatile boolean open = true;
		private final Packet out = new Packet(1300);
		public final Packet in = new Packet(16384);

		Player(String name, String token)
			{
			this.name = name;
			this.token = token;
			localPort = connection.bind(freePort(), 65535, 0);
			connection.connect("127.0.0.1", port);
			}

		/** Starts a packet with the login fields (writeLoginFields), op "l" or "i". */
		private Packet fields(String op)
			{
			out.startPacket(op, 0L);
			out.writeKeyString("NAME", name);
			out.writeKeyString("PWD", token);
			out.writeKeyInt("SYS", 0);
			out.writeKeyString("MODE", "0");
			out.writeKeyString("ACC", "");
			out.writeKeyString("VER", "1290");
			out.writeKeyString("DEV", "PC");
			out.writeKeyString("DEVFLG", "MTS");
			out.writeKeyString("KUNI", "ZZ");
			out.writeKeyString("LOCALE", "en");
			out.writeKeyString("LOCIP", "127.0.0.1");
			out.writeKeyString("LOCPORT", String.valueOf(localPort));
			return out;
			}

		/** Logs in; true when the server answers with the account (T with NAME). */
		public boolean login(String... extra)
			{
			fields("l");
			for (int i = 0; i + 1 < extra.length; i += 2)
				{
				out.writeKeyString(extra[i], extra[i + 1]);
				}
			send(System.currentTimeMillis());
			Packet reply = await("T", "M");
			if (reply != null && reply.getString("NAME", null) != null)
				{
				hash = reply.getInt("HASH", 0, 6);
				keepAlive();
				return true;
				}
			return false;
			}

		/** Keeps the login alive as GameClient.sendPing does, every two seconds, unanswered. */
		private void keepAlive()
			{
			Thread pinger = new Thread(() ->
				{
				Packet ping = new Packet(256);
				while (open)
					{
					// no QM key: a search the player started stays on
					ping.startPacket(".", 0L);
					ping.writeKeyString("ACC", "");
					synchronized (connection)
						{
						ping.send(connection, hash, 0L, 0);
						}
					sleep(2000);
					}
				}, "keep-alive " + name);
			pinger.setDaemon(true);
			pinger.start();
			}

		/** An info request (LPARAM) on a fresh login as the client makes one; gives the reply. */
		public Packet request(String lparam)
			{
			fields("i");
			out.writeKeyString("LPARAM", lparam);
			send(System.currentTimeMillis());
			return await("M");
			}

		/** A request the server answers nothing to but its ACK (a cloud save push). */
		public void push(String lparam)
			{
			fields("i");
			out.writeKeyString("LPARAM", lparam);
			send(0L);
			}

		/**
		 * Uploads a record (a CompressedBlock written with writeTo) as GameClient does: UP|<type>
		 * with RAW, the server's upload id back, then the bytes in chunks of 950 ("##"); gives the
		 * server's last answer (HINT=UP when all came).
		 */
		public Packet upload(Packet record, char type)
			{
			fields("i");
			out.writeKeyString("LPARAM", "UP|" + type);
			out.writeKeyInt("RAW", record.offset);
			send(System.currentTimeMillis());
			Packet reply = await("M");
			if (reply == null)
				{
				return null;
				}
			int upload = reply.getInt("HASH", 0, 6);
			byte[] chunk = new byte[968];
			for (int offset = 0; offset < record.offset; offset += 950)
				{
				int length = Math.min(950, record.offset - offset);
				GameClient.writeLeInt(chunk, 0, upload);
				GameClient.writeLeInt(chunk, 4, -1);
				chunk[8] = '#';
				chunk[9] = '#';
				GameClient.writeLeInt(chunk, 10, offset);
				GameClient.writeLeInt(chunk, 14, length);
				System.arraycopy(record.data, offset, chunk, 18, length);
				synchronized (connection)
					{
					connection.send(chunk, 18 + length);
					}
				}
			return await("M");
			}

		/** A control packet of a logged-in player: op, then keys and values. */
		public void send(String op, String... keysAndValues)
			{
			out.startPacket(op, 0L);
			for (int i = 0; i + 1 < keysAndValues.length; i += 2)
				{
				out.writeKeyString(keysAndValues[i], keysAndValues[i + 1]);
				}
			send(System.currentTimeMillis());
			}

		/** A chat line as sendChat writes it: MSGID (channel or player), then CHAT in UTF-8. */
		public void chat(String channel, String text)
			{
			out.startPacket("c", 0L);
			out.writeKeyString("MSGID", channel);
			out.writeString("CHAT");
			out.writeUtf8String(text);
			send(0L);
			}

		private void send(long seed)
			{
			synchronized (connection)
				{
				out.send(connection, hash, seed, 2000);
				}
			}

		/** Waits up to five seconds for a control packet with one of the ops; null if none came. */
		public Packet await(String... ops)
			{
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end)
				{
				if (!connection.receive(in))
					{
					sleep(5);
					continue;
					}
				if (in.size > 9 && (in.data[8] == '$' || in.data[8] == '#' && in.data[9] == '#'))
					{
					continue;
					}
				if (!in.readTrailer())
					{
					continue;
					}
				String op = in.readString();
				for (String o : ops)
					{
					if (o.equals(op))
						{
						return in;
						}
					}
				}
			return null;
			}

		/**
		 * Answers the pings the game sends the other player directly (m with AGE 0), as GameClient
		 * does: the same PID back to the sender with AGE 1. Other packets read meanwhile are
		 * dropped.
		 */
		public int answerPings()
			{
			int answered = 0;
			while (connection.receive(in))
				{
				if (in.size <= 9 || in.data[8] == '$' || !in.readTrailer() || !"m".equals(in.readString()) || in.getInt("AGE", -1, 6) != 0)
					{
					continue;
					}
				pong(in, out);
				answered++;
				}
			return answered;
			}

		/** Answers a ping the game sent directly (m with AGE 0): the same PID back to it with AGE 1. */
		private void pong(Packet ping, Packet reply)
			{
			java.net.InetSocketAddress to = ping.remoteAddress;
			int from = ping.readIntAt(0);
			String pid = ping.getString("PID", "");
			reply.startPacket("m", 0L);
			reply.writeKeyString("AGE", "1");
			reply.writeKeyInt("PLID", from);
			reply.writeKeyString("PID", pid);
			synchronized (connection)
				{
				reply.send(connection, to, hash, 0L, 0);
				}
			}

		/** Waits up to five seconds for a peer frame from the game (byte 8 '$'); null if none came. */
		public Packet awaitFrame()
			{
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end)
				{
				if (connection.receive(in) && in.size > 9 && in.data[8] == '$')
					{
					return in;
					}
				sleep(5);
				}
			return null;
			}

		/** The last chat line the game sent in the match; a line to send with the next frame. */
		public volatile String heard, say;
		/** The frames and pings the peer thread has answered. */
		public volatile int mirrored;
		/** The rematch vote (SYNC) in the game's last phase blob of the rematch screen (phase 5). */
		public volatile int vote;
		private Thread peer;

		/**
		 * From now on the player plays the match against the game as the other client does: it
		 * answers the game's direct pings, and each peer frame with its own (its phase blob the
		 * same as the game's, so it picks what the game picks and votes as it votes, and inputs for
		 * the same frames: none pressed, it stands still). Other packets stay unread until then.
		 */
		public void playMirror()
			{
			peer = new Thread(() ->
				{
				Packet frame = new Packet(2048);
				byte[] back = new byte[2048];
				while (open)
					{
					if (!connection.receive(frame))
						{
						sleep(2);
						continue;
						}
					if (frame.size > 9 && frame.data[8] == '$')
						{
						GameClient.writeLeInt(back, 0, hash);
						GameClient.writeLeInt(back, 4, frame.readIntAt(0));
						back[8] = '$';
						int length = 9;
						int end = -1;
						for (int i = 9; i + 1 < frame.size; i += (frame.data[i + 1] & 0xFF) + 2)
							{
							int size = (frame.data[i + 1] & 0xFF) + 2;
							if (frame.data[i] == 67)
								heard = Packet.readUtf8(frame.data, i + 2, size - 2);
							if (frame.data[i] == 33)
								{
								Packet blob = new Packet(size);
								System.arraycopy(frame.data, i + 2, blob.data, 0, size - 2);
								blob.size = size - 2;
								if (blob.data[0] == 5)
									vote = blob.getInt("SYNC", 0, 1);
								System.arraycopy(frame.data, i, back, length, size);
								length += size;
								}
							else if (frame.data[i] == 36)
								end = Math.max(end, frame.readIntAt(i + 2) + (size - 6) / 5);
							}
						// its inputs: nothing pressed, for the frames the game has sent and as
						// many again ahead (the other client runs as fast as it can)
						for (int first = Math.max(0, end - 50); end >= 0 && first < end + 50; first += 50)
							{
							back[length] = 36;
							back[length + 1] = (byte) 254;
							GameClient.writeLeInt(back, length + 2, first);
							for (int f = 0; f < 50; f++)
								{
								java.util.Arrays.fill(back, length + 6 + f * 5, length + 10 + f * 5, (byte) 0);
								back[length + 10 + f * 5] = 1;
								}
							length += 256;
							}
						String line = say;
						if (line != null)
							{
							back[length] = 67;
							int n = Packet.writeUtf8(line, back, length + 1);
							length += n + 2;
							say = null;
							}
						synchronized (connection)
							{
							connection.send(frame.remoteAddress, back, 0, length);
							}
						mirrored++;
						}
					else if (frame.size > 9 && frame.readTrailer() && "m".equals(frame.readString()) && frame.getInt("AGE", -1, 6) == 0)
						{
						pong(frame, new Packet(256));
						}
					}
				}, "peer " + name);
			peer.setDaemon(true);
			peer.start();
			}

		public void close()
			{
			open = false;
			connection.close();
			}
		}

	static void sleep(long millis)
		{
		try
			{
			Thread.sleep(millis);
			}
		catch (InterruptedException e)
			{
			Thread.currentThread().interrupt();
			}
		}
	}
