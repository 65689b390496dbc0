package game;

import app.data.StringList;

class Chunk {
    /** Shared table of 16 chunks. */
    static Chunk[] pool = new Chunk[16];

    int[] ids;
    StringList tags;
    Viewport[] views;
    int length;
    short[] indexes;
    short[] weights;
    int start;

}
