/*
 * Holds one fighter's mutable state for the fight, the HUD and the menus, together with its binary
 * save and load. save first writes the units through writeUnits (a presence bitmap, then each
 * present unit) and then a fixed sequence of scalar fields. load reads that sequence back in the
 * same order and with the same widths, so the two lists must always change together. getSkillLabel
 * looks up a move label's text, and playVoice builds a voice sound id from the fighter index, the
 * action and a random roll, gated by voiceTimer.
 */
package game;

import app.data.ByteStream;
import app.data.PlayerState;

/**
 * Per-fighter state and its serialization.
 */
class Hero {
    /**
     * Sound offsets indexed by action. The default branch of playVoice reads entries 5 and 6 (1030
     * and 1040); other actions add their offsets inline.
     */
    static final int[] voiceOffsets = {1001, 1003, 1020, 1010, 1012, 1030, 1040};

    int hitstun;
    int blockstun;
    int combo;
    int team;
    int facing;
    float speed;
    /**
     * Saved as a short; playVoice picks the double-jump voice once it reaches 2.
     */
    int jumpCount;
    float velocityX;
    float velocityY;
    boolean grounded;
    int comboHits;
    int[] hitHistory;
    float prevX, prevY;
    float smoothX;
    float drawX, drawY;
    float gravity;
    boolean airborne;
    int stateTimer;
    float boxLeft, boxTop, boxRight, boxBottom;
    int hitStop;
    int energy;
    int armorTimer;
    int guardTimer;
    float scaleFactor;
    boolean invulnerable;
    boolean dashing;
    int hitCounter;
    int sparkTimer;
    int cancelWindow;
    boolean flipped;
    /**
     * Passed to Label.getText by getSkillLabel, so it selects which text a move label returns.
     */
    int controlMode;
    int shotCooldown;
    int shotsFired;
    boolean wallContact;
    int rageLevel;
    boolean cornered;
    int lastAction;
    int lastInput;
    int queuedInput;
    /**
     * playVoice checks both for the code 67 when it chooses the voice for a single jump.
     */
    int bufferedKeyA, bufferedKeyB;
    String label;
    int spriteIndex;
    int spawnCount;
    int shadowAlpha;
    int mirrorState;
    int energyMax;
    float zoom;
    float targetX, targetY;
    float camPan;
    /**
     * Float copy of the slot last passed to playVoice; a -1 action and early returns leave it
     * unchanged.
     */
    float activeSlot;
    /**
     * While positive, playVoice ignores every action except 2; playVoice sets it to 150, 50, 25 or
     * 0.
     */
    float voiceTimer;
    /**
     * The id last built by playVoice, (fighterIndex + 1) * 1000 plus an offset, and 0 after a -1
     * stop.
     */
    int voiceSound;
    int comboTimer;
    float knockbackX, knockbackY;
    float recoil;
    float recoilDecay;
    float slideSpeed;
    int fighterId;
    int ownerId;
    int stance;
    int moveSlotA, moveSlotB, moveSlotC, moveSlotD, moveSlotE, moveSlotF, moveSlotG;
    int sfxA, sfxB;
    String name;
    String portraitName;
    int paletteIndex;
    int hudSlot;
    int rankValue;
    int rowIndex, colIndex;
    String tagText;
    int tagColor;
    int winStreak, lossStreak;
    int roundsWon, roundsLost;
    int kills;
    int barLength;
    int barPhase;
    int healthBars, guardBars, comboBars;
    int seedA, seedB, seedC;
    boolean paused;
    boolean audioOn;
    boolean controlled;
    int inputBuffer;
    int inputDelay;
    int animIndex;
    int animFrame;
    boolean hasAnimation;
    float alphaLevel;
    int frameSkip;
    int frameCounter;
    float tintR, tintG, tintB, tintA;
    int layerA, layerB, layerC;
    SpriteState sprite;
    float shakeX;
    int shakeTicks;
    float zOrder;
    String iconName;
    int index;
    public int rosterId;
    public String nickname;
    public String displayName;
    /**
     * Picks the block of voice ids in playVoice: index n gives ids from (n + 1) * 1000 upward, so
     * index 0 uses 1000 and above.
     */
    int fighterIndex;
    int posIndex;
    int phase;
    int animStep;
    int spawnFrame;
    int moveCount;
    int matchIndex;
    /**
     * getSkillLabel searches only the first moveLabelCount entries of moveLabels, so this must not
     * exceed that array's length.
     */
    int moveLabelCount;
    int stunTimer;
    Label[] moveLabels;
    PlayerState playerState;
    int moveFrame;
    float score;
    float scaleY, scaleX;
    boolean ko;
    int ammo;
    /**
     * Ten sprite slots; a slot whose chunk is null counts as empty for writeUnits and load.
     */
    SpriteState[] units;
    boolean[] flags;
    int[] stateArgs;
    int[] stateCounts;
    int[] stateIndexes;
    Transform transform;
    Vec2 position;
    /**
     * save and load move saveBuffer.length bytes, so its 16-byte size is part of the saved layout.
     */
    byte[] saveBuffer;
    public String customName;
    float[] tints;
    /**
     * Saved and loaded inside the fighter record; playVoice reads its health to choose between two
     * voice variants.
     */
    UnitState state;
    /**
     * Ring of 8 pre-allocated draw calls; next() hands them out in order and wraps, so the ninth
     * call returns the first one again.
     */
    RingBuffer pool;
    DrawCommand[] projectiles;
    float[] color;
    ScreenBuffer aiState;
    boolean[] lockedFlags;

