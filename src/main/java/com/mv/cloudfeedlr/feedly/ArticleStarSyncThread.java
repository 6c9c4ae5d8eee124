/*
 * Pushes one article's star change to Feedly on a worker thread started by
 * FeedlyService.markEntryStarred. Starring adds the entry to the user's global.saved tag, and
 * unstarring deletes it from that tag. Only a failed star is recorded locally for a later resend.
 */
package com.mv.cloudfeedlr.feedly;

import android.util.Log;

import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;

class ArticleStarSyncThread extends Thread {

    final boolean starred;
    final Article article;
    final FeedlyService feedService;

    ArticleStarSyncThread(FeedlyService feedService, final boolean newStarredState, final Article article) {
        this.feedService = feedService;
        this.starred = newStarredState;
        this.article = article;
    }

    @Override
    public void run() {
        if(starred) {
            if(!feedService.setStarred(article.id)) {
                Log.e("FeedlyService", "Syncerror - " + article.id);
                // Saving the article with pendingSync set records the failure, and sync()
                // re-applies the star for errored articles that are starred.
                article.pendingSync = true;
                ArticleDatabaseHelper.getInstance(feedService.context).saveArticle(article);
            }
        } else {
            feedService.removeTag("user/" + feedService.userEmail + "/tag/global.saved", article.id);
        }
    }

}
