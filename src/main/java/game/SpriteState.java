/*
 * Holds the position, scale, color, timing, hit and sound state of a drawable or fighting unit,
 * and saves part of it to a ByteStream. init allocates the two rectangle pools and the ring
 * buffer, and sets facing, alpha and color to their starting values. read expects the pools to
 * exist with room for every saved rectangle. write and read walk the same field sequence, so a
 * change to one must be made to the other at the same position. lookup maps ids from 256 up into
 * the static spriteSets table.
 */
package game;

import app.data.ByteStream;

class SpriteState {

	float posX;
	float posY;
	float offsetX;
	float offsetY;
	float velocityX;
	float velocityY;
	float shiftX;
	float shiftY;
	float alpha;
	float widthScale;
	float heightScale;
	float rotation;
	float skewX;
	float skewY;
	int facing;
	int slot;
	int priority;
	int animationFrame;
	int animationSpeed;
	/**
	 * rectsA and rectsB are fixed pools sized by init. The counts give how many leading entries
	 * are in use, and each count is saved as one byte.
	 */
	IntRect[] rectsB;
	int rectsBCount;
	IntRect[] rectsA;
	int rectsACount;
	int hitCounter;
	int stateTimer;
	int stateCounter;
	int rectCapacityA;
	int rectCapacityB;
	boolean hasTrail;
	float fadeTime;
	float fadeDuration;
	float scrollSpeed;
	int paletteIndex;
	int hitType;
	float[] color = new float[4];
	float[] matrix = new float[16];
	String labelA;
	Chunk chunk;
	UnitState animation = new UnitState();
	/**
	 * script resets all three to -1, the same value that write passes as the sparse default.
	 */
	int[] targetIds = new int[3];
	float[] targetWeights = new float[3];
	int hitCount;
	int hitLevel;
	int cancelWindow;
	int cancelMask;
	int holdFrames;
	int recoverFrames;
	boolean airborne;
	boolean grounded;
	boolean invulnerable;
	String stanceName;
	int nextMove;
	int stateFrame;
	String textSource;
	String sfxName;
	int sfxPitch;
	int soundSlot;
	int priorityOffset;
	RingBuffer ringBuffer;
	String labelB;

	/** The sets that ids from 256 up point into (lookup). */
	static SpriteSet[] spriteSets = new SpriteSet[0];
	// Fight state of a fighter's body (unit 0) or projectile (units 1..9)
	int id;
	String name = "";
	String animName = "";
	Hero owner;
	boolean active;
	float freezeTime;
	int stateValue;
	float shake;
	float[] params = new float[8];

	SpriteState() {
	}

	// Ids from 256 up select a sprite set by their high byte and an entry by their low byte
	static final SpriteState lookup(int id) {
		// Id 515 has high byte 2 and low byte 3, which gives spriteSets[1].sprites[3]. A high byte
		// beyond the table's length throws, and the table starts empty.
		return id < 256 ? null : spriteSets[(id >> 8) - 1].sprites[id & 0xff];
	}

	void write(ByteStream out) {
		// Each value goes out in a fixed order and width. read must use the same order, widths and
		// sparse defaults, or every later field is shifted.
		out.writeFloat(this.posX);
		out.writeFloat(this.posY);
		out.writeFloat(this.offsetX);
		out.writeFloat(this.offsetY);
		out.writeFloat(this.velocityX);
		out.writeFloat(this.velocityY);
		out.writeFloat(this.widthScale);
		out.writeFloat(this.heightScale);
		out.writeFloat(this.rotation);
		out.writeFloat(this.skewX);
		out.writeFloat(this.skewY);
		out.writeInt(this.facing);
		out.writeInt(this.animationFrame);
		out.writeInt(this.animationSpeed);
		out.writeSparseFloats(this.color, 1.0F, 4);
		out.writeSparseFloats(this.matrix, 0.0F, 16);
		this.animation.write(out);
		out.writeFloat(this.fadeTime);
		out.writeFloat(this.fadeDuration);
		out.writeFloat(this.scrollSpeed);
		out.writeInt(this.paletteIndex);
		out.writeSparseInts(this.targetIds, -1, 3);
		out.writeSparseFloats(this.targetWeights, -1.0F, 3);
		// hitType, cancelWindow, cancelMask and priorityOffset go out as single bytes and come
		// back through readUnsignedByte.
		out.writeByte(this.hitType);
		out.writeString(this.textSource);
		out.writeInt(this.hitCount);
		out.writeInt(this.hitLevel);
		out.writeByte(this.cancelWindow);
		out.writeByte(this.cancelMask);
		out.writeInt(this.holdFrames);
		out.writeInt(this.recoverFrames);
		out.writeBoolean(this.airborne);
		out.writeBoolean(this.grounded);
		out.writeBoolean(this.invulnerable);
		out.writeString(this.stanceName);
		out.writeInt(this.nextMove);
		out.writeInt(this.stateFrame);
		out.writeString(this.sfxName);
		out.writeInt(this.sfxPitch);
		out.writeInt(this.soundSlot);
		out.writeInt(this.stateTimer);
		out.writeInt(this.stateCounter);
		out.writeBoolean(this.hasTrail);
		out.writeByte(this.priorityOffset);
		// read takes each count back as a value from 0 to 255.
		out.writeByte(this.rectsACount);
		for (int index = 0; index < this.rectsACount; index++) {
			IntRect rect = this.rectsA[index];
			out.writeInt(rect.left);
			out.writeInt(rect.top);
			out.writeInt(rect.right);
			out.writeInt(rect.bottom);
		}
		out.writeByte(this.rectsBCount);
		for (int index = 0; index < this.rectsBCount; index++) {
			IntRect rect = this.rectsB[index];
			out.writeInt(rect.left);
			out.writeInt(rect.top);
			out.writeInt(rect.right);
			out.writeInt(rect.bottom);
		}
	}

