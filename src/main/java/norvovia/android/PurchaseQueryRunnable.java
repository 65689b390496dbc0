/*
 * Does nothing until the service is bound. A failing query is logged and returns without the
 * closing onProductChanged(null).
 */
package norvovia.android;

import android.util.Log;
import app.data.Product;
import game.ScriptLoader;

/**
 * Asks the bound store for the products it holds as bought and marks each one purchased the way
 * the game does it: purchased and enabled, then ScriptLoader.onProductChanged (which unlocks it
 * and counts it for a running restore); onProductChanged(null) ends a restore.
 */
class PurchaseQueryRunnable implements Runnable
{
	@Override
	public void run()
	{
		final com.a.a.a.b service = BillingHelper.billingService;
		if (service == null)
		{
			return;
		}
		String[] owned;
		try
		{
			// Only in-app items are asked for, under this app's package name.
			owned = service.getPurchases(GameActivityBase.packageName, "inapp");
		}
		catch (Exception e)
		{
			Log.v("BillingHelper", e.toString());
			return;
		}
		for (int i = 0; i < owned.length; i++)
		{
			final Product product = Product.findById(owned[i]);
			// Ids that Product.findById does not know are skipped.
			if (product != null)
			{
				product.purchased = true;
				product.enabled = true;
				ScriptLoader.onProductChanged(product);
			}
		}
		// Sent once after the loop, also when nothing was owned.
		ScriptLoader.onProductChanged(null);
	}
}
