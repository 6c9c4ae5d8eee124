package com.mv.cloudfeedlr.inappbilling;

/**
 * Listener called when the user's premium status has changed
 *
 */
public interface PremiumListener {

    /**
     * Called when the premium setting changes
     */
    public void onPremiumChanged(boolean isPremium);
}
