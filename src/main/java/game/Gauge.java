package game;

/** The layout of a fighter's segmented meter (TrainingHud.drawMeterSegments), in cells of 8 units. */
class Gauge {
    /** Cell counts; TrainingHud reads the two tier entries and entry 4. */
    int[] thresholds = { 0, 4, 8, 0, 4 };
    /** Width of the rewind bar. */
    int width = 100;
}
