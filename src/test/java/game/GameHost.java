/*
 * Stands in for the device and the GL thread under Robolectric. start seeds the options file,
 * builds the Activity with a GL ES 2.0 configuration and calls the surface callbacks by hand, and
 * frames then runs the renderer one frame at a time, idling the main looper after each. Every
 * input (key, tap, type) is followed by frames so the game sees it. The waiting methods (sleep,
 * until, waitScreen, pick, softKey) read the game's static screen state between frames. report
 * runs after every frame and, when print is set, writes changes of screen, medals, status, dialog,
 * text prompt, opened links, list rows and chat to standard output.
 */
package game;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Collections;

import norvovia.android.GameActivity;
import norvovia.android.GameActivityBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the host a device would be: starts the Activity with GL ES 2.0, calls the renderer as the
 * GL thread would (Robolectric runs none), and feeds touches at 320x240 screen points and keys.
 */
public class GameHost
	{
	/**
	 * The size passed to layout and onSurfaceChanged; touches are scaled to the view's current
	 * size, which a later layout can change.
	 */
	public static final int WIDTH = 640;
	public static final int HEIGHT = 480;

	public ActivityController<GameActivity> controller;
	public GameActivity activity;
	/**
	 * Screen, menu and items as the last report saw them; a change in any of the three counts as a
	 * new screen.
	 */
	private int lastScreen = -1;
	private MatchView lastMenu;
	/**
	 * When set, report prints what changed after every frame.
	 */
	public boolean print;

	/**
	 * Saved options for the start, "KEY=VALUE,..." as the options file holds them. The options
	 * file a run starts with holds SRVADR=localhost unless named otherwise, so that no run looks
	 * for a game server anywhere but on this machine.
	 */
	public String options = "SRVADR=localhost";
	/** A folder whose files the run starts with and leaves its files in; null for none. */
	public java.io.File files;

	/** The MOGA controller's service runs on this device (its app is there), before start(). */
	public static void runControllerService()
		{
		// Registers a running service with the controller's component name through the
		// ActivityManager shadow, so the game finds it at start.
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("controller.service", "controller.service.ControllerService");
		Shadows.shadowOf(manager).setServices(Collections.singletonList(service));
		}

	public GameHost start()
		{
		// Files from the folder are copied in first, so an Options.bin there is the one merged
		// below.
		java.io.File dir = RuntimeEnvironment.getApplication().getFilesDir();
		copy(files, dir);
		fight.util.ComboEntry saved = new fight.util.ComboEntry();
		app.data.Packet store = new app.data.Packet(16384);
		java.io.File optionsFile = new java.io.File(dir, "Options.bin");
		try
			{
			// An existing options file is read whole and parsed, so its keys survive and the
			// options string only adds or overrides keys; the packet holds at most 16384 bytes.
			if (optionsFile.exists())
				{
				store.size = (int) optionsFile.length();
				new java.io.DataInputStream(new java.io.FileInputStream(optionsFile)).readFully(store.data, 0, store.size);
				saved.read(store);
				}
			// Each pair is trimmed and entries without '=' or with an empty key are skipped;
			// "SRVADR=localhost" sets SRVADR to localhost.
			for (String option : options.split(","))
				{
				int at = option.indexOf('=');
				if (at > 0)
					saved.properties.put(option.substring(0, at).trim(), option.substring(at + 1).trim());
				}
			// The write starts at the packet's beginning, and the file gets exactly the offset
			// bytes written.
			store.offset = 0;
			saved.write(store);
			java.nio.file.Files.write(optionsFile.toPath(), java.util.Arrays.copyOf(store.data, store.offset));
			}
		catch (java.io.IOException e)
			{
			throw new RuntimeException(e);
			}
		controller = Robolectric.buildActivity(GameActivity.class);
		ActivityManager manager = (ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = new ConfigurationInfo();
		// 0x20000 is GL ES 2.0 as ConfigurationInfo encodes it; it is set before setup(), so the
		// Activity's creation already sees it.
		info.reqGlEsVersion = 0x20000;
		Shadows.shadowOf(manager).setDeviceConfigurationInfo(info);
		controller.setup();
		activity = controller.get();
		// Robolectric runs no GL thread, so the view is laid out and the renderer's surface
		// callbacks are called here, in the order a GL thread calls them.
		GameActivityBase.glView.layout(0, 0, WIDTH, HEIGHT);
		GameActivityBase.instance.onSurfaceCreated(null, null);
		GameActivityBase.instance.onSurfaceChanged(null, WIDTH, HEIGHT);
		return this;
		}

	/** Leaves the run's files in the folder named by files. */
	public void keepFiles()
		{
		copy(RuntimeEnvironment.getApplication().getFilesDir(), files);
		}

	private static void copy(java.io.File from, java.io.File to)
		{
		// A null or absent folder makes the copy do nothing, in either direction.
		if (from == null || to == null || !from.isDirectory())
			return;
		try
			{
			java.nio.file.Path source = from.toPath();
			// Files.walk yields a folder before its contents, so directories exist before their
			// files are copied in.
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) java.nio.file.Files.walk(source)::iterator)
				{
				java.nio.file.Path dest = to.toPath().resolve(source.relativize(p).toString());
				if (java.nio.file.Files.isDirectory(p))
					java.nio.file.Files.createDirectories(dest);
				else
					java.nio.file.Files.copy(p, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		catch (java.io.IOException e)
			{
			throw new RuntimeException(e);
			}
		}

	public void frames(int count)
		{
		for (int i = 0; i < count; ++i)
			{
			// lastFrameTime is cleared before each draw so that the game finds no time left to
			// sleep out.
			noFrameWait();
			GameActivityBase.instance.onDrawFrame(null);
			// Work posted to the main thread runs after each frame, as a device's looper would run
			// it between frames.
			ShadowLooper.idleMainLooper();
			report();
			}
		}

	/**
	 * The game sleeps out the rest of its 15 ms frame (GameEngine.runFrame); the host plays the
	 * frames back to back, as if each one had taken its time, so no frame waits.
	 */
	private static void noFrameWait()
		{
		try
			{
			// Reached by reflection because the field is private to GameEngine; a missing field
			// fails the test as an AssertionError.
			java.lang.reflect.Field last = GameEngine.class.getDeclaredField("lastFrameTime");
			last.setAccessible(true);
			last.setLong(null, 0L);
			}
		catch (ReflectiveOperationException e)
			{
			throw new AssertionError(e);
			}
		}

	/** The device's mobile and Wi-Fi networks go down (false) or the Wi-Fi comes up (true). */
	public static void network(boolean on)
		{
		android.net.ConnectivityManager manager = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Types 0 and 1 are mobile and Wi-Fi; mobile always goes down, and only Wi-Fi comes up
		// when on is true.
		for (int type = 0; type < 2; ++type)
			{
			boolean up = on && type == android.net.ConnectivityManager.TYPE_WIFI;
			Shadows.shadowOf(manager).setNetworkInfo(type, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
					up ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					up ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
			}
		}

	/**
	 * Plays frames for the given milliseconds of clock time, at most 60 a second, and at least as
	 * many as 60 a second give: the game counts its time in frames, and a busy machine plays them
	 * slower than that.
	 */
	public void sleep(long millis)
		{
		long end = System.currentTimeMillis() + millis;
		// Ends only once the clock time has passed and at least millis/16 frames have played;
		// sleep(1500) plays at least 94 frames however slow the machine is.
		for (long played = 0; played * 16 < millis || System.currentTimeMillis() < end; ++played)
			{
			long next = System.currentTimeMillis() + 16;
			frames(1);
			try
				{
				// Sleeps out the rest of the 16 ms slot, or not at all if the frame took longer.
				Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
				}
			catch (InterruptedException e)
				{
				// An interrupt ends the wait early.
				return;
				}
			}
		}

	/** Plays frames at 60 a second until the screen is the one given, for at most millis (see sleep). */
	public boolean until(int screen, long millis)
		{
		// waited adds 16 per sleep call rather than reading the clock, and each sleep(16) plays at
		// least one frame.
		for (long waited = 0; MenuScreen.screenState != screen && waited < millis; waited += 16)
			{
			sleep(16);
			}
		return MenuScreen.screenState == screen;
		}

	/**
	 * Picks the item of the active menu that reads text as a pad player does: down or up until it
	 * is the selected one, then A. Waits up to two seconds for the item to show; false if it does
	 * not.
	 */
	public boolean pick(String text)
		{
		// 120 tries of 16 ms make the two seconds.
		for (int tries = 0; tries < 120; ++tries)
			{
			MatchView menu = MenuScreen.activeMenu;
			int index = -1;
			for (int i = 0; menu != null && i < menu.itemCount; ++i)
				{
				app.data.Choice c = menu.itemAt(i);
				// If several items read the same text, the last one is picked.
				if (c != null && c.value != null && text.equals(c.value.alias))
					{
					index = i;
					}
				}
			// Moves only when no screen change is pending and no dialog or status line shows;
			// otherwise it waits another slot and looks again.
			if (index >= 0 && MenuScreen.nextScreen < 0 && GameState.message == null && fight.util.GameClient.statusText == null)
				{
				for (int moves = 0; moves < 40 && menu.selectedIndex != index; ++moves)
					{
					key(menu.selectedIndex < index ? 20 : 19);
					}
				key(96);
				return true;
				}
			sleep(16);
			}
		return false;
		}

	/**
	 * Taps the row of the active menu that reads text (a lobby player, a room, a record); waits
	 * up to five seconds for it to show.
	 */
	public boolean tapRow(String text)
		{
		// 300 tries of 16 ms make the five seconds.
		for (int tries = 0; tries < 300; ++tries)
			{
			MatchView menu = MenuScreen.activeMenu;
			for (int i = 0; menu != null && i < menu.itemCount; ++i)
				{
				app.data.Choice c = menu.itemAt(i);
				if (c != null && c.value != null && c.value.alias.equals(text) && MenuScreen.nextScreen < 0 && fight.util.GameClient.statusText == null)
					{
					// Taps the row's middle, whose y is top plus scroll offset plus i+0.5 rows;
					// row 2 with top 40, no scroll and rowHeight 20 is tapped at y 90.
					tap(menu.left + menu.width / 2f, menu.top + menu.scrollOffset + (i + 0.5f) * menu.rowHeight);
					return true;
					}
				}
			sleep(16);
			}
		return false;
		}

	/** Plays frames at 60 a second until the active menu's items read as given, for at most millis (see sleep). */
	public boolean untilItems(String shown, long millis)
		{
		// Like until, waited counts sleep calls, not clock time.
		for (long waited = 0; !items().equals(shown) && waited < millis; waited += 16)
			{
			sleep(16);
			}
		return items().equals(shown);
		}

	/**
	 * Taps the soft key n (0-3: the buttons a screen shows at the side, sprites 40-43); waits up
	 * to two seconds for it to show.
	 */
	public boolean softKey(int n)
		{
		// Soft key n is sprite 40+n; it is read again on each try, because the slot can hold a new
		// sprite.
		Sprite key = Sprite.sprites[40 + n];
		// the game ignores input while a status line shows (a request on its way)
		for (int tries = 0; tries < 120 && (key == null || key.state < 0 || key.bounds == null || MenuScreen.nextScreen >= 0 || fight.util.GameClient.statusText != null); ++tries)
			{
			sleep(16);
			key = Sprite.sprites[40 + n];
			}
		if (key == null || key.state < 0 || key.bounds == null)
			{
			return false;
			}
		// the middle of the part on the screen (the keys stand partly off its left edge)
		float left = Math.max(0, Math.min(key.bounds.left, key.bounds.left + key.bounds.right));
		float right = Math.min(320, Math.max(key.bounds.left, key.bounds.left + key.bounds.right));
		tap((left + right) / 2, key.bounds.top + key.bounds.bottom / 2);
		return true;
		}

	/** Waits until the screen is the one given, for at most the frames given. */
	public boolean waitScreen(int screen, int maxFrames)
		{
		// Counts frames rather than time, one per loop.
		for (int i = 0; i < maxFrames && MenuScreen.screenState != screen; ++i)
			{
			frames(1);
			}
		return MenuScreen.screenState == screen;
		}

	public void tap(float x, float y)
		{
		// The press and the release each get two frames, so the game sees them in separate frames.
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
		}

	private void touch(int action, float x, float y)
		{
		long now = SystemClock.uptimeMillis();
		// the view's size now: a layout pass (after the text field) sets it anew
		android.view.View view = GameActivityBase.glView;
		// Scales 320x240 points to the view's pixels; x 160 on a 640-wide view becomes 320.
		MotionEvent event = MotionEvent.obtain(now, now, action, x * view.getWidth() / 320f, y * view.getHeight() / 240f, 0);
		view.dispatchTouchEvent(event);
		// Events from obtain come from a pool; recycle hands this one back once it has been
		// dispatched.
		event.recycle();
		}

	public void key(int code)
		{
		// Two frames after the down and two after the up, so the press is seen before the release.
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(2);
		activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(2);
		}

	/**
	 * Types the text (in place of what the entry holds) as a player does: into the text field the
	 * game shows, then its button; or,
	 * when the game draws its own keyboard instead (GameState.inputMode set), key by key as that
	 * keyboard's keys send them (BattleEngine.handleKeyPress), then its enter key. False when no
	 * text entry is open.
	 */
	public boolean type(String text)
		{
		android.widget.EditText field = textField();
		// The field path needs both a shown EditText and a shown Button; otherwise the game's own
		// keyboard is tried.
		android.widget.Button button = find(activity.getWindow().getDecorView(), android.widget.Button.class);
		if (field != null && button != null)
			{
			field.setText(text);
			button.performClick();
			}
		else if (GameState.inputMode != 0)
			{
			// what the entry holds already is erased first, as setText replaces it above
			for (int i = GameState.textInput.pendingText.length(); i > 0; --i)
				{
				// Character 8 (backspace) is sent once per pending character, and after the text,
				// 10 (line feed) ends the entry.
				BattleEngine.handleKeyPress(8);
				}
			for (char c : text.toCharArray())
				{
				BattleEngine.handleKeyPress(c);
				}
			BattleEngine.handleKeyPress(10);
			}
		else
			{
			return false;
			}
		// Runs the posted work of the click or the key presses before the two frames.
		ShadowLooper.idleMainLooper();
		frames(2);
		return true;
		}

	/** The game's text field while it shows, else null. */
	public android.widget.EditText textField()
		{
		return find(activity.getWindow().getDecorView(), android.widget.EditText.class);
		}

	private static <T> T find(android.view.View view, Class<T> type)
		{
		// Depth-first in child order; the first shown view of the type is returned, and hidden
		// ones are passed over.
		if (type.isInstance(view) && view.isShown())
			{
			return type.cast(view);
			}
		if (view instanceof android.view.ViewGroup)
			{
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); ++i)
				{
				T found = find(group.getChildAt(i), type);
				if (found != null)
					{
					return found;
					}
				}
			}
		return null;
		}

	/**
	 * The rows of the fight log (28), the replay channel (31) or the leaderboards (27: the list's
	 * title, then rank, FighterTag and score) as drawn, the selected one marked.
	 */
	public static String rows()
		{
		int screen = MenuScreen.screenState;
		// Only screens 28, 31 and 27 have a list; on any other screen rows returns an empty
		// string.
		java.util.Vector list = screen == 28 ? MenuScreen.comboList : screen == 31 ? MenuScreen.loadedRecords : screen == 27 ? MenuScreen.historyList : null;
		MatchView menu = MenuScreen.activeMenu;
		StringBuilder b = new StringBuilder(screen == 27 && menu != null && menu.title != null ? menu.title.alias + ": " : "");
		for (int i = 0; list != null && menu != null && i < list.size(); ++i)
			{
			Object o = list.get(i);
			fight.util.ComboEntry e = o instanceof fight.util.ComboEntry ? (fight.util.ComboEntry) o : null;
			// Leaderboard records are ComboEntry objects and show rank, name and score; any other
			// record is cast to CompressedBlock and shows its title.
			b.append(i == 0 ? "" : " | ").append(i == menu.selectedIndex ? "> " : "")
					.append(e != null ? e.rank + ". " + e.playerName + " " + e.score : ((app.data.CompressedBlock) o).title);
			}
		return b.toString();
		}

	/** The active menu's items as the player reads them. */
	public static String items()
		{
		MatchView menu = MenuScreen.activeMenu;
		StringBuilder b = new StringBuilder();
		for (int i = 0; menu != null && i < menu.itemCount; ++i)
			{
			app.data.Choice c = menu.itemAt(i);
			if (c != null && c.value != null)
				{
				b.append(i == 0 ? "" : " | ").append(c.value.alias);
				// Option items add their current choice, as in "Playback Speed: x2", only when
				// first is positive and selected is a valid index into options.
				if (c.first > 0 && c.options != null && c.selected >= 0 && c.selected < c.options.length)
					{
					b.append(": ").append(c.options[c.selected].alias);
					}
				}
			}
		return b.toString();
		}

	/**
	 * The last values report saw; only changes against them are printed.
	 */
	private String lastItems = "";
	private String lastRows = "";
	private int lastMedals;
	private String lastStatus;
	private String lastDialog;
	private String lastPrompt;
	/**
	 * How many lines of each chat channel, by label, have already been seen.
	 */
	private final java.util.Map<String, Integer> chatSeen = new java.util.HashMap<String, Integer>();

	private void report()
		{
		String shown = items();
		if (MenuScreen.screenState != lastScreen || MenuScreen.activeMenu != lastMenu || !shown.equals(lastItems))
			{
			lastScreen = MenuScreen.screenState;
			lastMenu = MenuScreen.activeMenu;
			lastItems = shown;
			if (print)
				{
				MatchView menu = MenuScreen.activeMenu;
				System.out.println("SCREEN " + lastScreen + ": "
						+ (menu != null && menu.title != null ? menu.title.alias : "") + " [" + shown + "]");
				}
			}
		// the medals held, with those still being counted in
		int medals = Math.round(MatchState.coins + MatchState.pendingCoins);
		// Held and pending medals are added before rounding; 10 held and 2.6 pending print 13.
		if (print && medals != lastMedals)
			{
			System.out.println("MEDALS " + medals);
			}
		// The last values are updated even with print off, so turning print on later reports only
		// new changes.
		lastMedals = medals;
		String status = fight.util.GameClient.statusText;
		if (print && status != null && !status.equals(lastStatus))
			{
			System.out.println("STATUS: " + status);
			}
		lastStatus = status;
		String dialog = GameState.message == null ? null : GameState.dialogId + ": " + GameState.message;
		if (print && dialog != null && !dialog.equals(lastDialog))
			{
			System.out.println("DIALOG " + dialog);
			}
		lastDialog = dialog;
		String prompt = GameState.inputMode != 0 && GameState.textPrompt != null && GameState.textPrompt.length() > 0 ? GameState.textPrompt : null;
		if (print && prompt != null && !prompt.equals(lastPrompt))
			{
			System.out.println("TEXT ENTRY: " + prompt);
			}
		lastPrompt = prompt;
		// a link the game opened (a VIEW intent: the browser or the store)
		android.content.Intent opened = print ? Shadows.shadowOf(activity).getNextStartedActivity() : null;
		// getNextStartedActivity takes the intent out of the shadow's queue, so it is read only
		// with print on, and a test can otherwise check it itself.
		if (opened != null)
			{
			System.out.println("OPENED " + opened.getData());
			}
		// the records of a list screen (the fight log 28, the replay channel 31, the leaderboards 27) as their rows read
		String rows = rows();
		if (print && rows.length() > 0 && !rows.equals(lastRows))
			{
			System.out.println("ROWS: [" + rows + "]");
			}
		lastRows = rows;
		for (Object o : GameState.entries)
			{
			game.data.MenuEntry channel = (game.data.MenuEntry) o;
			Integer seen = chatSeen.get(channel.label);
			for (int i = seen == null ? 0 : Math.min(seen, channel.count); print && i < channel.count; ++i)
				{
				System.out.println("CHAT " + channel.label + ": " + channel.lines[i]);
				}
			// The count is stored even with print off, like the other last values.
			chatSeen.put(channel.label, channel.count);
			}
		}
	}
