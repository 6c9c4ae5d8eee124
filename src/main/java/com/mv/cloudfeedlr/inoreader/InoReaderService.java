/*
 * Talks to the InoReader reader API through HttpUtils for one account and mirrors the results into
 * ArticleDatabaseHelper. Every request carries the headers from getAuthHeaders. Outcomes are
 * judged either from a response body of exactly OK or from HttpUtils.lastStatusCode. getTags and
 * fetchArticles parse subscriptions and stream pages with InoReaderParser, save them and call
 * notifyTagUpdated or notifyFeedUpdated; a 401 from either logs the account out and clears the
 * database. sync() first reconciles read state in syncCatchup, then retries the articles and feeds
 * the database reports as in error.
 */
package com.mv.cloudfeedlr.inoreader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.cloudfeedlr;
import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.preferences.Settings;
import com.mv.cloudfeedlr.service.CloudServiceBase;
import com.mv.cloudfeedlr.service.HttpUtils;
import com.mv.cloudfeedlr.service.ServiceType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicHeader;

/**
 * Cloud service for the InoReader reader API. Read, star, mark-all-read and subscribe calls return
 * at once and run on their own threads. sync() and fetchArticles() block the caller.
 */
public class InoReaderService extends CloudServiceBase {
	/**
	 * Reports the service and user type through the application's trackEvent only when the context
	 * is an Application or an Activity. Any service type other than InoReader ends in
	 * UnsupportedOperationException.
	 */
	public InoReaderService(Context context, ServiceType serviceType) {
		super(context, serviceType);
		cloudfeedlr application = null;
		if (context instanceof Application) {
			application = (cloudfeedlr) context;
		} else if (context instanceof Activity) {
			application = (cloudfeedlr) ((Activity) context).getApplication();
		}

		if (application != null) {
			application.trackEvent("ServiceType", "InoReader", "", 0);
			application.trackEvent("UserType", "ProUser", "InoReader " + Settings.versionName, 0);
		}

		if (serviceType != ServiceType.InoReader) {
			Log.e("InoReaderService", "InoReaderService not created with correct serviceType");
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public boolean marksReadByArticleId() {
		return false;
	}

	@Override
	public boolean supportsTitleLookup() {
		return false;
	}

	// Authorization and app credential headers sent with every API request
	@Override
	protected List getAuthHeaders() {
		List headers = new ArrayList();
		// The authorization header is built from the refreshToken field of the base class, read
		// again on each call.
		String status = refreshToken;
		headers.add(HttpUtils.createGoogleHeader(status));
		headers.add(new BasicHeader("AppId", "YOUR_APP_ID"));
		headers.add(new BasicHeader("AppKey", "YOUR_APP_KEY"));
		return headers;
	}

	@Override
	public boolean usesMillisecondTimestamps() {
		return false;
	}

	/**
	 * Returns ids of items newer than timestamp, leaving out read items. Returns "" if
	 * encoding fails.
	 */
	private String fetchItemIds(int count, String continuation, long timestamp, String order) {
		String err = "";
		String continuationString = "";
		// A null or empty continuation adds no c parameter, so the request starts at the first
		// page. Otherwise c is appended after all other parameters.
		if (!(continuation == null || continuation.isEmpty())) {
			continuationString = "&c=" + continuation;
		}
		try {
			// URLEncoder turns the slashes in the state id into %2F before it goes into xt.
			String url = String.format("https://www.inoreader.com/reader/api/0/stream/items/ids?xt=%s", URLEncoder.encode("user/-/state/com.google/read","UTF-8"));
			url += "&n=" + count;
			url += "&r=" + order;
			url += "&ot=" + timestamp;
			err = HttpUtils.getRequest(url + continuationString, getAuthHeaders());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return err;
	}

	/**
	 * Starred items are left out except from the starred stream. Read items are also left out when
	 * unreadOnly is true. The reading-list id gets no it filter. id must not be null.
	 */
	private String fetchStreamContents(String id, int count, String continuation, long timestamp, boolean unreadOnly, String order) {
		String err = "";
		String continuationString = "";
		if (!(continuation == null || continuation.isEmpty())) {
			continuationString = "&c=" + continuation;
		}
		try {
			String url = "https://www.inoreader.com/reader/api/0/stream/contents?n=" + count;
			// Both xt filters can be present. For example, id user/-/label/News with count 50,
			// unreadOnly true, order d and timestamp 0 gives
			// contents?n=50&xt=<starred>&xt=<read>&it=user%2F-%2Flabel%2FNews&r=d&ot=0.
			if (!id.equals("user/-/state/com.google/starred")) {
				url += "&xt=" + URLEncoder.encode("user/-/state/com.google/starred", "UTF-8");
			}
			if (unreadOnly) {
				url += "&xt=" + URLEncoder.encode("user/-/state/com.google/read", "UTF-8");
			}
			if (!id.equals("user/-/state/com.google/reading-list")) {
				url += "&it=" + URLEncoder.encode(id, "UTF-8");
			}
			url += "&r=" + order;
			url += "&ot="+ timestamp;
			err = HttpUtils.getRequest(url + continuationString, getAuthHeaders());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return err;
	}

	public String clientLogin(String email, String passwd) {
		String err = "";
		try {
			// Sends Email and Passwd as a form-encoded body and returns the raw response text; an
			// encoding failure leaves the empty string.
			err = HttpUtils.postRequest("https://www.inoreader.com/accounts/ClientLogin",
					"Email=" + URLEncoder.encode(email, "UTF-8") + "&Passwd=" + URLEncoder.encode(passwd, "UTF-8"),
					"application/x-www-form-urlencoded");
		} catch (UnsupportedEncodingException e) {
		}

		return err;
	}

	boolean markAllAsRead(final String streamId, final long timestamp) {
		boolean ret = false;
		try {
			String url = String.format("https://www.inoreader.com/reader/api/0/mark-all-as-read?s=%s&ts=%d",
					URLEncoder.encode(streamId, "UTF-8"), timestamp);
			HttpUtils.getRequest(url, getAuthHeaders());
			// Success comes from the status of this request, read from the static
			// HttpUtils.lastStatusCode, and the body is ignored. editTag and unsubscribeFeed
			// instead require a body of exactly OK.
			ret = (HttpUtils.lastStatusCode == 200);
		} catch (UnsupportedEncodingException e) {

		}
		return ret;
	}

	/**
	 * Routes to addTag (a parameter) or removeTag (r parameter) on item streamId. Both return true
	 * only for a body of exactly OK, and false when encoding fails.
	 */
	boolean editTag(final String tag, final String streamId, final boolean add) {
		if (add) {
			return addTag(tag, streamId);
		} else {
			return removeTag(tag, streamId);
		}
	}

	private boolean addTag(String tag, String streamId) {
		boolean ret = false;
		try {
			String url = String.format("https://www.inoreader.com/reader/api/0/edit-tag?a=%s&i=%s",
					URLEncoder.encode(tag, "UTF-8"), URLEncoder.encode(streamId, "UTF-8"));
			ret = HttpUtils.getRequest(url, getAuthHeaders()).equals("OK");
		} catch (UnsupportedEncodingException e) {

		}
		return ret;
	}

	private boolean removeTag(String tag, String streamId) {
		boolean ret = false;
		try {
			String url = String.format("https://www.inoreader.com/reader/api/0/edit-tag?r=%s&i=%s",
					URLEncoder.encode(tag, "UTF-8"), URLEncoder.encode(streamId, "UTF-8"));
			ret = HttpUtils.getRequest(url, getAuthHeaders()).equals("OK");
		} catch (UnsupportedEncodingException e) {
		}
		return ret;
	}

	@Override
	public void markEntryRead(Article entry, String feedId, boolean read, long timeStamp) {
		Thread thread = new SetArticleReadThread(this, entry, read);
		thread.start();
	}

	@Override
	public void markEntryStarred(Article entry, boolean starred) {
		Thread thread = new SetArticleStarredThread(this, entry, starred);
		thread.start();
	}

	@Override
	public void markFeedReadBefore(Feed feed, long timestamp) {
		// The thread returns nothing to the caller; on failure it stores the timestamp as the
		// feed's sync error.
		Thread thread = new MarkFeedReadThread(this, feed, timestamp);
		thread.start();
	}

	@Override
	public void markFeedReadUpTo(final Feed feed, final String articleId) {
		throw new UnsupportedOperationException("markFeedAsRead not supported for InoReader");
	}

	@Override
	public void subscribe(final String title, final String folderId, final String feedUrl) {
		// SubscribeThread takes feedUrl before title and folderId, unlike this method's parameter
		// order.
		Thread thread = new SubscribeThread(this, feedUrl, title, folderId);
		thread.start();
	}

	@Override
	public Intent getLoginIntent(Context context) {
		return new Intent(context, InoReaderLoginActivity.class);
	}

	boolean unsubscribeFeed(final String feedId) {
		boolean ret = false;
		try {
			String url = String.format("https://www.inoreader.com/reader/api/0/subscription/edit?ac=unsubscribe&s=%s",
					URLEncoder.encode(feedId, "UTF-8"));
			ret = HttpUtils.getRequest(url, getAuthHeaders()).equals("OK");
		} catch (UnsupportedEncodingException e) {
		}
		return ret;
	}

	@Override
	public void collapseFolder(Feed folder) {

	}

	@Override
	public Categories getTags() {
		Categories feeds = fetchFeedList();
		// A null list together with status 401 logs the account out and clears every stored item;
		// neither notifyTagUpdated nor onSyncFailed runs in that case.
		if (feeds == null && HttpUtils.lastStatusCode == 401) {
			AccountUtils.logout(context);
			ArticleDatabaseHelper.getInstance(context).clearAll();
		} else {
			// Feeds are saved only when the list parsed and the status was 200. A parsed list
			// under any other status still reaches notifyTagUpdated below, unsaved.
			if (feeds != null && HttpUtils.lastStatusCode == 200) {
				Log.d("InoReaderService", "Feeds: " + feeds.roots.size());

				for (Feed f : (List<Feed>) feeds.roots) {
					saveFeed(f);
				}

				// The stored tree is loaded after the saves above, so the comparison sees the
				// freshly saved feeds next to the fetched list.
				deleteStaleFeeds(feeds, ArticleDatabaseHelper.getInstance(context).loadFeedTree(false).roots);
			} else {
				Log.e("InoReaderService", "error getting feeds");
			}

			if (feeds != null) {
				notifyTagUpdated(feeds);
			} else {
				onSyncFailed();
			}
		}
		return feeds;
	}

	public void onSyncFailed() {

	}

	private Categories fetchFeedList() {
		// The status of the subscription/list request stays in HttpUtils.lastStatusCode for
		// getTags to check after parsing.
		return InoReaderParser.parseSubscriptionList(fetchSubscriptionList());
	}



	private String fetchSubscriptionList() {
		return HttpUtils.getRequest("https://www.inoreader.com/reader/api/0/subscription/list", getAuthHeaders());
	}

	@Override
	public String fetchFeedTitle(String feedUrl) {
		return "";
	}

	@Override
	public void removeSubscription(String feedId) {
		// Returns before the server answers; UnsubscribeThread only logs a failure.
		Thread thread = new UnsubscribeThread(this, feedId);
		thread.start();
	}

	/**
	 * Pages through one stream. A pass resumes from feed.continuation and counts on from
	 * feed.nextPageOffset.
	 */
	@Override
	public void fetchArticles(Feed feed, boolean unreadOnly) {
		String continuation = null;

		Log.d("InoReaderService", "blockingGetFeeds");

		long timestamp = 0;
		int fetchedCount = 0;
		// Starting from nextPageOffset means a resumed pass counts earlier pages toward the paging
		// limits. For tag_starred it also does not clear starred articles again.
		fetchedCount += feed.nextPageOffset;
		continuation = feed.continuation;
		String streamId = feed.id;

		do {
			boolean continueSync = false;
			if (syncStopped) return;

			// The lower time bound is worked out only on a fresh start. Later pages keep the same
			// timestamp and order.
			if (continuation == null || continuation.isEmpty()) {
				if (streamId.equals("tag_all")) {
					timestamp = ArticleDatabaseHelper.getInstance(context).getFeedUpdated(streamId) + 1;
				} else {
					if (streamId.equals("tag_starred")) {
						timestamp = 0;
					} else {
						// One is added to the newest stored time; for example, a stored 5000 gives
						// ot=5001 and order d.
						timestamp = feed.getLatestPublished(context) + 1;
					}
				}
				// A stored time of 0 gives 1, which is turned back into 0: no lower bound and
				// order n.
				if (timestamp == 1) timestamp = 0;
			}

			Feed newFeed = null;

			if (streamId.equals("tag_starred")) {
				newFeed = InoReaderParser.parseStreamPage(fetchStreamContents("user/-/state/com.google/starred", Settings.pageSize, continuation, timestamp, unreadOnly, timestamp == 0 ? "n" : "d"));
				if (newFeed != null) {
					// Every article from the starred stream is flagged starred locally before the
					// page is saved.
					for (Article a : (List<Article>) newFeed.articles) {
						a.starred = true;
					}
				}

			} else if (streamId.equals("tag_all")) {
				Log.d("InoReaderService", "newestarticle " + timestamp);
				newFeed = InoReaderParser.parseStreamPage(fetchStreamContents("user/-/state/com.google/reading-list", Settings.pageSize, continuation, timestamp, unreadOnly, timestamp == 0 ? "n" : "d"));
			} else {
				newFeed = InoReaderParser.parseStreamPage(fetchStreamContents(feed.id, Settings.pageSize, continuation, timestamp, unreadOnly, timestamp == 0 ? "n" : "d"));
			}

			if (newFeed != null) {
				// A page without its own id is filed under the local stream id, such as tag_all or
				// tag_starred, which saveFeed and notifyFeedUpdated then receive.
				if (newFeed.id == null || newFeed.id.equals("")) {
					newFeed.id = streamId;
				}
				// On the first page of a fresh starred pass, the local starred set is cleared so
				// the saved pages replace it.
				if (feed.id.equals("tag_starred") && fetchedCount == 0) {
					ArticleDatabaseHelper.getInstance(context).clearStarred();
				}
				// Once syncStopped is set, the page is not saved but is still passed to
				// notifyFeedUpdated.
				if (!syncStopped && !ArticleDatabaseHelper.getInstance(context).saveFeed(newFeed)) {
					Log.w("InoReaderService", "Error inserting Feed to database");
				}
				if (!newFeed.id.equals("tag_starred")) {
					// Articles from the starred stream are not added to newArticleCount.
					AppUtils.currentService.newArticleCount += newFeed.articles.size();
				}

				// Paging goes on only while the server returns a continuation and the count is
				// under its limit. tag_all runs up to maxTotal - pageSize, for example 1000 - 100
				// = 900. With unreadOnly, tag_all may also go up to maxArticles. The count is checked
				// before adding this page, so the last page can pass the limit.
				if (
						((unreadOnly && newFeed.continuation != null && !newFeed.continuation.isEmpty() && fetchedCount <= Settings.maxArticles)
								||
								(streamId.equals("tag_all") && newFeed.continuation != null && !newFeed.continuation.isEmpty() && fetchedCount < (Settings.maxTotal - Settings.pageSize))
								||
								(newFeed.continuation != null && !newFeed.continuation.isEmpty() && !streamId.equals("tag_all") && fetchedCount <= Settings.maxArticles))
								&& !syncStopped
						) {
					Log.d("InoReaderService", "continuation = " + fetchedCount);
					continueSync = true;
					// fetchedCount grows only when paging continues, so the next check covers
					// every earlier page.
					fetchedCount += newFeed.articles.size();
					continuation = newFeed.continuation;
				} else {
					Log.d("InoReaderService", "sync finished");
				}

				notifyFeedUpdated(newFeed);
			} else if (HttpUtils.lastStatusCode == 401) {
				AccountUtils.logout(context);
				ArticleDatabaseHelper.getInstance(context).clearAll();
				break;
			} else {
				onSyncFailed();
			}
			if (!continueSync) {
				break;
			}
		} while (true);
	}

	@Override
	public void expandFolder(Feed folder) {

	}

	@Override
	public void sync() {
		// Does nothing when stopped or offline. Otherwise read state is reconciled first, then
		// failed article and feed changes are retried.
		if (syncStopped) return;
		if (!AppUtils.isNetworkAvailable(context)) return;
		syncCatchup("");

		Cursor c = null;

		c = ArticleDatabaseHelper.getInstance(context).queryErrorArticles();
		if (c != null) {
			List<Article> articles = ArticleDatabaseHelper.cursorToArticles(c);
			if (articles != null) {
				if (articles.size() > 0) {
					Log.d("InoReaderService", "Articles not in Sync: " + articles.size());
					for (Article a : articles) {
						// editTag adds the read tag when a.read is true and removes it when false.
						// On success the state is stored with its pending flag cleared.
						if (editTag("user/-/state/com.google/read", a.id, a.read)) {
							a.pendingSync = false;
							ArticleDatabaseHelper.getInstance(context).setArticleState(a.id, a.read, false);
						}
						// The starred tag is re-sent only for starred articles. The whole article
						// is saved so that its cleared pendingSync is kept.
						if (a.starred) {
							if (editTag("user/-/state/com.google/starred", a.id, a.starred)) {
								a.pendingSync = false;
								ArticleDatabaseHelper.getInstance(context).saveArticle(a);
							}
						}
					}
				}
			}
			c.close();
		}

		c = ArticleDatabaseHelper.getInstance(context).queryErrorFeeds();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Feed f = ArticleDatabaseHelper.cursorToFeed(c);
					long timestamp = 0;
					// syncErrorParam holds either a numeric timestamp or other text for markFeedReadUpTo. The
					// error flag is cleared before the retry, so a retry that fails again flags
					// the feed afresh.
					if (f.syncErrorParam != null && !f.syncErrorParam.isEmpty()) {
						try {
							timestamp = Long.parseLong(f.syncErrorParam);
							ArticleDatabaseHelper.getInstance(context).setFeedSyncError(f.id, "", false);
							// markFeedReadBefore starts a MarkFeedReadThread, so sync() does not
							// wait for it; a new failure flags the feed again.
							markFeedReadBefore(f, timestamp);
						} catch (NumberFormatException e) {
							ArticleDatabaseHelper.getInstance(context).setFeedSyncError(f.id, "", false);
							markFeedReadUpTo(f, f.syncErrorParam);
						}
					}
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	private void syncCatchup(final String ck) {
		long now = 0;
		// 0 means tag_all has no stored articles, and the catch-up is skipped.
		now = ArticleDatabaseHelper.getInstance(context).getOldestPublished("tag_all");
		if (now != 0) {
			// Fetches up to 500 ids of unread items newer than the oldest stored
			// article and hands them to markAllReadExcept.
			ArticleIdPage pagedItemIds = InoReaderParser.parseItemRefs(fetchItemIds(500, ck, now, "n"));
			// A failed fetch or parse leaves local read state untouched.
			if (pagedItemIds != null && pagedItemIds.articleIds != null) {
				ArticleDatabaseHelper.getInstance(context).markAllReadExcept(pagedItemIds.articleIds);
				Log.d("InoReaderService", "synccatchup - continuation: " + pagedItemIds.continuation);
				if (!(pagedItemIds.continuation == null || pagedItemIds.continuation.isEmpty())) {
				}
			}
		}
	}
}
