package com.mv.cloudfeedlr.feedly;

import android.util.Log;

class UnsubscribeThread extends Thread {
    final String feedId;
    final FeedlyService feedService;
    UnsubscribeThread(FeedlyService feedService, final String feedId) {
        this.feedService = feedService;
        this.feedId = feedId;
    }

    @Override
    public void run() {
        // Started from removeSubscription with a tag id. A failure is only logged, and nothing is queued
        // for retry.
        if(!feedService.unsubscribe(feedId)) {
            Log.e("FeedlyService","error unsubscribing from " + feedId);
        }
    }
}
