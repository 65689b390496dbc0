package app.data;

/**
 * 对象数组
 */
public class StringListArray {
    public int count;
    public StringList[] tables;
    // MenuScreen's names for tables (the same array)
    public StringList[] rows;
    public StringList[] lists;

    public StringListArray(int size) {
        this.count = size;
        this.tables = new StringList[size];
        this.rows = this.tables;
        this.lists = this.tables;
    }


}
