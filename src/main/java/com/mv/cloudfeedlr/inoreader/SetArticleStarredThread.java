/*
 * Sends one article's star change on its own thread. If editTag fails, the article is flagged
 * pendingSync and saved whole.
 */
package com.mv.cloudfeedlr.inoreader;

import android.util.Log;

import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;

class SetArticleStarredThread extends Thread {
	final InoReaderService service;
	final Article article;
	final boolean starred;

	SetArticleStarredThread(InoReaderService service, Article article, boolean starred) {
		this.service = service;
		this.article = article;
		this.starred = starred;
	}

	@Override
	public void run() {
		boolean result = service.editTag("user/-/state/com.google/starred", article.id, starred);

		if (!result) {
			Log.e("InoReaderService", "Syncerror - " + article.id);
			article.pendingSync = true;
			ArticleDatabaseHelper.getInstance(service.context).saveArticle(article);
		}
	}
}
