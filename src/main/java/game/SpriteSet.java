/*
 * Holds 256 SpriteState slots, all null at first.
 */
package game;

/** A set of sprites that SpriteState ids (set + 1) * 256 + index point into. */
class SpriteSet {
    SpriteState[] sprites = new SpriteState[256];
}
