/*
 * Purchase button handler that forwards clicks to InappbillingActivity.startPurchase, which does
 * nothing once billing is null.
 */
package com.mv.cloudfeedlr.inappbilling;

import android.view.View;

class PurchaseClickListener implements View.OnClickListener {

    final InappbillingActivity  activity;

    PurchaseClickListener(InappbillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        activity.startPurchase();
    }
}
