package com.mv.cloudfeedlr.feedly;

import android.util.Log;

import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.feedly.model.MarkRequest;
import com.mv.cloudfeedlr.feedly.model.ReadAction;
import com.mv.cloudfeedlr.feedly.model.ResourceType;

// marks an article as read and syncs it with the server
class ArticleReadSyncThread extends Thread {
    final FeedlyService feedService;
    final boolean markAsRead;
    final Article article;

    ArticleReadSyncThread(FeedlyService feedService, final boolean shouldMarkAsRead,
                          final Article article) {
        this.feedService = feedService;
        this.markAsRead = shouldMarkAsRead;
        this.article = article;
    }

    @Override
    public void run() {
        // When markAsRead is false, keepUnread is sent instead.
        ReadAction action = (markAsRead ? ReadAction.markAsRead : ReadAction.keepUnread);
        if(!(feedService.postMarkRequest(
                new MarkRequest(action,
                        ResourceType.entries, article.id)))) {
            // put entry to to sync error
            Log.e("FeedlyService", "Syncerror - " + article.id);
            // The article is flagged with a sync error, so that sync() sends its read state
            // again.
            article.pendingSync = true;
            ArticleDatabaseHelper.getInstance(
                            feedService.context).setArticleState(article.id, markAsRead, true);
        }
    }
}
