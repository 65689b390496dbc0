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
	public static final int WIDTH = 640;
	public static final int HEIGHT = 480;

	public ActivityController<GameActivity> controller;
	public GameActivity activity;
	private int lastScreen = -1;
	private MatchView lastMenu;
	private int lastMedals;
	private String lastItems = "";
	private String lastStatus;
	public boolean print;

	/** The MOGA controller's service runs on this device (its app is there), before start(). */
	public static void runControllerService()
		{
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("controller.service", "controller.service.ControllerService");
		Shadows.shadowOf(manager).setServices(Collections.singletonList(service));
		}

	public GameHost start()
		{
		controller = Robolectric.buildActivity(GameActivity.class);
		ActivityManager manager = (ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x20000;
		Shadows.shadowOf(manager).setDeviceConfigurationInfo(info);
		controller.setup();
		activity = controller.get();
		GameActivityBase.glView.layout(0, 0, WIDTH, HEIGHT);
		GameActivityBase.instance.onSurfaceCreated(null, null);
		GameActivityBase.instance.onSurfaceChanged(null, WIDTH, HEIGHT);
		return this;
		}

	public void frames(int count)
		{
		for (int i = 0; i < count; ++i)
			{
			noFrameWait();
			GameActivityBase.instance.onDrawFrame(null);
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
			java.lang.reflect.Field last = GameEngine.class.getDeclaredField("lastFrameTime");
			last.setAccessible(true);
			last.setLong(null, 0L);
			}
		catch (ReflectiveOperationException e)
			{
			throw new AssertionError(e);
			}
		}

	/** Waits until the screen is the one given, for at most the frames given. */
	public boolean waitScreen(int screen, int maxFrames)
		{
		for (int i = 0; i < maxFrames && MenuScreen.screenState != screen; ++i)
			{
			frames(1);
			}
		return MenuScreen.screenState == screen;
		}

	public void tap(float x, float y)
		{
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
		}

	private void touch(int action, float x, float y)
		{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x * WIDTH / 320f, y * HEIGHT / 240f, 0);
		GameActivityBase.glView.dispatchTouchEvent(event);
		event.recycle();
		}

	public void key(int code)
		{
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(2);
		activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(2);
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
				if (c.first > 0 && c.options != null && c.selected >= 0 && c.selected < c.options.length)
					{
					b.append(": ").append(c.options[c.selected].alias);
					}
				}
			}
		return b.toString();
		}

	private void report()
		{
		if (MenuScreen.screenState != lastScreen || MenuScreen.activeMenu != lastMenu || print && !items().equals(lastItems))
			{
			lastScreen = MenuScreen.screenState;
			lastMenu = MenuScreen.activeMenu;
			lastItems = items();
			if (print)
				{
				MatchView menu = MenuScreen.activeMenu;
				System.out.println("SCREEN " + lastScreen + ": "
						+ (menu != null && menu.title != null ? menu.title.alias : "") + " [" + items() + "]");
				}
			}
		// the medals held, with those still being counted in
		int medals = Math.round(MatchState.coins + MatchState.pendingCoins);
		if (print && medals != lastMedals)
			{
			System.out.println("MEDALS " + medals);
			}
		lastMedals = medals;
		if (print && GameState.message != null)
			{
			System.out.println("DIALOG " + GameState.dialogId + ": " + GameState.message);
			}
		// the status line (connections, pairing)
		String status = fight.util.GameClient.statusText;
		if (print && status != null && !status.equals(lastStatus))
			{
			System.out.println("STATUS " + status);
			}
		lastStatus = status;
		}
	}
