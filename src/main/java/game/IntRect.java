package game;

/** Integer rectangle. */
class IntRect {
    /**
     * Fields start at zero, and no relation between them is enforced.
     */
    int x;
    int y;
    int width;
    int height;
}