    // The fight: the engine (BattleEngine) drives these, BattleAi reads them, the HUD draws them.
    int playerIndex;
    int side;
    boolean isAi;
    int controllerType;
    boolean controllable = true;
    boolean ready;
    boolean frozen;
    boolean hidden;
    int backKey = 5, forwardKey = 6, upKey = 7, downKey = 8;
    boolean[] moveFlags = new boolean[32];
    int inputCode;
    int stateCode;
    int moveId;
    int stateTime;
    int hitState;
    int actionId;
    int landed;
    int hitCount, missCount, blockCount, bestCombo;
    int hitsTaken;
    int hits;
    float damage;
    int damageDealt, damageTaken, throwCount;
    int comboLength;
    int damageLevel;
    float hitThreshold = -20.0F;
    int rank;
    boolean decided;
    int charge;
    float escapeTimer;
    float evadeTime;
    float breakTimer;
    float recoverDelay;
    int recoverCount;
    int restTimer;
    int statusBits;
    int statusFlags;
    int stunLevel;
    int downState;
    int holdTimer;
    int lockTimer = -1;
    int bitIndex = 1;
    int inputLock;
    int actionType, actionSub;
    boolean actionLocked;
    int pendingMove, pendingMove2;
    Contact contact = new Contact();
    Link link = new Link();
    Chunk body;
    /** The power moves picked (BattleEngine.setMoveSet); the menus set it before the fighter is loaded. */
    int moveSet;
    int[] slotOffsets = { 0, 2 };
    float meter;
    float meterMax = 100.0F;
    float meterLevel1 = 35.0F, meterLevel2 = 70.0F, meterLevel3 = 100.0F;
    float furyLevel = 35.0F, redLevel = 70.0F;
    // HUD: health and meter bars, callouts, round gems
    float displayedHealth, lostHealth;
    boolean healthAnimating;
    Gauge gauge = new Gauge();
    float barValue;
    int[] tierIndices = { 1, 2 };
    float subGauge, subGaugeMax;
    int rewindWidth;
    int colorMode;
    int cardIndex;
    int flashTick = 25;
    int barAnimState;
    float[] barColor = new float[4];
    float barFrom, barTo, barStep;
    int barTime, barTick;
    String callout;
    String subCallout = "";
    int calloutLevel;
    float calloutTime;
    int gems;
    int lifeTokens;
    int controller;
    // set up by the menus and the network for the match
    String colorCode;
    String taunt = "";
    int controlType;
    int assistLevel;
    boolean autoMode;
    int variant;
    int extraColor;
    int slot;
    int rage;
    int totalScore;
    int stylePoints;
    int[] buttonTimes = new int[32];
    boolean[] buttonPressed = new boolean[32];
    // Set up by the menus (MenuScreen) for the fighter select, the match and its result; the
    // fight does not read them.
    boolean cpuControlled, cpuForced;
    int practiceMode;
    int difficulty, aiLevel;
    int colorIndex, colorSlot, colorLocked;
    int palette, paletteAlt;
    int pressCount, pressState;
    int loadout;
    int choice;
    int stage;
    String code;
    int level;
    int revives;
    int buffType;
    int skin, currentSkin, baseSkin;
    int activeStyle, baseStyle, styleA, styleB;
    boolean styleLocked;
    int actionTimer;
    int resultCode;
    int verdictIndex;
    int pendingHits, pendingBlocks;
    int controlFlag;
    int boost;
    boolean boosted, tagged;
    int handicap;
    int bossFlag;
    int life;
    float power, stamina, health, maxHealth;
    boolean knockedOut;
    float currentSpeed, maxSpeed;
    boolean stunned;
    int stunTime;
    boolean isTouch;
    int ruleFlags;
    float replayFacing;
    String signature;
    int wins, losses, draws;

