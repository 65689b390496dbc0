package game;

import app.data.StringList;

class Chunk {
    /** Shared table of 16 chunks. */
    static Chunk[] pool = new Chunk[16];
    /** The same table, under the name the menus use. */
    static Chunk[] chunks = pool;

    int[] textureIds;
    StringList names;
    Viewport[] frames;
    int frameCount;
    short[] rects;
    short[] hitboxes;
    int textureCount;
    /** The same arrays as frames and textureIds, under the names the menus use. */
    Viewport[] regions;
    int[] textures;
    /** The same arrays as textureIds and frames, under the names the menus use (set with them). */
    int[] images;
    Viewport[] parts;

    static {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Chunk();
        }
    }

}
