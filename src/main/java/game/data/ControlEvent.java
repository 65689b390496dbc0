/*
 * A plain pair of public ints, key code and action, both zero by default.
 */
package game.data;

/**
 * An input event of a game controller as the platform hands it on. No code reads one yet: the
 * pads reach the game through key codes and the MOGA poll (GameActivityBase).
 */
public class ControlEvent
{
  public int keyCode;
  public int action;
}
