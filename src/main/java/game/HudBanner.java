/*
 * Per-banner data: position, text, RGBA colour, and the slide, state and life counters that drive
 * it.
 */
package game;

/** A text banner that slides in at the side of the fight HUD and fades out (TrainingHud.pushEffect). */
class HudBanner {
    float x;
    float y;
    /** Distance still to slide in. */
    float slide;
    String text;
    float[] color = new float[4];
    /** 0 while sliding in, 1 once in place. */
    int state;
    /** Updates left before it goes. */
    int life;
    /** 1 enters from the left, -1 from the right. */
    int direction;
}
