package com.mv.cloudfeedlr.feedly;

import android.util.Log;

import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;

class ArticleStarSyncThread extends Thread {

    /**
     * markAsRead holds the new starred state, not a read flag.
     */
    final boolean markAsRead;
    final Article article;
    final FeedlyService feedService;

    ArticleStarSyncThread(FeedlyService feedService, final boolean newStarredState, final Article article) {
        this.feedService = feedService;
        this.markAsRead = newStarredState;
        this.article = article;
    }

    @Override
    public void run() {
        if(markAsRead) {
            if(!feedService.setStarred(article.id)) {
                Log.e("FeedlyService", "Syncerror - " + article.id);
                article.pendingSync = true;
                ArticleDatabaseHelper.getInstance(feedService.context).saveArticle(article);
            }
        } else {
            // Removing a star records no sync error when it fails.
            feedService.removeTag("user/" + feedService.userEmail + "/tag/global.saved", article.id);
        }
    }

}
