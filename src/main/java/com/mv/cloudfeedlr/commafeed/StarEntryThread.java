/*
 * Sends one article's star or unstar on a thread of its own, with entry.feedId parsed as a long.
 * On failure the article is set pendingSync and saved in full, so that state is kept in the
 * database.
 */
package com.mv.cloudfeedlr.commafeed;

import android.util.Log;

import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;

class StarEntryThread extends Thread {
	
	final CommaFeedService service;
	final Article entry;
	final boolean starred; 
	
	StarEntryThread(CommaFeedService service, Article entry, boolean starred) {
		this.service = service;
		this.entry = entry; 
		this.starred = starred;
	}
	
	public void run() {
		if (!this.service.sendStar(new StarRequest(entry.id, Long.parseLong(entry.feedId), starred)))
		{
			Log.e("CommafeedService", "Syncerror" + " - " + entry.id);					
			// sync error
			entry.pendingSync = true;
			ArticleDatabaseHelper.getInstance(this.service.context).saveArticle(entry);
		}
	}
}
