/*
 * Holds one static counter, autoStart, shared game-wide and 0 at load.
 */
package game;

final class Lobby {
  static int autoStart;
}
