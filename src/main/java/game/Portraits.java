/*
 * count must stay equal to the nine entries of names.
 */
package game;

// the stage pictures of the stage preview (bgsel: tile 0 the random stage, then stages 1 to 8)
final class Portraits {
  static int count = 9;
  static String[] names = { "", "", "", "", "", "", "", "", "" };
}
