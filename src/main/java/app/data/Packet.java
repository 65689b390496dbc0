/*
 * Builds and parses game messages in a byte array with a cursor, offset. A message starts with a
 * four-byte int, then a type string, then fields, often key/value string pairs, and ends with an
 * eight-byte little-endian seed added by send and read back by readTrailer. Strings carry a length
 * byte, or 253 followed by a four-byte length. findKey walks the pairs and leaves the value length
 * in the static valueLength for getInt and getString; Connection fills data and size on receive
 * and sends the first size bytes.
 */
package app.data;

import java.net.InetSocketAddress;

public class Packet
	{
	/**
	 * Set by every findKey call on any packet, so read it straight after the call that found the
	 * key.
	 */
	public static int	valueLength;
	public int			offset;
	public int			size;
	public int			capacity;

	public byte[]		data;

	/**
	 * One builder shared by readString and readUtf8 across all packets; each call overwrites it
	 * before building its result.
	 */
	private static StringBuffer	buffer	= new StringBuffer();
	/**
	 * startPacket and send set timestamp to the seed, send sets deadline to seed plus last, and
	 * readTrailer sets timestamp from the received trailer.
	 */
	public long					timestamp;
	public long					deadline;
	public InetSocketAddress	remoteAddress;
	private byte[]				scratch	= new byte[16];

	public Packet()
		{
		capacity = 4096;
		data = new byte[capacity];
		}

	public Packet(int size)
		{
		capacity = size;
		data = new byte[capacity];
		}

	private void copyBytes(byte[] source, int startSource, byte[] dest, int startDest, int length)
		{
		System.arraycopy(source, startSource, dest, startDest, length);
		}

	/**
	 * Copies offset, size and the first size bytes only; remoteAddress, timestamp and deadline
	 * stay as they were.
	 */
	public void copyFrom(Packet packet)
		{
		offset = packet.offset;
		size = packet.size;
		ensureCapacity(size);

		copyBytes(packet.data, 0, data, 0, size);
		}

	/**
	 * Grows to exactly cap and keeps the old bytes; it never shrinks.
	 */
	public void ensureCapacity(int cap)
		{
		if (capacity < cap)
			{
			byte[] data2 = new byte[cap];
			copyBytes(data, 0, data2, 0, capacity);

			data = data2;
			capacity = cap;
			}
		}

	public String dump()
		{
		return toPrintable(data, size);
		}

	/**
	 * Clears every byte up to capacity, not just up to size.
	 */
	public void reset()
		{
		offset = 0;
		size = 0;
		remoteAddress = null;

		for (int i = 0; i < capacity; ++i)
			{
			data[i] = (byte) 0;
			}
		}

	/**
	 * Returns the offset of the value of the first key equal to key, scanning pairs from start,
	 * and sets valueLength; returns -1 when no key matches or a length runs past size.
	 */
	public int findKey(String key, int start)
		{
		int len = key.length();
		int keyStart, keyEnd;
		int res;
		// Each step jumps from the start of a value past it to the next key length byte.
		for (keyStart = start; keyStart < size; keyStart = keyEnd + valueLength)
			{
			// get length, key and value
			byte keyLen = data[keyStart++];
			// The key must leave room for the value length byte after it, hence the >= test.
			if (keyLen < 0 || keyStart + keyLen >= size) // invalid length
				{
				return -1;
				}
			if (keyLen == len) // check length and key
				{
				res = 1;
				for (int i = 0; i < len; ++i)
					{
					// Compares chars with signed bytes, so only keys of ASCII characters can
					// match.
					if (key.charAt(i) != data[keyStart + i])
						{
						res = 0;
						break;
						}
					}
				}
			else if (keyLen < 0) // invalid length
				{
				return -1;
				}
			else
				{
				res = 0;
				}

			// Example: from start 6, bytes 02 'h' 'p' 02 '4' '2' put the key at 7 and 8 and the
			// value length at 9, so key "hp" returns 10 with valueLength 2.
			keyStart += keyLen;
			valueLength = data[keyStart] & 0xFF;
			keyEnd = keyStart + 1;
			if (valueLength == 253) // long string, read length
				{
				if (keyEnd + 4 > size)
					{
					return -1;
					}
				valueLength = readIntAt(keyEnd);
				keyEnd += 4;
				}
			else if (valueLength > 253) // invalid string
				{
				return -1;
				}
			if (valueLength < 0 || valueLength > size - keyEnd) // invalid string
				{
				return -1;
				}
			if (res != 0)
				{
				return keyEnd; // success
				}
			}
		return -1; // failed
		}

	/**
	 * Reads a length-prefixed string as one char per byte. A zero length gives null, a length past
	 * the end gives "?" and moves offset to size, and a length over 1500 is skipped and gives "?".
	 */
	public String readString()
		{
		int len = data[offset++] & 0xFF;
		if (len == 0)
			{
			return null;
			}
		if (len == 253)
			{
			if (offset + 4 > size)
				{
				offset = size;
				return "?";
				}
			len = readLength();
			}

		if (len < 0 || len > size - offset)
			{
			offset = size;
			return "?";
			}

		if (len > 1500)
			{
			offset += len;
			return "?";
			}
		buffer.setLength(len);
		for (int x = 0; x < len; ++x)
			{
			buffer.setCharAt(x, (char) (data[offset + x] & 0xFF));
			}
		offset += len;
		return buffer.toString();
		}

	/**
	 * Puts four 0xFF bytes where send later writes type2, then the type string at offset 4.
	 */
	public void startPacket(String type, long seed)
		{
		data[0] = (byte) 0xFF;
		data[1] = (byte) 0xFF;
		data[2] = (byte) 0xFF;
		data[3] = (byte) 0xFF;
		offset = 4;

		writeString(type);
		timestamp = seed;
		deadline = 0;
		}

	public boolean send(Connection connection, int type2, long seed, int last)
		{
		return send(connection, connection.remoteAddress, type2, seed, last);
		}

	/**
	 * Writes type2 over the first four bytes and the seed after the fields, so size becomes offset
	 * + 8; offset is not moved, so further writes would overwrite the seed.
	 */
	public boolean send(Connection connection, InetSocketAddress dest, int type2,
			long seed, int last)
		{
		writeIntAt(0, type2);
		writeLongAt(offset, seed);
		size = offset + 8;
		timestamp = seed;
		deadline = seed + last;
		return connection.send(dest, data, 0, size);
		}

	public void writeBytes(byte[] value, int start, int length)
		{
		copyBytes(value, start, data, offset, length);
		offset += length;
		}

	/**
	 * Writes little-endian, lowest byte first, and leaves offset unchanged.
	 */
	public void writeIntAt(int pos, int value)
		{
		data[pos + 0] = (byte) (value);
		value >>= 8;
		data[pos + 1] = (byte) (value);
		value >>= 8;
		data[pos + 2] = (byte) (value);
		value >>= 8;
		data[pos + 3] = (byte) (value);
		value >>= 8;
		}

	public void writeByte(int value)
		{
		data[offset++] = (byte) value;
		}

	public void writeShort(int value)
		{
		data[offset++] = (byte) (value);
		value >>= 8;
		data[offset++] = (byte) (value);
		}

	public void writeInt(int value)
		{
		writeIntAt(offset, value);
		offset += 4;
		}

	public void writeLongAt(int pos, long value)
		{
		data[pos + 0] = (byte) (value);
		value >>= 8;
		data[pos + 1] = (byte) (value);
		value >>= 8;
		data[pos + 2] = (byte) (value);
		value >>= 8;
		data[pos + 3] = (byte) (value);
		value >>= 8;

		data[pos + 4] = (byte) (value);
		value >>= 8;
		data[pos + 5] = (byte) (value);
		value >>= 8;
		data[pos + 6] = (byte) (value);
		value >>= 8;
		data[pos + 7] = (byte) (value);
		value >>= 8;
		}

	/**
	 * Lengths of 253 or more are written as 253 and a four-byte length; each char keeps only its
	 * low eight bits.
	 */
	public void writeString(String value)
		{
		int len = value.length();
		if (len >= 0xFD)
			{
			data[offset++] = (byte) 0xFD; // 253, indicates long string
			writeInt(len);
			}
		else
			{
			data[offset++] = (byte) len;
			}
		for (int i = 0; i < len; ++i)
			{
			data[offset++] = (byte) value.charAt(i);
			}
		}

	/**
	 * Stores the number as decimal text, which getInt parses back.
	 */
	public void writeKeyInt(String key, int value)
		{
		writeString(key);
		writeString(String.valueOf(value));
		}

	public void writeKeyString(String key, String value)
		{
		writeString(key);
		writeString(value);
		}

	public int readSignedByte()
		{
		return data[offset++];
		}

	/**
	 * Reads an unsigned 16-bit little-endian value, 0 to 65535.
	 */
	public int readShort()
		{
		int value = 0;
		value |= (data[offset + 0] & 0xFF) << 0;
		value |= (data[offset + 1] & 0xFF) << 8;
		offset += 2;
		return value;
		}

	public int readInt()
		{
		int value = readIntAt(offset);
		offset += 4;
		return value;
		}

	public int readIntAt(int pos)
		{
		int value = 0;
		value |= (data[pos + 0] & 0xFF) << 0;
		value |= (data[pos + 1] & 0xFF) << 8;
		value |= (data[pos + 2] & 0xFF) << 16;
		value |= (data[pos + 3] & 0xFF) << 24;
		return value;
		}

	/**
	 * Parses the value digits from the last one back, multiplying the place value by 10 each step.
	 * Example: "-42" has valueLength 3; the minus gives sign -1 and limit 1, '2' adds -2 and '4'
	 * adds -40, giving -42. Digits are not checked, and an empty value gives 0.
	 */
	public int getInt(String key, int def, int start)
		{
		int key2 = findKey(key, start);
		if (key2 >= 0)
			{
			int sign = 1;
			int limit = 0;
			if (key2 < size && data[key2] == '-')
				{
				sign = -1;
				limit = 1;
				}
			int n = 0;
			for (int i = valueLength - 1; i >= limit; --i)
				{
				n += sign * (data[key2 + i] - '0');
				sign *= 10;
				}
			return n;
			}
		return def;
		}

	public long readLongAt(int pos)
		{
		long value = 0;
		value |= (long) (data[pos + 0] & 0xFF) << 0;
		value |= (long) (data[pos + 1] & 0xFF) << 8;
		value |= (long) (data[pos + 2] & 0xFF) << 16;
		value |= (long) (data[pos + 3] & 0xFF) << 24;

		value |= (long) (data[pos + 4] & 0xFF) << 32;
		value |= (long) (data[pos + 5] & 0xFF) << 40;
		value |= (long) (data[pos + 6] & 0xFF) << 48;
		value |= (long) (data[pos + 7] & 0xFF) << 56;

		return value;
		}

	public String getString(String key, String def)
		{
		// Searches from offset 6, where pairs begin after the four-byte int and a one-character
		// type.
		int key2 = findKey(key, 6);
		if (key2 >= 0)
			{
			return new String(data, key2, valueLength);
			}
		return def;
		}

	public String getStringFrom(String key, String def, int fromValueIndex)
		{
		int key2 = findKey(key, fromValueIndex);
		if (key2 >= 0)
			{
			return new String(data, key2, valueLength);
			}
		return def;
		}

	/**
	 * Unlike readString, returns an empty string instead of null or "?" for empty or invalid
	 * lengths, and has no 1500 limit.
	 */
	public String readPlainString()
		{
		int stringLen = data[offset++] & 0xFF;
		if (stringLen == 253)
			{
			if (offset + 4 > size)
				{
				offset = size;
				return "";
				}
			stringLen = readInt();
			}
		if (stringLen <= 0)
			{
			return "";
			}
		if (stringLen > size - offset)
			{
			offset = size;
			return "";
			}
		String str = new String(data, offset, stringLen);
		offset += stringLen;
		return str;
		}

	int readLength()
		{
		int str = readIntAt(offset);
		offset += 4;
		return str;
		}

	/**
	 * Takes the eight-byte seed from the end into timestamp, zeroes those bytes and rewinds offset
	 * to 4, the type string; size still counts the trailer. With under eight bytes it returns
	 * false with offset 0.
	 */
	public boolean readTrailer()
		{
		if (size >= 8)
			{
			offset = 4;
			timestamp = readLongAt(size - 8);

			for (int i = 0; i < 8; ++i)
				{
				data[size - i - 1] = 0;
				}
			return true;
			}
		else
			{
			offset = 0;
			return false;
			}
		}

	/**
	 * Writes str as UTF-8 from p + 1 and its byte length, at most 255, at p, and returns that
	 * length. Every byte is written to b even past 255, so b needs room for the full encoding.
	 * Example: "é" becomes C3 A9 with length 2.
	 */
	public static int writeUtf8(String str, byte[] b, int p)
		{
		int p2 = p;
		int size = p + 1;
		for (int i = 0, len = str.length(); i < len; ++i)
			{
			char ch = str.charAt(i);
			if (ch < 0x80)
				{
				b[size++] = (byte) ch;
				}
			else if (ch <= 0x7FF)
				{
				b[size++] = (byte) (0xC0 | (ch >> 6));
				b[size++] = (byte) (0x80 | (ch & 0x3F));
				}
			else if (ch <= 0xFFFF)
				{
				b[size++] = (byte) (0xE0 | (ch >> 12));
				b[size++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
				b[size++] = (byte) (0x80 | (ch & 0x3F));
				}
			else if (ch <= 0x10FFFF)
				{
				b[size++] = (byte) (0xF0 | (ch >> 18));
				b[size++] = (byte) (0x80 | ((ch >> 12) & 0x3F));
				b[size++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
				b[size++] = (byte) (0x80 | (ch & 0x3F));
				}
			else
				{
				b[size++] = (byte) ch;
				}
			}
		size = size - p - 1;
		// A cut at 255 backs off while the first dropped byte is a continuation byte, so no
		// multibyte character is split.
		if (size > 0xFF)
			{
			size = 0xFF;
			while ((b[p + 1 + size] & 0xC0) == 0x80) // not within a character
				{
				size--;
				}
			}
		b[p2] = (byte) size;
		return size;
		}

	public void writeUtf8String(String value)
		{
		// Moves offset past the length byte and the kept bytes; bytes beyond a 255 cut stay in
		// data but are skipped.
		offset += writeUtf8(value, data, offset) + 1;
		}

	/**
	 * Decodes count bytes of UTF-8 into the shared builder; invalid lead bytes give '?', and a
	 * sequence with a bad continuation byte is dropped.
	 */
	public static String readUtf8(byte[] b, int start, int count)
		{
		int pos2, c;
		int p2 = start + count;

		buffer.setLength(0);

		for (; start < p2;)
			{
			pos2 = start;
			c = (b[pos2++] & 0xFF);
			if (c < 0x80)
				{
				buffer.append((char) c);
				start = pos2;
				}
			else if (c < 0xC2)
				{
				buffer.append('?');
				start = pos2;
				}
			else if (c < 0xE0)
				{
				if (((b[pos2++] & 0xFF) & 0xC0) == 0x80)
					{
					// Subtracting the constant strips the marker bits: C3 A9 gives (0xC3 << 6) +
					// 0xA9 - 0x3080 = 0xE9.
					buffer.append((char) ((c << 6) + ((b[pos2 - 1] & 0xFF) - 0x3080)));
					}
				start = pos2;
				}
			else if (c < 0xF0)
				{
				if (((b[pos2++] & 0xFF) & 0xC0) == 0x80)
					{
					// Rejects overlong three-byte forms; the four-byte checks below reject
					// overlong forms and values above U+10FFFF.
					if (c != 0xE0 || (b[pos2 - 1] & 0xFF) >= 0xA0)
						{
						if (((b[pos2++] & 0xFF) & 0xC0) == 0x80)
							{
							buffer.append((char) ((c << 12) + ((b[pos2 - 2] & 0xFF) << 6)
									+ (b[pos2 - 1] & 0xFF) - 0xE2080));
							}
						}
					}
				start = pos2;
				}
			else if (c < 0xF5)
				{
				if ((b[pos2++] & 0xC0) == 0x80)
					{
					if ((c != 0xF0 || (b[pos2 - 1] & 0xFF) >= 0x90)
							&& (c != 0xF4 || (b[pos2 - 1] & 0xFF) < 0x90))
						{
						if (((b[pos2++] & 0xFF) & 0xC0) == 0x80
								&& (((b[pos2++] & 0xFF) & 0xC0) == 0x80))
							{
							buffer.appendCodePoint(((c << 18) + ((b[pos2 - 3] & 0xFF) << 12)
									+ ((b[pos2 - 2] & 0xFF) << 6) + (b[pos2 - 1] & 0xFF) - 0x3C82080));
							}
						}
					}
				start = pos2;
				}
			else
				{
				buffer.append('?');
				start = pos2;
				}
			}
		return buffer.toString();
		}

	/**
	 * Shows printable ASCII as is and every other byte as a space, between === marks.
	 */
	public static String toPrintable(byte[] data, int length)
		{
		StringBuffer sb = new StringBuffer();
		sb.append("===");
		for (int i = 0; i < length; ++i)
			{
			int c = (data[i]) & 0xFF;
			if (c >= ' ' && c <= '~')
				{
				sb.append((char) c);
				}
			else
				{
				sb.append(' ');
				}
			}
		sb.append("===");
		return sb.toString();
		}
	}
