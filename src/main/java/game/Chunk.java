/*
 * Holds a chunk's texture ids, names, frames, rects and hitboxes, and fills the shared pool with
 * empty instances when the class loads.
 */
package game;

import app.data.StringList;

class Chunk {
    /** Shared table of 16 chunks. */
    static Chunk[] pool = new Chunk[16];

    int[] textureIds;
    StringList names;
    Viewport[] frames;
    int frameCount;
    short[] rects;
    short[] hitboxes;
    int textureCount;

    static {
        // Every pool slot is non-null after class initialization, so callers can index pool
        // without a null check.
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Chunk();
        }
    }

}
