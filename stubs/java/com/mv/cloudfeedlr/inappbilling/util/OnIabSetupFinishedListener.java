// Stand-in for the in-app billing helper's setup callback.
package com.mv.cloudfeedlr.inappbilling.util;

public interface OnIabSetupFinishedListener {

	void onIabSetupFinished(IabResult result);
}
