/*
 * Sends one article's read or unread mark on a thread of its own, with tagId parsed as a long. If
 * the post fails, the article is set pendingSync in memory. Its read state is then saved with the
 * error flag true, which sync() later retries.
 */
package com.mv.cloudfeedlr.commafeed;

import android.util.Log;

import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;

class MarkEntryThread extends Thread {
	
	final CommaFeedService service;
	
	final Article entry;
	final String tagId;
	final long olderThan;
	final boolean isRead;
	
	MarkEntryThread(CommaFeedService service, final Article entry, final String id, long olderThan, final boolean isRead){
		this.service = service;
		this.entry = entry;
		this.tagId = id;
		this.olderThan = olderThan;
		this.isRead = isRead;
	}
	
	public void run() {
		if (!this.service.sendMarkEntry(new MarkRequest(entry.id, Long.parseLong(tagId), olderThan, isRead)))
		{
			Log.e("CommafeedService", "Syncerror" + " - " + entry.id);					
			// sync error
			entry.pendingSync = true;
			ArticleDatabaseHelper.getInstance(this.service.context).setArticleState(entry.id, isRead, true);
		}
	}
}
