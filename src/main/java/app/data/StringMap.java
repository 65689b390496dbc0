/*
 * Maps string keys to string values using two parallel arrays that are searched linearly in
 * insertion order. put adds a key or replaces its value, and get looks a value up by key.
 */
package app.data;

/**
 * 字符串映射
 */
public class StringMap {
    public int size;                    //长度
    private String[] keys;            //关键词
    private String[] values;       //映射结果

    public StringMap(int capacity) {
        this.keys = new String[capacity];
        this.values = new String[capacity];
        this.size = 0;
    }

    /**
     * Returns the slot index of the key. An existing key keeps its slot and only its value
     * changes. When the arrays are full, both double in size (4 becomes 8) before the new pair is
     * appended. key must be non-null because equals is called on it.
     */
    public int put(String key, String value) {
        int index;
        for (index = 0; index < this.size; ++index) {
            if (key.equals(this.keys[index])) {
                this.values[index] = value;
                return index;
            }
        }

        if (this.size >= this.keys.length) {
            int newLength = this.keys.length * 2;
            String[] newKeys = new String[newLength];
            String[] newValues = new String[newLength];
            System.arraycopy(this.keys, 0, newKeys, 0, this.size);
            System.arraycopy(this.values, 0, newValues, 0, this.size);
            this.keys = newKeys;
            this.values = newValues;
        }

        this.keys[this.size] = key;
        this.values[this.size] = value;
        index = this.size;
        this.size = index + 1;
        return index;
    }

    /**
     * Returns null both when the key is absent and when it was stored with a null value.
     */
    public String get(String key) {
        int index = 0;
        String value;

        while (true) {
            if (index >= this.size) {
                value = null;
                break;
            }

            if (key.equals(this.keys[index])) {
                value = this.values[index];
                break;
            }

            ++index;
        }

        return value;
    }
}
