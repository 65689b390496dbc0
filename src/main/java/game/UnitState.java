/*
 * Holds one unit's animation and motion state: health, timers, move and frame, combo, stun, guard,
 * the sprite link, scale, alpha, motion values and flags. reset clears it, copyFrom takes the
 * values from a SpriteState's animation, and write and read serialize it through a ByteStream in
 * one matching field order. The attack fields timeLeft, attackHeight and hitPhase are not touched
 * by reset, copyFrom, write or read.
 */
package game;

import app.data.ByteStream;

class UnitState {
    float           health;
    float           timer;
    float           speed;
    int             moveId;
    int             guard;
    int             rank;
    /**
     * Set to -1 by reset, and saved and loaded as a short.
     */
    int             slot;
    String          label;
    String          tag;
    int             comboCount;
    int             stun;
    /**
     * Saved by its id, with -1 standing for null.
     */
    SpriteState            sprite;
    float           scale;
    float           alpha;
    int             cooldown;
    int             frameIndex;
    int             mirror;
    boolean         flipped;
    boolean         airborne;
    /**
     * The motion fields dx through vz are cleared by reset and copied by copyFrom, but write and
     * read skip them, so a load leaves them as they were.
     */
    float           dx;
    float           dy;
    float           ax;
    float           ay;
    float           vx;
    float           vy;
    float           vz;

    /** Frames the attack stays dangerous; it runs on below zero through the recovery. */
    float           timeLeft;
    /** Height of the attack: 0 mid, 1 low, 2 overhead. */
    int             attackHeight;
    /** How the attack connected: 0 not yet, 1 hit, 2 blocked. */
    int             hitPhase;

    /**
     * Clears everything except label, tag and the attack fields. slot becomes -1 rather than 0.
     */
    public void     reset() {
        this.health = 0.0F;
        this.timer = 0.0F;
        this.speed = 0.0F;
        this.moveId = 0;
        this.frameIndex = 0;
        this.comboCount = 0;
        this.stun = 0;
        this.guard = 0;
        this.slot = -1;
        this.sprite = null;
        this.scale = 0.0F;
        this.alpha = 0.0F;
        this.rank = 0;
        this.mirror = 0;
        this.cooldown = 0;
        this.ay = 0.0F;
        this.ax = 0.0F;
        this.dx = 0.0F;
        this.dy = 0.0F;
        this.vz = 0.0F;
        this.vx = 0.0F;
        this.vy = 0.0F;
        this.flipped = false;
        this.airborne = false;
    }

    /**
     * The order here is the format read expects. The sprite is saved as its id, or -1 for none,
     * and rank, cooldown and mirror are saved as single bytes.
     */
    public void     write(ByteStream out) {
        out.writeFloat(this.health);
        out.writeFloat(this.timer);
        out.writeFloat(this.speed);
        out.writeShort(this.moveId);
        out.writeShort(this.frameIndex);
        out.writeShort(this.comboCount);
        out.writeShort(this.stun);
        out.writeShort(this.guard);
        out.writeString(this.label);
        out.writeString(this.tag);
        out.writeShort(this.slot);
        out.writeShort(this.sprite != null ? this.sprite.id : -1);
        out.writeFloat(this.scale);
        out.writeByte(this.rank);
        out.writeFloat(this.alpha);
        out.writeByte(this.cooldown);
        out.writeBoolean(this.airborne);
        out.writeBoolean(this.flipped);
        out.writeByte(this.mirror);
    }

    /** Copies the sprite's state (except label, tag and slot) and links the sprite. */
    public void     copyFrom(SpriteState src) {
        // Values come from src.animation while sprite points at src itself; a null animation
        // throws a NullPointerException before any field changes.
        UnitState source = src.animation;
        this.health = source.health;
        this.timer = source.timer;
        this.speed = source.speed;
        this.moveId = source.moveId;
        this.frameIndex = source.frameIndex;
        this.comboCount = source.comboCount;
        this.stun = source.stun;
        this.guard = source.guard;
        this.rank = source.rank;
        this.sprite = src;
        this.scale = source.scale;
        this.alpha = source.alpha;
        this.cooldown = source.cooldown;
        this.flipped = source.flipped;
        this.airborne = source.airborne;
        this.ay = source.ay;
        this.ax = source.ax;
        this.vz = source.vz;
        this.dx = source.dx;
        this.dy = source.dy;
        this.vx = source.vx;
        this.vy = source.vy;
        this.mirror = source.mirror;
    }

    /**
     * Must mirror write field for field. rank, cooldown and mirror are read as unsigned bytes, and
     * the sprite is resolved by id through SpriteState.lookup.
     */
    public void     read(ByteStream in) {
        this.health = in.readFloat();
        this.timer = in.readFloat();
        this.speed = in.readFloat();
        this.moveId = in.readShort();
        this.frameIndex = in.readShort();
        this.comboCount = in.readShort();
        this.stun = in.readShort();
        this.guard = in.readShort();
        this.label = in.readString();
        this.tag = in.readString();
        this.slot = in.readShort();
        this.sprite = SpriteState.lookup(in.readShort());
        this.scale = in.readFloat();
        this.rank = in.readUnsignedByte();
        this.alpha = in.readFloat();
        this.cooldown = in.readUnsignedByte();
        this.airborne = in.readBoolean();
        this.flipped = in.readBoolean();
        this.mirror = in.readUnsignedByte();
    }
}
