/*
 * Close button handler; it finishes the owning InappbillingActivity, whose onDestroy then releases
 * billing.
 */
package com.mv.cloudfeedlr.inappbilling;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    final InappbillingActivity  activity;

    CloseClickListener(InappbillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        activity.finish();
    }
}
