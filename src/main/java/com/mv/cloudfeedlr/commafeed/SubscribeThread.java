/*
 * Subscribes to a feed URL on a thread of its own. A missing title is filled in from the server,
 * and a missing folder becomes category "all".
 */
package com.mv.cloudfeedlr.commafeed;

import android.util.Log;

class SubscribeThread extends Thread {

	final CommaFeedService service;
	
	final String title; 
	final String feedUrl;
	final String categoryId;
	
	SubscribeThread(CommaFeedService service, String title, String feedUrl, String categoryId) {
		this.service = service;
		this.title = title;
		this.feedUrl = feedUrl;
		this.categoryId = categoryId;
		
	}
	public void run() {
		
		String title = this.title;
		
		// An empty title is replaced by the one the server reads from feedUrl. The title passed in
		// must not be null.
		if (title.isEmpty())
			title = CommaFeedParser.parseFeedTitle(service.fetchFeedUrl(new FeedUrlRequest(feedUrl)));
		
		String categoryId = this.categoryId;
		if (this.categoryId == null || this.categoryId.equals("tag_all"))
			categoryId = "all";
		
		// If no title could be found, no subscribe request is sent and nothing is logged.
		if (title != null && !title.isEmpty()) {
			Log.d("CommafeedService", "subscribtiontitle = " + title);		
			
			if (!service.sendSubscribe(new SubscribeRequest(title, categoryId, feedUrl)))
			{
				//subscription error
				Log.e("CommafeedService", "error subscribing to feed " + feedUrl);
			}
		}
	}
}
