package app.data;

/**
 * 字符串表
 */
public class StringList {
    public int count;
    public String[] items;
    /** The same array as items. */
    public String[] lines;
    // MenuScreen's name for items (the same array, kept with lines)
    public String[] cells;

    public StringList() {
    }

    public StringList(int lines) {
        this.count = lines;
        this.items = new String[lines];
        this.lines = this.items;
        this.cells = this.items;
    }

    public void setItems(String[] strings, int length) {
        if (this.items != null || this.count < length) {
            this.items = new String[length];
        }
        this.lines = this.items;
        this.cells = this.items;
        for (int i = 0; i < length; i++) {
            this.items[i] = strings[i];
        }
        this.count = length;
    }
}
