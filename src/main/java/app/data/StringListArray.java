/*
 * Holds a fixed number of StringList slots, with their number kept in count.
 */
package app.data;

/**
 * 对象数组
 */
public class StringListArray {
    public int count;
    public StringList[] tables;

    public StringListArray(int size) {
        this.count = size;
        this.tables = new StringList[size];
    }


}
