/*
 * Holds one engine per Activity but forwards pause and resume to GameActivityBase's static methods
 * and static glView, so setup in onCreate must have made the view before onResume runs. The
 * billing bind result is remembered, so onDestroy unbinds only what was actually bound.
 */
package norvovia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The game's Activity. It makes the engine, hands itself to GameActivityBase.setup (which asks
 * for a window without title, makes the GL view and sets it as content), binds the billing store
 * and forwards the lifecycle and the keys. Touch goes through GameGLView. The engine's own
 * onResume() is not called from here: the first surface does the first start's loading.
 */
public class GameActivity extends Activity
{
	// setup flag 0x1: show the MOGA prompt when the controller library is running
	static final int SETUP_FLAGS = 1;
	// the billing store the app binds (the stand-in com.a.a.a.b answers for it)
	static final String BILLING_ACTION = "norvovia.android.billing.BIND";

	GameActivityBase engine;
	boolean billingBound;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		engine = new GameActivityBase();
		// setup must come before any lifecycle forwarding, since it makes the
		// GameActivityBase.glView that onResume and onPause use.
		engine.setup(this, engine, SETUP_FLAGS);
		final Intent billing = new Intent(BILLING_ACTION);
		// Restricting the intent to this app's package means it can only resolve to a service
		// inside the app.
		billing.setPackage(getPackageName());
		try
		{
			billingBound = bindService(billing, BillingHelper.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		catch (Exception e)
		{
			// Any exception, such as a SecurityException, counts as not bound, so onDestroy will
			// not unbind.
			billingBound = false;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		GameActivityBase.glView.onResume();
		GameActivityBase.onActivityResume();
	}

	@Override
	protected void onPause()
	{
		GameActivityBase.glView.onPause();
		// The engine pauses after the view and before super.onPause, the reverse of the order in
		// onResume.
		GameActivityBase.onActivityPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// The engine exits before the service is unbound and before super.onDestroy.
		GameActivityBase.onExit();
		// BillingServiceConnection unbinds by itself when the store is not supported
		if (billingBound && BillingHelper.serviceConnection != null)
		{
			unbindService(BillingHelper.serviceConnection);
		}
		// Cleared so that a repeated call cannot unbind twice.
		billingBound = false;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The engine sees every key first; BACK and MENU are then consumed, so the default
		// handling never finishes the Activity on BACK.
		if (engine.handleKeyDown(keyCode, event))
		{
			return true;
		}
		// BACK and MENU belong to the game, even when it ignores them
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (engine.handleKeyUp(keyCode, event))
		{
			return true;
		}
		// Key-up mirrors onKeyDown, so BACK and MENU never reach the default handlers on release
		// either.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
