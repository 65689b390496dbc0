/*
 * Holds the index of the focused player and writes a loadout value directly onto a fighter.
 */
package game;

// the fighters of the match as the move buttons see them
final class Arena {
  static int focusedPlayer;

  static void applyLoadout(Hero fighter, int loadout) {
    fighter.loadout = loadout;
  }
}
