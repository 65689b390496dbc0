/*
 * Shared static tutorial state: an active object, a running flag, and a table of six rows of three
 * ints.
 */
package game;

// the tutorial courses: per course the two fighters and the course stage
final class Scenario {
  static Object active;
  static boolean running;
  static int[][] matchups = new int[6][3];
}
