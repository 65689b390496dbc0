/*
 * Plain holder: accessKey starts empty, selectedTarget null, and both ints zero.
 */
package game;

/** The login session: its access key, the device flag sent with it, and the chosen chat target. */
public class SessionInfo
{
  public String accessKey = "";
  public int deviceFlag;
  public String selectedTarget;
  public int timer;
}
