/*
 * Sends one article's read or unread change on its own thread. If editTag fails, the article is
 * flagged pendingSync both in memory and in the database.
 */
package com.mv.cloudfeedlr.inoreader;

import android.util.Log;

import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;

class SetArticleReadThread extends Thread {
	final InoReaderService service;
	final Article article;
	final boolean read;

	SetArticleReadThread(InoReaderService service, Article article, boolean read) {
		this.service = service;
		this.article = article;
		this.read = read;
	}

	@Override
	public void run() {
		boolean result = service.editTag("user/-/state/com.google/read", article.id, read);

		if (!result) {
			Log.e("InoReaderService", "Syncerror - " + article.id);
			article.pendingSync = true;
			ArticleDatabaseHelper.getInstance(service.context).setArticleState(article.id, read, true);
		}
	}
}
