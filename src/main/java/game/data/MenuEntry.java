/*
 * Each add appends a line; once 50 are held, everything shifts left first, so count never passes
 * 50 and lines[0] is the oldest line kept.
 */
package game.data;

/** A chat channel: its name, an unread flag, and its lines, oldest first. */
public class MenuEntry
{
  public String label;
  public int unread;
  public String[] lines = new String[50];
  public int count;

  public MenuEntry(String label)
  {
    this.label = label;
  }

  public void add(String line)
  {
    if (count == lines.length) {
      System.arraycopy(lines, 1, lines, 0, count - 1);
      count--;
    }
    lines[count++] = line;
  }
}
