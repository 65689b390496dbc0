package game;

/** The last hit between two fighters: the attacking sprite and how it connected. */
class Contact {
    /** The attacking unit (a fighter's body or one of its projectiles), null before any hit. */
    SpriteState sprite;
    /** 0 for a clean hit, 1 when it was blocked. */
    int flags;
}
