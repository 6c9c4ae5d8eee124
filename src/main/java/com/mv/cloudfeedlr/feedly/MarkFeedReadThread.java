/*
 * Sends one request to Feedly on a worker thread to mark a feed read before a timestamp. tag_all
 * maps to the global.all category, folders to categories and other feeds to feeds, each with the
 * timestamp as the cut-off. On failure the timestamp is stored as the feed's sync error parameter,
 * which sync() parses back with Long.parseLong to resend through markFeedReadBefore.
 */
package com.mv.cloudfeedlr.feedly;

import android.util.Log;

import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.feedly.model.MarkRequest;
import com.mv.cloudfeedlr.feedly.model.ReadAction;
import com.mv.cloudfeedlr.feedly.model.ResourceType;

class MarkFeedReadThread extends Thread {
    final FeedlyService feedService;
    final Feed feed;
    final long timestamp;
    MarkFeedReadThread(FeedlyService feedService, final Feed feed, final long timestamp) {
        this.feedService = feedService;
        this.feed = feed;
        this.timestamp = timestamp;
    }
    @Override
    public void run() {
        boolean markReadSucess = false;
        if(feed.id.equals("tag_all")) {
            Log.d("FeedlyService","marking all");
            markReadSucess = feedService.postMarkRequest(new MarkRequest(ReadAction.markAsRead,
                    ResourceType.categories, "global.all", timestamp));
        } else {
            if(feed.kind == FeedType.Folder) {
                markReadSucess = feedService.postMarkRequest(new MarkRequest(ReadAction.markAsRead,
                        ResourceType.categories,
                        feed.id, timestamp));
            } else {
                markReadSucess = feedService.postMarkRequest(new MarkRequest(ReadAction.markAsRead,
                        ResourceType.feeds,
                        feed.id, timestamp));
            }
        }

        if(!markReadSucess) {
            // put entry to to sync error
            Log.e("FeedlyService", "sync failed");
            // Storing the timestamp as decimal digits is what makes sync() choose
            // markFeedReadBefore over markFeedReadUpTo.
            ArticleDatabaseHelper.getInstance(feedService.context).setFeedSyncError(feed.id, String.valueOf(timestamp), true);
        }
    }
}
