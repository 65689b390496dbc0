package app.data;

import fight.util.GameBase;
import fight.util.GameClient;
import game.GameState;
import game.ScriptLoader;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * 压缩文件头
 */
public class CompressedBlock {

    public char tag = 'C'; // 记录标记
    public int sequence;// 序号
    public String id = ""; // 记录编号
    public String name = ""; // 文件名
    public String title = ""; // 标题
    public float player1StartX; // 玩家1起始X
    public float player2StartX; // 玩家2起始X
    public int groupId; // 组ID
    public int frameIndex; // 帧序号
    public int unpackedSize; // 解压后尺寸
    public int dataSize; // 数据尺寸
    public byte[] buffer; // 数据内存
    public int columnCount; // 并列帧数
    public int rowCount; // 顺序帧数
    public int sessionKey; // 会话标识
    public int minLevel; // 下限星级
    public int maxLevel; // 上限星级
    public int reserved;
    public String label = "";
    public String note = "";
    public int quality = 100; // 压缩率
    public int extraSize;
    public byte[] extraBytes = new byte[64];
    public String comment = ""; // 注释

    private int position;

    private int capacity;

    private int dataOffset;


    public CompressedBlock() {
        this.buffer = new byte[0x40000];
        this.capacity = 0x40000;
    }

    public CompressedBlock(int i) {
        if (i >= 0) {
            this.buffer = new byte[i];
        }
        this.capacity = i;
    }

    public CompressedBlock(byte[] bs, int i, int i1) {
        this.buffer = bs;
        this.dataOffset = i + 256;
        this.position = this.dataOffset;
        this.capacity = i1;
    }

