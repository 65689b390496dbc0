package game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: runs the game as a device would and feeds it the input that -Dplay names,
 * separated by ';': "tap X Y" (a touch at a 320x240 screen point), "key CODE" (an Android key
 * code), "key2 CODE" (a key of a second input device: the second player's), "wait N" (N
 * frames). It prints the game's log and each screen with its menu.
 * Run: mvn -B test -Dtest=Play -Dplay="wait 60; tap 160 120; wait 30"
 */
@RunWith(RobolectricTestRunner.class)
public class Play
	{
	@Test
	public void play()
		{
		ShadowLog.stream = System.out;
		GameHost host = new GameHost();
		host.print = true;
		host.start();
		host.frames(1);
		for (String step : System.getProperty("play", "wait 60").split(";"))
			{
			String[] w = step.trim().split("\\s+");
			if (w[0].equals("tap"))
				{
				host.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
				}
			else if (w[0].equals("key"))
				{
				host.key(Integer.parseInt(w[1]));
				}
			else if (w[0].equals("key2"))
				{
				PadPlayer.key(host, Integer.parseInt(w[1]), 1);
				}
			else if (w[0].equals("wait"))
				{
				host.frames(Integer.parseInt(w[1]));
				}
			}
		}
	}
