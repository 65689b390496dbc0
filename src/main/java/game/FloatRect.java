/*
 * A plain mutable rectangle: GameState.bounds builds one, and drawText and drawImage read it.
 */
package game;

/** A rectangle on the 320x240 screen: its top left corner and its size. */
public class FloatRect
{
  public float x;
  public float y;
  public float width;
  public float height;
}
