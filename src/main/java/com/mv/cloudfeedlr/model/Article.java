/*
 * Holds one article's data and its read, starred and pending-sync state, and keeps that state in
 * step with the current service and the local article database. A read change goes to the service
 * only when the device is online and the value actually changed. Offline, it sets pendingSync
 * instead, and the database is written in every case.
 */
package com.mv.cloudfeedlr.model;

import android.content.Context;
import android.content.Intent;

import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class Article {
    public String id;
    public String guid;
    public String title;
    public String content;
    public String canonical;
    public String alternate;
    public String enclosureUrl;
    public String enclosureType;
    public String author;
    public long publishedDate;
    public long dateMillis;
    public List categories = new ArrayList();
    public String feedUrl;
    public String feedName;
    public String feedId;
    public boolean seen = false;
    public boolean read = false;
    public boolean starred = false;
    public boolean pendingSync = false;

    public void markRead(Context context) {
        boolean oldValue = read;
        read = true;
        // Offline, the change is queued by setting pendingSync and the service is not called.
        // Online, pendingSync keeps its prior value and is written to the database as is.
        if (!AppUtils.isNetworkAvailable(context)) {
            pendingSync = true;
        } else if (oldValue != read) {
            // Marking an article that is already read sends nothing to the service.
            AppUtils.currentService.markEntryRead(this, feedId, true, dateMillis);
        }

        ArticleDatabaseHelper mArticleDatabaseHelper = ArticleDatabaseHelper.getInstance(context);

        mArticleDatabaseHelper.setArticleState(id, read, pendingSync);
    }

    public void markUnread(Context context) {
        boolean oldValue = read;
        read = false;
        if (!AppUtils.isNetworkAvailable(context)) {
            pendingSync = true;
        } else if (oldValue != read) {
            AppUtils.currentService.markEntryRead(this, feedId, false, dateMillis);
        }

        ArticleDatabaseHelper mArticleDatabaseHelper = ArticleDatabaseHelper.getInstance(context);

        mArticleDatabaseHelper.setArticleState(id, read, pendingSync);
    }

    public void toggleStarred(Context context) {
        // Unlike the read methods, starring calls the service without checking the network first.
        starred = starred == false;
        AppUtils.currentService.markEntryStarred(this, starred);

        ArticleDatabaseHelper mArticleDatabaseHelper = ArticleDatabaseHelper.getInstance(context);

        mArticleDatabaseHelper.setStarred(id, starred);
    }

    public void share(Context context) {
        if (this != null && context != null) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
            // The guid, not a link field, is shared as the message body.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, guid);

            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_article_via)));
        }
     }

}