    /**
     * zlib解压缩
     *
     * @param literal 源数据
     * @param src     源偏移量
     * @param packed  压缩数据长度
     * @param dst     目标数据
     * @param dst2    目标偏移量
     * @param unpack  目标尺寸
     */
    public static final int inflate(byte[] literal, int src, int packed, byte[] dst, int dst2, int unpack) {
        Inflater inflater = new Inflater();
        inflater.setInput(literal, src, packed);
        inflater.finished();
        int pack = -1;
        try {
            pack = inflater.inflate(dst, dst2, unpack);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        inflater.end();
        return pack;
    }

    /**
     * zlib压缩
     *
     * @param literal 原始数据
     * @param src     源偏移量
     * @param unpack  源始尺寸
     * @param dst     目标偏移量
     */
    public static final byte[] deflate(byte[] literal, int src, int unpack, int dst) {
        Deflater deflater = new Deflater();
        deflater.setInput(literal, src, unpack);
        deflater.finish();
        byte[] buf = new byte[unpack * 3 / 2 + 16]; // above zlib's bound for unpack bytes
        int pack = deflater.deflate(buf, 0, buf.length);
        deflater.end();
        byte[] data = new byte[pack + dst];
        GameState.copyBytes(buf, 0, data, dst, pack);
        return data;
    }

    /**
     * zlib压缩，保留16字节头
     */
    private byte[] compressBody() {
        byte[] output = deflate(buffer, 16, position - 16, 16);
        GameState.copyBytes(buffer, 0, output, 0, 16);
        return output;
    }

    public int readVarInt() {
        byte b = buffer[position++];
        int uInt;
        if (b == (byte) 0xFF) {
            uInt = ((buffer[position + 0] & 0xFF) << 8) | (buffer[position + 1] & 0xFF);
            position += 2;
        } else {
            uInt = b & 0xFF;
        }
        return uInt;
    }

    public void writeVarInt(int value) {
        if (value >= 0xFF) {
            this.buffer[this.position++] = (byte) 0xFF;
            this.buffer[this.position++] = (byte) (value >> 8);
        }
        this.buffer[this.position++] = (byte) value;
    }

    public void writeHeader(int type, int version, int dp, int keysel, int monty, int wb, int key,
                            int zero, int next, int licence) {
        //头标
        if (dataSize > 0) {
            this.buffer = new byte[0x40000];//如果有尺寸则重置
            this.dataSize = 0;
        }
        if (GameClient.versionNumber <= 0) {
            GameClient.versionNumber = GameBase.parseVersion(GameClient.clientVersion);
        }
        int checkSum = type + version + dp + keysel + monty + GameClient.versionNumber;
        this.buffer[0] = (byte) type;
        this.buffer[1] = (byte) version;
        this.buffer[2] = (byte) dp;
        this.buffer[3] = (byte) keysel;
        this.buffer[4] = (byte) monty;
        this.buffer[5] = (byte) (checkSum & 0xff);//checksum
        this.buffer[6] = (byte) (checkSum >> 8 & 0xff);//checksum
        this.buffer[7] = (byte) wb;
        this.buffer[8] = (byte) key;
        this.buffer[9] = (byte) zero;
        this.buffer[10] = (byte) next;
        this.buffer[11] = (byte) licence;
        this.buffer[12] = (byte) 0;
        this.buffer[13] = (byte) 0;
        this.buffer[14] = (byte) (GameClient.versionNumber & 0xff);
        this.buffer[15] = (byte) (GameClient.versionNumber >> 8 & 0xff);
        this.position = 16;
    }

    /**
     * 从缓冲区读取过头信息
     */
    public void readFrom(Packet packet) {
        int offset = packet.offset;
        this.id = packet.readPlainString();
        this.name = packet.readPlainString();
        this.title = packet.readPlainString();
        this.sequence = packet.readInt();
        this.groupId = packet.readInt();
        this.frameIndex = packet.readInt();
        this.minLevel = packet.data[packet.offset++];
        this.maxLevel = packet.data[packet.offset++];
        this.dataSize = packet.readInt();
        this.tag = (char) packet.readSignedByte();
        if (this.tag == '\0') {
            this.tag = 'C';
        }
        this.readGoals();
        this.player1StartX = Float.intBitsToFloat(packet.readInt());
        this.player2StartX = Float.intBitsToFloat(packet.readInt());
        this.rowCount = packet.readShort();
        this.sessionKey = packet.readShort();
        this.columnCount = packet.readShort();
        this.extraSize = packet.readShort();
        if (this.extraSize >= 0 && this.extraSize <= this.extraBytes.length) {
            if (this.extraSize != 0) {
                GameState.copyBytes(packet.data, packet.offset, this.extraBytes, 0, this.extraSize); //扩展数据
                packet.offset += this.extraSize;
            }
            this.comment = packet.readPlainString();
            this.quality = packet.readShort();
            if (this.quality < 1 || this.quality > 100) {
                this.quality = 100;
            }
        } else {
            this.extraSize = 0;
        }
        this.unpackedSize = 0;
        this.bodySize = this.unpackedSize;
        if (this.dataOffset == 0) { //读取数据
            if (this.dataSize < 0 || this.dataSize > packet.data.length - (offset + 256)) {
                throw new IllegalArgumentException("dataSize " + this.dataSize);
            }
            if (this.buffer == null) {
                this.buffer = new byte[this.dataSize];
            }
            GameState.copyBytes(packet.data, offset + 256, this.buffer, 0, this.dataSize);
            packet.offset = offset + 256 + this.dataSize;
        }
    }

    public void copyFrom(CompressedBlock compressedBlock) {
        this.tag = compressedBlock.tag;
        if (this.tag == '\u0000') {
            this.tag = 'C';
        }
        this.id = compressedBlock.id;
        this.name = compressedBlock.name;
        this.title = compressedBlock.title;
        this.sequence = compressedBlock.sequence;
        this.groupId = compressedBlock.groupId;
        this.frameIndex = compressedBlock.frameIndex;
        this.minLevel = compressedBlock.minLevel;
        this.maxLevel = compressedBlock.maxLevel;
        this.dataSize = compressedBlock.dataSize;
        this.rowCount = compressedBlock.rowCount;
        this.sessionKey = compressedBlock.sessionKey;
        this.columnCount = compressedBlock.columnCount;
        this.readGoals();
        this.extraSize = compressedBlock.extraSize;
        this.quality = compressedBlock.quality >=1 && compressedBlock.quality <=100? compressedBlock.quality : 100;
        GameState.copyBytes(compressedBlock.extraBytes, 0, this.extraBytes, 0, this.extraSize);
        this.player1StartX = compressedBlock.player1StartX;
        this.player2StartX = compressedBlock.player2StartX;
        this.comment = compressedBlock.comment;
    }

    public void setData(byte[] source, int length, boolean hasHeader) {
        int start = 0;
        if (hasHeader) {
            start = 256;
        }
        GameState.copyBytes(source, start, this.buffer, 0, length - start);
    }

    public int getByte(int index) {
        return this.buffer[this.dataOffset + index];
    }

    public void reset() {
        this.position = 16;
    }

    public void writeTo(Packet packet) {
        int start = packet.offset;
        byte[] data = this.buffer;
        int dataStart = this.dataOffset;
        if (this.dataSize == 0) {
            data = this.compressBody();
            this.dataSize = data.length;
            dataStart = 0;
        }
        if (this.id == null) {
            this.id = ScriptLoader.formatDateWith(System.currentTimeMillis(), "");
        }
        if (this.tag == '\u0000') {
            this.tag = 'C';
        }
        if (this.tag == 'M') {
            this.sequence = this.damageGoal;
            this.groupId = this.hitsGoal;
            this.frameIndex = this.styleGoal;
        }
        packet.writeString(this.id);
        packet.writeString(this.name);
        packet.writeString(this.title);
        packet.writeInt(this.sequence);
        packet.writeInt(this.groupId);
        packet.writeInt(this.frameIndex);
        packet.writeByte(this.minLevel);
        packet.writeByte(this.maxLevel);
        packet.writeInt(this.dataSize);
        packet.writeByte(this.tag);
        packet.writeInt(Float.floatToIntBits(this.player1StartX));
        packet.writeInt(Float.floatToIntBits(this.player2StartX));
        packet.writeShort(this.rowCount);
        packet.writeShort(this.sessionKey);
        packet.writeShort(this.columnCount);
        packet.writeShort(this.extraSize);
        if (this.extraSize > 0) {
            packet.writeBytes(this.extraBytes, 0, this.extraSize);
        }
        packet.writeString(this.comment);
        packet.writeShort(this.quality);
        // 头信息固定占256字节
        packet.offset = start + 256;

        if (this.dataSize > 0) {
            GameState.copyBytes(data, dataStart, packet.data, packet.offset, this.dataSize);
            packet.offset = packet.offset + this.dataSize;
        }
    }

    /**
     * 从记录复制头信息并解压数据到buffer
     *
     * @param block 记录
     */
    public void compressFrom(CompressedBlock block) {
        this.copyFrom(block);
        this.unpackedSize = CompressedBlock.inflate(block.buffer, block.dataOffset + 16, block.dataSize - 16, this.buffer, 16, this.capacity - 16);
        this.bodySize = this.unpackedSize;
        if (this.unpackedSize >= 0) {
            GameState.copyBytes(block.buffer, block.dataOffset, this.buffer, 0, 16);
            this.dataSize = 0;
            this.unpackedSize += 16; // the body follows the 16-byte header
        }
    }

    public int usagePercent() {
        return (this.position - 16) * 100 / 12;
    }

    public int getShort(int index) {
        return (this.buffer[this.dataOffset + index] & 255) | ((this.buffer[this.dataOffset + index + 1] & 255) << 8);
    }

    public boolean isSameDataAs(CompressedBlock block) {
        boolean compare = false;
        int dataLength = this.dataSize;
        int dataSize = 0;
        if (dataLength > 0 && block.dataSize > 0) {
            if (dataLength != block.dataSize) {
                return compare;
            }
        } else {
            if (this.unpackedSize > 0 && block.unpackedSize > 0) {
                dataLength = Math.min(this.unpackedSize, block.unpackedSize);
                dataSize = 16;
            } else {
                return compare;
            }
        }
        for (; dataSize < dataLength; ++dataSize) {
            if (block.buffer[block.dataOffset + dataSize] != this.buffer[this.dataOffset + dataSize]) {
                return compare;
            }
        }

        return true;
    }

    public int packedPercent() {
        return (this.unpackedSize - 16) * 100 / 12;
    }

    public boolean isSameBucket(int time) {
        int targetBucket = time / GameClient.retryLimit;
        return this.getTimeSlot() / GameClient.retryLimit == targetBucket;
    }

    public boolean hasMore() {
        return this.position < this.unpackedSize;
    }

    public int getRecordCode() {
        return this.getShort(5);
    }

    public int getTimeSlot() {
        return this.getShort(14);
    }

    // list rows and combo records: who and what the record shows
    public int kind;
    public String opponent = "";
    public String caption;
    public String tagText;
    public int winner;
    public int level;
    public int messageId;
    public int owned;
    public int saved;
    public int flags;
    public int bonus;
    public int duration;
    public int tagCount;
    public byte[] tags = new byte[16];
    // combo goals (damage times 100, hits, style points) and the combo trainer's settings
    public int damageGoal;
    public int hitsGoal;
    public int styleGoal;
    public int speed;
    public int opponentState;
    /** Frames played back from the input stream (readVarInt, two values a frame). */
    public int frame;

    /** The bytes unpacked after the header (below 1 after a failed unpack), set with unpackedSize. */
    public int bodySize;
    /** A record of the records list: damage (times 100), hits and style points, as the server sends them. */
    public int damage;
    public int hits;
    public int points;
    /** Set to 1 once the player liked this match. */
    public int liked;

    /**
     * A combo ('M') keeps its goals in the header's counts (sequence, groupId, frameIndex: damage
     * times 100, hits and style points), which writeTo fills and the server lists.
     */
    private void readGoals() {
        if (this.tag == 'M') {
            this.damageGoal = this.sequence;
            this.hitsGoal = this.groupId;
            this.styleGoal = this.frameIndex;
        }
    }
}
