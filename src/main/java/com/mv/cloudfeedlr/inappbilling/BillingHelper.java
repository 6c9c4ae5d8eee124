/*
 * Static entry point for in-app billing. It supplies the SKU and key strings, runs a standalone
 * setup-then-query chain through setUp, and passes premium changes on to registered listeners. A
 * purchase counts as premium only when its developer payload equals getEncryptionKey, the same
 * value given as payload when a purchase is launched.
 */
package com.mv.cloudfeedlr.inappbilling;

import android.content.Context;

import com.mv.cloudfeedlr.inappbilling.util.IabException;
import com.mv.cloudfeedlr.inappbilling.util.IabHelper;
import com.mv.cloudfeedlr.inappbilling.util.Purchase;
import com.mv.cloudfeedlr.preferences.Crypto;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Helper functions for in-app billing
 *
 */

public class BillingHelper {

    /**
     * Request code shared by launchPurchaseFlow and onActivityResult so the activity can recognise
     * the purchase result.
     */
    public final static int ACTIVITY_REQUEST = 10001;

    /**
     * Process-wide static list; a listener stays here until removeListener is called, as the
     * activity does in onDestroy.
     */
    private static List<PremiumListener> listeners = new ArrayList<PremiumListener>();

    public static String getProSku() {

        return "pro_feature";
    }

    public static String getPublicKey() {

       return "BASE64_PUBLIC_KEY_PLACEHOLDER";
    }

    /**
     * Encrypts a fixed string with a fixed password through Crypto. It returns an empty string if
     * encryption throws, and isPremiumPurchase treats that as no valid token.
     */
    public static String getEncryptionKey(Context c) {

        String token = "";
        try {
            String ENCRYPT_PASSWORD = "ENCRYPTION_PASSWORD_PLACEHOLDER";
            String START_STRING = "PAYLOAD_SEED_PLACEHOLDER";
            token = Crypto.encrypt(ENCRYPT_PASSWORD, START_STRING);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return token;
    }

    public static void addListener(PremiumListener listener) {

        // Removing first keeps each listener in the list once, so adding it twice gives no
        // duplicate calls.
        listeners.remove(listener);
        listeners.add(listener);
    }

    public static void removeListener(PremiumListener listener) {

        listeners.remove(listener);
    }

    static void notifyPremium(boolean isPremium) {

        // Listeners are called directly on the caller's thread, in registration order.
        for (PremiumListener l : listeners) {
            l.onPremiumChanged(isPremium);
        }
    }

    /**
     * Helper function to query the In-App Billing inventory
     *
     * @param context       Context
     * @param billing       Billing api
     * @param sku           Sku to look up
     * @param disposeAfter  Should the billing api be destroyed after the request
     */
    public static void queryInventory(Context context, IabHelper billing, String sku, boolean disposeAfter) {

        // If we have a billing api then query our current status
        if (billing != null) {
            try {
                billing.queryInventoryAsync(new InventoryListener(sku, context, disposeAfter, billing));
            }
            catch (IabException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set up billing and query the premium status
     *
     * @param context   Context
     */
    public static void setUp(Context context, String publicKey, String sku) {

        // Start setup. The specified listener
        // will be called once setup completes.
        IabHelper billing = new IabHelper(context, publicKey);

        try {
            billing.startSetup(new BillingSetupListener(context, billing, sku));
        }
        catch (NullPointerException e) {

            e.printStackTrace();
        }
    }

    /**
     * Check if our purchase is a valid premium purchase
     *
     * @param context
     * @param purchase
     * @return
     */
    public static boolean isPremiumPurchase(Context context, Purchase purchase) {

        String payload = purchase.getDeveloperPayload();
        String token = BillingHelper.getEncryptionKey(context);

        // If our encryption token is valid
        if (!token.isEmpty() && payload.equals(token)) {
            return true;
        }

        return false;
    }
}
