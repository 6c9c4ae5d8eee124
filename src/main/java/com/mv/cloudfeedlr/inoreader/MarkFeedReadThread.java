/*
 * Sends a mark-all-as-read for one feed on its own thread. tag_all maps to the reading list and
 * folders map to a user label. On failure the plain timestamp is stored with the feed's error
 * flag.
 */
package com.mv.cloudfeedlr.inoreader;

import android.util.Log;

import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;

class MarkFeedReadThread extends Thread {
    final InoReaderService service;
    final Feed feed;
    final long timestamp;

    MarkFeedReadThread(InoReaderService service, Feed feed, long timestamp) {
        this.service = service;
        this.feed = feed;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        boolean result;
        if (feed.id.equals("tag_all")) {
            Log.d("InoReaderService", "marking all");
            // Requests send timestamp + 15, but a failure stores the plain timestamp. A stored
            // 1000 therefore retries as 1015, not 1030.
            result = service.markAllAsRead("user/-/state/com.google/reading-list", timestamp + 15);
        } else {
            if (feed.kind == FeedType.Folder) {
                result = service.markAllAsRead("user/-/label/" + feed.id, timestamp + 15);
            } else {
                result = service.markAllAsRead(feed.id, timestamp + 15);
            }
        }
        if (!result) {
            Log.e("InoReaderService", "sync failed");
            ArticleDatabaseHelper.getInstance(service.context).setFeedSyncError(feed.id, String.valueOf(timestamp), true);
        }
    }
}
