package game;

/** Prepares a scripted sprite before it is drawn (Sprite.draw). */
class Background {
    /**
     * The sprite's script (textSource) is not interpreted here: the sprite shows as it was set up.
     */
    static void prepare(Sprite sprite) {
    }
}
