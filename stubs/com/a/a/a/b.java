// Stand-in for the in-app billing service binder interface that the game reaches as com.a.a.a.b
// (BillingServiceConnection). No store is available here. This store is supported (answers 0),
// owns nothing and completes no purchase. Only a test's own call to recordPurchase(...) makes it
// report a purchase.
package com.a.a.a;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class b {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private static final b store = new b();
    private static final List<String> purchases = new ArrayList<String>();
    private static final List<String> requested = new ArrayList<String>();

    private b() {
    }

    // the service object behind the binder the platform handed over
    public static b a(IBinder binder) {
        // The binder is ignored and the one shared instance is returned, even for null. An
        // AIDL-generated asInterface returns null for a null binder and otherwise works through
        // the binder it is given.
        return store;
    }

    // whether billing of the given API version and product type is supported: 0 = yes
    public int a(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    // the ids of the products this store holds as bought
    public synchronized String[] getPurchases(String packageName, String type) {
        return purchases.toArray(new String[purchases.size()]);
    }

    // a purchase request; it is never completed here
    public synchronized int buy(String packageName, String productId, String type) {
        requested.add(productId);
        return RESULT_USER_CANCELED;
    }

    // ---- for tests ----

    public static synchronized void recordPurchase(String productId) {
        purchases.add(productId);
    }

    public static synchronized void clearPurchases() {
        purchases.clear();
        requested.clear();
    }

    public static synchronized List<String> getRequested() {
        return new ArrayList<String>(requested);
    }
}
