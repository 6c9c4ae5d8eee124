/*
 * Keeps feed articles and their feeds and folders in a local SQLite store with two tables:
 * articles, keyed by AID, and feeds, keyed by FID. A single shared helper is created by
 * getInstance, and almost every method, static ones included, reaches the database through that
 * shared instance, so getInstance must run before any of them. Model objects go in through
 * articleToValues and feedToValues and come back through cursorToArticle and cursorToFeed, with
 * list fields stored as ';'-joined text. loadFeedTree and getFeed rebuild the folder tree from the
 * folder column and add the in-memory pseudo-feeds "tag_all" and "tag_starred". Each database
 * operation wraps its statements in a transaction and logs any SQLException instead of throwing
 * it.
 */
package com.mv.cloudfeedlr.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;
import com.mv.cloudfeedlr.preferences.Settings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * As a SQLiteOpenHelper subclass, the framework calls onCreate the first time the file is opened,
 * and onUpgrade when an existing file carries a lower version than DATABASE_VERSION.
 */
public class ArticleDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Set once by getInstance. Instance methods open the database through this field rather than
     * through this, and the static countArticles uses it too, so it must be non-null before any
     * query runs.
     */
    private static ArticleDatabaseHelper instance;
    private static final String DATABASE_NAME = "article.db";

    /**
     * Raising this number makes SQLiteOpenHelper pass the file's stored version to onUpgrade as
     * oldVersion.
     */
    private static final int DATABASE_VERSION = 6;
    /**
     * seen, read, starred and Syncerror hold 0 or 1. Queries compare them both with numbers and
     * with the strings '0' and '1', which SQLite's integer column affinity treats alike. Syncerror
     * carries Article.pendingSync, and published and updated hold the long values written by
     * articleToValues.
     */
    private static final String ARTICLES_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS articles ("
            + " AID TEXT PRIMARY KEY NOT NULL,"
            + " FeedID TEXT NOT NULL," + " title TEXT NOT NULL,"
            + " categories TEXT," + " canonical TEXT," + " alternate TEXT,"
            + " content TEXT NOT NULL," + " author TEXT NOT NULL,"
            + " origin TEXT," + " sitetitle TEXT NOT NULL,"
            + " siteurl TEXT NOT NULL," + " published INTEGER NOT NULL,"
            + " updated INTEGER," + " seen INTEGER DEFAULT 0,"
            + " read INTEGER DEFAULT 0," + " starred INTEGER DEFAULT 0,"
            + " Syncerror INTEGER DEFAULT 0, "
            + " enclosureURL TEXT,"
            + " enclosureType TEXT"
            + " )";
    /**
     * folder holds the parent id: '' at the top level, since loadFeedTree starts from "", and
     * possibly several ';'-joined ids. type holds a FeedType name as text, image holds PNG bytes
     * from bitmapToBytes, and firstitem holds a long.
     */
    private static final String FEEDS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS feeds ("
            + " FID TEXT PRIMARY KEY NOT NULL,"
            + " title TEXT NOT NULL,"
            + " folder TEXT DEFAULT '',"
            + " description TEXT,"
            + " categories TEXT,"
            + " htmlUrl TEXT,"
            + " type TEXT,"
            + " updated INTEGER DEFAULT 0,"
            + " unread INTEGER DEFAULT 0,"
            + " image BLOB,"
            + " firstitem BIGINT DEFAULT 0,"
            + " expanded INTEGER DEFAULT 0,"
            + " Syncerror INTEGER DEFAULT 0,"
            + " SyncerrorParam TEXT"
            + " )";
    /**
     * Used to load the string resource and the platform drawables for the pseudo-feeds.
     */
    private Context context;

    /**
     * The file is not opened here. Opening waits for the first getReadableDatabase or
     * getWritableDatabase call, which is where onCreate or onUpgrade run.
     */
    public ArticleDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    // Quotes a value as an SQL string literal; null becomes 'null' as with plain concatenation.
    private static String quote(String value) {
        // sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so it's
        // becomes 'it''s'. That keeps each id a single literal in the where clauses built below.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns null for a null blob. BitmapFactory also returns null when the bytes cannot be
     * decoded.
     */
    private static Bitmap toBitmap(byte[] blob) {
        if (blob != null)
            return BitmapFactory.decodeByteArray(blob, 0, blob.length);
        else
            return null;
    }

    /**
     * Being synchronized stops two threads from each creating a helper. The first caller's context
     * is kept, and the context passed on later calls is ignored.
     */
    public static synchronized ArticleDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            Log.d("DatabaseUtils", "getSQLiteHelper created a new instance");
            instance = new ArticleDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Reads the row at the cursor's current position without moving the cursor, so the caller
     * positions it first. A null cursor gives an empty Feed, never null. Besides reading columns,
     * it runs two countArticles queries per feed, which need the shared instance.
     */
    public static Feed cursorToFeed(Cursor cursor) {
        Feed feed = new Feed();
        if (cursor != null) {
            feed.id = cursor.getString(cursor.getColumnIndex("FID"));
            feed.title = cursor.getString(cursor.getColumnIndex("title"));
            feed.description = cursor.getString(cursor.getColumnIndex("description"));
            feed.feedLink = cursor.getString(cursor.getColumnIndex("htmlUrl"));
            feed.categoryId = cursor.getString(cursor.getColumnIndex("folder"));
            String ftype = cursor.getString(cursor.getColumnIndex("type"));
            // A type matching neither enum name leaves feed.kind unset.
            if (ftype != null) {
                if (ftype.equals(FeedType.Folder.toString()))
                    feed.kind = FeedType.Folder;
                else if (ftype.equals(FeedType.Subscription.toString()))
                    feed.kind = FeedType.Subscription;
            }
            // String.split drops trailing empty strings, so the 'a;b;' that feedToValues writes
            // reads back as [a, b].
            String categories = cursor.getString(cursor.getColumnIndex("categories"));
            if (categories != null) {
                String[] values = categories.split(";");
                feed.categoryIds = new ArrayList<String>();
                for (String s : values)
                    feed.categoryIds.add(s);
            }
            feed.lastRefresh = cursor.getLong(cursor.getColumnIndex("updated"));
            feed.expanded = cursor.getInt(cursor.getColumnIndex("expanded")) == 1;

            // Both counts are taken live from the articles table by FeedID. The unread column that
            // feedToValues writes is not read back.
            feed.articleCount = ArticleDatabaseHelper.countArticles(feed.id, false);
            feed.unreadCount = ArticleDatabaseHelper.countArticles(feed.id, true);

            feed.firstItem = cursor.getLong(cursor.getColumnIndex("firstitem"));

            feed.syncError = cursor.getInt(cursor.getColumnIndex("Syncerror")) == 1;
            feed.syncErrorParam = cursor.getString(cursor.getColumnIndex("SyncerrorParam"));

            // Only subscriptions get their icon blob decoded. Folders, and rows whose type matched
            // no FeedType, keep a null icon.
            if (feed.kind == FeedType.Subscription) {
                feed.icon = toBitmap(cursor.getBlob(cursor.getColumnIndex("image")));
            }
        }
        return feed;
    }

    /**
     * Inserts one article in its own transaction. Only a negative row id from insert turns the
     * result false, as happens when the AID already exists and the primary key rejects the row.
     */
    private boolean insertArticle(ContentValues values) {
        boolean rval = true;
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            long result = db.insert("articles", null, values);
            if (result < 0) rval = false;
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
        return rval;
    }

    /**
     * Returns false when no row has this AID. saveArticle takes that as the signal to insert
     * instead.
     */
    private boolean updateArticle(ContentValues values, String articleId) {
        boolean rval = true;
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            long result = db.update("articles", values, "AID = " + quote(articleId), null);
            if (result <= 0) rval = false;
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
        return rval;
    }

    /**
     * PNG is lossless, so compress ignores the quality value 0. The bytes round-trip through
     * toBitmap in cursorToFeed.
     */
    private static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    /**
     * Counts by fetching every matching row and taking the cursor's row count. With a null feedID,
     * or 'tag_all' without onlyUnread, the where clause is null and every article is counted. On
     * SQLException the count stays 0.
     */
    public static long countArticles(String feedID, boolean onlyUnread) {
        long articlesCount = 0;
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        try {
            Cursor c = db.query("articles", null, ArticleDatabaseHelper.buildArticleWhere(feedID, onlyUnread), null, null, null, null);
            db.setTransactionSuccessful();
            c.moveToFirst();
            articlesCount = c.getCount();
            c.close();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
        return articlesCount;
    }

    /**
     * Categories are joined with a trailing ';', so [a, b] is stored as 'a;b;'. A null or empty
     * list, like an empty enclosure type or URL, leaves the key out of values. An update then
     * keeps the stored column, and an insert stores NULL.
     */
    private ContentValues articleToValues(Article article) {
        ContentValues values = new ContentValues();
        values.put("AID", article.id);
        values.put("FeedID", article.feedId);
        values.put("title", article.title);
        if (article.categories != null && article.categories.size() > 0) {
            String s = "";
            for (String cat : (List<String>) article.categories)
                s += cat + ";";
            values.put("categories", s);
        }
        values.put("canonical", article.canonical);
        values.put("alternate", article.alternate);
        values.put("content", article.content);
        values.put("author", article.author);
        values.put("origin", article.guid);
        values.put("sitetitle", article.feedName);
        values.put("siteurl", article.feedUrl);
        values.put("published", article.publishedDate);
        values.put("updated", article.dateMillis);
        values.put("seen", article.seen);
        values.put("read", article.read);
        values.put("starred", article.starred);
        // pendingSync lives in the Syncerror column, and cursorToArticle maps it back.
        values.put("Syncerror", article.pendingSync);
        if (article.enclosureType != null && !article.enclosureType.isEmpty()) {
            values.put("enclosureType", article.enclosureType);
        }
        if (article.enclosureUrl != null && !article.enclosureUrl.isEmpty()) {
            values.put("enclosureURL", article.enclosureUrl);
        }
        return values;
    }

    /**
     * Walks forward with moveToNext, so a freshly queried cursor is read from its first row. The
     * cursor is closed here, so the caller must not reuse it. The null cursor that the query
     * methods return on error gives an empty list.
     */
    public static List cursorToArticles(Cursor cursor) {
        List articleList = new ArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Article article = cursorToArticle(cursor);
                if (article != null)
                    articleList.add(article);
            }
            cursor.close();
        }
        return articleList;
    }

    /**
     * Null fields, and a lastRefresh of 0, are left out so that updateFeed keeps the stored
     * columns; unread and firstitem are always written. On insert, a null title leaves the NOT
     * NULL title column unset, so the insert fails and returns -1. expanded is compared with null,
     * so a null value leaves that column unchanged.
     */
    private synchronized ContentValues feedToValues(Feed feed) {
        ContentValues values = new ContentValues();
        if (feed.title != null)
            values.put("title", feed.title);
        values.put("FID", feed.id);
        if (feed.description != null)
            values.put("description", feed.description);
        if (feed.feedLink != null)
            values.put("htmlUrl", feed.feedLink);
        if (feed.categoryId != null)
            values.put("folder", feed.categoryId);
        if (feed.kind != null)
            values.put("type", feed.kind.toString());
        if (feed.lastRefresh != 0)
            values.put("updated", feed.lastRefresh);
        values.put("unread", feed.unreadCount);
        if (feed.expanded != null)
            values.put("expanded", feed.expanded);
        if (feed.categoryIds != null && feed.categoryIds.size() > 0) {
            String s = "";
            for (String cat : feed.categoryIds)
                s += cat + ";";
            values.put("categories", s);
        }
        values.put("firstitem", feed.firstItem);
        if (feed.icon != null)
            values.put("image", bitmapToBytes(feed.icon));
        return values;
    }

    /**
     * Reads the current row only. Because it always returns a new Article, the null check in
     * cursorToArticles never drops an item.
     */
    public static Article cursorToArticle(Cursor cursor) {
        Article article = new Article();
        if (cursor != null) {
            article.id = cursor.getString(cursor.getColumnIndex("AID"));
            article.title = cursor.getString(cursor.getColumnIndex("title"));
            String categories = cursor.getString(cursor.getColumnIndex("categories"));
            if (categories != null) {
                String[] values = categories.split(";");
                article.categories = new ArrayList<String>();
                for (String s : values) {
                    article.categories.add(s);
                }
            }
            article.canonical = cursor.getString(cursor.getColumnIndex("canonical"));
            article.alternate = cursor.getString(cursor.getColumnIndex("alternate"));
            article.content = cursor.getString(cursor.getColumnIndex("content"));
            article.author = cursor.getString(cursor.getColumnIndex("author"));
            article.guid = cursor.getString(cursor.getColumnIndex("origin"));
            article.feedName = cursor.getString(cursor.getColumnIndex("sitetitle"));
            article.feedUrl = cursor.getString(cursor.getColumnIndex("siteurl"));
            article.publishedDate = cursor.getLong(cursor.getColumnIndex("published"));
            article.dateMillis = cursor.getLong(cursor.getColumnIndex("updated"));
            article.feedId = cursor.getString(cursor.getColumnIndex("FeedID"));
            // A flag is true only when the stored value is exactly 1.
            article.seen = cursor.getInt(cursor.getColumnIndex("seen")) == 1;
            article.read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
            article.starred = cursor.getInt(cursor.getColumnIndex("starred")) == 1;
            article.pendingSync = cursor.getInt(cursor.getColumnIndex("Syncerror")) == 1;
            article.enclosureUrl = cursor.getString(cursor.getColumnIndex("enclosureURL"));
            article.enclosureType = cursor.getString(cursor.getColumnIndex("enclosureType"));
        }
        return article;
    }

    /**
     * Pseudo-feed over all articles. Its article list honours Settings.syncOnlyUnread.
     */
    private Feed allArticlesFeed(boolean withArticles) {
        Feed feed = new Feed();
        feed.id = "tag_all";
        feed.title = context.getString(R.string.allArticles);
        feed.icon = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_today);
        // With 'tag_all', countArticles counts every article, or every unread one. lastRefresh
        // comes from a feeds row whose FID is 'tag_all' and is 0 when no such row exists.
        feed.articleCount = countArticles("tag_all", false);
        feed.unreadCount = countArticles("tag_all", true);
        feed.lastRefresh = getFeedUpdated("tag_all");
        if (withArticles)
            feed.articles = cursorToArticles(queryArticles("tag_all", Settings.syncOnlyUnread));
        return feed;
    }

    /**
     * Built in memory like allArticlesFeed, but it has no lastRefresh and its title is fixed text
     * rather than a resource. Its article list ignores Settings.syncOnlyUnread and holds every
     * starred article, read or not, newest first.
     */
    private Feed starredFeed(boolean withArticles) {
        Feed StarredArticles = new Feed();
        StarredArticles.title = "Starred Articles";
        StarredArticles.id = "tag_starred";
        StarredArticles.icon = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.star_off);
        StarredArticles.articleCount = countArticles("tag_starred", false);
        // For 'tag_starred', buildArticleWhere returns starred = '1' whatever onlyUnread is, so
        // unreadCount here always equals articleCount.
        StarredArticles.unreadCount = countArticles("tag_starred", true);
        if (withArticles)
            StarredArticles.articles = cursorToArticles(queryArticles("tag_starred", false));
        return StarredArticles;
    }

    /**
     * Saves the feed's articles, then for a folder each child through saveFeed, and only then
     * inserts the feed's own row. Each step uses its own transaction. A failed step turns the
     * result false, but the later steps still run.
     */
    private synchronized boolean insertFeed(Feed feed) {
        boolean rval = true;
        if (feed.articles != null && !saveArticles(feed.articles))
            rval = false;
        if (feed.kind == FeedType.Folder && feed.children != null) {
            for (Feed subfeed : (List<Feed>) feed.children)
                if (!saveFeed(subfeed))
                    rval = false;
        }
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            long result = db.insert("feeds", null, feedToValues(feed));
            if (result < 0) rval = false;
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
        return rval;
    }

    /**
     * Follows the same order as insertFeed. When the row update matches nothing, saveFeed calls
     * insertFeed, which saves the articles and children a second time; the update-or-insert logic
     * in saveArticles and saveFeed takes the repeat. Returns false when no row has this FID.
     */
    private synchronized boolean updateFeed(Feed feed) {
        boolean rval = true;
        if (feed.articles != null && !saveArticles(feed.articles))
            rval = false;
        if (feed.kind == FeedType.Folder && feed.children != null) {
            for (Feed subfeed : (List<Feed>) feed.children)
                if (!saveFeed(subfeed))
                    rval = false;
        }

        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            long result = db.update("feeds", feedToValues(feed), "FID = " + quote(feed.id), null);
            if (result <= 0) rval = false;
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
        return rval;
    }

    /**
     * Builds folder subtrees depth-first. Each folder row whose parent is folderID becomes a Feed,
     * and its sub-folders are loaded by recursion and attached as children only when there is at
     * least one. Subscriptions are not attached here; loadFeedTree adds them afterwards.
     */
    private List loadFolderFeeds(String folderID, boolean onlyUnread) {
        List res = new ArrayList();
        Feed feed;
        Cursor cursor = queryFolders(folderID, onlyUnread);
        while (cursor.moveToNext()) {
            feed = ArticleDatabaseHelper.cursorToFeed(cursor);
            if (feed != null) res.add(feed);
            // A folder whose own id equals folderID is not descended into, which stops the
            // recursion from looping on a row that names itself as parent.
            if (feed.kind == FeedType.Folder && !feed.id.equals(folderID)) {
                List list = loadFolderFeeds(feed.id, onlyUnread);
                if (list != null && list.size() > 0)
                    feed.children = list;
            }
        }
        cursor.close();
        return res;
    }

    /**
     * Maps a feed id to a where clause for the articles table, or to null for no filter. 'tag_all'
     * gives null, or read='0' when onlyUnread. 'tag_starred' gives starred = '1' either way. A
     * plain id x gives FeedID= 'x', with AND read='0' added when onlyUnread. A null feedID gives
     * null.
     */
    private static String buildArticleWhere(String feedID, boolean onlyUnread) {
        String where = null;
        if (feedID != null) {
            if (feedID.equals("tag_all")) {
                if (onlyUnread) where = "read='0' ";
            } else if (feedID.equals("tag_starred"))
                where = "starred = '1'";
            else if (feedID.contains(";")) {
                // Trace for 'a;b': each id appends " OR FeedID= 'a'" and then " OR FeedID= 'b'".
                // Without onlyUnread, the first 'OR ' is dropped, giving FeedID= 'a' OR FeedID=
                // 'b'. With onlyUnread, it becomes 'AND (' and a closing bracket is appended,
                // giving read='0' AND (FeedID= 'a' OR FeedID= 'b').
                String[] array = feedID.split(";");
                where = (onlyUnread ? "read='0' " : "");
                for (String s : array)
                    where += " OR FeedID= " + quote(s);
                where = (onlyUnread ? where.replaceFirst("OR ", "AND (") + ")" : where.replaceFirst("OR ", ""));
            } else {
                where = (onlyUnread ? "FeedID= " + quote(feedID) + " AND read='0' " : "FeedID= " + quote(feedID));
            }
        }
        return where;
    }

    /**
     * Returns folder rows whose folder column equals parentID exactly. The caller owns the cursor
     * and must close it; null comes back on SQLException.
     */
    public synchronized Cursor queryFolders(String parentID, boolean onlyUnread) {
        Cursor cursor = null;
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        try {
            // With onlyUnread, a folder is kept only when at least one subscription whose folder
            // column equals the folder's FID exactly has an unread article. Sub-folders are not
            // looked into. Only the plain branch adds the rowid _id column.
            if (onlyUnread)
                cursor = db.rawQuery("select * from feeds as ftable where type ='" + FeedType.Folder.toString() + "' AND folder=" + quote(parentID) + " AND ((select Count(*) from feeds where folder=ftable.FID AND type='" + FeedType.Subscription.toString() + "' AND ((select Count(*) from articles where read=0 AND FeedID=feeds.FID)>0))>0)", null);
            else
                cursor = db.query("feeds", new String[]{"rowid _id", "*"}, "type='" + FeedType.Folder.toString() + "' AND folder=" + quote(parentID), null, null, null, null);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
            return null;
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    /**
     * Builds the tree in order: the two pseudo-feeds, then the top-level folders (folder = '')
     * with their sub-folders, then each subscription. Nested transactions opened by the helpers
     * join the transaction opened here. On SQLException the partly built tree is returned.
     */
    public synchronized Categories loadFeedTree(boolean onlyUnread) {
        Categories cats = new Categories();
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        try {
            cats.roots.add(allArticlesFeed(false));
            cats.roots.add(starredFeed(false));
            List folders = loadFolderFeeds("", onlyUnread);
            if (folders != null) cats.roots.addAll(folders);
            Feed feed;
            boolean added;
            Cursor cursor = queryFeeds(onlyUnread);
            while (cursor.moveToNext()) {
                feed = ArticleDatabaseHelper.cursorToFeed(cursor);
                added = false;
                // A subscription can belong to several folders through its ';'-joined folder
                // value. The literal text 'null' is treated the same as having no folder.
                if (feed.categoryId != null && !feed.categoryId.isEmpty() && !feed.categoryId.equals("null")) {
                    String[] feedCategories = feed.categoryId.split(";");
                    Feed item = null;
                    for (String curCat : feedCategories) {
                        item = cats.findById(curCat);
                        if (item != null) {
                            // The subscription goes under every node that findById returns for one
                            // of its folder ids. Its counts are added to that direct parent only,
                            // not to any higher folder.
                            item.children.add(feed);
                            item.articleCount += feed.articleCount;
                            item.unreadCount += feed.unreadCount;
                            added = true;
                        }
                    }
                }
                // Subscriptions with no folder, or whose folders are not in the tree, become
                // roots.
                if (!added) cats.roots.add(feed);
            }
            cursor.close();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
        return cats;
    }

    /**
     * Returns the AID of the newest published article of a feed, of all articles for 'tag_all', or
     * of starred articles for 'tag_starred'. Returns an empty string when nothing matches or on
     * SQLException. Unlike getLatestPublished, a ';'-joined id is not split and is matched as a
     * single FeedID.
     */
    public synchronized String getLatestArticleId(String feedID) {
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        String where = null;
        try {
            where = (!feedID.equals("tag_all") ? "FeedID = " + quote(feedID) : where);
            where = (feedID.equals("tag_starred") ? "starred = 1" : where);
            // Ordering by published DESC with limit '1' returns only the newest row.
            Cursor c = db.query("articles", new String[]{"rowid _id", "AID"}, where, null, null, null, "published DESC", "1");
            db.setTransactionSuccessful();
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                String aid = c.getString(c.getColumnIndex("AID"));
                c.close();
                return aid;
            }
            if (c != null) c.close();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
        return "";
    }

    /**
     * Empties both tables in one transaction, so the articles and the feeds are cleared together
     * or not at all. The tables themselves are kept.
     */
    public synchronized void clearAll() {
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("articles", null, null);
            db.delete("feeds", null, null);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes non-starred articles published before a cutoff, with separate cutoffs for read and
     * unread articles. A cutoff of 0 or less skips that kind. The cutoffs must use the same unit
     * as Article.publishedDate, and both deletes share one transaction.
     */
    public synchronized void removeOldArticles(long olderThanRead, long olderThanUnread) {
        Log.d("DatabaseUtils", "remove unread items earlyer than: " + olderThanUnread);
        Log.d("DatabaseUtils", "remove read items earlyer than: " + olderThanRead);
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            if (olderThanRead > 0) {
                db.execSQL("DELETE FROM articles WHERE starred='0' AND read='1' AND published<'" + olderThanRead + "'");
            }
            if (olderThanUnread > 0) {
                db.execSQL("DELETE FROM articles WHERE starred='0' AND read='0' AND published<'" + olderThanUnread + "'");
            }
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the feed's articles and its own row in one transaction. Child feeds of a folder, and
     * the articles under them, stay in place.
     */
    public synchronized void deleteFeed(Feed feed) {
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM articles WHERE FeedID=" + quote(feed.id));
            db.execSQL("DELETE FROM feeds WHERE FID=" + quote(feed.id));
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks a feed's articles published before when as read and clears their Syncerror. The last
     * condition limits the update to rows that are unread or still flagged.
     */
    public synchronized void markReadBefore(String feedID, long when) {
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("read", true);
            values.put("Syncerror", false);
            db.update("articles", values, "FeedID=" + quote(feedID) + " AND published<" + when + " AND (read='0' OR Syncerror='1')", null);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets or clears a feed's error flag and stores errorParam with it. An FID with no row updates
     * nothing and raises no error.
     */
    public synchronized void setFeedSyncError(String feedId, String errorParam, boolean error) {
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("Syncerror", error);
            values.put("SyncerrorParam", errorParam);
            db.update("feeds", values, "FID=" + quote(feedId), null);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Overwrites read and Syncerror of one article without a condition, unlike markArticlesRead
     * and markReadBefore, which only touch rows that would change.
     */
    public synchronized void setArticleState(String articleID, boolean isRead, boolean syncError) {
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("read", isRead);
            values.put("Syncerror", syncError);
            db.update("articles", values, "AID=" + quote(articleID), null);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Tries an update first and inserts only when no row matched, so an existing article keeps its
     * row and any columns that articleToValues leaves out. The two steps run in separate
     * transactions.
     */
    public synchronized boolean saveArticle(Article article) {
        ContentValues values = articleToValues(article);
        if (!updateArticle(values, article.id))
            return insertArticle(values);
        return true;
    }

    /**
     * Saves a batch in one transaction. Each article is first tried as an insert, and when
     * insertOrThrow throws, for example on an AID that already exists, it is updated instead. A
     * row that can be neither inserted nor updated makes the result false, but the batch
     * continues.
     */
    public synchronized boolean saveArticles(List articles) {
        boolean rval = true;
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Article article : (List<Article>) articles) {
                ContentValues values = articleToValues(article);
                try {
                    if (db.insertOrThrow("articles", null, values) < 0)
                        rval = false;
                } catch (SQLException e) {
                    // An SQLException thrown by this update escapes to the outer catch, ends the
                    // loop, and leaves the transaction unmarked, so endTransaction rolls back the
                    // whole batch.
                    if (db.update("articles", values, "AID = " + quote(article.id), null) <= 0)
                        rval = false;
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
        return rval;
    }

    /**
     * Returns the newest published value among matching articles, or 0 when none match or on
     * SQLException. feedID must not be null.
     */
    public synchronized long getLatestPublished(String feedID) {
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        String where = null;
        try {
            // A folderKey such as 'a;b' becomes FeedID= 'a' OR FeedID= 'b', built the same way as
            // in buildArticleWhere. 'tag_all' then drops the filter, and 'tag_starred' replaces it
            // with starred = 1, in that order.
            if (feedID.contains(";")) {
                String[] array = feedID.split(";");
                where = "";
                for (String s : array)
                    where += " OR FeedID= " + quote(s);
                where = where.replaceFirst("OR ", "");
            } else where = "FeedID = " + quote(feedID);
            where = (!feedID.equals("tag_all") ? where : null);
            where = (feedID.equals("tag_starred") ? "starred = 1" : where);
            Cursor c = db.query("articles", new String[]{"rowid _id", "published"}, where, null, null, null, "published DESC", "1");
            db.setTransactionSuccessful();
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                long published = c.getLong(c.getColumnIndex("published"));
                c.close();
                return published;
            }
            if (c != null) c.close();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
        return 0;
    }

    /**
     * Returns articles still flagged Syncerror, newest first, with a rowid _id column. The caller
     * closes the cursor; null comes back on SQLException.
     */
    public synchronized Cursor queryErrorArticles() {
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query("articles", new String[]{"rowid _id", "*"}, "Syncerror='1'", null, null, null, "published DESC");
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
            return null;
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    /**
     * Returns subscription rows only. With onlyUnread, only subscriptions that have at least one
     * unread article are returned. Only the plain branch adds rowid _id. The caller closes the
     * cursor; null comes back on SQLException.
     */
    public synchronized Cursor queryFeeds(boolean onlyUnread) {
        Cursor cursor = null;
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        try {
            if (onlyUnread)
                cursor = db.rawQuery("select * from feeds where type='" + FeedType.Subscription.toString() + "' AND ((select Count(*) from articles where read=0 AND FeedID=feeds.FID)>0)", null);
            else
                cursor = db.query("feeds", new String[]{"rowid _id", "*"}, "type='" + FeedType.Subscription.toString() + "'", null, null, null, null);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
            return null;
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    /**
     * Marks each listed AID read and clears its Syncerror, all in one transaction. The list must
     * hold Strings. The where clause skips ids with no row and rows that are already read and
     * synced.
     */
    public synchronized void markArticlesRead(List articleIds) {
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object articleId : articleIds) {
                ContentValues values = new ContentValues();
                values.put("read", true);
                values.put("Syncerror", false);
                db.update("articles", values, "AID=" + quote((String) articleId) + " AND (read='0' OR Syncerror='1')", null);
            }
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Tries an update and inserts when no row matched. Both paths save the feed's articles and,
     * for a folder, each child through this method, so one call stores a whole subtree.
     */
    public synchronized boolean saveFeed(Feed feed) {
        if (!updateFeed(feed))
            return insertFeed(feed);
        return true;
    }

    /**
     * Works like getLatestPublished with ascending order, except that a ';'-joined id is not
     * split. Returns 0 when nothing matches.
     */
    public synchronized long getOldestPublished(String feedID) {
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        String where = null;
        try {
            where = "FeedID = " + quote(feedID);
            where = (!feedID.equals("tag_all") ? where : null);
            where = (feedID.equals("tag_starred") ? "starred = 1" : where);
            Cursor c = db.query("articles", new String[]{"rowid _id", "published"}, where, null, null, null, "published ASC", "1");
            db.setTransactionSuccessful();
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                long published = c.getLong(c.getColumnIndex("published"));
                c.close();
                return published;
            }
            if (c != null) c.close();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
        return 0;
    }

    /**
     * Returns feeds flagged by setFeedSyncError, with a rowid _id column. The caller closes the
     * cursor; null comes back on SQLException.
     */
    public synchronized Cursor queryErrorFeeds() {
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query("feeds", new String[]{"rowid _id", "*"}, "Syncerror='1'", null, null, null, null);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
            return null;
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    /**
     * Returns articles matching buildArticleWhere, newest first, with a rowid _id column. The
     * clause is built twice, once for the log and once for the query. The caller closes the
     * cursor, or hands it to cursorToArticles, which closes it; null comes back on SQLException.
     */
    public synchronized Cursor queryArticles(String feedID, boolean onlyUnread) {
        Cursor cursor = null;
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        Log.d("DatabaseUtils", "Where for Articles: " + ArticleDatabaseHelper.buildArticleWhere(feedID, onlyUnread));
        try {
            cursor = db.query("articles", new String[]{"rowid _id", "*"}, ArticleDatabaseHelper.buildArticleWhere(feedID, onlyUnread), null, null, null, "published DESC");
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
            return null;
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    /**
     * Marks every article read and clears its Syncerror, except those whose AID is in exclude. The
     * list must hold Strings.
     */
    public synchronized void markAllReadExcept(List exclude) {
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            boolean first = true;
            String where = "";
            for (Object o : exclude) {
                if (first)
                    first = false;
                else where = where + " AND ";
                where += "AID!=" + quote((String) o);
            }
            Log.d("DatabaseUtils", "catchup-where = " + where);
            ContentValues values = new ContentValues();
            values.put("read", true);
            values.put("Syncerror", false);
            // For ['a', 'b'] the clause is AID!='a' AND AID!='b' AND (read='0' OR Syncerror='1').
            // For an empty list, first stays true, no AND is added, and every unread or flagged
            // article is updated.
            db.update("articles", values, where + (first ? "" : " AND ") + "(read='0' OR Syncerror='1')", null);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the updated column of the feeds row with this FID, or 0 when there is no such row or
     * on SQLException.
     */
    public synchronized long getFeedUpdated(String feedID) {
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        try {
            Cursor c = db.query("feeds", new String[]{"rowid _id", "updated"}, "FID = " + quote(feedID), null, null, null, null);
            db.setTransactionSuccessful();
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                long updated = c.getLong(c.getColumnIndex("updated"));
                c.close();
                return updated;
            }
            if (c != null) c.close();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
        return 0;
    }

    /**
     * "tag_all" and "tag_starred" are built in memory; any other id is looked up in feeds. For a
     * folder, the ";"-joined ids of all subscriptions below it are stored in feed.folderKey. Returns
     * null when no feed row has this id.
     */
    public synchronized Feed getFeed(String feedID, boolean withArticles) {
        Feed feed = null;
        if (feedID.equals("tag_all")) {
            feed = allArticlesFeed(withArticles);
        } else if (feedID.equals("tag_starred")) {
            // The starred pseudo-feed is always built with its articles, whatever withArticles
            // says.
            feed = starredFeed(true);
        } else {
            // The row lookup, the folder walk and queryArticles all run inside this one
            // transaction; the transactions of the helpers nest inside it.
            SQLiteDatabase db = instance.getReadableDatabase();
            db.beginTransaction();
            try {
                StringBuilder selection = new StringBuilder();
                selection.append("FID");
                selection.append(" = " + quote(feedID));

                Cursor c = db.query("feeds", null, selection.toString(), null, null, null, null, "1");
                if (c.moveToNext()) feed = ArticleDatabaseHelper.cursorToFeed(c);
                else feed = null;
                c.close();
                if (feed != null && feed.kind == FeedType.Folder) {
                    // Collect the subscriptions of this folder and of all its sub-folders, level by level
                    List<String> folders = new ArrayList<String>();
                    String subscriptionIds = "";
                    // Walks the folder tree level by level. The first pass looks for children of
                    // feedID, and each later pass looks for children of the folders found in the
                    // previous pass. The loop stops after a pass finds no folder. Subscriptions
                    // collect in subscriptionIds as ";id" pieces.
                    do {
                        selection = new StringBuilder();
                        // The first pass takes rows whose folder is exactly feedID, or any
                        // ';'-joined folder value containing feedID as text. For feedID f1 the
                        // clause is (folder LIKE '%f1%' AND folder LIKE '%;%') OR folder = 'f1'.
                        if (folders.size() == 0) {
                            selection.append("(");
                            selection.append("folder");
                            selection.append(" LIKE " + quote("%" + feedID + "%") + " AND ");
                            selection.append("folder");
                            selection.append(" LIKE '%;%') OR ");
                            selection.append("folder");
                            selection.append(" = " + quote(feedID) + " ");
                            subscriptionIds = "";
                        } else {
                            // Later passes OR together one such group for each folder found in the
                            // previous pass. Every group ends in 'OR ', and deleting the last
                            // three characters removes the final one. For folders [a, b] the
                            // clause ends with OR folder = 'b' and a trailing space.
                            for (String s : folders) {
                                selection.append("(");
                                selection.append("folder");
                                selection.append(" LIKE " + quote("%" + s + "%") + " AND ");
                                selection.append("folder");
                                selection.append(" LIKE '%;%') OR ");
                                selection.append("folder");
                                selection.append(" = " + quote(s) + " ");
                                selection.append("OR ");
                            }
                            selection.delete(selection.length() - 3, selection.length());
                            // folders is emptied so that only the rows of the coming query decide
                            // whether another pass runs.
                            folders = new ArrayList<String>();
                        }
                        c = db.query("feeds", null, selection.toString(), null, null, null, null, null);
                        while (c.moveToNext()) {
                            // feed.firstItem ends as the largest firstitem among the folder's own
                            // row and every row visited in the walk.
                            long firstitem = c.getLong(c.getColumnIndex("firstitem"));
                            if (feed.firstItem <= firstitem)
                                feed.firstItem = firstitem;
                            // Rows whose type is Folder feed the next pass. Every other row,
                            // including a row with an unknown type, counts as a subscription.
                            if (c.getString(c.getColumnIndex("type")).equals(FeedType.Folder.toString()))
                                folders.add(c.getString(c.getColumnIndex("FID")));
                            else
                                subscriptionIds += ";" + c.getString(c.getColumnIndex("FID"));
                        }
                        c.close();
                    } while (folders.size() != 0);
                    // subscriptionIds starts with ';', as in ';s1;s2', and dropping the first ';'
                    // gives 's1;s2'. That is the ';'-joined form that buildArticleWhere turns into
                    // an OR of FeedIDs.
                    feedID = subscriptionIds.replaceFirst(";", "");
                    Log.d("DatabaseUtils", "FeedID = " + feedID);
                    feed.folderKey = feedID;
                }
                // For a folder, feedID now holds its subscription list, so the folder's articles
                // are those of every subscription below it. The list follows
                // Settings.syncOnlyUnread.
                if (withArticles && feed != null)
                    feed.articles = ArticleDatabaseHelper.cursorToArticles(queryArticles(feedID, Settings.syncOnlyUnread));
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                Log.w("DatabaseUtils", ex.getMessage());
            } finally {
                db.endTransaction();
            }
        }
        return feed;
    }

    /**
     * Unstars every starred article in a single update; read state and Syncerror are left as they
     * are.
     */
    public synchronized void clearStarred() {
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("starred", false);
            db.update("articles", values, "starred='1'", null);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the article with this AID, which is at most one row since AID is the primary key.
     * The caller closes the cursor; null comes back on SQLException.
     */
    public synchronized Cursor queryArticle(String articleID) {
        Cursor cursor = null;
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        try {
            cursor = db.query("articles", new String[]{"rowid _id", "*"}, "AID = " + quote(articleID), null, null, null, null);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
            return null;
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    /**
     * Changes only the starred column of one article; Syncerror is left unchanged.
     */
    public synchronized void setStarred(String articleID, boolean starred) {
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("starred", starred);
            db.update("articles", values, "AID=" + quote(articleID), null);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * SQLiteOpenHelper already runs this inside its own transaction, so the one opened here nests
     * in it. Both statements use IF NOT EXISTS and do nothing to tables that already exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL(ARTICLES_TABLE_CREATE);
            db.execSQL(FEEDS_TABLE_CREATE);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.w("DatabaseUtils", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The version checks run in order, and each step runs when the upgrade crosses its version.
     * Going from 1 to 6 adds the columns for 2, 4 and 5 in turn; going from 4 to 6 adds only the
     * enclosure columns; going from 5 to 6 changes nothing. A failed ALTER is logged and the
     * remaining steps still run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Adds the expanded column for upgrades from 1 to 2 or later.
        if (oldVersion < 2 && newVersion >= 2) {
            Log.w("DatabaseUtils", "Upgrading database from version " + oldVersion + " to " + newVersion);
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE feeds ADD COLUMN expanded INTEGER DEFAULT 0;");
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                Log.w("DatabaseUtils", ex.getMessage());
            } finally {
                db.endTransaction();
            }
        }
        // Adds the two feed columns that setFeedSyncError and queryErrorFeeds rely on.
        if (oldVersion < 4 && newVersion >= 4) {
            Log.w("DatabaseUtils", "Upgrading database from version " + oldVersion + " to " + newVersion);
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE feeds ADD COLUMN Syncerror INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE feeds ADD COLUMN SyncerrorParam TEXT;");
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                Log.w("DatabaseUtils", ex.getMessage());
            } finally {
                db.endTransaction();
            }
        }
        // The drop branch below belongs to this if through else, so it runs only when this step
        // does not and oldVersion is above 5.
        if (oldVersion < 5 && newVersion >= 5) {
            Log.w("DatabaseUtils", "Upgrading database from version " + oldVersion + " to " + newVersion);
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE articles ADD COLUMN enclosureURL TEXT;");
                db.execSQL("ALTER TABLE articles ADD COLUMN enclosureType TEXT;");
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                Log.w("DatabaseUtils", ex.getMessage());
            } finally {
                db.endTransaction();
            }
        } else if (oldVersion > 5) {
            // A database from after version 5 has no step above, so it is built anew.
            Log.w("DatabaseUtils", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.beginTransaction();
            try {
                db.execSQL("DROP TABLE IF EXISTS articles");
                db.execSQL("DROP TABLE IF EXISTS feeds");
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                Log.w("DatabaseUtils", ex.getMessage());
            } finally {
                db.endTransaction();
            }
            // Rebuilds both tables with the current schema after the drop.
            onCreate(db);
        }
    }

}
