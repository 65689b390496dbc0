/*
 * Holds a single counter of active sounds and has no behaviour of its own.
 */
package game;

/** How many sounds are playing. */
public class AudioState
{
  public int activeCount;
}
