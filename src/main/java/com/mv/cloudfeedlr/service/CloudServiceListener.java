/*
 * Callbacks fired by CloudServiceBase for feed, tag-set and status-text changes.
 */
package com.mv.cloudfeedlr.service;

import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.model.Feed;

public interface CloudServiceListener {
	public void onFeedUpdated(Feed feed);
	public void onTagUpdated(Categories tags);
	public void onStatus(String status);
}
