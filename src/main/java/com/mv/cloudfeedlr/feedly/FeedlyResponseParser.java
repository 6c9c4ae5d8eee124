/*
 * Turns Feedly JSON response strings into the app's model objects. An array of subscriptions or an
 * array of folders becomes a Categories whose roots are Feed objects, a stream object becomes a
 * Feed holding its Articles, and an object yields its title. Each public method takes the raw
 * string and returns null for null or empty input. It also catches JSONException from the private
 * helpers and returns null when any part fails. Because the helpers throw rather than skip, one
 * malformed element makes the whole result null, except for the fields a helper treats as
 * optional.
 */
package com.mv.cloudfeedlr.feedly;

import android.util.Log;

import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedlyResponseParser {

    /**
     * Reads a single subscription with optString, so a missing id, title, sortid or website
     * becomes an empty string instead of failing. lastRefresh is set only when updated is present.
     */
    private static Feed parseSubscription(JSONObject json) {
        Feed subscription = null;
        if (json != null) {
            subscription = new Feed();
            subscription.id = json.optString("id");
            subscription.title = json.optString("title");
            subscription.sortId = json.optString("sortid");
            if (json.has("updated"))
                subscription.lastRefresh = json.optLong("updated");
            subscription.feedLink = json.optString("website");
            subscription.kind = FeedType.Subscription;
            JSONArray cat = null;
            // A missing or non-array categories key is caught and leaves categoryIds as it was. A
            // non-object element also throws here, and no later ids are added.
            try {
                cat = json.getJSONArray("categories");
                for (int i = 0; i < cat.length(); i++) {
                    JSONObject cati = cat.getJSONObject(i);
                    if (cati != null) {
                        subscription.categoryIds.add(cati.optString("id"));
                    }
                }

            } catch (JSONException e) {
                // doesnt contain categories
            }
        }
        return subscription;
    }

    // expects a JSON array of subscription objects
    public static Categories parseSubscriptions(String response) {
        if (response == null || response.isEmpty())
            return null;
        JSONArray data;
        try {
            data = new JSONArray(response);
            return parseSubscriptions(data);
        } catch (JSONException e) {
            Log.e("FeedlyResponseParser", "bad response...?");
            e.printStackTrace();
        }
        return null;
    }

    private static Categories parseSubscriptions(JSONArray data)
            throws JSONException {
        Categories subscriptions = new Categories();
        int len = data.length();
        for (int i = 0; i < len; i++) {
            // getJSONObject throws for a non-object element, which ends the loop and makes the
            // public overload return null.
            JSONObject json = data.getJSONObject(i);
            Feed subscription = parseSubscription(json);
            if (subscription != null) {
                subscriptions.roots.add(subscription);
            }
        }
        return subscriptions;
    }

    /**
     * Unlike subscriptions, id and label are read with getString, so a folder missing either
     * throws and fails the whole folder list.
     */
    private static Feed parseFolder(JSONObject json) throws JSONException {
        Feed folder = null;
        if (json != null) {
            folder = new Feed();
            folder.id = json.getString("id");
            folder.kind = FeedType.Folder;
            folder.title = json.getString("label");
        }
        return folder;

    }

    public static Categories parseFolders(String response) {
        if (response == null || response.isEmpty())
            return null;
        JSONArray data;
        try {
            data = new JSONArray(response);
            return parseFolders(data);
        } catch (JSONException e) {
            Log.e("FeedlyResponseParser", "bad response...?");
            e.printStackTrace();
        }
        return null;
    }

    private static Categories parseFolders(JSONArray data) throws JSONException {
        Categories folders = null;
        if (data != null) {
            folders = new Categories();
            int len = data.length();
            for (int i = 0; i < len; i++) {
                JSONObject json = data.getJSONObject(i);
                Feed folder = parseFolder(json);
                if (folder != null) {
                    folders.roots.add(folder);
                }
            }
        }
        return folders;
    }

    /**
     * The required fields are id, the href of the first alternate link, the origin's streamId,
     * title and htmlUrl, unread, and either crawled or published. A missing one throws, and
     * parseStream then returns null. Title, content, author and enclosure fall back to defaults
     * instead.
     */
    private static Article parseEntry(JSONObject json) throws JSONException {
        Article entry = new Article();
        entry.id = json.getString("id");
        entry.guid = json.getJSONArray("alternate").getJSONObject(0)
                .getString("href");
        try {
            entry.title = json.getString("title");
        } catch (JSONException e) {
            Log.e("FeedlyResponseParser",
                    "no title available for " + entry.guid);
            entry.title = "no title";
        }
        // Full content is preferred. When content is absent the summary's content is used, and
        // with neither the field keeps its default.
        try {
            entry.content = json.getJSONObject("content").getString("content");
        } catch (JSONException e) {
            try {
                entry.content = json.getJSONObject("summary").getString(
                        "content");
            } catch (JSONException e2) {

                // no description
            }

        }
        if (json.has("author")) {
            entry.author = json.getString("author");
        } else {
            entry.author = "";
        }


        // crawled wins over published when both exist; with neither, getLong throws.
        if (json.has("crawled"))
            entry.publishedDate = json.getLong("crawled");
        else
            entry.publishedDate = json.getLong("published");

        if (json.has("enclosure")) {
            Log.d("FeedlyResponseParser", "enclosure gotten");
            // Only the first enclosure is used. An empty array, or an entry lacking href or type,
            // is caught, though enclosureUrl may already be set when only type is missing.
            try {
                JSONObject enclosure = json.getJSONArray("enclosure")
                        .getJSONObject(0);
                entry.enclosureUrl = enclosure.getString("href");
                entry.enclosureType = enclosure.getString("type");
            } catch (JSONException e) {
                // no enclosures
            }
        }
        JSONObject origin = json.getJSONObject("origin");
        entry.feedId = origin.getString("streamId");
        entry.feedName = origin.getString("title");
        entry.feedUrl = origin.getString("htmlUrl");
        boolean unRead = json.getBoolean("unread");
        // The response reports unread, so read is its negation: unread true gives read false.
        entry.read = !unRead;
        return entry;
    }

    public static Feed parseStream(String response) {
        if (response == null || response.isEmpty())
            return null;
        Feed feed = null;
        try {
            feed = new Feed();
            JSONObject json = new JSONObject(response);
            if (json.has("title"))
                feed.title = json.getString("title");
            else
                feed.title = "";
            // lastRefresh and continuation are assigned only when present; otherwise they keep the
            // Feed defaults.
            if (json.has("updated"))
                feed.lastRefresh = json.getLong("updated");
            if (json.has("continuation"))
                feed.continuation = json.getString("continuation");
            // items is required; without it the feed is discarded.
            JSONArray entries = json.getJSONArray("items");
            int len = entries.length();
            for (int i = 0; i < len; i++) {
                JSONObject entryjson = entries.getJSONObject(i);
                Article entry = parseEntry(entryjson);
                if (entry != null) {
                    feed.articles.add(entry);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("FeedlyResponseParser", response);
            // Any parse failure, including one in a single entry, drops the partly filled feed, so
            // callers get null.
            feed = null;
            Log.e("FeedlyResponseParser", "bad response parsefeed?");
        }
        return feed;
    }

    public static String parseTitle(String response) {
        if (response == null || response.isEmpty())
            return null;
        // Stays null when title is missing or the response is not a JSON object, because the
        // exception is swallowed.
        String title = null;
        try {
            JSONObject json = new JSONObject(response);
            title = json.getString("title");
        } catch (JSONException e) {
        }
        return title;
    }
}
