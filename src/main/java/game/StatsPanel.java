/*
 * Only the current page number, a static int starting at 0.
 */
package game;

/** The training stats panel (TrainingHud): page 0 damage, page 1 frame data. */
class StatsPanel {
    static int page;
}