	void init(int capacityA, int capacityB, int bufferSize) {
		this.rectCapacityA = capacityA;
		// A capacity of 0 allocates nothing and leaves that array as it was, which is null on a
		// new object.
		if (capacityA > 0) {
			this.rectsA = new IntRect[capacityA];
			for (int index = 0; index < capacityA; index++) {
				this.rectsA[index] = new IntRect();
			}
		}
		this.rectCapacityB = capacityB;
		if (capacityB > 0) {
			this.rectsB = new IntRect[capacityB];
			for (int index = 0; index < capacityB; index++) {
				this.rectsB[index] = new IntRect();
			}
		}
		// Every call makes a new ring buffer and drops the old one.
		this.ringBuffer = new RingBuffer(bufferSize);
		this.facing = 1;
		this.alpha = 1.0F;
		this.color[0] = 1.0F;
		this.color[1] = 1.0F;
		this.color[2] = 1.0F;
		this.color[3] = 1.0F;
	}

	// Reads the fields in the order writeTo stores them
	void read(ByteStream in) {
		// Fields such as shiftX, shiftY, alpha, slot, id, name, owner and params are not stored,
		// so they keep their current values.
		this.posX = in.readFloat();
		this.posY = in.readFloat();
		this.offsetX = in.readFloat();
		this.offsetY = in.readFloat();
		this.velocityX = in.readFloat();
		this.velocityY = in.readFloat();
		this.widthScale = in.readFloat();
		this.heightScale = in.readFloat();
		this.rotation = in.readFloat();
		this.skewX = in.readFloat();
		this.skewY = in.readFloat();
		this.facing = in.readInt();
		this.animationFrame = in.readInt();
		this.animationSpeed = in.readInt();
		in.readSparseFloats(this.color, 1.0F, 4);
		in.readSparseFloats(this.matrix, 0.0F, 16);
		this.animation.read(in);
		this.fadeTime = in.readFloat();
		this.fadeDuration = in.readFloat();
		this.scrollSpeed = in.readFloat();
		this.paletteIndex = in.readInt();
		in.readSparseInts(this.targetIds, -1, 3);
		in.readSparseFloats(this.targetWeights, -1.0F, 3);
		this.hitType = in.readUnsignedByte();
		this.textSource = in.readString();
		this.hitCount = in.readInt();
		this.hitLevel = in.readInt();
		this.cancelWindow = in.readUnsignedByte();
		this.cancelMask = in.readUnsignedByte();
		this.holdFrames = in.readInt();
		this.recoverFrames = in.readInt();
		this.airborne = in.readBoolean();
		this.grounded = in.readBoolean();
		this.invulnerable = in.readBoolean();
		this.stanceName = in.readString();
		this.nextMove = in.readInt();
		this.stateFrame = in.readInt();
		this.sfxName = in.readString();
		this.sfxPitch = in.readInt();
		this.soundSlot = in.readInt();
		this.stateTimer = in.readInt();
		this.stateCounter = in.readInt();
		this.hasTrail = in.readBoolean();
		// The byte cast maps 128 to 255 back to -128 to -1; for example, 255 becomes -1.
		this.priorityOffset = (byte) in.readUnsignedByte();
		this.rectsACount = in.readUnsignedByte();
		// Rectangles are read into existing pool entries, so a count must not exceed the capacity
		// given to init. A Sprite is built with capacities of 0 and has no pools, so its counts
		// must be 0.
		for (int index = 0; index < this.rectsACount; index++) {
			IntRect rect = this.rectsA[index];
			rect.left = in.readInt();
			rect.top = in.readInt();
			rect.right = in.readInt();
			rect.bottom = in.readInt();
		}
		this.rectsBCount = in.readUnsignedByte();
		for (int index = 0; index < this.rectsBCount; index++) {
			IntRect rect = this.rectsB[index];
			rect.left = in.readInt();
			rect.top = in.readInt();
			rect.right = in.readInt();
			rect.bottom = in.readInt();
		}
	}
}
