package com.mv.cloudfeedlr.service;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.model.Feed;

/**
 * Tries the icon sources in order: feed.iconUrl, then feedLink + "/favicon.ico", then the Google
 * favicon service, then the bundled default icon.
 */
class FaviconDownloader extends Thread {

	final CloudServiceBase service;
	final Feed feed;

	FaviconDownloader (CloudServiceBase service, Feed feed) {
			this.service = service;
			this.feed = feed;
	}
	
	@Override
	public void run() {

		// try to download icon given in Json 
		Feed updatedFeed = new Feed();
		// A fresh Feed carrying only id, title and icon is saved, not the caller's object.
		updatedFeed.id = feed.id;
		updatedFeed.title = feed.title;
		
		// The text "null" counts as a missing URL, the same as null or empty.
		if (feed.iconUrl!=null && !feed.iconUrl.isEmpty() && !feed.iconUrl.equals("null")) { 
			updatedFeed.icon = HttpUtils.fetchBitmap(service.context, feed.iconUrl, service.getAuthHeaders());
		}
		
		// if Json icon is not available, use Host+favicon.ico
		if (updatedFeed.icon==null && feed.feedLink!=null && !feed.feedLink.isEmpty() && !feed.feedLink.equals("null")) {
			String fullIconUrl = feed.feedLink+"/favicon.ico";			 
			updatedFeed.icon = HttpUtils.fetchBitmap(service.context, fullIconUrl, null);
			
			// and as a last resort use Google Favicon service 
			if (updatedFeed.icon == null) {
				String googleIcon = "https://plus.google.com/_/favicon?domain_url="+feed.feedLink;
				updatedFeed.icon = HttpUtils.fetchBitmap(service.context, googleIcon, service.getAuthHeaders());
			}
		} 

		// if that did not work either use default icon
		if (updatedFeed.icon == null) {												
			Log.w("CloudServiceBase", "no icon found - using default icon");
			updatedFeed.icon = BitmapFactory.decodeResource(service.context.getResources(), R.drawable.default_favicon); 				
		}
				
		// save icon to db
		if (!ArticleDatabaseHelper.getInstance(service.context).saveFeed(updatedFeed)) {
		}
	}
}
