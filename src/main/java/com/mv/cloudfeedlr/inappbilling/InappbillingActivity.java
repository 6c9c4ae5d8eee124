/*
 * Purchase screen. onCreate builds its own IabHelper, registers the activity for premium changes
 * and starts setup; ActivitySetupListener then re-syncs the status, and onPremiumChanged enables
 * or disables the purchase button. A purchase click launches the flow with the encryption key as
 * payload. The result comes back through onActivityResult to the helper and on to
 * PurchaseListener. onDestroy disposes the helper and unregisters.
 */
package com.mv.cloudfeedlr.inappbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.TrackerName;
import com.mv.cloudfeedlr.cloudfeedlr;
import com.mv.cloudfeedlr.inappbilling.util.IabException;
import com.mv.cloudfeedlr.inappbilling.util.IabHelper;
import com.mv.cloudfeedlr.inappbilling.util.OnIabPurchaseFinishedListener;

public class InappbillingActivity extends Activity implements PremiumListener {

    /**
     * Owned by this activity; startPurchase checks for null, which holds after onDestroy.
     */
    IabHelper billing;
    OnIabPurchaseFinishedListener purchaseListener = new PurchaseListener(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == BillingHelper.ACTIVITY_REQUEST) {
            // The result goes to super only when the helper declines it; results with other
            // request codes are not forwarded at all.
            if (!billing.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        cloudfeedlr application =  (cloudfeedlr)getApplication();
        application.getTracker(TrackerName.APP_TRACKER);

        // Apply selected theme
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_inappbilling);

        // Start setup. The specified listener
        // will be called once setup completes.
        billing = new IabHelper(this, BillingHelper.getPublicKey());

        // Registered before setup starts so the inventory result triggered by
        // ActivitySetupListener reaches this screen.
        BillingHelper.addListener((PremiumListener)this);

        try {
            billing.startSetup(new ActivitySetupListener(this));
        }
        catch (NullPointerException e) {

            // A setup failure is reported as billing not available, but the buttons below are
            // still wired.
            Toast.makeText(this, this.getString(R.string.billing_not_available), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        ((Button) findViewById(R.id.btnPurchase)).setOnClickListener(new PurchaseClickListener(this));
        ((Button) findViewById(R.id.btnClose)).setOnClickListener(new CloseClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release the billing helper and stop listening for premium changes
        try {
            if (billing != null) {
                billing.dispose();
            }
            // Clearing the field turns any later startPurchase into a no-op.
            billing = null;
            BillingHelper.removeListener(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Report the activity start to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Start the purchase intent
     */
    final void startPurchase() {

        if (billing != null) {

            // isPremiumPurchase later compares the returned payload against this same value, so
            // both sides must come from getEncryptionKey.
            String token = BillingHelper.getEncryptionKey(this);

            try {
                billing.launchPurchaseFlow(this, BillingHelper.getProSku(), BillingHelper.ACTIVITY_REQUEST, purchaseListener, token);
            }
            catch (IabException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPremiumChanged(boolean premium) {

        // Called through BillingHelper.notifyPremium after each inventory query; a premium user
        // cannot start the purchase again.
        if (premium == true) {
            ((Button) findViewById(R.id.btnPurchase)).setEnabled(false);
        }
        else {
            ((Button) findViewById(R.id.btnPurchase)).setEnabled(true);
        }
    }
}
