package game;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import norvovia.android.GameActivity;
import norvovia.android.GameActivityBase;

import org.robolectric.Robolectric;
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
	public boolean print;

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
			GameActivityBase.instance.onDrawFrame(null);
			ShadowLooper.idleMainLooper();
			report();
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
		if (MenuScreen.screenState != lastScreen || MenuScreen.activeMenu != lastMenu)
			{
			lastScreen = MenuScreen.screenState;
			lastMenu = MenuScreen.activeMenu;
			if (print)
				{
				MatchView menu = MenuScreen.activeMenu;
				System.out.println("SCREEN " + lastScreen + ": "
						+ (menu != null && menu.title != null ? menu.title.alias : "") + " [" + items() + "]");
				}
			}
		if (print && GameState.message != null)
			{
			System.out.println("DIALOG " + GameState.dialogId + ": " + GameState.message);
			}
		}
	}
