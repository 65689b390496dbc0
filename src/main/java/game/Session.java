/*
 * count returns ScriptLoader.launchCount as it stands.
 */
package game;

// a launch counter (ScriptLoader.launchCount): from the second launch on
final class Session {
  static int count() {
    return ScriptLoader.launchCount;
  }
}
