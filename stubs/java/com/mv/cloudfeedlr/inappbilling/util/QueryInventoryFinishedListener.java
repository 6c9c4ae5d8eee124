// Stand-in for the in-app billing helper's inventory callback.
package com.mv.cloudfeedlr.inappbilling.util;

public interface QueryInventoryFinishedListener {

	void onQueryInventoryFinished(IabResult result, Inventory inventory);
}
