/*
 * Runs a sprite's per-frame script. The SpriteScript is created from the sprite's textSource on
 * the first call, kept on the sprite, and stepped once on every call.
 */
package game;

/** Prepares a scripted sprite before it is drawn (Sprite.draw). */
class Background {
    /** Runs the sprite's script (textSource) for this frame. */
    static void prepare(Sprite sprite) {
        if (sprite.run == null) {
            sprite.run = new SpriteScript(sprite.textSource);
        }
        sprite.run.step(sprite);
    }
}
