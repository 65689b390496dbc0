package game;

/** One picture layer of a fight stage. */
class StageLayer {
    /** Texture name. */
    String path;
    /** Texture slot once loaded. */
    int textureId = -1;
}
