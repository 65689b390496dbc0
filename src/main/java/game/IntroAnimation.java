/*
 * One static array shared by all code; every slot starts at 0.
 */
package game;

/** The 16 frames of the VS screen animation (texture slots). */
class IntroAnimation {
    static int[] frames = new int[16];
}
