/*
 * Turns InoReader JSON responses into the app's model objects. The subscription list becomes a
 * Categories tree of folders built from each feed's labels. A stream page becomes a Feed holding
 * Articles with read and starred flags taken from category tags. An item-ref page becomes an
 * ArticleIdPage of long-form ids. It also pulls the Auth line out of a ClientLogin reply. The
 * public parse methods return null for empty input or JSON that cannot be parsed, and log the
 * failure.
 */
package com.mv.cloudfeedlr.inoreader;

import android.util.Log;

import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InoReaderParser {

	/**
	 * Reads one subscription object into a Feed of kind Subscription and returns null for a null
	 * object. Optional fields fall back to optString's empty string.
	 */
	private static Feed parseSubscription(JSONObject response) {
		Feed f = new Feed();
		if (response == null) {
			return null;
		}
		f.id = response.optString("id");
		f.title = response.optString("title");
		f.sortId = response.optString("sortid");
		if (response.has("updated")) {
			f.lastRefresh = response.optLong("updated");
		}
		f.feedLink = response.optString("htmlUrl");
		f.kind = FeedType.Subscription;
		f.iconUrl = response.optString("iconUrl");
		// A missing or malformed categories array is swallowed, and the feed is then treated as
		// uncategorized.
		try {
			JSONArray categories = response.getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				JSONObject json = categories.getJSONObject(i);
				if (json == null) {
					continue;
				}
				f.categoryIds.add(json.optString("label"));

			}
		} catch (JSONException e) {

		}
		return f;
	}

	/**
	 * Works in two passes. The first pass parses every subscription. The second places each feed
	 * at the root if it has no labels, or under one folder Feed per label.
	 */
	private static Categories parseSubscriptions(JSONArray response) throws JSONException {
		Categories subs = new Categories();
		Categories retSubs = new Categories();
		int length = response.length();
		for (int i = 0; i < length; i++) {
			Feed f = parseSubscription(response.getJSONObject(i));
			if (f == null) {
				continue;
			}
			subs.roots.add(f);
		}
		for (Feed f : subs.roots) {
			if (f.categoryIds.size() == 0) {
				retSubs.roots.add(f);
				Log.d("InoReaderResponseParser", "Added uncategorized " + f.title);
				continue;
			}
			for (String category : f.categoryIds) {
				// Looks for an existing entry with this label. If none is returned, a folder is
				// created using the label as id, title and folder key.
				Feed cat = retSubs.findById(category);
				if (cat == null) {
					cat = new Feed();
					cat.kind = FeedType.Folder;
					cat.title = category;
					cat.folderKey = category;
					cat.id = category;
					retSubs.roots.add(cat);
					Log.d("InoReaderResponseParser", "folder created: " + category);
				}

				if (cat != null) {
					// A feed with several labels is added to each folder, and its categoryId joins
					// the labels in order; for example, labels "A" and "B" give "A;B".
					if (f.categoryId != null && !f.categoryId.isEmpty()) {
						f.categoryId = f.categoryId + ";" + cat.id;
					} else {
						f.categoryId = cat.id;
					}
					cat.children.add(f);
					Log.d("InoReaderResponseParser", "added to folder + " + f.title);
				}
			}

		}
		return retSubs;
	}

	/**
	 * Returns the matched text including the "Auth=" prefix, or "" if there is no match. Because
	 * "." does not cross line breaks, "SID=a\nAuth=xyz" gives "Auth=xyz".
	 */
	public static String extractAuth(String clientLoginResponse) {
		Pattern p = Pattern.compile("Auth=.*$");
		Matcher m = p.matcher(clientLoginResponse);
		if (m.find()) {
			return m.group(0);
		}
		return "";
	}

	/**
	 * The id, first alternate href, title, updated, published and origin fields are required and
	 * throw if absent. Summary, author, enclosure and categories are optional.
	 */
	private static Article parseItem(JSONObject json) throws JSONException {
		Article art = new Article();
		art.id = json.getString("id");
		art.guid = json.getJSONArray("alternate").getJSONObject(0).getString("href");
		art.title = json.getString("title");
		try {
			art.content = json.getJSONObject("summary").getString("content");
		} catch (JSONException e) {

		}
		if (json.has("author")) {
			art.author = json.getString("author");
		} else {
			art.author = "";
		}
		art.dateMillis = json.getLong("updated");
		art.publishedDate = json.getLong("published");
		if (json.has("enclosure")) {
			Log.d("InoReaderResponseParser", "enclosure gotten");
			try {
				JSONObject enc = json.getJSONArray("enclosure").getJSONObject(0);
				art.enclosureUrl = enc.getString("href");
				art.enclosureType = enc.getString("type");
			} catch (JSONException e) {

			}
		}
		JSONObject origin = json.getJSONObject("origin");
		art.feedId = origin.getString("streamId");
		art.feedName = origin.getString("title");
		art.feedUrl = origin.getString("htmlUrl");

		try {
			JSONArray categories = json.getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				String cat = categories.getString(i);
				if (cat == null || cat.isEmpty()) {
					continue;
				}
				// Tags are applied in array order, so later tags override earlier ones.
				// "kept-unread" and "fresh" mark the item unread. Any other tag containing "read",
				// except "reading-list", marks it read.
				if (cat.contains("fresh") || cat.contains("kept-unread")) {
					art.read = false;
				}
				if (cat.contains("read") && !cat.contains("kept-unread") && !cat.contains("reading-list")) {
					art.read = true;
				}
				if (cat.contains("starred")) {
					art.starred = true;
				}
			}
		} catch (JSONException e) {

		}
		return art;
	}

	/**
	 * Returns null for empty input or if the subscriptions array cannot be parsed.
	 */
	public static Categories parseSubscriptionList(String response) {
		Categories subscriptions = null;
		if (response == null || response.isEmpty()) {
			return subscriptions;
		}
		try {
			JSONArray subs = new JSONObject(response).getJSONArray("subscriptions");
			subscriptions = parseSubscriptions(subs);
		} catch (JSONException e) {
			Log.e("InoReaderResponseParser", "bad response...?");
			e.printStackTrace();
		}
		return subscriptions;
	}

	/**
	 * A JSONException anywhere, including in a single item, drops the whole page and returns null.
	 */
	public static Feed parseStreamPage(String response) {
		Feed f = null;
		if (response == null || response.isEmpty()) {
			return f;
		}
		try {
			f = new Feed();
			JSONObject json = new JSONObject(response);
			if (json.has("title")) {
				f.title = json.getString("title");
			} else {
				f.title = "";
			}
			if (json.has("updated")) {
				f.lastRefresh = json.getLong("updated");
			}
			if (json.has("continuation")) {
				// Stored so the caller can ask for the next page of the stream.
				f.continuation = json.getString("continuation");
			}
			JSONArray articles = json.optJSONArray("items");
			if (articles != null) {
				int length = articles.length();
				for (int i = 0; i < length; i++) {
					Article art = parseItem(articles.getJSONObject(i));
					if (art != null) {
						f.articles.add(art);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("InoReaderResponseParser", response);
			Log.e("InoReaderResponseParser", "bad response parsefeed?");
			return null;
		}
		return f;
	}

	/**
	 * Collects item ids from itemRefs in long form, together with the continuation token. A
	 * JSONException returns null.
	 */
	public static ArticleIdPage parseItemRefs(String response) {

		ArticleIdPage f = null;
		if (response == null || response.isEmpty()) {
			return f;
		}
		try {
			f = new ArticleIdPage();
			JSONObject json = new JSONObject(response);
			JSONArray articles = json.getJSONArray("itemRefs");
			if (articles != null) {
				int length = articles.length();
				for (int i = 0; i < length; i++) {
					String articleId = articles.getJSONObject(i).getString("id");
					if (articleId != null && !articleId.isEmpty()) {
						f.articleIds.add(toLongArticleId(articleId));
					}
				}
			}
			if (json.has("continuation")) {
				f.continuation = json.getString("continuation");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("InoReaderResponseParser", response);
			Log.e("InoReaderResponseParser", "bad response parsefeed?");
			return null;
		}
		return f;
	}

	/**
	 * Converts a decimal item id to the tag form by writing it in hex padded to 16 digits; for
	 * example, "255" becomes "ff", then "00000000000000ff", then
	 * "tag:google.com,2005:reader/item/00000000000000ff".
	 */
	public static String toLongArticleId(String articleId) {
		String tag = Long.toString(Long.valueOf(Long.parseLong(articleId)), 16);
		while (tag.length() < 16) {
			tag = "0" + tag;
		}
		Log.d("InoReaderResponseParser", "getLongArticleID to hex: tag:google.com,2005:reader/item/" + tag);
		return "tag:google.com,2005:reader/item/" + tag;
	}

}
