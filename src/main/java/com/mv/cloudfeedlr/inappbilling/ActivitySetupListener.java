/*
 * Handles the end of the billing setup that InappbillingActivity starts. On failure it logs and
 * shows the result message. On success it re-queries inventory with the activity's own helper and
 * disposeAfter false, leaving disposal to the activity's onDestroy.
 */
package com.mv.cloudfeedlr.inappbilling;

import android.util.Log;
import android.widget.Toast;

import com.mv.cloudfeedlr.inappbilling.util.IabResult;
import com.mv.cloudfeedlr.inappbilling.util.OnIabSetupFinishedListener;

/**
 * Billing setup has finished initiated from within the activity
 *
 */
class ActivitySetupListener implements OnIabSetupFinishedListener {

    final InappbillingActivity activity;

    ActivitySetupListener(InappbillingActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {

        // Is setup successful?
        if (!result.isSuccess()) {
            Log.d("InappbillingActivity", "In-app Billing setup failed: " + result);
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
        }
        else {

            // Re-sync the pro status
            BillingHelper.queryInventory(activity, activity.billing, BillingHelper.getProSku(), false);
        }
    }
}
