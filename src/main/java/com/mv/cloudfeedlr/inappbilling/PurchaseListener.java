/*
 * Handles the purchase-flow result for InappbillingActivity. Every result is sent as an analytics
 * event. A failure logs and may show a message. A successful pro purchase with a matching payload
 * is saved as pro status in Settings.
 */
package com.mv.cloudfeedlr.inappbilling;

import android.util.Log;
import android.widget.Toast;

import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.TimeUtils;
import com.mv.cloudfeedlr.cloudfeedlr;
import com.mv.cloudfeedlr.inappbilling.util.IabResult;
import com.mv.cloudfeedlr.inappbilling.util.OnIabPurchaseFinishedListener;
import com.mv.cloudfeedlr.inappbilling.util.Purchase;
import com.mv.cloudfeedlr.preferences.Settings;

class PurchaseListener implements OnIabPurchaseFinishedListener {

    final InappbillingActivity  activity;

    PurchaseListener(InappbillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

        cloudfeedlr application =  (cloudfeedlr)activity.getApplication();
        // The label is "Purchase" or "Error " plus the response code, e.g. "Error 7", and the
        // value is always 1. purchase.getSku() runs before the failure check, so a non-null
        // purchase is needed here.
        application.trackEvent("InAppBilling", purchase.getSku(), (result.isFailure() ? "Error " + result.getResponse() : "Purchase"), 1l);

        if (result.isFailure()) {
            Log.e("InappbillingActivity", "onIabPurchaseFinishedResult" + result.getMessage());

            // Show a message for the known response codes
            switch (result.getResponse()) {

                case 6:
                    Toast.makeText(activity, activity.getString(R.string.billing_unknown_error), Toast.LENGTH_LONG).show();
                    break;

                case 7:
                    Toast.makeText(activity, activity.getString(R.string.billing_item_already_owned), Toast.LENGTH_LONG).show();
                    break;

                case 4:
                    Toast.makeText(activity, activity.getString(R.string.billing_item_unavailable), Toast.LENGTH_LONG).show();
                    break;

                case 3:
                    Toast.makeText(activity, activity.getString(R.string.billing_unavailable), Toast.LENGTH_LONG).show();
                    break;

                case -1008:
                    Toast.makeText(activity, activity.getString(R.string.billing_unknown_error), Toast.LENGTH_LONG).show();
                    break;
            }
        }
        else if (purchase.getSku().equals(BillingHelper.getProSku())
                && BillingHelper.isPremiumPurchase(activity, purchase)) {

            Settings.setProStatus(activity, true, TimeUtils.currentTimeMillis());
        }

    } 
}
