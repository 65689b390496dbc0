/*
 * A plain holder: keys stays null and count 0 until something fills them.
 */
package game;

// the stage names the Stage choice offers (none until a stage list is loaded)
final class KeyList {
  String[] keys;
  int count;
}
