package app.data;

/**
 * 对象集
 */
public class StringListSet {
    public int count;
    public StringListArray[] sets;
    // MenuScreen's name for sets (the same array)
    public StringListArray[] sections;

    public StringListSet(int size) {
        this.count = size;
        this.sets = new StringListArray[size];
        this.sections = this.sets;
    }


}