    Hero() {
        // The 10 units match the fixed 10-slot loops and bitmap bits in writeUnits and load, and
        // the 32-entry arrays match the counts passed to writeBooleans and writeSparseInts.
        this.units = new SpriteState[10];
        this.flags = new boolean[32];
        this.stateArgs = new int[32];
        this.stateCounts = new int[32];
        this.stateIndexes = new int[32];
        this.transform = new Transform();
        this.position = new Vec2();
        // A 16-byte buffer; its length is the byte count save writes and load reads.
        this.saveBuffer = new byte[16];
        this.customName = "";
        this.tints = new float[4];
        this.state = new UnitState();
        this.pool = new RingBuffer(8);
        this.projectiles = new DrawCommand[8];
        this.color = new float[4];
        this.aiState = new ScreenBuffer();
        this.lockedFlags = new boolean[32];
        // The colour starts at 1 in all four channels.
        color[0] = 1.0F;
        color[1] = 1.0F;
        color[2] = 1.0F;
        color[3] = 1.0F;
        // All 8 projectile slots are filled here, so none of them is null.
        for (int i = 0; i < 8; i++) {
            projectiles[i] = new DrawCommand();
        }
        // Every unit is allocated and initialised, so writeUnits can read sprites[i].chunk without
        // a null check.
        for (int i = 0; i < 10; i++) {
            units[i] = new SpriteState();
            units[i].init(32, 4, 32);
        }
    }

    /**
     * Writes a bitmap of the units that have an animation, then those units.
     */
    static final void writeUnits(SpriteState[] sprites, ByteStream out) {
        // Bit i is set when sprites[i].chunk is non-null; for example units 0 and 3 present give 1
        // + 8 = 9. Only bits 0 to 9 are used, and sprites must hold at least ten entries.
        int bitmap = 0;
        for (int i = 0; i < 10; i++) {
            if (sprites[i].chunk != null) {
                bitmap |= 1 << i;
            }
        }
        // The bitmap goes first, so load knows which units follow before it reads any of them.
        out.writeInt(bitmap);
        // The second pass uses the same ascending index order that load uses when it reads the
        // units back.
        for (int i = 0; i < 10; i++) {
            if (sprites[i].chunk != null) {
                sprites[i].write(out);
            }
        }
    }

    /**
     * Returns the text of the label with the given index, or an empty string.
     */
    final String getSkillLabel(int skill) {
        // Linear search over the first moveLabelCount entries. The first label whose index matches
        // wins, and its text depends on controlMode. No match, including moveLabelCount 0, gives an
        // empty string.
        for (int i = 0; i < moveLabelCount; i++) {
            Label entry = moveLabels[i];
            if (entry.index == skill) {
                return entry.getText(controlMode);
            }
        }
        return "";
    }

