/*
 * Represents either a subscription or a folder, chosen by kind. Folders keep nested Feeds in
 * children and are keyed by folderKey; subscriptions are keyed by id. A Feed also stores its
 * loaded articles, paging state such as nextPageOffset, and CommaFeed tree fields such as
 * categoryId and expanded. markAllRead and getLatestPublished both go through the article
 * database, and markAllRead also goes through the current service.
 */
package com.mv.cloudfeedlr.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.preferences.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Feed {
    public Bitmap icon;
    public String title;
    public String description;

    public String syncErrorParam;
    public FeedType kind;
    public String id;
    public String feedUrl;
    public String continuation;
    public String feedLink;
    public String folderKey;
    public String sortId;
    public long lastRefresh = 0;
    public long articleCount;
    /**
     * Set by the parser to the number of loaded articles when more exist; stays 0 otherwise.
     */
    public int nextPageOffset = 0;

    public long unreadCount = 0;

    public List<Article> articles = new ArrayList();
    public List<String> categoryIds = new ArrayList();
    /**
     * Holds Feed objects; findById casts each element to Feed.
     */
    public List children = new ArrayList();

    public boolean syncError = false;

    //CommaFeed
    public String iconUrl;
    public String categoryId;
    public int position;
    /**
     * Stays null until the parser reads expanded for a folder.
     */
    public Boolean expanded = null;
    public long firstItem;

    /**
     * Uses the same depth-first search as Categories.findById, over this feed's children, and
     * returns null when nothing matches.
     */
    public Feed findById(String id) {
        Feed result = null;

        Iterator i = children.iterator();
        while (i.hasNext()) {
            Feed feed = (Feed) i.next();
            if (feed.id != null && feed.id.equals(id)) {
                result = feed;
            } else {
                result = feed.findById(id);
            }

            if (result != null) {
                break;
            }
        }
        return result;
    }

    public String getKey() {
        return kind == FeedType.Folder ? folderKey : id;
    }

    /**
     * Marks every loaded article read locally, then tells the service. Services that sync from the
     * latest article mark read up to the newest stored article; others mark read before the last
     * sync time. Offline, a sync error record is stored instead. The subscription list is reloaded
     * in every case.
     */
    public void markAllRead(Context context) {
        List articlesIds = new ArrayList();
        ArticleDatabaseHelper mArticleDatabaseHelper;

        for (Iterator i = articles.iterator(); i.hasNext(); ) {
            Article article = (Article) i.next();

            // Only articles not yet read are collected: with 5 loaded and 2 already read, 3 ids go
            // to the database.
            if (!article.read) {
                article.read = true;
                articlesIds.add(article.id);
              }
        }
        mArticleDatabaseHelper = ArticleDatabaseHelper.getInstance(context);

        mArticleDatabaseHelper.markArticlesRead(articlesIds);

        if (AppUtils.currentService.marksReadByArticleId()) {
            // sync from the latest article in the db
            mArticleDatabaseHelper = ArticleDatabaseHelper.getInstance(context);

            String articleId = mArticleDatabaseHelper.getLatestArticleId(id);
            // An empty id means the feed has no stored article, so neither the service nor the
            // sync-error record is touched.
            if (!articleId.isEmpty()) {
                if (!AppUtils.isNetworkAvailable(context)) {
                    mArticleDatabaseHelper.setFeedSyncError(id, articleId, true);
                } else {
                    AppUtils.currentService.markFeedReadUpTo(this, articleId);
                }
            }
        } else {
            if (!AppUtils.isNetworkAvailable(context)) {
                mArticleDatabaseHelper = ArticleDatabaseHelper.getInstance(context);
                // Offline, the last refresh time is stored as text in the same slot that the other
                // branch uses for an article id.
                mArticleDatabaseHelper.setFeedSyncError(id, this.lastRefresh + "", true);
                } else {
                    // For services that use seconds, the stored sync time is divided by 1000, so
                    // 90000 ms becomes 90.
                    AppUtils.currentService.markFeedReadBefore(this, AppUtils.currentService.usesMillisecondTimestamps() ? Settings.getLastSyncTime(context) : Settings.getLastSyncTime(context) / 1000);
            }
        }

        AppUtils.reloadSubscriptions(context);
    }

    public long getLatestPublished(Context context) {
        ArticleDatabaseHelper mArticleDatabaseHelper = ArticleDatabaseHelper.getInstance(context);
        // Builds the key by the same rule as getKey.
        String feedId = kind == FeedType.Folder ? folderKey : id;

        return mArticleDatabaseHelper.getLatestPublished(feedId);
    }

    public void share(Context context) {
        if (this != null) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
            // The feed's site link is shared as the message body.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, feedLink);

            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_article_via)));
        }

    }
}
