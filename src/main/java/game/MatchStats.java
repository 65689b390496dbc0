/*
 * Two plain int counters, both 0 until the game sets them.
 */
package game;

/** The journey's running totals: the time played and the wins still needed. */
public class MatchStats
{
  public int totalTime;
  public int winsLeft;
}
