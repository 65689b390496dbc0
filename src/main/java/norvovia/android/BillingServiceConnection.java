/*
 * Stores the bound binder's wrapper in BillingHelper and makes one call with it; on result 0 it
 * sets bit 2 of the status flags and starts the query task, and otherwise it unbinds and clears
 * both shared fields.
 */
package norvovia.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Service connection - initializes the service on connect
 */
class BillingServiceConnection implements ServiceConnection
{
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		BillingHelper.billingService = com.a.a.a.b.a(service);
		int code;
		try
		{
			code = BillingHelper.billingService.a(3, GameActivityBase.packageName, "inapp");
		}
		catch (Exception e)
		{
			// Any exception maps to -1, which takes the unbind path.
			code = -1;
		}
		if (code == 0)
		{
			Log.v("BillingHelper", "SERVICE RUN");
			GameActivityBase.statusFlags |= 2;
			new Thread(BillingHelper.queryTask).start();
		}
		else
		{
			//Unbind the unneeded service
			GameActivityBase.activity.unbindService(BillingHelper.serviceConnection);
			BillingHelper.serviceConnection = null;
			BillingHelper.billingService = null;
		}		
	}
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		BillingHelper.billingService = null;
	}
	
}
