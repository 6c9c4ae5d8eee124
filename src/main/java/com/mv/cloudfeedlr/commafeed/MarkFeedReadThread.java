/*
 * Marks as read everything older than a timestamp, on a thread of its own. tag_all goes to
 * category "all", folders to the category mark endpoint, and single feeds to the feed mark
 * endpoint. On any failure, olderThan is stored as text in the feed's sync-error field with the
 * error flag set. CommaFeedService.sync() parses that value back and calls markFeedReadBefore
 * again.
 */
package com.mv.cloudfeedlr.commafeed;

import android.util.Log;

import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;

class MarkFeedReadThread extends Thread {
	
	final CommaFeedService service;
	final Feed feed;
	final long olderThan;
	
	MarkFeedReadThread(CommaFeedService service, Feed feed, long olderThan){
		this.service = service;
		this.feed = feed;
		this.olderThan = olderThan;
	}
	
	public void run() {
		// tag_all is checked before kind, so it always maps to category "all" whatever its kind.
		if (feed.id.equals("tag_all"))
		{
			if (!this.service.sendMarkCategory(new MarkRequest("all", olderThan, true)))
			{
				Log.e("CommafeedService", "markFeedAsRead not sucessful");
				ArticleDatabaseHelper.getInstance(this.service.context).setFeedSyncError(feed.id, String.valueOf(olderThan), true);		
			}
		}
		else if (feed.kind == FeedType.Folder) {
			if (!this.service.sendMarkCategory(new MarkRequest(feed.id, olderThan, true)))
			{
				Log.e("CommafeedService", "markFeedAsRead not sucessful");
				ArticleDatabaseHelper.getInstance(this.service.context).setFeedSyncError(feed.id, String.valueOf(olderThan), true);	
			}
		}
		else {
			if (!this.service.sendMarkFeed(new MarkRequest(feed.id, olderThan, true)))
			{
				Log.e("CommafeedService", "markFeedAsRead not sucessful");
				ArticleDatabaseHelper.getInstance(this.service.context).setFeedSyncError(feed.id, String.valueOf(olderThan), true);	
			}
		}
	}
}
