package game;

import com.bda.controller.Controller;

import gameservices.GameServices;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: runs the game as a device would and feeds it the input that -Dplay names,
 * separated by ';': "tap X Y" (a touch at a 320x240 screen point), "key CODE" (an Android key
 * code), "key2 CODE" (a key of a second input device: the second player's), "wait N" (N frames),
 * "sleep N" (N milliseconds of real time, frames running), "text WORDS" (typed into the game's
 * text field, then its button), "signin" (the player signs in to the
 * platform's game services), "moga connect|disconnect", "moga press|hold|release CODE" (the MOGA
 * controller; "moga connect" first connects it before the start). It prints the game's log and
 * each screen with its menu.
 * Run: mvn -B test -Dtest=Play -Dplay="wait 60; tap 160 120; wait 30"
 */
@RunWith(RobolectricTestRunner.class)
public class Play
	{
	@Test
	public void play()
		{
		ShadowLog.stream = System.out;
		String[] steps = System.getProperty("play", "wait 60").split(";");
		// "moga ..." steps: the controller's service runs on this device; leading
		// "moga connect" steps connect the controller before the start
		int first = 0;
		if (Arrays.toString(steps).contains("moga"))
			{
			GameHost.runControllerService();
			}
		while (first < steps.length && steps[first].trim().equals("moga connect"))
			{
			Controller.connect(Controller.ACTION_VERSION_MOGA);
			first++;
			}
		GameHost host = new GameHost();
		host.print = true;
		host.start();
		host.frames(1);
		for (String step : Arrays.copyOfRange(steps, first, steps.length))
			{
			String[] w = step.trim().split("\\s+");
			if (w[0].equals("moga"))
				{
				moga(host, w);
				}
			else if (w[0].equals("signin"))
				{
				// the player signs in to the platform's game services
				GameServices.signIn();
				}
			else if (w[0].equals("tap"))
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
			else if (w[0].equals("text"))
				{
				// types into the game's text field and presses its button
				TextEntry.type(host, step.trim().substring(5));
				}
			else if (w[0].equals("wait"))
				{
				host.frames(Integer.parseInt(w[1]));
				}
			else if (w[0].equals("sleep"))
				{
				// N milliseconds of real time pass, one frame each 20 ms (a video ad plays meanwhile)
				for (long end = System.currentTimeMillis() + Long.parseLong(w[1]); System.currentTimeMillis() < end;)
					{
					host.frames(1);
					pause(20);
					}
				}
			}
		}

	// moga connect | moga disconnect | moga press CODE (down 2 frames, up 2 frames) | moga hold CODE |
	// moga release CODE
	private static void moga(GameHost host, String[] w)
		{
		if (w[1].equals("connect"))
			{
			Controller.connect(Controller.ACTION_VERSION_MOGA);
			}
		else if (w[1].equals("disconnect"))
			{
			Controller.disconnect();
			}
		else if (w[1].equals("hold"))
			{
			Controller.press(Integer.parseInt(w[2]));
			}
		else if (w[1].equals("release"))
			{
			Controller.release(Integer.parseInt(w[2]));
			}
		else if (w[1].equals("press"))
			{
			Controller.press(Integer.parseInt(w[2]));
			host.frames(2);
			Controller.release(Integer.parseInt(w[2]));
			host.frames(2);
			}
		}

	private static void pause(long millis)
		{
		try
			{
			Thread.sleep(millis);
			}
		catch (InterruptedException e)
			{
			throw new RuntimeException(e);
			}
		}
	}
