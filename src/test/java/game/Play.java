package game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: runs the game as a device would and feeds it the input that -Dplay names,
 * separated by ';': "tap X Y" (a touch at a 320x240 screen point), "key CODE" (an Android key
 * code), "type TEXT" (into the text entry the game opens, then its enter), "pick ITEM" (down or
 * up to the menu item that reads ITEM, then A, as a pad player does), "row ITEM" (a tap on the
 * list row that reads ITEM: a lobby player, a room, a record), "soft N" (a tap on
 * the soft key N, 0-3, the buttons at the side of the online screens), "wait N" (N frames),
 * "sleep MS" (frames for MS milliseconds of clock time, 60 a second, to keep pace with a second
 * instance or the server), "until SCREEN MS" (the same until that screen, for at most MS). It
 * prints the game's log, each screen with its menu, dialogs, status lines and chat lines.
 * -Doptions="KEY=VALUE,..." sets saved options for the start (the default, SRVADR=localhost,
 * points the game at a server on this machine); -Dfiles=DIR starts with the files in DIR and
 * leaves the run's files there (a second run then starts where this one ended).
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
		host.options = System.getProperty("options", host.options);
		host.files = System.getProperty("files") == null ? null : new java.io.File(System.getProperty("files"));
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
			else if (w[0].equals("type"))
				{
				System.out.println(host.type(step.trim().substring(4).trim()) ? "TYPED" : "NO TEXT FIELD");
				}
			else if (w[0].equals("pick"))
				{
				String text = step.trim().substring(4).trim();
				System.out.println(host.pick(text) ? "PICKED " + text : "NOT FOUND " + text);
				}
			else if (w[0].equals("row"))
				{
				String text = step.trim().substring(3).trim();
				System.out.println(host.tapRow(text) ? "TAPPED " + text : "NO ROW " + text);
				}
			else if (w[0].equals("soft"))
				{
				System.out.println(host.softKey(Integer.parseInt(w[1])) ? "SOFT KEY " + w[1] : "NO SOFT KEY " + w[1]);
				}
			else if (w[0].equals("until"))
				{
				System.out.println(host.until(Integer.parseInt(w[1]), Long.parseLong(w[2])) ? "REACHED " + w[1] : "NOT REACHED " + w[1]);
				}
			else if (w[0].equals("sleep"))
				{
				host.sleep(Long.parseLong(w[1]));
				}
			else if (w[0].equals("wait"))
				{
				host.frames(Integer.parseInt(w[1]));
				}
			}
		host.keepFiles();
		}
	}
