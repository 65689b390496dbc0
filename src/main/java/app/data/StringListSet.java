/*
 * Holds a fixed number of StringListArray slots, with their number kept in count.
 */
package app.data;

/**
 * 对象集
 */
public class StringListSet {
    public int count;
    public StringListArray[] sets;

    public StringListSet(int size) {
        this.count = size;
        this.sets = new StringListArray[size];
    }


}
