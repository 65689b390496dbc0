/*
 * Links can chain, since target is itself a Link; lockFrames starts at 0.
 */
package game;

/** A hold between fighters: target is the hold on this fighter, lockFrames how long it lasts. */
class Link {
    Link target;
    int lockFrames;
}
