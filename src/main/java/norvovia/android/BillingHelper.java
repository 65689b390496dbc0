/*
 * Three static fields shared between GameActivity, which binds with serviceConnection, and
 * PurchaseQueryRunnable, which reads billingService.
 */
package norvovia.android;

/**
 * The in-app billing link: the connection the Activity binds the store with, the bound store,
 * and the task that restores what the store holds as bought.
 */
class BillingHelper
{
	static BillingServiceConnection serviceConnection = new BillingServiceConnection();
	static com.a.a.a.b billingService;
	static final Runnable queryTask = new PurchaseQueryRunnable();
}
