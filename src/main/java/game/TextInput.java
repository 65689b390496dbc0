/*
 * Two public strings, both empty at first, with no logic of their own.
 */
package game;

/** The text being typed: the text the entry starts with, and what the player has typed. */
public class TextInput
{
  public String text = "";
  public String pendingText = "";
}
