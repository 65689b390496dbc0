/*
 * Holds a list of labelled options with a selected index; when built with a tag, it also links
 * itself into a static chain of tagged choices, newest first.
 */
package app.data;

public class Choice {
    public int width;
    public int height;
    public String description;
    public String hint;
    public int[] sizes;
    public Label value;
    public Label[] options;
    public int first;
    public int selected;
    public int visibleCount;
    public String tag;
    public Choice previous;
    public static Choice last;
    public String caption;
    public int padding;

    public Choice(Label value, Label[] options, int first, int selected) {
        this.value = value;
        this.options = options;
        this.first = first;
        this.selected = selected;
        this.visibleCount = this.first;
    }

    public Choice(Label value, Label[] options, int first, int selected, String tag) {
        this.value = value;
        this.options = options;
        this.first = first;
        this.selected = selected;
        this.visibleCount = this.first;
        this.tag = tag;
        // Pushes this choice onto the chain: previous points at the prior tagged choice and last
        // becomes this one.
        this.previous = last;
        last = this;
    }

    public void select(String targetName) {
        // Scans only options 0 to visibleCount-1 (visibleCount starts equal to first); the first
        // name match wins, and no match leaves selected unchanged.
        for (int i = 0; i < this.visibleCount; i++) {
            if (this.options[i].name.equals(targetName)) {
                this.selected = i;
                break;
            }
        }
    }
}
