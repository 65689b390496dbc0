/*
 * Moves packets over UDP or TCP on NIO channels, with protocol 0 for datagrams and 1 for TCP,
 * where bind opens a server channel and connect a socket channel. A caller binds or connects
 * first, then polls receive and calls send. TCP payloads are framed with a four-byte header and
 * reassembled in receiveBuffer between readStart and readEnd, while each datagram is one packet.
 * Errors are printed and turned into false or -1 results instead of being thrown.
 */
package app.data;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class Connection
	{
	/**
	 * When true, receive and send print every packet whose sixth byte is not '.', 'p', 't' or 'm';
	 * in packets built by Packet.startPacket that byte is the first character of the type.
	 */
	public static boolean				logging	= false;
	/**
	 * Shared by every Connection and opened on the first TCP bind; non-blocking server channels
	 * register on it for accepts.
	 */
	private static Selector				selector;

	public InetSocketAddress			remoteAddress;

	private ServerSocketChannel			serverChannel;
	private DatagramChannel				datagramChannel;
	private SocketChannel				socketChannel;
	/**
	 * Unparsed TCP bytes live in receiveBuffer from readStart up to, but not including, readEnd.
	 */
	private int							readStart;
	private int							readEnd;
	/**
	 * Both direct buffers hold 64 KB, so one send, with its four-byte TCP header, must fit in
	 * that.
	 */
	private ByteBuffer					writeBuffer	= ByteBuffer.allocateDirect(64 * 1024);
	private ByteBuffer					readBuffer	= ByteBuffer.allocateDirect(64 * 1024);
	private int							transport;

	private byte[]						receiveBuffer;

	/**
	 * A protocol of 1 or more allocates the TCP reassembly buffer; 0 leaves it null, so TCP
	 * receives need a protocol of at least 1.
	 */
	public Connection(int protocol)
		{
		transport = protocol;
		if (transport >= 1)
			{
			receiveBuffer = new byte[64 * 1024];
			}
		}

	// frame: 0xFE 0xFD, 16-bit little-endian length, payload
	private boolean parseFrame(Packet packet)
		{
		// Nothing is scanned until more than a header's four bytes are buffered.
		if (this.readEnd - this.readStart > 4)
			{
			int i = this.readStart;

			while (i < this.readEnd - 4)
				{
				// Example: FE FD 03 00 followed by three bytes gives len 3; the payload is copied
				// only once all three are buffered, and readStart then moves past them.
				if (receiveBuffer[i] == (byte) 0xFE && receiveBuffer[i + 1] == (byte) 0xFD)
					{
					int len = receiveBuffer[i + 2] & 0xFF;
					len |= (receiveBuffer[i + 3] & 0xFF) << 8;
					i += 4;
					if (i + len <= this.readEnd)
						{
						packet.size = len;
						packet.ensureCapacity(len);
						packet.remoteAddress = (InetSocketAddress) socketChannel.socket().getRemoteSocketAddress();
						System.arraycopy(receiveBuffer, i, packet.data, 0, len);
						this.readStart = i + len;
						// A drained buffer resets both indexes so the next read appends at the
						// front.
						if (this.readStart == this.readEnd)
							{
							this.readStart = 0;
							this.readEnd = 0;
							}
						return true;
						}
					// An incomplete payload leaves readStart at or just before the marker, so a
					// later call retries once more bytes arrive.
					return false;
					}

				this.readStart = i;
				i++;
				}
			// No marker was found in the scanned range, so everything buffered is dropped.
			this.readStart = 0;
			this.readEnd = 0;
			}
		return false;
		}

	/**
	 * Binds to the first free port from port to maxPort and returns it, or closes and returns -1.
	 * A positive timeOut gives blocking sockets with that timeout; zero or less gives non-blocking
	 * ones.
	 */
	public final int bind(int port, int maxPort, int timeOut)
		{
		try
			{
			int result = -1;
			if (transport == 1)
				{
				serverChannel = ServerSocketChannel.open();
				if (timeOut > 0)
					{
					serverChannel.socket().setSoTimeout(timeOut);
					serverChannel.configureBlocking(true);
					}
				else
					{
					serverChannel.configureBlocking(false);
					}

				if (selector == null)
					{
					selector = Selector.open();
					}
				while (result < 0)
					{
					try
						{
						serverChannel.socket().bind(new InetSocketAddress(port));
						result = port;
						}
					catch (SocketException e)
						{
						// Tries every port up to and including maxPort: with 5000 and 5002,
						// failures on 5000 and 5001 move on, and a failure on 5002 rethrows to the
						// outer catch, which closes and returns -1.
						if (port++ >= maxPort)
							{
							throw e;
							}
						}
					}
				if (timeOut <= 0) // a blocking channel (accept with its timeout) takes no selector
					{
					serverChannel.register(selector, SelectionKey.OP_ACCEPT, this);
					}
				}
			else
				{
				datagramChannel = DatagramChannel.open();

				if (timeOut > 0)
					{
					datagramChannel.socket().setSoTimeout(timeOut);
					}
				else
					{
					datagramChannel.configureBlocking(false);
					}

				// The datagram loop keeps counting up to maxPort after a bind succeeds but binds
				// only once; each failed port is printed, and -1 is returned if none binds.
				while (port <= maxPort)
					{
					if (result < 0)
						{
						try
							{
							datagramChannel.socket().bind(new InetSocketAddress(port));
							result = port;
							}
						catch (SocketException e)
							{
							e.printStackTrace();
							}
						}
					port++;
					}
				}
			return result;
			}
		catch (SocketException e)
			{
			close();
			return -1;
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		close();
		return -1;
		}

	/**
	 * Records remoteAddress, which send(byte[], int) uses. For UDP it only opens a non-blocking
	 * channel and returns 0; for TCP it replaces any open socket and returns 1 once connected, or
	 * -1.
	 */
	public final int connect(String address, int port)
		{
		remoteAddress = new InetSocketAddress(address, port);
		if (transport == 0)
			{
			try
				{
				if (datagramChannel == null)
					{
					datagramChannel = DatagramChannel.open();
					datagramChannel.configureBlocking(false);
					}
				return 0;
				}
			catch (Exception e)
				{
				try
					{
					datagramChannel.close();
					}
				catch (Exception e2)
					{
					e2.printStackTrace();
					}
				}
			}
		else
			{
			if (socketChannel != null)
				{
				try
					{
					socketChannel.close();
					}
				catch (Exception e)
					{
					e.printStackTrace();
					}
				}
			socketChannel = null;

			SocketChannel channel = null;
			int count;

			try
				{
				channel = SocketChannel.open();
				channel.configureBlocking(false);
				channel.connect(remoteAddress);
				// Thirty polls 100 ms apart give the TCP handshake about three seconds before the
				// channel is closed.
				count = 30;
				}
			catch (Exception e)
				{
				try
					{
					channel.close();
					}
				catch (Exception e2)
					{
					e2.printStackTrace();
					}
				return -1;
				}

			try
				{
				while (true)
					{
					if (channel.finishConnect())
						{
						socketChannel = channel;
						return 1;
						}
					Thread.sleep(100);
					if (--count == 0)
						{
						channel.close();
						break;
						}
					}
				}
			catch (Exception e)
				{
				e.printStackTrace();
				try
					{
					channel.close();
					}
				catch (Exception e2)
					{
					e2.printStackTrace();
					}
				}
			}
		return -1;
		}

	/**
	 * The socket channel is always closed; the server channel only for protocol 1 and the datagram
	 * channel only for protocol 0.
	 */
	public void close()
		{
		try
			{
			if (socketChannel != null)
				{
				socketChannel.close();
				}
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}
		socketChannel = null;

		if (transport == 1 && serverChannel != null)
			{
			try
				{
				serverChannel.close();
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				}
			serverChannel = null;
			}
		else if (transport == 0 && datagramChannel != null)
			{
			try
				{
				datagramChannel.close();
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				}
			datagramChannel = null;
			}
		}

	/**
	 * Fills packet with at most one message and returns whether it did. For TCP a frame still
	 * buffered from an earlier read is returned first without touching the socket; otherwise one
	 * read is appended and parsed.
	 */
	public final boolean receive(Packet packet)
		{
		boolean received = false;
		int readCount = 0;
		if (socketChannel != null)
			{
			if (parseFrame(packet))
				{
				return true;
				}

			((Buffer) readBuffer).clear();

			try
				{
				readCount = socketChannel.read(readBuffer);
				}
			catch (AsynchronousCloseException e2)
				{
				readCount = -1;
				}
			catch (ClosedChannelException e3)
				{
				readCount = -1;
				}
			catch (IOException ex2)
				{
				ex2.printStackTrace();
				readCount = -1;
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				readCount = 0;
				}

			// End of stream or a closed channel closes this connection, so later calls return
			// false until it connects again.
			if (readCount < 0)
				{
				close();
				return false;
				}

			int length = readBuffer.position();

			if (length > 0)
				{
				// the bytes of the frames taken are dropped, and the rest moved to the front
				System.arraycopy(receiveBuffer, this.readStart, receiveBuffer, 0, this.readEnd - this.readStart);
				this.readEnd -= this.readStart;
				this.readStart = 0;
				// Grows to double the size, or to exactly what is needed if that is more, so a
				// full 64 KB read always fits.
				if (this.readEnd + length > receiveBuffer.length)
					{
					byte[] bs = new byte[Math.max(receiveBuffer.length * 2, this.readEnd + length)];
					System.arraycopy(receiveBuffer, 0, bs, 0, this.readEnd);
					receiveBuffer = bs;
					}
				((Buffer) readBuffer).rewind();
				readBuffer.get(receiveBuffer, this.readEnd, length);
				this.readEnd += length;

				if (parseFrame(packet))
					{
					return true;
					}
				}
			}
		else if (datagramChannel == null)
			{
			return false;
			}
		else
			{
			((Buffer) readBuffer).clear();
			try
				{
				SocketAddress address = datagramChannel.receive(readBuffer);
				// A non-blocking channel returns null when no datagram is waiting.
				if (address == null)
					{
					return false;
					}
				packet.remoteAddress = (InetSocketAddress) address;
				packet.size = readBuffer.position();
				packet.ensureCapacity(packet.size);
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				}

			((Buffer) readBuffer).rewind();
			readBuffer.get(packet.data, 0, packet.size);
			received = true;
			}

		if (Connection.logging && ".ptm".indexOf(packet.data[5]) < 0)
			{
			System.out.println((transport == 1 ? "[TCP]" : "[UDP]") + this.remoteAddress + " << "
					+ Packet.toPrintable(packet.data, packet.size));
			}
		return received;
		}

	/**
	 * Sends size bytes of buffer from start. UDP sends them as one datagram to dest; TCP prepends
	 * FE FD and the size as two little-endian bytes, so sizes above 65535 lose their high bits in
	 * the header, and dest is used only for logging.
	 */
	public final boolean send(InetSocketAddress dest, byte[] buffer, int start, int size)
		{
		((Buffer) writeBuffer).clear();
		if (transport == 0)
			{
			writeBuffer.put(buffer, start, size);
			}
		else
			{
			writeBuffer.put((byte) 0xFE);
			writeBuffer.put((byte) 0xFD);
			writeBuffer.put((byte) size);
			writeBuffer.put((byte) (size >> 8));
			writeBuffer.put(buffer, start, size);
			}
		((Buffer) writeBuffer).flip();

		try
			{
			if (transport == 0)
				{
				if (dest == null)
					{
					return false;
					}
				datagramChannel.send(writeBuffer, dest);
				}
			else
				{
				if (socketChannel == null)
					{
					return false;
					}
				// A non-blocking write may send only part of the buffer, so it loops until all of
				// it is out.
				while (writeBuffer.hasRemaining())
					{
					socketChannel.write(writeBuffer);
					}
				}
			}
		catch (IOException e)
			{
			// An I/O error drops the TCP socket; a datagram channel is kept.
			try
				{
				if (socketChannel != null)
					{
					socketChannel.close();
					}
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				}
			socketChannel = null;
			return false;
			}
		catch (Exception e2)
			{
			e2.printStackTrace();
			return false;
			}

		if (Connection.logging && ".ptm".indexOf(buffer[5]) < 0)
			{
			System.out.println((transport == 1 ? "[TCP]" : "[UDP]") + dest
					+ " >> " + Packet.toPrintable(buffer, size) + ":" + size);
			}
		return true;
		}

	public boolean send(byte[] bytes, int count)
		{
		// Sends to remoteAddress, which connect sets.
		return send(remoteAddress, bytes, 0, count);
		}
	}
