/*
 * Keeps a player's live values, a snapshot of its base stats and a save point, and converts them
 * to and from one comma-separated record. The inherited Stats fields are the live values: snapshot
 * and restoreStats copy them to and from stats, commit stores them with level, score, health and
 * gold in savePoint, and revert copies them back. serialize and deserialize must use the same
 * skipStats so the positional fields line up.
 */
package app.data;

import java.util.StringTokenizer;

public class PlayerState extends Stats {
    public int level;
    public int score;
    public int lives;
    public int turns;
    public int health;
    public int gold;
    /**
     * Second stat block, filled by snapshot, read back by restoreStats, and written only when
     * skipStats is false.
     */
    public Stats stats = new Stats();
    public String name = "";
    public int index = -1;
    public int slots[] = new int[8];
    // The copy taken at the last save, which revert goes back to.
    public PlayerState savePoint;
    public int[] palette = new int[8];
    public int fighter = -1;
    public int characterId = -1;
    public int slot;
    public int slotIndex = -1;
    public int status;
    public int saveState;
    public int saveCount;
    public int pendingLevelUp;
    public int bossStage;
    public int bossFlag;
    public int bossId;
    public int soulFlag;
    public int streak;
    public int progress;
    public int randomChance;
    public int team;
    public int handicap;
    public int energy;
    public int charges;
    public int stance;
    public int mode;
    public int effect;
    public int typeIndex;
    public float stamina;
    public float maxHealth;
    public float strength;
    public float vitality;
    public int bonus;
    // a running total of journey points beside score (the debug level-up adds to both)
    public int totalPoints;

    public int difference(Stats currentStats) {
        // Count gap plus each of the eight value gaps; e.g. count 5 vs 4 and values summing 10 vs
        // 7 give 1 + 3 = 4.
        int delta = this.count - currentStats.count;
        for (int i = 0; i < this.values.length; i++) {
            delta += this.values[i] - currentStats.values[i];
        }
        return delta;
    }

    public String serialize(boolean skipStats, String prefix) {
        StringBuffer buffer = new StringBuffer();
        // Layout: prefix+"A", name, index, level, score, 13 live stat fields, 13 snapshot fields
        // unless skipped, 8 slots, lives, health, gold: 42 tokens in full, 29 without stats.
        // Fields are read back by position, so prefix and name must contain no comma.
        buffer.append(prefix).append("A,");
        buffer.append(this.name).append(",")
                .append(this.index).append(",")
                .append(this.level).append(",")
                .append(this.score).append(",");
        this.writeTo(buffer);
        if (!skipStats) {
            this.stats.writeTo(buffer);
        }
        for (int i = 0; i < 8; i++) {
            buffer.append(this.slots[i]).append(",");
        }
        buffer.append(this.lives).append(",")
                .append(this.health).append(",")
                .append(this.gold);
        return buffer.toString();
    }

    public void restoreStats() {
        this.copyFrom(this.stats);
    }

    public void deserialize(String payload, boolean skipStats) {
        StringTokenizer tokenizer = new StringTokenizer(payload, ",");
        // Fewer than 10 tokens resets the player; otherwise missing or non-numeric fields read as
        // 0, and the first token (prefix and marker) is skipped.
        if (tokenizer.countTokens() >= 10) {
            tokenizer.nextToken();
            this.name = tokenizer.nextToken();
            this.index = readInt(tokenizer);
            this.level = readInt(tokenizer);
            this.score = readInt(tokenizer);
            this.readFrom(tokenizer);
            if (!skipStats) {
                this.stats.readFrom(tokenizer);
            }
            for (int i = 0; i < 8; i++) {
                this.slots[i] = readInt(tokenizer);
            }
            this.lives = readInt(tokenizer);
            this.health = readInt(tokenizer);
            this.gold = readInt(tokenizer);
        } else {
            this.reset();
        }
    }

    public void snapshot() {
        this.stats.copyFrom(this);
    }

    /** Takes the save point: a copy of this player that revert goes back to. */
    public void commit() {
        snapshot();
        if (savePoint == null) {
            savePoint = new PlayerState();
        }
        // The save point holds the Stats fields plus name, level, score, health and gold; lives,
        // turns and slots are not saved.
        savePoint.copyFrom(this);
        savePoint.name = name;
        savePoint.level = level;
        savePoint.score = score;
        savePoint.health = health;
        savePoint.gold = gold;
    }

    /** Goes back to the save point. */
    public void revert() {
        // Without a save point only pendingLevelUp is cleared; name is not restored.
        if (savePoint != null) {
            copyFrom(savePoint);
            level = savePoint.level;
            score = savePoint.score;
            health = savePoint.health;
            gold = savePoint.gold;
        }
        pendingLevelUp = 0;
    }

    /** How far this player is from the given save point: levels and values gained. */
    public int diff(PlayerState other) {
        // Level gap plus difference(); e.g. level 3 vs 2 with a difference of 4 gives 5, while a
        // null save point gives 0.
        return other == null ? 0 : level - other.level + difference(other);
    }

    /** A new journey fighter in this slot, saved at once. */
    public void create() {
        reset();
        name = "";
        level = 1;
        status = 0;
        saveState = 0;
        // Committing at once makes the save point match the fresh fighter, so a later revert
        // returns here.
        commit();
    }

    public void reset() {
        this.name = "?";
        this.index = -1;
        this.level = 0;
        this.score = 0;
        this.lives = 0;
        this.turns = 0;
        this.health = 0;
        this.gold = 0;
        this.zero();
        this.stats.zero();
    }
}
