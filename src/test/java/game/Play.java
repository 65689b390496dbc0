/*
 * Runs the game in a printing GameHost and splits the play property at ';'. Each step goes, in the
 * order given, to the host, to PadPlayer, to the controller, network or game-services hooks, or to
 * a Bluetooth peer. MOGA steps need the controller service running before the host starts, and the
 * leading "moga connect" steps are applied at that point and skipped by the loop. The options,
 * files and port properties are all read before start(), since they shape what the game loads. The
 * Bluetooth steps share one peer in a static field, which "bt pair" creates.
 */
package game;

import android.bluetooth.BluetoothAdapter;

import com.bda.controller.Controller;

import fight.util.GameClient;

import gameservices.GameServices;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: runs the game as a device would and feeds it the input that -Dplay names,
 * separated by ';': "tap X Y" (a touch at a 320x240 screen point), "key CODE" (an Android key
 * code), "key2 CODE" (a key of a second input device: the second player's), "wait N" (N frames),
 * "sleep N" (N milliseconds of real time, frames running), "signin" (the player signs in to the
 * platform's game services), "moga connect|disconnect", "moga press|hold|release CODE" (the MOGA
 * controller; "moga connect" first connects it before the start), "net off|on" (the device's
 * network), "bt ..." (the other device of
 * a Bluetooth versus, see bluetooth()), "type TEXT" (into the text entry the game opens, then its
 * enter), "pick ITEM" (down or up to the menu item that reads ITEM, then A, as a pad player does),
 * "row ITEM" (a tap on the list row that reads ITEM: a lobby player, a room, a record), "soft N"
 * (a tap on the soft key N, 0-3, the buttons at the side of the online screens), "until SCREEN
 * MS" (frames at 60 a second until that screen, for at most MS milliseconds). It prints the
 * game's log, each screen with its menu, dialogs, status lines, chat lines and the links it opens.
 * -Doptions="KEY=VALUE,..." sets saved options for the start (the default, SRVADR=localhost,
 * points the game at a server on this machine); -Dfiles=DIR starts with the files in DIR and
 * leaves the run's files there (a second run then starts where this one ended); -Dport=N points
 * the game at a stand-in server started on port N.
 * Run: mvn -B test -Dtest=Play -Dplay="wait 60; tap 160 120; wait 30"
 */
@RunWith(RobolectricTestRunner.class)
public class Play
	{
	@Test
	public void play() throws Exception
		{
		// Routes the Android log to standard out, so the game's log appears in the printed run.
		ShadowLog.stream = System.out;
		// With no play property the run is the single step "wait 60". A blank step trims to one
		// empty word, matches no branch and does nothing.
		String[] steps = System.getProperty("play", "wait 60").split(";");
		// "moga ..." steps: the controller's service runs on this device; leading
		// "moga connect" steps connect the controller before the start
		int first = 0;
		// Any step that contains "moga" anywhere, even inside typed text, starts the controller
		// service.
		if (Arrays.toString(steps).contains("moga"))
			{
			GameHost.runControllerService();
			}
		// Only the unbroken run of "moga connect" steps at the front connects before the start.
		// The variable first counts them, so the loop below begins after them; a later "moga
		// connect" is handled by moga() while the game runs.
		while (first < steps.length && steps[first].trim().equals("moga connect"))
			{
			Controller.connect(Controller.ACTION_VERSION_MOGA);
			first++;
			}
		GameHost host = new GameHost();
		host.print = true;
		// When given, the options property replaces the host's default string whole.
		host.options = System.getProperty("options", host.options);
		// Without a files property the host gets null here.
		host.files = System.getProperty("files") == null ? null : new java.io.File(System.getProperty("files"));
		// -Dport=N: the stand-in server this run talks to listens on port N (not the client's 27878)
		if (System.getProperty("port") != null)
			{
			GameClient.serverPort = Integer.parseInt(System.getProperty("port"));
			}
		// start() runs only after every property is set, and one frame follows it so that the
		// first step meets a running game.
		host.start();
		host.frames(1);
		for (String step : Arrays.copyOfRange(steps, first, steps.length))
			{
			// Each step is split on whitespace. The arguments w[1] and w[2] are read without
			// checks, so a step missing its argument throws and ends the run there.
			String[] w = step.trim().split("\\s+");
			if (w[0].equals("moga"))
				{
				moga(host, w);
				}
			else if (w[0].equals("bt"))
				{
				bluetooth(host, w);
				}
			else if (w[0].equals("signin"))
				{
				// the player signs in to the platform's game services
				GameServices.signIn();
				}
			else if (w[0].equals("net"))
				{
				// the device's network goes off or on
				GameHost.network(w[1].equals("on"));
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
			else if (w[0].equals("type"))
				{
				// The text is everything after the four letters of "type", so it may hold spaces:
				// "type Alpha 1" enters "Alpha 1".
				System.out.println(host.type(step.trim().substring(4).trim()) ? "TYPED" : "NO TEXT FIELD");
				}
			else if (w[0].equals("pick"))
				{
				// As with type, the item text is everything after the four letters of "pick",
				// spaces included.
				String text = step.trim().substring(4).trim();
				System.out.println(host.pick(text) ? "PICKED " + text : "NOT FOUND " + text);
				}
			else if (w[0].equals("row"))
				{
				// "row" has three letters, so the row text starts at index 3.
				String text = step.trim().substring(3).trim();
				System.out.println(host.tapRow(text) ? "TAPPED " + text : "NO ROW " + text);
				}
			else if (w[0].equals("soft"))
				{
				System.out.println(host.softKey(Integer.parseInt(w[1])) ? "SOFT KEY " + w[1] : "NO SOFT KEY " + w[1]);
				}
			else if (w[0].equals("until"))
				{
				// w[1] is the screen number and w[2] the limit in milliseconds; the printed line
				// tells whether the screen was reached.
				System.out.println(host.until(Integer.parseInt(w[1]), Long.parseLong(w[2])) ? "REACHED " + w[1] : "NOT REACHED " + w[1]);
				}
			else if (w[0].equals("wait"))
				{
				host.frames(Integer.parseInt(w[1]));
				}
			else if (w[0].equals("sleep"))
				{
				// N milliseconds of real time pass, frames running (a video ad plays meanwhile)
				host.sleep(Long.parseLong(w[1]));
				}
			}
		// keepFiles runs only when every step got through, since an exception thrown by a step
		// skips it.
		host.keepFiles();
		}

	// moga connect | moga disconnect | moga press CODE (down 2 frames, up 2 frames) | moga hold CODE |
	// moga release CODE
	private static void moga(GameHost host, String[] w)
		{
		// An unknown sub-command matches no branch and does nothing.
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
			// press is hold and release with two frames after each, so the game sees the button
			// down for frames and up again before the next step.
			Controller.press(Integer.parseInt(w[2]));
			host.frames(2);
			Controller.release(Integer.parseInt(w[2]));
			host.frames(2);
			}
		}

	/**
	 * The peer made by "bt pair". Every other bt step except off uses it, so pair must come first
	 * or those steps throw a NullPointerException.
	 */
	private static BluetoothPeer other;

	// the other device of a Bluetooth versus: bt pair NAME (Bluetooth on, NAME paired) | bt off |
	// bt connect (it connects to this game, PLAYER 1 SIDE) | bt hold, bt accept (it holds, then
	// takes, this game's connection, PLAYER 2 SIDE) | bt select PHASE KEY VALUE ... (it sends its
	// selection) | bt mirror (it answers each frame with the same selection, standing still) | bt frames
	// (what it received)
	private static void bluetooth(GameHost host, String[] w) throws Exception
		{
		if (w[1].equals("pair"))
			{
			other = new BluetoothPeer(w[2]);
			}
		else if (w[1].equals("off"))
			{
			// Turns off the default adapter through its Robolectric shadow.
			Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
			}
		else if (w[1].equals("connect"))
			{
			other.connectToGame();
			}
		else if (w[1].equals("hold"))
			{
			other.holdGame();
			}
		else if (w[1].equals("accept"))
			{
			other.acceptGame();
			}
		else if (w[1].equals("select"))
			{
			// w[2] is the phase, and the remaining words are passed on as key and value pairs. For
			// example, "bt select 1 UN Bravo F 2" sends phase 1 with [UN, Bravo, F, 2].
			other.sendSelection(Integer.parseInt(w[2]), Arrays.copyOfRange(w, 3, w.length), 0);
			}
		else if (w[1].equals("mirror"))
			{
			other.mirror = true;
			}
		else if (w[1].equals("frames"))
			{
			// last() is null when nothing has arrived yet, and is then printed as none.
			byte[] last = other.last();
			System.out.println("BLUETOOTH " + other.received.size() + " frames received, the last: "
					+ (last == null ? "none" : Arrays.toString(last)));
			// Reads UN and F as the game's client holds them for the remote side, so the print
			// shows what the game took from the peer.
			System.out.println("BLUETOOTH the other player's selection: UN=" + GameClient.readRemoteString("UN")
					+ " F=" + GameClient.readRemoteString("F"));
			}
		// the link works on threads of its own: let it run
		pause(100);
		// One frame lets the game react to what the link threads did during the pause.
		host.frames(1);
		}

	private static void pause(long millis)
		{
		try
			{
			Thread.sleep(millis);
			}
		catch (InterruptedException e)
			{
			// An interrupt is rethrown unchecked, so the step fails instead of going on silently.
			throw new RuntimeException(e);
			}
		}
	}