    /**
     * Plays the fighter's voice sound for an action; -1 stops it.
     *
     * @param action action index (0-6), a sound offset above 1000, or -1
     * @param slot   stored as the active slot; 0 also plays the sound
     */
    final void playVoice(int action, int slot) {
        // While voiceTimer is positive, every action is ignored except 2, which can interrupt the
        // running sound.
        if (!(voiceTimer > 0.0F) || action == 2) {
            // -1 stops and clears the sound. The activeSlot update and the playSound call are
            // skipped.
            if (action == -1) {
                ScriptLoader.stopSound(voiceSound);
                voiceSound = 0;
                voiceTimer = 0.0F;
            } else {
                // Offsets above 1000 are used as they are: fighterIndex 2 and action 1050 give 3 *
                // 1000 + 1050 = 4050. voiceTimer is cleared, so the next call is not blocked.
                if (action > 1000) {
                    ScriptLoader.stopSound(voiceSound);
                    voiceSound = (this.fighterIndex + 1) * 1000 + action;
                    voiceTimer = 0.0F;
                } else {
                    // Out-of-range actions return before releasing, so the current sound stays.
                    if (action < 0 || action >= 7) {
                        return;
                    }
                    // Only the low bit of roll enters the id. In cases 0 and 4, a roll of 0
                    // returns after the old sound was stopped, leaving voiceSound at the bare
                    // base and activeSlot unchanged.
                    int roll = ScriptLoader.randomRangeAlt(0, 3);
                    ScriptLoader.stopSound(voiceSound);
                    // Example: fighterIndex 0 and roll 3 give a base of 1000 + 1 = 1001, and case
                    // 1 then adds 1003 to reach 2004.
                    voiceSound = (this.fighterIndex + 1) * 1000 + (roll & 1);
                    switch (action) {
                        case 0:
                            if (roll != 0) {
                                voiceSound += 1001;
                                break;
                            }
                            return;
                        case 1:
                            voiceSound += 1003;
                            break;
                        case 2:
                            // With two or more jumps the id is base + 1021 whatever the roll. With
                            // one jump and a buffered key of 67 it tries base + 1022, and it drops
                            // to base + 1020 when GameState.indexInTable returns a negative value.
                            if (jumpCount >= 2) {
                                voiceSound = (this.fighterIndex + 1) * 1000 + 1021;
                            } else if (jumpCount >= 1 && (this.bufferedKeyA == 67 || this.bufferedKeyB == 67)) {
                                voiceSound = (this.fighterIndex + 1) * 1000 + 1022;
                                if (GameState.indexInTable(voiceSound) < 0) {
                                    voiceSound = (this.fighterIndex + 1) * 1000 + 1020;
                                }
                            } else {
                                // Here the roll bit is kept, giving base + 1020 or base + 1021.
                                voiceSound += 1020;
                            }
                            // While this 150 stays positive, the guard at the top ignores every
                            // action except 2.
                            voiceTimer = 150.0F;
                            break;
                        // Case 3 has no body and falls through to case 4, so the two actions share
                        // the same choice.
                        case 3:

                        case 4:
                            if (roll != 0) {
                                // Health of 5 or less (or NaN) gives the 1010 voice with 25 ticks;
                                // otherwise, or when state is null, it gives 1012 with 50 ticks.
                                if (this.state != null && !(this.state.health > 5.0F)) {
                                    voiceTimer = 25.0F;
                                    voiceSound += 1010;
                                    break;
                                }
                                voiceTimer = 50.0F;
                                voiceSound += 1012;
                                break;
                            }
                            return;
                        // Only actions 5 and 6 reach here, because 0 to 4 have their own cases and
                        // the range was checked above. voiceTimer 0 keeps these sounds
                        // interruptible.
                        default:
                            voiceSound += voiceOffsets[action];
                            voiceTimer = 0.0F;
                            break;
                    }
                }
                // Stored as a float. Only slot 0 passes the new sound to playSound.
                activeSlot = slot;
                if (slot == 0) {
                    ScriptLoader.playSound(voiceSound);
                }
            }
        }
    }

