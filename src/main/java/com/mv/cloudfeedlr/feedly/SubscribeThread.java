/*
 * Subscribes to one feed on a worker thread started by FeedlyService.subscribe. A missing title is
 * looked up through fetchFeedTitle, and the subscription is posted only if a non-empty title
 * results.
 */
package com.mv.cloudfeedlr.feedly;

import android.util.Log;

import com.mv.cloudfeedlr.feedly.model.SubscriptionRequest;
import com.mv.cloudfeedlr.feedly.model.Label;

import java.util.ArrayList;
import java.util.List;

class SubscribeThread extends Thread {
    final   FeedlyService feedService;
    final String title;
    final String feedId;
    final String categoryId;

    SubscribeThread(FeedlyService feedService, final String title, final String feedId,
                final String categoryId) {
        this.feedService = feedService;
        this.title = title;
        this.feedId = feedId;
        this.categoryId = categoryId;
    }

    @Override
    public void run() {
        String subscriptionTitle = title;
        // title must not be null, because isEmpty is called on it.
        if(subscriptionTitle.isEmpty())
            subscriptionTitle = feedService.fetchFeedTitle(feedId);

        List<Label> labels = new ArrayList<>();
        // A folder other than tag_all becomes one label named after the last path segment of its
        // id, so user/x/category/News gives News; null or tag_all sends no label.
        if(categoryId != null && !categoryId.equals("tag_all")) {
            String[] label = categoryId.split("/");
            labels.add(new Label(categoryId, label[(label.length - 1)]));
        }
        if(subscriptionTitle != null && !subscriptionTitle.isEmpty()) {
            Log.d("FeedlyService", "subscribtiontitle = " + subscriptionTitle);
            // feedId holds the feed URL here and gets the feed/ prefix; a failure is only logged.
            if(!feedService.postSubscription(new SubscriptionRequest("feed/" + feedId, subscriptionTitle, labels))) {
                Log.e("FeedlyService", "error subscribing to feed " + feedId);
            }
        }
    }
}
