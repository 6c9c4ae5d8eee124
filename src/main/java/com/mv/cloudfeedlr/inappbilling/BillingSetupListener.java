/*
 * Completes the standalone setup started by BillingHelper.setUp. Failure is only logged. On
 * success it queries inventory for the stored SKU with disposeAfter true, so the helper is
 * released once that query succeeds.
 */
package com.mv.cloudfeedlr.inappbilling;

import android.content.Context;
import android.util.Log;

import com.mv.cloudfeedlr.inappbilling.util.IabHelper;
import com.mv.cloudfeedlr.inappbilling.util.IabResult;
import com.mv.cloudfeedlr.inappbilling.util.OnIabSetupFinishedListener;

/**
 * Billing setup has finished
 *
 */
final class BillingSetupListener implements OnIabSetupFinishedListener {

    final Context       context;
    final IabHelper  billing;
    final String        sku;

    BillingSetupListener(Context context, IabHelper billing, String sku) {

        this.context = context;
        this.billing = billing;
        this.sku = sku;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {

        // Is setup successful?
        if (!result.isSuccess()) {
            Log.d("InAppBillingHelper", "In-app Billing setup failed: " +
                    result);
        }
        else {
            Log.d("InAppBillingHelper", "In-app Billing is set up OK");
            BillingHelper.queryInventory(context, billing, sku, true);
        }
    }
}
