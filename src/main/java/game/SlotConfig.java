/*
 * Two per-side ints, both zero until set; there is no logic here.
 */
package game;

// per side the colour the select screen shows: a palette (1 on) or a custom colour (1 to 3)
final class SlotConfig {
  int palette;
  int customColor;
}
