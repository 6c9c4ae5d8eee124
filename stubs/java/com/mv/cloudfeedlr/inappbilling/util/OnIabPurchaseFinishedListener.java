// Stand-in for the in-app billing helper's purchase callback.
package com.mv.cloudfeedlr.inappbilling.util;

public interface OnIabPurchaseFinishedListener {

	void onIabPurchaseFinished(IabResult result, Purchase purchase);
}