    /**
     * Writes this fighter's state to the stream.
     */
    void save(ByteStream out) {
        // The order and width of every write below form the save format; load reads exactly this
        // sequence.
        writeUnits(this.units, out);
        out.writeInt(this.posIndex);
        out.writeInt(this.phase);
        out.writeInt(this.lastAction);
        out.writeInt(this.lastInput);
        out.writeInt(this.frameCounter);
        out.writeInt(this.frameSkip);
        out.writeBooleans(this.flags, 32);
        out.writeSparseInts(this.stateArgs, 0, 32);
        out.writeSparseInts(this.stateCounts, 0, 32);
        out.writeSparseInts(this.stateIndexes, 0, 32);
        // A missing sprite is stored as -1, and load turns the id back into a sprite through
        // SpriteState.lookup.
        out.writeShort(this.sprite != null ? this.sprite.id : -1);
        this.state.write(out);
        out.writeShort(this.matchIndex);
        out.writeByte(this.moveFrame);
        out.writeBoolean(this.flipped);
        out.writeFloat(this.score);
        out.writeFloat(this.scaleY);
        out.writeFloat(this.scaleX);
        out.writeBoolean(this.ko);
        out.writeShort(this.ammo);
        out.writeShort(this.hitstun);
        out.writeShort(this.blockstun);
        // combo, moveFrame, hitCounter, team, shadowAlpha, rosterId and the seven move slots are
        // written with writeByte and read back with readUnsignedByte.
        out.writeByte(this.combo);
        out.writeFloat(this.gravity);
        out.writeFloat(this.speed);
        out.writeShort(this.jumpCount);
        out.writeFloat(this.velocityX);
        out.writeFloat(this.velocityY);
        out.writeBoolean(this.grounded);
        out.writeShort(this.comboHits);
        out.writeFloat(this.drawX);
        out.writeFloat(this.drawY);
        out.writeShort(this.energy);
        out.writeBoolean(this.airborne);
        out.writeShort(this.stateTimer);
        out.writeShort(this.energyMax);
        out.writeFloat(this.boxLeft);
        out.writeFloat(this.boxTop);
        out.writeFloat(this.boxRight);
        out.writeFloat(this.boxBottom);
        out.writeShort(this.hitStop);
        out.writeFloat(this.zoom);
        out.writeFloat(this.targetX);
        out.writeFloat(this.targetY);
        out.writeFloat(this.camPan);
        out.writeShort(this.comboTimer);
        out.writeFloat(this.knockbackX);
        out.writeFloat(this.knockbackY);
        out.writeFloat(this.recoil);
        out.writeFloat(this.recoilDecay);
        out.writeFloat(this.slideSpeed);
        out.writeShort(this.fighterId);
        out.writeShort(this.stance);
        out.writeBoolean(this.invulnerable);
        out.writeBoolean(this.dashing);
        out.writeByte(this.hitCounter);
        out.writeShort(this.cancelWindow);
        out.writeBoolean(this.cornered);
        out.writeShort(this.queuedInput);
        out.writeShort(this.bufferedKeyA);
        out.writeShort(this.bufferedKeyB);
        out.writeString(this.label);
        out.writeShort(this.spriteIndex);
        // The whole saveBuffer is written, so its length fixes how many bytes load must read here.
        out.writeBytes(this.saveBuffer, 0, this.saveBuffer.length);
        out.writeShort(this.spawnCount);
        out.writeShort(this.inputDelay);
        out.writeBoolean(this.paused);
        out.writeBoolean(this.audioOn);
        out.writeByte(this.team);
        out.writeShort(this.inputBuffer);
        out.writeFloat(this.alphaLevel);
        out.writeShort(this.hudSlot);
        out.writeShort(this.rankValue);
        out.writeString(this.tagText);
        out.writeShort(this.tagColor);
        out.writeShort(this.barLength);
        out.writeFloat(this.shakeX);
        out.writeShort(this.shakeTicks);
        out.writeByte(this.shadowAlpha);
        out.writeShort(this.animStep);
        out.writeShort(this.spawnFrame);
        out.writeShort(this.moveCount);
        out.writeShort(this.sfxA);
        out.writeShort(this.sfxB);
        out.writeByte(this.rosterId);
        out.writeBoolean(this.controlled);
        out.writeByte(this.moveSlotA);
        out.writeByte(this.moveSlotB);
        out.writeByte(this.moveSlotC);
        out.writeByte(this.moveSlotD);
        out.writeByte(this.moveSlotE);
        out.writeByte(this.moveSlotF);
        out.writeByte(this.moveSlotG);
        out.writeShort(this.armorTimer);
        out.writeShort(this.guardTimer);
    }

