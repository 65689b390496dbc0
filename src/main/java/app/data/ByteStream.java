/*
 * Serializes values into a fixed 32768-byte buffer and reads them back through one shared position
 * cursor, which every read and write advances. Ints and shorts are little-endian, and floats
 * travel as their int bits. Strings go as a 16-bit length followed by one byte per char. Sparse
 * arrays go as a 32-bit presence mask followed by only the non-default values. Reads must repeat
 * the writer's order and types, starting after reset puts the cursor back to 0.
 */
package app.data;

import game.GameState;
import java.util.zip.Inflater;

/**
 * 字节流
 */
public class ByteStream {
    public int position;
    public byte[] buffer;

    public ByteStream() {
        this.buffer = new byte[32768];
    }

    /**
     * When avaliable is 0, all of bs is copied in raw; otherwise avaliable bytes of bs starting at
     * index size are zlib-inflated into the buffer. An inflate error is swallowed, so the buffer
     * keeps whatever was already produced. position starts at 0 either way.
     */
    public ByteStream(byte[] bs, int size, int avaliable) {
        this.buffer = new byte[32768];
        if (avaliable == 0) {
            GameState.copyBytes(bs, 0, this.buffer, 0, bs.length);
        } else {
            Inflater inflater = new Inflater();
            inflater.setInput(bs, size, avaliable);
            inflater.finished();
            try {
                inflater.inflate(this.buffer);
            } catch (Exception ignored) {
            }
            // end frees the Inflater's native memory at once instead of waiting for garbage
            // collection.
            inflater.end();
        }
    }

    public void reset() {
        this.position = 0;
    }

    public void writeFloat(float value) {
        this.writeInt(Float.floatToIntBits(value));
    }

    public void writeByte(int value) {
        this.buffer[this.position++] = (byte) value;
    }

    /**
     * A null string is written as length -1 with no bytes, which readString turns back into null;
     * each char keeps only its low 8 bits.
     */
    public void writeString(String text) {
        int length;
        if (text == null) {
            length = -1;
        } else {
            length = text.length();
        }
        this.writeShort(length);

        for (int i = 0; i < length; ++i) {
            this.buffer[this.position++] = (byte) text.charAt(i);
        }

    }

    /**
     * true is stored as byte -1 (0xFF) and false as 0; readBoolean accepts any non-zero byte as
     * true.
     */
    public void writeBoolean(boolean value) {
        int index = this.position;
        this.position = index + 1;
        this.buffer[index] = (byte) (value ? -1 : 0);
    }

    public void writeBytes(byte[] source, int offset, int length) {
        GameState.copyBytes(source, offset, this.buffer, this.position, length);
        this.position += length;
    }

    /**
     * Bit i of the mask marks values[i] as differing from defaultValue, and only those values
     * follow, in index order. Example: {0, 2.5, 0} with default 0 and count 3 writes mask 0b010,
     * then the bits of 2.5, 8 bytes in all. The mask has 32 bits, so only indexes up to 31 get a
     * bit of their own.
     */
    public void writeSparseFloats(float[] values, float defaultValue, int count) {
        int mask = 0;

        int i;
        for (i = 0; i < count; ++i) {
            if (values[i] != defaultValue) {
                mask |= 1 << i;
            }
        }

        this.writeInt(mask);

        for (i = 0; i < count; ++i) {
            if (values[i] != defaultValue) {
                this.writeInt(Float.floatToIntBits(values[i]));
            }
        }

    }

    /**
     * Same layout as writeSparseFloats: the mask first, then each non-default int.
     */
    public void writeSparseInts(int[] values, int defaultValue, int count) {
        int mask = 0;

        int i;
        for (i = 0; i < count; ++i) {
            if (values[i] != defaultValue) {
                mask |= 1 << i;
            }
        }

        this.writeInt(mask);

        for (i = 0; i < count; ++i) {
            if (values[i] != defaultValue) {
                this.writeInt(values[i]);
            }
        }

    }

    /**
     * Packs the flags into a single int mask with no per-value bytes, so the stream always grows
     * by exactly 4.
     */
    public void writeBooleans(boolean[] values, int count) {
        int mask = 0;

        for (int i = 0; i < count; ++i) {
            if (values[i]) {
                mask |= 1 << i;
            }
        }

        this.writeInt(mask);
    }

    /**
     * 写入四个字节：小端格式（4321）
     */
    public void writeInt(int val) {
        // Example: 0x12345678 is written as 78 56 34 12, low byte first; readInt reverses this.
        this.buffer[this.position++] = (byte) (0 | val << 0);  //4
        this.buffer[this.position++] = (byte) (0 | val >> 8);  //3
        this.buffer[this.position++] = (byte) (0 | val >> 16);  //2
        this.buffer[this.position++] = (byte) (0 | val >> 24);//1
    }

    public void readBytes(byte[] target, int offset, int length) {
        GameState.copyBytes(this.buffer, this.position, target, offset, length);
        this.position += length;
    }

    /**
     * Reads the mask, then consumes a float only for each set bit and fills every other slot with
     * defaultValue, so count must match what the writer used.
     */
    public void readSparseFloats(float[] values, float defaultValue, int count) {
        int flags = this.readInt();

        for (int i = 0; i < count; ++i) {
            values[i] = (flags & 1 << i) != 0 ? this.readFloat() : defaultValue;
        }
    }

    public void readSparseInts(int[] values, int defaultValue, int count) {
        int flags = this.readInt();

        for (int i = 0; i < count; ++i) {
            values[i] = (flags & 1 << i) != 0 ? this.readInt() : defaultValue;
        }
    }

    public void readBooleans(boolean[] values, int count) {
        int flags = this.readInt();

        for (int i = 0; i < count; ++i) {
            values[i] = (flags & 1 << i) != 0;
        }
    }

    public boolean readBoolean() {
        int result;
        if (this.buffer[this.position++] != 0) {
            result = 1;
        } else {
            result = 0;
        }
        return result != 0;
    }

    public int readUnsignedByte() {
        return this.buffer[this.position++] & 0xFF;
    }

    /**
     * 写入两个字节：小端格式（21）
     */
    public void writeShort(int val) {
        // Only the low 16 bits are kept, so -1 becomes FF FF and 65536 becomes 00 00.
        this.buffer[this.position++] = (byte) (0 | val << 0);  //2
        this.buffer[this.position++] = (byte) (0 | val >> 8);  //1
    }

    public int readInt() {
        int value = (this.buffer[this.position + 0] & 0xFF) << 0 | (this.buffer[this.position + 1] & 0xFF) << 8 | (this.buffer[this.position + 2] & 0xFF) << 16 | (this.buffer[this.position + 3] & 0xFF) << 24;
        this.position += 4;
        return value;
    }

    public int readShort() {
        // The cast to short sign-extends, so FF FF reads back as -1 and stored values above 32767
        // come back negative.
        short value = (short) ((this.buffer[this.position + 0] & 0xFF) << 0 | (this.buffer[this.position + 1] & 0xFF) << 8);
        this.position += 2;
        return value;
    }

    public float readFloat() {
        return Float.intBitsToFloat(this.readInt());
    }

    /**
     * 16位长度+字符串(byte[]）
     */
    public String readString() {
        int count = this.readShort();
        String value;
        if (count < 0) {
            value = null;
        } else {
            // The cursor moves past the string bytes first, and the text is then built from
            // position - count; a count of 0 gives an empty string.
            this.position += count;
            value = count == 0 ? "" : new String(this.buffer, this.position - count, count);
        }
        return value;
    }

}
