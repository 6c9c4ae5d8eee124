package com.mv.cloudfeedlr.feedly;

import android.util.Log;

import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.feedly.model.MarkRequest;
import com.mv.cloudfeedlr.feedly.model.ReadAction;
import com.mv.cloudfeedlr.feedly.model.ResourceType;

// thread for mark as read by ID
class MarkFeedReadByIdThread extends Thread {
    final FeedlyService feedService;
    final String newestId;
    final Feed feed;

    /**
     * newestId is the value passed to markFeedReadUpTo, or the stored syncErrorParam when sync() resends.
     * The target mapping is the same as in MarkFeedReadThread: tag_all to global.all, folders to
     * categories, and other feeds to feeds.
     */
    MarkFeedReadByIdThread(FeedlyService feedService, final Feed feed, final String newestId) {
        this.feedService = feedService;
        this.feed = feed;
        this.newestId = newestId;
    }

    @Override
    public void run() {
        boolean markReadSucess = false;
        if(feed.id.equals("tag_all")) {
            Log.d("FeedlyService", "marking all as read...");
            markReadSucess = feedService.postMarkRequest(
                    new MarkRequest(ReadAction.markAsRead, ResourceType.categories,
                            "global.all", newestId));
        } else {
            if(feed.kind == FeedType.Folder) {
                markReadSucess = feedService.postMarkRequest(
                        new MarkRequest(ReadAction.markAsRead, ResourceType.categories,
                                feed.id, newestId));
            } else {
                markReadSucess = feedService.postMarkRequest(
                        new MarkRequest(ReadAction.markAsRead, ResourceType.feeds,
                                feed.id, newestId));
            }
        }
        // newestId is stored as the sync error. sync() resends it through this thread when it does
        // not parse as a long.
        if(!markReadSucess) {
            Log.e("FeedlyService", "markFeedAsRead not sucessful");
            ArticleDatabaseHelper.getInstance(feedService.context)
                    .setFeedSyncError(feed.id, newestId, true);
        }
    }
}
