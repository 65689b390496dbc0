/*
 * Converts between bytes and standard Base64 text with '=' padding, using two tables the static
 * block fills once: ENCODE_TABLE maps each 6-bit value to a character, and DECODE_TABLE maps ASCII
 * codes back to the value, or to -1. Encoding turns each three bytes into four characters, and
 * decoding reverses this after dropping trailing padding. decodeString returns null instead of
 * throwing.
 */
package app.data;

public class Base64 {
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final char[] ENCODE_TABLE = new char[64];
	private static final byte[] DECODE_TABLE = new byte[128];
	static
	{
		// Indexes 0-25 get 'A'-'Z', 26-51 'a'-'z', 52-61 the digits, then 62 '+' and 63 '/'.
		char upper = 65;
		byte j = 0;
		while (upper <= 90) {
			ENCODE_TABLE[j++] = upper++;
		}

		char lower = 97;
		while (lower <= 122) {
			ENCODE_TABLE[j++] = lower++;
		}

		char digit = 48;
		while (digit <= 57) {
			ENCODE_TABLE[j++] = digit++;
		}

		ENCODE_TABLE[j++] = '+';
		ENCODE_TABLE[j++] = '/';

		// ASCII codes outside the alphabet keep -1, which decodeCharRange rejects.
		for (int i = 0; i < DECODE_TABLE.length; i++) {
			DECODE_TABLE[i] = -1;
		}

		for (int i = 0; i < ENCODE_TABLE.length; i++) {
			DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
		}

	}

	public static byte[] decodeString(final String s) {
		byte[] result;
		try {
			final char[] chars = s.toCharArray();
			result = decodeChars(chars);
		} catch (final Exception exception) {
			exception.printStackTrace();
			result = null;
		}
		return result;
	}

	public static byte[] decodeChars(final char[] s) {
		return decodeCharRange(s, 0, s.length);
	}

	public static byte[] decodeCharRange(final char[] data, int start, int len) {
		if (len % 4 != 0) {
			throw new IllegalArgumentException(
					"Length of Base64 encoded input string is not a multiple of 4.");
		}
		// Dropping padding leaves len as the count of data characters, e.g. "QQ==" gives 2.
		while ((len > 0) && (data[(start + len) - 1] == '=')) {
			len--;
		}
		// Two data characters make 1 byte, three make 2 and four make 3: (2*3)/4 = 1.
		final int dstLen = (len * 3) / 4;
		final byte[] out = new byte[dstLen];
		int outIndex = 0;
		final int end = start + len;
		for (int s = start; s < end;) {
			final char ch0 = data[s++];
			final char ch1 = data[s++];
			// Missing characters in a short last group are read as 'A' (value 0), and the dstLen
			// checks below drop the surplus bytes.
			final char ch2 = s < end ? data[s++] : 'A';
			final char ch3 = s < end ? data[s++] : 'A';
			// Characters above 127 would index past DECODE_TABLE.
			if (ch0 > '\u007f' || ch1 > '\u007f' || ch2 > '\u007f'
					|| ch3 > '\u007f') {
				throw new IllegalArgumentException(
						"Illegal character in Base64 encoded data.");
			}
			final byte v0 = DECODE_TABLE[ch0];
			final byte v1 = DECODE_TABLE[ch1];
			final byte v2 = DECODE_TABLE[ch2];
			final byte v3 = DECODE_TABLE[ch3];
			if ((v0 < 0) || (v1 < 0) || (v2 < 0) || (v3 < 0)) {
				throw new IllegalArgumentException(
						"Illegal character in Base64 encoded data.");
			}
			// For "QQ" both values are 16: out0 = (16<<2)|(16>>>4) = 65.
			final int out0 = (v0 << 2) | (v1 >>> 4);
			final int out1 = ((v1 & 0xf) << 4) | (v2 >>> 2);
			final int out2 = ((v2 & 0x3) << 6) | v3;
			out[outIndex++] = (byte) out0;
			if (outIndex < dstLen) {
				out[outIndex++] = (byte) out1;
			}
			if (outIndex < dstLen) {
				out[outIndex++] = (byte) out2;
			}
		}
		return out;
	}

	public static char[] encodeBytes(final byte[] data) {
		return encodeByteRange(data, 0, data.length);
	}

	public static char[] encodeByteRange(final byte[] data, int srcOffset,
			final int srcLen) {
		// number of output chars that carry data; the rest is '=' padding
		final int dataLen = (srcLen * 4 + 2) / 3;
		// Rounds up to whole groups of four, e.g. one byte gives dataLen 2 and len 4, so two '='.
		final int len = (((srcLen + 2) / 3) * 4);
		final char[] out = new char[len];
		int outIndex = 0;
		final int end = srcOffset + srcLen;
		while (srcOffset < end) {
			// Masking with 0xff treats bytes as unsigned so the shifts carry no sign bits.
			final int byte0 = data[srcOffset++] & 0xff;
			final int byte1 = srcOffset < end ? data[srcOffset++] & 0xff : 0;
			final int byte2 = srcOffset < end ? data[srcOffset++] & 0xff : 0;
			final int idx0 = byte0 >>> 2;
			final int idx1 = ((byte0 & 0x3) << 4) | (byte1 >>> 4);
			final int idx2 = ((byte1 & 0xf) << 2) | (byte2 >>> 6);
			final int idx3 = byte2 & 0x3f;
			out[outIndex++] = ENCODE_TABLE[idx0];
			out[outIndex++] = ENCODE_TABLE[idx1];
			// Positions at or past dataLen carry no data and get '='.
			out[outIndex] = outIndex < dataLen ? ENCODE_TABLE[idx2] : '=';
			outIndex++;
			out[outIndex] = outIndex < dataLen ? ENCODE_TABLE[idx3] : '=';
			outIndex++;
		}
		return out;
	}
}