    /**
     * Reads back, in the same order and widths, the fields save wrote. Adding a field to only one
     * of the two methods makes every later value come from the wrong bytes.
     */
    void load(ByteStream in) {
        int bitmap = in.readInt();
        for (int i = 0; i < 10; i++) {
            // A set bit reads that unit; a clear bit nulls its chunk, so a unit present before the
            // load does not survive as stale data.
            if ((1 << i & bitmap) != 0) {
                this.units[i].read(in);
            } else {
                // Clearing the chunk marks the slot as empty, which is the same test writeUnits
                // uses.
                this.units[i].chunk = null;
            }
        }
        this.posIndex = in.readInt();
        this.phase = in.readInt();
        this.lastAction = in.readInt();
        this.lastInput = in.readInt();
        this.frameCounter = in.readInt();
        this.frameSkip = in.readInt();
        in.readBooleans(this.flags, 32);
        in.readSparseInts(this.stateArgs, 0, 32);
        in.readSparseInts(this.stateCounts, 0, 32);
        in.readSparseInts(this.stateIndexes, 0, 32);
        // Resolves the saved id, which is -1 when the fighter had no sprite.
        this.sprite = SpriteState.lookup(in.readShort());
        this.state.read(in);
        this.matchIndex = in.readShort();
        // Byte-sized fields are read with readUnsignedByte, matching the single writeByte in save.
        this.moveFrame = in.readUnsignedByte();
        this.flipped = in.readBoolean();
        this.score = in.readFloat();
        this.scaleY = in.readFloat();
        this.scaleX = in.readFloat();
        this.ko = in.readBoolean();
        this.ammo = in.readShort();
        this.hitstun = in.readShort();
        this.blockstun = in.readShort();
        this.combo = in.readUnsignedByte();
        this.gravity = in.readFloat();
        this.speed = in.readFloat();
        this.jumpCount = in.readShort();
        this.velocityX = in.readFloat();
        this.velocityY = in.readFloat();
        this.grounded = in.readBoolean();
        this.comboHits = in.readShort();
        this.drawX = in.readFloat();
        this.drawY = in.readFloat();
        this.energy = in.readShort();
        this.airborne = in.readBoolean();
        this.stateTimer = in.readShort();
        this.energyMax = in.readShort();
        this.boxLeft = in.readFloat();
        this.boxTop = in.readFloat();
        this.boxRight = in.readFloat();
        this.boxBottom = in.readFloat();
        this.hitStop = in.readShort();
        this.zoom = in.readFloat();
        this.targetX = in.readFloat();
        this.targetY = in.readFloat();
        this.camPan = in.readFloat();
        this.comboTimer = in.readShort();
        this.knockbackX = in.readFloat();
        this.knockbackY = in.readFloat();
        this.recoil = in.readFloat();
        this.recoilDecay = in.readFloat();
        this.slideSpeed = in.readFloat();
        this.fighterId = in.readShort();
        this.stance = in.readShort();
        this.invulnerable = in.readBoolean();
        this.dashing = in.readBoolean();
        this.hitCounter = in.readUnsignedByte();
        this.cancelWindow = in.readShort();
        this.cornered = in.readBoolean();
        this.queuedInput = in.readShort();
        this.bufferedKeyA = in.readShort();
        this.bufferedKeyB = in.readShort();
        this.label = in.readString();
        this.spriteIndex = in.readShort();
        // Fills the existing array in place, so it must have the same length as when the data was
        // saved.
        in.readBytes(this.saveBuffer, 0, this.saveBuffer.length);
        this.spawnCount = in.readShort();
        this.inputDelay = in.readShort();
        this.paused = in.readBoolean();
        this.audioOn = in.readBoolean();
        this.team = in.readUnsignedByte();
        this.inputBuffer = in.readShort();
        this.alphaLevel = in.readFloat();
        this.hudSlot = in.readShort();
        this.rankValue = in.readShort();
        this.tagText = in.readString();
        this.tagColor = in.readShort();
        this.barLength = in.readShort();
        this.shakeX = in.readFloat();
        this.shakeTicks = in.readShort();
        this.shadowAlpha = in.readUnsignedByte();
        this.animStep = in.readShort();
        this.spawnFrame = in.readShort();
        this.moveCount = in.readShort();
        this.sfxA = in.readShort();
        this.sfxB = in.readShort();
        this.rosterId = in.readUnsignedByte();
        this.controlled = in.readBoolean();
        this.moveSlotA = in.readUnsignedByte();
        this.moveSlotB = in.readUnsignedByte();
        this.moveSlotC = in.readUnsignedByte();
        this.moveSlotD = in.readUnsignedByte();
        this.moveSlotE = in.readUnsignedByte();
        this.moveSlotF = in.readUnsignedByte();
        this.moveSlotG = in.readUnsignedByte();
        this.armorTimer = in.readShort();
        this.guardTimer = in.readShort();
    }
}
