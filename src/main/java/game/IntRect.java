/*
 * Plain integer rectangle given by its four edge coordinates, with no ordering between the edges
 * enforced.
 */
package game;

/** Integer rectangle. */
class IntRect {
    int left;
    int top;
    int right;
    int bottom;
}
