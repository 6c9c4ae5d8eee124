package com.mv.cloudfeedlr;

/**
 * A callback interface that all activities containing this fragment must
 * implement. This mechanism allows activities to be notified of item
 * selections.
 */
public interface FeedSelectionListener {
	/**
	 * Callback for when a feed has been selected.
	 */
	public void onFeedSelected(String id);

		
}
