/*
 * Finishes an inventory query. On success it works out premium status from the purchase for the
 * stored SKU, saves it with the current time, notifies listeners, and disposes the helper if
 * asked. On failure it only logs, leaving Settings, listeners and the helper untouched.
 */
package com.mv.cloudfeedlr.inappbilling;

import android.content.Context;
import android.util.Log;

import com.mv.cloudfeedlr.TimeUtils;
import com.mv.cloudfeedlr.inappbilling.util.IabException;
import com.mv.cloudfeedlr.inappbilling.util.IabHelper;
import com.mv.cloudfeedlr.inappbilling.util.IabResult;
import com.mv.cloudfeedlr.inappbilling.util.Inventory;
import com.mv.cloudfeedlr.inappbilling.util.Purchase;
import com.mv.cloudfeedlr.inappbilling.util.QueryInventoryFinishedListener;
import com.mv.cloudfeedlr.preferences.Settings;

/**
 * Query inventory finished
 *
 */
final class InventoryListener implements QueryInventoryFinishedListener {

    final String        sku;
    final Context       context;
    final boolean       disposeAfter;
    final IabHelper  billing;

    InventoryListener(String sku, Context context, boolean disposeAfter, IabHelper billing) {
        this.sku = sku;
        this.context = context;
        this.disposeAfter = disposeAfter;
        this.billing = billing;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        Log.d("InAppBillingHelper", "Query inventory finished.");

        // Is it a failure?
        if (result.isFailure()) {
            Log.e("InAppBillingHelper", "Failed to query inventory: "+
                    result);
        }
        else {
            Log.d("InAppBillingHelper", "Query inventory was successful.");

            // Do we have the premium upgrade?
            Purchase purchase = inventory.getPurchase(sku);
            // Premium needs both a purchase entry for the SKU and a payload matching
            // getEncryptionKey; a purchase with any other payload gives false.
            Settings.isPro =
                    purchase != null && BillingHelper.isPremiumPurchase(context, purchase);
            // A false result is saved too, so a query that finds no valid purchase clears an
            // earlier pro status.
            Settings.setProStatus(context, Settings.isPro, TimeUtils.currentTimeMillis());

            BillingHelper.notifyPremium(Settings.isPro);

            Log.d("InAppBillingHelper", "User is " + (Settings.isPro == true ? "PREMIUM" : "NOT PREMIUM"));

            // Make sure we tidy up the billing service if required
            if (disposeAfter) {
                try {
                    billing.dispose();
                } catch (IabException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
