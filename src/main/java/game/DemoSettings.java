/*
 * Each instance holds its own mutable inputStyle, zero when created.
 */
package game;

/** How the attract play's CPU sides press their keys. */
public class DemoSettings
{
  public int inputStyle;
}
