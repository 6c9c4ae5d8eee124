// Stand-in for the in-app billing helper: no store is reachable, so it answers unpaid. Setup
// succeeds, the inventory holds only purchases a test added with addPurchaseForTest, and a
// purchase flow ends at once with an error result (7 when the item is already owned, else 3:
// billing unavailable).
package com.mv.cloudfeedlr.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	final Context context;
	final String publicKey;

	public IabHelper(Context context, String publicKey) {
		this.context = context;
		this.publicKey = publicKey;
	}

	/** For tests only: makes the store report sku as bought, with the given developer payload. */
	public static void addPurchaseForTest(String sku, String developerPayload) {
		synchronized (owned) {
			owned.put(sku, new Purchase(sku, developerPayload));
		}
	}

	/** For tests only: forgets every purchase added with addPurchaseForTest. */
	public static void clearPurchasesForTest() {
		synchronized (owned) {
			owned.clear();
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabException {
		final Inventory inventory;
		synchronized (owned) {
			inventory = new Inventory(owned);
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) throws IabException {
		boolean isOwned;
		synchronized (owned) {
			isOwned = owned.containsKey(sku);
		}
		IabResult result = isOwned ? new IabResult(7, "Item already owned")
				: new IabResult(3, "Billing unavailable");
		listener.onIabPurchaseFinished(result, new Purchase(sku, developerPayload));
	}

	/** No store activity is ever started, so there is no result to take. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Does nothing here, while the billing helper it imitates unbinds from the billing service.
	 */
	public void dispose() throws IabException {
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
