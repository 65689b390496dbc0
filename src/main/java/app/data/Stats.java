/*
 * Holds a stat block of five scalars and eight values, and copies, zeroes, writes and reads it as
 * comma-separated integers in one fixed order.
 */
package app.data;

import java.util.StringTokenizer;

public class Stats {
    public int rank;
    public int count;
    public int type;
    public float weight;
    public float power;
    public int values[] = new int[8];

    public static int readInt(StringTokenizer tokenizer) {
        int value = 0;
        // Any failure, such as a missing token or non-numeric text, yields 0, so a short record
        // fills its remaining fields with zeros instead of throwing.
        try {
            value = Integer.parseInt(tokenizer.nextToken());
        } catch (Exception e) {
        }
        return value;
    }

    protected void writeTo(StringBuffer buffer) {
        // Writes 13 tokens, each followed by a comma, in the order readFrom reads them; weight and
        // power are truncated, e.g. 2.9 becomes 2.
        buffer.append(this.type).append(",")
                .append(this.count).append(",")
                .append((int) this.weight).append(",")
                .append((int) this.power).append(",")
                .append(this.rank).append(",");
        for (int i = 0; i < 8; i++) {
            buffer.append(this.values[i]).append(",");
        }
    }

    public void copyFrom(Stats other) {
        this.rank = other.rank;
        this.count = other.count;
        this.weight = other.weight;
        this.power = other.power;
        this.type = other.type;
        // Copies element by element, so the two values arrays stay separate; both need at least 8
        // entries because every loop here runs to 8.
        for (int i = 0; i < 8; i++) {
            this.values[i] = other.values[i];
        }
    }

    protected void readFrom(StringTokenizer tokenizer) {
        this.type = readInt(tokenizer);
        this.count = readInt(tokenizer);
        this.weight = readInt(tokenizer);
        this.power = readInt(tokenizer);
        this.rank = readInt(tokenizer);
        for (int i = 0; i < 8; i++) {
            this.values[i] = readInt(tokenizer);
        }
    }

    protected void zero() {
        this.rank = 0;
        this.count = 0;
        this.weight = 0.0f;
        this.power = 0.0f;
        this.type = 0;
        for (int i = 0; i < 8; i++) {
            this.values[i] = 0;
        }
    }
}
