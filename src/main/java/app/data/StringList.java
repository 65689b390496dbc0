/*
 * Holds an array of strings together with the number of entries in use.
 */
package app.data;

/**
 * 字符串表
 */
public class StringList {
    public int count;
    public String[] items;

    public StringList() {
    }

    public StringList(int lines) {
        this.count = lines;
        this.items = new String[lines];
    }

    /**
     * Copies the first length references from strings into items, then sets count to length.
     */
    public void setItems(String[] strings, int length) {
        if (this.items != null || this.count < length) {
            this.items = new String[length];
        }
        for (int i = 0; i < length; i++) {
            this.items[i] = strings[i];
        }
        this.count = length;
    }
}
