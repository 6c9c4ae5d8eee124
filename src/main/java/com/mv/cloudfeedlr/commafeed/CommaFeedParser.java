/*
 * Turns CommaFeed JSON responses into the app's model objects: a Categories tree of folders and
 * subscriptions, a Feed page of Articles, a UserProfile, or single strings. The public methods
 * take the raw response text and return null, an empty string or the input unchanged when it is
 * empty or unparsable. They pass the work to private helpers that operate on JSONObjects. Folders
 * are parsed recursively, so nested folders become Feed children of kind Folder, while
 * subscriptions become leaf Feeds. Required keys are read with get*, which throws and aborts the
 * whole parse; optional ones use opt* or a has check.
 */
package com.mv.cloudfeedlr.commafeed;

import android.util.Log;

import com.mv.cloudfeedlr.TimeUtils;
import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommaFeedParser {

    public CommaFeedParser() {
    }

    /**
     * Returns null for null or empty text and for any JSONException, including one thrown deep
     * inside a folder, so a single malformed folder loses the whole tree.
     */
    public static Categories parseTree(String response) {
        Categories categories = null;
        if (response != null && !response.isEmpty()) {
            try {
                categories = parseTree(new JSONObject(response));
            } catch (JSONException eJSON) {
                Log.e("CommaFeed.ResponseParser", "bad response...?");
                eJSON.printStackTrace();
            }
        }

        return categories;
    }

    private static Categories parseTree(JSONObject jsonTree) throws JSONException {
        Categories categories = new Categories();
        // Folders are added before root subscriptions, so in roots every top-level folder comes
        // ahead of every feed that sits outside a folder.
        JSONArray children = jsonTree.getJSONArray("children");

        int i;
        for (i = 0; i < children.length(); i++) {
            JSONObject categoryObject = children.getJSONObject(i);
            Feed category = parseFolder(categoryObject);
            if (category != null) {
                categories.roots.add(category);
            }
        }

        JSONArray feeds = jsonTree.getJSONArray("feeds");

        for (i = 0; i < feeds.length(); i++) {
            JSONObject feedObject = feeds.getJSONObject(i);
            Feed feed = parseSubscription(feedObject);
            if (feed != null) {
                categories.roots.add(feed);
            }
     }

        return categories;
    }

    public static Feed parseEntries(String response) {
        Feed feed = null;
        if (response != null && !response.isEmpty()) {
            feed = new Feed();

            try {
                JSONObject jsonFeed = new JSONObject(response);
                JSONArray articles = jsonFeed.getJSONArray("entries");

                feed.title = jsonFeed.getString("name");
                // The response timestamp serves as both the page's first-item marker and its
                // refresh time.
                feed.firstItem = feed.lastRefresh = jsonFeed.getLong("timestamp");

                for (int i = 0; i < articles.length(); i++) {
                    JSONObject jsonArticle = articles.getJSONObject(i);
                    Article article = parseArticle(jsonArticle);
                    if (article != null) {
                        feed.articles.add(article);
                    }
                }

                // A further page is marked only when hasMore is true, and the offset then equals
                // the number of articles parsed: 20 entries give offset 20. Otherwise it stays 0.
                if (jsonFeed.optBoolean("hasMore")) {
                    feed.nextPageOffset = feed.articles.size();
                }

            } catch (JSONException eJSON) {
                // A required key missing from the feed or from any article discards the partly
                // built feed and returns null.
                eJSON.printStackTrace();
                Log.d("CommaFeed.ResponseParser", response);
                Log.e("CommaFeed.ResponseParser", "bad response parsefeed?");
                feed = null;
            }
        }
        return feed;
    }

    private static Feed parseFolder(JSONObject jsonFolder) throws JSONException {
        Feed folder = null;

        if (jsonFolder != null) {
            folder = new Feed();
            // id, name, expanded, children and feeds are all required here, and a missing one
            // throws to the caller.
            folder.id = jsonFolder.getString("id");
            folder.title = jsonFolder.getString("name");
            folder.expanded = jsonFolder.getBoolean("expanded");
            // The JSON gives folders no refresh time of their own, so each is stamped with the
            // parse time.
            folder.lastRefresh = TimeUtils.currentTimeMillis();
            folder.kind = FeedType.Folder;

            // process folders
            JSONArray children = jsonFolder.getJSONArray("children");
            int i = 0;
            for (int l = children.length(); i < l; ++i) {
                JSONObject jsonSubFolder = children.getJSONObject(i);
                Feed subfolder = parseFolder(jsonSubFolder);
                if (subfolder != null) {
                    // A nested folder takes its parent's id as categoryId, while subscriptions
                    // keep the categoryId from their own JSON.
                    subfolder.categoryId = folder.id;
                    folder.children.add(subfolder);
                }
            }

            //process feeds
            JSONArray feeds = jsonFolder.getJSONArray("feeds");
            i = 0;
            for (int l = feeds.length(); i < l; ++i) {
                JSONObject jsonSubFeed = feeds.getJSONObject(i);
                Feed subfeed = parseSubscription(jsonSubFeed);
                if (subfeed != null) {
                    folder.children.add(subfeed);
                }
            }
        }
        return folder;
    }

    private static Feed parseSubscription(JSONObject jsonFeed) {
        Feed feed = null;
        if (jsonFeed != null) {
            feed = new Feed();
            // opt* never throws: missing strings become "" and numbers 0, so a sparse subscription
            // still yields a Feed.
            feed.id                 = jsonFeed.optString("id");
            feed.title              = jsonFeed.optString("name");
            feed.kind               = FeedType.Subscription;
            feed.lastRefresh        = jsonFeed.optLong("lastRefresh");
            feed.feedLink           = jsonFeed.optString("feedLink");
            feed.feedUrl            = jsonFeed.optString("feedUrl");
            feed.iconUrl            = jsonFeed.optString("iconUrl");
            feed.unreadCount        = jsonFeed.optLong("unread");
            feed.categoryId         = jsonFeed.optString("categoryId");
            feed.position           = jsonFeed.optInt("position");
        }
        return feed;
    }

    /**
     * Maps the profile's fields onto UserProfile. Only "id" is required; the other fields default to false or "". Returns
     * null on a missing id or bad JSON.
     */
    public static UserProfile parseUser(String response) {
        UserProfile user = null;
        if (response != null && !response.isEmpty()) {
            user = new UserProfile();

            try {
                JSONObject jsonObject = new JSONObject(response);
                user.userId = jsonObject.getString("id");
                user.enabled = jsonObject.has("enabled") ? jsonObject.getBoolean("enabled") : false;
                user.email = jsonObject.has("email")? jsonObject.getString("email") : "";
                user.admin = jsonObject.has("admin") ? jsonObject.getBoolean("admin") : false;
                user.name = jsonObject.has("name") ? jsonObject.getString("name") : "";
            } catch (JSONException eJSON) {
                eJSON.printStackTrace();
                user = null;
            }
        }
        return user;
    }

    /**
     * Requires id, feedId, feedName, feedUrl, read, starred and date; a missing one throws, and
     * parseEntries then drops the whole feed. date fills both publishedDate and dateMillis.
     */
    private static Article parseArticle(JSONObject jsonArticle) throws JSONException {
        Article article = new Article();
        article.id = jsonArticle.getString("id");
        // A missing guid becomes "" rather than null, whereas content stays null when absent.
        if (jsonArticle.has("guid")) {
            article.guid = jsonArticle.getString("guid");
        } else {
            article.guid = "";
        }
        // A missing title is not fatal and is replaced by placeholder text.
        try {
            article.title = jsonArticle.getString("title");
        } catch (JSONException e) {
            article.title = "no title";
        }
        if (jsonArticle.has("content")) {
            article.content = jsonArticle.getString("content");
        }
        if (jsonArticle.has("author")) {
            article.author = jsonArticle.getString("author");
        } else {
            article.author = "";
        }
        if (jsonArticle.has("date")) {
            article.publishedDate = jsonArticle.getLong("date");
        }
        if (jsonArticle.has("enclosureUrl")) {
            article.enclosureUrl = jsonArticle.getString("enclosureUrl");
            // org.json returns a JSON null from getString as the text "null", so that text is
            // mapped back to Java null.
            if (article.enclosureUrl.equals("null")) {
                article.enclosureUrl = null;
            }
        }
        if (jsonArticle.has("enclosureType")) {
            article.enclosureType = jsonArticle.getString("enclosureType");
            if (article.enclosureType.equals("null")) {
                article.enclosureType = null;
            }
        }
        article.feedId = jsonArticle.getString("feedId");
        article.feedName = jsonArticle.getString("feedName");
        article.feedUrl = jsonArticle.getString("feedUrl");
        article.read = jsonArticle.getBoolean("read");
        article.starred = jsonArticle.getBoolean("starred");
        article.dateMillis = jsonArticle.getLong("date");
        return article;
    }

    /**
     * Returns "" when the response is null, empty or unparsable, or has no title.
     */
    public static String parseFeedTitle(String response) {
        String title = "";
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                title = jsonResponse.getString("title");
            } catch (JSONException eJSON) {
            }
        }
        return title;
    }

    /**
     * Returns the announcement text, or the response itself unchanged when it is not JSON or lacks
     * that key.
     */
    public static String parseAnnouncement(String response) {
        try {
            JSONObject json = new JSONObject(response);
            response = json.getString("announcement");
        } catch (JSONException e) {
        }

        return response;
    }
}
