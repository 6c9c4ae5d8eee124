/*
 * Connects the app's sync layer to a CommaFeed server over HTTP. Endpoint URLs are built from the
 * static baseUrl, and requests carry basic-auth headers from the inherited userName and
 * accessToken. Responses are parsed by CommaFeedParser into Feed and Categories objects, which are
 * saved through ArticleDatabaseHelper. Reads such as the folder tree, article pages and catch-up
 * run on the caller's thread with up to four attempts, stopping early on syncStopped or an HTTP
 * 401; a 401 logs out and clears the database. Writes are handed to small Thread subclasses that
 * call back into the package-private send methods, and sync() replays writes recorded as failed.
 */
package com.mv.cloudfeedlr.commafeed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;
import com.mv.cloudfeedlr.cloudfeedlr;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.preferences.Settings;
import com.mv.cloudfeedlr.service.CloudServiceBase;
import com.mv.cloudfeedlr.service.HttpUtils;
import com.mv.cloudfeedlr.service.ServiceType;

import java.util.ArrayList;
import java.util.List;

public class CommaFeedService extends CloudServiceBase {
	
	/**
	 * Must be set before an instance is created: the URL fields below are concatenated from it
	 * during construction, so a later change does not reach an existing instance.
	 */
	public static String baseUrl;
																		
	private final String  serverPrefix = "server/"; 
	private final String  markPrefix = "mark"; 
	private final String  entryPrefix = "entry/";
	private final String  categoryPrefix = "category/";
	private final String  feedPrefix = "feed/";
	private final String  userPrefix = "user/";
	
	/**
	 * Paths are appended straight onto baseUrl, e.g. baseUrl + "category/" + "get", so baseUrl has
	 * to end with a slash. The two entries URLs end in "?" so query parameters can follow
	 * directly.
	 */
	private final String categoriesUrl = baseUrl + categoryPrefix + "get";
	private final String categoryEntriesUrl = baseUrl + categoryPrefix + "entries?";
	private final String feedEntriesUrl = baseUrl + feedPrefix + "entries?";
	private final String entryMarkUrl = baseUrl + entryPrefix + markPrefix;
	private final String feedMarkUrl = baseUrl + feedPrefix + markPrefix;
	private final String categoryMarkUrl = baseUrl + categoryPrefix + markPrefix;
	private final String categoryCollapseUrl = baseUrl + categoryPrefix + "collapse";
	private final String entryStarUrl = baseUrl + entryPrefix + "star";
	private final String userProfileUrl = baseUrl + userPrefix + "profile";
	final String serverGetUrl = baseUrl + serverPrefix + "get";
	private final String emptyUrl = "";
	private final String feedFetchUrl = baseUrl + feedPrefix + "fetch";
	private final String feedSubscribeUrl = baseUrl + feedPrefix + "subscribe";
	private final String feedUnsubscribeUrl = baseUrl + feedPrefix + "unsubscribe";
	
	public UserProfile userProfile = null;
	
	/**
	 * Analytics events are sent only when the context is the cloudfeedlr application or one of its
	 * Activities. The service-type check runs after those events, so a wrong type still records
	 * them before the exception.
	 */
	public CommaFeedService(Context context, ServiceType serviceType) {
		super(context, serviceType);

		cloudfeedlr myAppContext = null;
		if (context instanceof Application)
			myAppContext = (cloudfeedlr)context;
		else if (context instanceof Activity)
			myAppContext = (cloudfeedlr)((Activity)context).getApplication();
		
		if (myAppContext != null) {
			myAppContext.trackEvent("ServiceType", "CommaFeed", "", 0L);
			myAppContext.trackEvent("UserType", "ProUser", "CommaFeed " + Settings.versionName, 0L);
		}
		
		if (serviceType != ServiceType.CommaFeed) {
			Log.e("CommafeedService", "CommaFeedService not created with correct serviceType");
			throw new UnsupportedOperationException();
		}
	}

	@Override
	protected List getAuthHeaders() {
		// Every request except buildProfileUrl authenticates with HTTP Basic from the stored
		// userName and accessToken.
		return HttpUtils.createBasicHeader(userName, accessToken);
	}

	@Override
	public boolean marksReadByArticleId() {
		return false;
	}
	
	@Override
	public boolean supportsTitleLookup() {
		return true;
	}

	@Override
	public void subscribe(String title, String folderId, String feedUrl) {
		new SubscribeThread(this, title, feedUrl, folderId).start();
	}
	
	@Override
	public String fetchFeedTitle(String url) 
	{
		// Runs synchronously: the server fetches the feed at url, and its title is extracted from
		// the response body.
		return CommaFeedParser.parseFeedTitle(fetchFeedUrl(new FeedUrlRequest(url)));
	}

	@Override
	public Categories getTags() {
		
		// Up to four attempts. The loop ends early once a tree parses, sync is stopped, or
		// HttpUtils.lastStatusCode (the status of the most recent request) is 401.
		int i = 0;
		Categories feeds = null;
		do
		{
			feeds = fetchFeedTree();
			i++;
		} while (feeds == null && i < 4 && syncStopped == false && HttpUtils.lastStatusCode != 401);
		
		if (feeds != null) {

			//save feeds to database
			for (Feed tag: feeds.roots) {
				this.saveFeed(tag);
			}
		}
		else {
			Log.e("CommafeedService", "error getting feeds");
			// On a 401 the account is logged out and all local data cleared, and null is returned
			// before stale-feed deletion and notification run.
			if (HttpUtils.lastStatusCode == 401)
			{
				Log.e("CommafeedService", "authentication error");
				AccountUtils.logout(context);
				ArticleDatabaseHelper.getInstance(context).clearAll();
				return null;
			}
		}

		//delete old feeds that are not anymore on server
		this.deleteStaleFeeds(feeds, ArticleDatabaseHelper.getInstance(context).loadFeedTree(false).roots);

		// Without a tree, a server fetch through AnnouncementTask supplies the notification instead.
		if (feeds != null)
			super.notifyTagUpdated(feeds);
		else
			this.fetchServerAnnouncement();
		
		return feeds;
	}

	@Override
	public void collapseFolder(final Feed folder) {
		new CollapseCategoryThread(this, folder).start();
	}

	@Override
	public void expandFolder(final Feed folder) {
		new ExpandCategoryThread(this, folder).start();
	}

	@Override
	public void markFeedReadUpTo(Feed feed, String articleId) {
		throw new UnsupportedOperationException("markFeedAsRead with Entry not supported for commafeed");
	}

	/**
	 * Pages through entries for tag, saving each page and notifying listeners. The ids "tag_all"
	 * and "tag_starred" map to the server categories "all" and "starred". Paging starts at
	 * tag.nextPageOffset and advances by the nextPageOffset of each returned page.
	 */
	@Override
	public void fetchArticles(Feed tag, boolean unreadOnly) {
		long olderThan = 0;
		int offset = 0;
		
		offset += tag.nextPageOffset;
		
		String id = tag.id;
		
		while (!this.syncStopped) {
			// The newerThan boundary is chosen only for the first page, and later pages reuse it.
			// tag_all uses the stored feed-updated time, tag_starred uses 0, and other tags use
			// the value from tag.getLatestPublished.
			if (offset == 0) {
				if (id.equals("tag_all"))
				{	
					//existing Posts
					olderThan = ArticleDatabaseHelper.getInstance(context).getFeedUpdated(id);
				}
				else if (id.equals("tag_starred")){
					olderThan = 0;
				}
				else {
					olderThan = tag.getLatestPublished(this.context);
				}
			}
			
			// Same retry rule as getTags: up to four attempts per page, stopping on success, on
			// syncStopped or on a 401.
			int i = 0;
			Feed feed = null;
			do {
				i++;
				if (id.equals("tag_starred"))
				{
					// Starred entries are always requested in ascending order, filtered by the
					// caller's unreadOnly.
					feed = CommaFeedParser.parseEntries(this.entriesUrl("starred", Settings.pageSize, offset, olderThan, unreadOnly, "asc"));
				}
				else if (id.equals("tag_all")) 
				{
					// With no boundary (0) the newest entries come first. With a boundary, entries
					// are returned ascending from it.
					feed = CommaFeedParser.parseEntries(this.entriesUrl("all", Settings.pageSize, offset, olderThan, unreadOnly, (olderThan == 0) ? "desc" : "asc"));
				}
				else {
					if (tag.kind == FeedType.Folder) {
						// Folders ignore the unreadOnly argument and use Settings.syncOnlyUnread
						// instead. The parsed page is tagged with the folder kind so it is saved
						// as a folder.
						feed = CommaFeedParser.parseEntries(this.entriesUrl(tag.id, Settings.pageSize, offset, olderThan, Settings.syncOnlyUnread, (olderThan == 0) ? "desc" : "asc"));
						if (feed != null) feed.kind = tag.kind; 
					}
					else {
						// Single feeds also use Settings.syncOnlyUnread and send no order.
						// feedEntriesUrl may lower the offset to stay within maxArticles.
						feed = CommaFeedParser.parseEntries(this.feedEntriesUrl(tag.id, Settings.pageSize, offset, olderThan, Settings.syncOnlyUnread));
					}
				}
				
			} while (feed == null && i < 4 && this.syncStopped == false && HttpUtils.lastStatusCode != 401);
			
			if (feed != null)
				Log.d("CommafeedService", "retries needed: " + i);
			else {
				Log.e("CommafeedService", "not synced - " + i + "were not enough");
				// Same 401 handling as getTags: logout, clear the database, and stop paging.
				if (HttpUtils.lastStatusCode == 401)
				{
					Log.e("CommafeedService", "authentication error");
					AccountUtils.logout(context);
					ArticleDatabaseHelper.getInstance(context).clearAll();
					return; 
				}
			}
			
			boolean cont = false;
			
			if (feed != null) {
				// When the parser yields no usable id, the requested tag id is used, so the page
				// is saved and counted under that tag.
				if (feed.id == null || feed.id.equals("") || feed.id.equals("null"))
					feed.id = id;
	
					// The local starred set is cleared only before saving the first starred page,
					// so later pages add to it.
					if (id.equals("tag_starred") && offset == 0) 
					{
						ArticleDatabaseHelper.getInstance(context).clearStarred();
					}
					// Saving is skipped once sync is stopped, but the page is still counted and
					// announced below.
					if ((!(this.syncStopped))&&(ArticleDatabaseHelper.getInstance(context)).saveFeed(feed))
					{	
						Log.d("CommafeedService", "insert to database sucessful"); 
					}
					
				// Starred pages are not counted. Other pages add their article count to
				// newArticleCount and their unread articles to newUnreadCount, on top of any unreadCount
				// the parser set.
				if (!feed.id.equals("tag_starred")) {
					AppUtils.currentService.newArticleCount += feed.articles.size();
					for (Article article: feed.articles) {
						if (!article.read)
							feed.unreadCount++;
					}
					AppUtils.currentService.newUnreadCount += feed.unreadCount;
				}
				
				// Another page is requested only if the server reported a continuation. tag_all
				// continues while offset < maxTotal - pageSize, e.g. 1000 - 50 = 950. Other tags
				// continue while offset <= maxArticles.
				if (
					   ( unreadOnly
						  && !id.equals("tag_all") 
					      && feed.nextPageOffset != 0 
					      && offset <= Settings.maxArticles
					   )
					|| ( id.equals("tag_all") //get additional articles
						 && feed.nextPageOffset != 0
						 && offset < (Settings.maxTotal - Settings.pageSize)
					   ) 
					|| ( !id.equals("tag_all") //get older articles from loaded feed limited by maxArticles
						 && feed.nextPageOffset != 0
						 && offset <= Settings.maxArticles
					   )
				   )
				{
					if (!this.syncStopped) {
						// The page's nextPageOffset is added to offset rather than assigned, e.g.
						// offset 50 plus a reported 50 requests offset 100 next.
						offset += feed.nextPageOffset;

						Log.d("CommafeedService", "continuation = " + offset);
						cont = true;
					}
				}
				// Listeners are notified of every parsed page, whether or not it was saved.
				notifyFeedUpdated(feed);
			}
			else  
				if (HttpUtils.lastStatusCode == 401) {
				}
				else {
					// A failed page with any status other than 401 triggers the announcement
					// fetch. The loop then ends because cont is still false.
					this.fetchServerAnnouncement();
				}
			
			if (cont == false)
				break;	
		}
	}

	@Override
	public void markEntryRead(final Article entry, final String id, final boolean isRead, long olderThan) {
		// The request is posted from a new thread. On failure, MarkEntryThread marks the article
		// pendingSync and stores its read state with the error flag.
		new MarkEntryThread(this, entry, id, olderThan, isRead).start();
	}

	@Override
	public void markEntryStarred(final Article entry, final boolean starred) {
		new StarEntryThread(this, entry, starred).start();
	}

	/**
	 * A null result from parseTree is what getTags counts as a failed attempt.
	 */
	private Categories fetchFeedTree() {
		String string = categoriesUrl();
		return CommaFeedParser.parseTree(string);
	}	
	
	/**
	 * Returns the body of the category-tree GET, not a URL.
	 */
	private String categoriesUrl() {
		return HttpUtils.getRequest(categoriesUrl, getAuthHeaders());
	}

	@Override
	public boolean usesMillisecondTimestamps() {
		return true;
	}

	/**
	 * Always sends onlyIds false, so full entries are requested.
	 */
	private String entriesUrl(String id, int maxCount, int offset, long lastModified, boolean unreadOnly, String order) {
		return this.categoryEntriesUrl(id, maxCount, offset, lastModified, unreadOnly, order, false);
	}

	/**
	 * unreadOnly chooses readType: true sends "unread" and false sends "all". lastModified is
	 * sent as newerThan. Returns the response body.
	 */
	private String categoryEntriesUrl(String id, int maxCount, int offset, long lastModified, boolean unreadOnly, String order, boolean onlyIds) {
		return HttpUtils.getRequest(categoryEntriesUrl + "id=" + id 
				+ "&readType=" + (unreadOnly ? "unread" : "all") 
				+ "&limit=" + maxCount 
				+ "&offset=" + offset
				+ "&newerThan=" + lastModified
				+ "&order=" + order
				+ "&onlyIds=" + onlyIds, getAuthHeaders());
	}

	private String feedEntriesUrl(String id, int maxCount, int offset, long lastModified, boolean unreadOnly) {
		// Keeps offset + limit within Settings.maxArticles: with maxArticles 200 and limit 50,
		// offset 180 becomes 150.
		if((offset + maxCount) > Settings.maxArticles) {
			offset = Settings.maxArticles - maxCount;
		}
		return HttpUtils.getRequest(feedEntriesUrl + "id=" + id 
				+ "&readType=" + (unreadOnly ? "unread" : "all")
				+ "&limit=" + maxCount
				+ "&offset=" + offset 
				+ "&newerThan=" + lastModified, getAuthHeaders());
	}
	
	/**
	 * Makes one request for up to 500 unread entry ids in category "all", in descending order.
	 * Only entries newer than the oldest locally stored tag_all article are included, starting at
	 * offset maxSize. Nothing is requested when getOldestPublished returns 0. Only this single
	 * page is read; its continuation is only logged.
	 */
	private void syncCatchup(int maxSize) {
		long newerThan = ArticleDatabaseHelper.getInstance(context).getOldestPublished("tag_all");
		if (newerThan != 0)
		{
			Feed feed = CommaFeedParser.parseEntries(this.categoryEntriesUrl("all", 500, maxSize, newerThan, true, "desc", true));
			
			if (feed != null && feed.articles != null) {
				List<String> articleIdsOnServer = new ArrayList<String>();
				for (Article article: feed.articles) {
					articleIdsOnServer.add(article.id);
				}
				
				// markAllReadExcept receives the ids the server still lists as unread, so it can
				// bring local read state in line with the server.
				ArticleDatabaseHelper.getInstance(context).markAllReadExcept(articleIdsOnServer);
				
				Log.d("CommafeedService", "synccatchup - continuation: " + feed.nextPageOffset);
				
				if (feed.nextPageOffset != 0) {
				}
					 
			}
		}
	}

	/**
	 * AnnouncementTask is told whether a network is available; a new task is created on each call.
	 */
	public void fetchServerAnnouncement() {		
		if (AppUtils.isNetworkAvailable(context))
			new AnnouncementTask(this).execute(true);
		else
			new AnnouncementTask(this).execute(false);		
	}
	
	/**
	 * POSTs the JSON {"url": ...} to the feed fetch endpoint and returns the raw response body,
	 * which callers parse for a title.
	 */
	String fetchFeedUrl(FeedUrlRequest req) {
		return HttpUtils.postJson(this.feedFetchUrl, req.toJson(), getAuthHeaders());
	}
	
	/**
	 * Uses the given credentials instead of the stored ones, and returns the body of the profile
	 * GET rather than a URL.
	 */
	public String buildProfileUrl(String apiUsername, String apiPassword) {
		return HttpUtils.getRequest(userProfileUrl, HttpUtils.createBasicHeader(apiUsername, apiPassword));
	}
	
	boolean sendSubscribe(SubscribeRequest req) {
		return HttpUtils.sendPost(feedSubscribeUrl, req.toJson(), getAuthHeaders(), "");
	}
	
	boolean sendUnsubscribe(FeedIdRequest req) {
		return HttpUtils.sendPost(feedUnsubscribeUrl, req.toJson(), getAuthHeaders(), "");
	}
	
	@Override
	public Intent getLoginIntent(Context context) {
		return new Intent(context, CommaFeedLoginActivity.class);
	}	
	
	@Override
	public void sync() {	
		
		// Runs only when not stopped and online, in three steps: catch-up of read state first,
		// then replay of articles in error, then replay of feed-level marks.
		if (syncStopped == false && AppUtils.isNetworkAvailable(context)) 
		{
			this.syncCatchup(0); 	
			
			Cursor cursor = ArticleDatabaseHelper.getInstance(context).queryErrorArticles();
			if (cursor != null) {
				List<Article> articles =  ArticleDatabaseHelper.cursorToArticles(cursor);
				if (articles != null && articles.size() > 0)
	    		{	
	    			Log.d("CommafeedService", "Articles not in Sync: " + articles.size());
	    			for (Article article: articles) {
	    				// The stored read state of each article in error is posted again, and on
	    				// success its error flag is cleared. article.feedId is parsed as a long.
	    				if (this.sendMarkEntry(new MarkRequest(article.id, Long.parseLong(article.feedId), article.dateMillis, article.read))) {
	    					//sync successful
	    					article.pendingSync = false;	
	    					ArticleDatabaseHelper.getInstance(context).setArticleState(article.id, article.read, false);
	    				}
	    				
	    				// A star is re-sent only for articles that are currently starred. On
	    				// success the article is saved with pendingSync false.
	    				if (article.starred) {
	    					if (this.sendStar(new StarRequest(article.id, Long.parseLong(article.feedId), article.starred))) {
	    						//sync successful
		    					article.pendingSync = false;
		    					ArticleDatabaseHelper.getInstance(context).saveArticle(article);
	    					}
	    				}
	    			}
	    			
	    		}
				cursor.close();
			}

			Cursor feedCursor = ArticleDatabaseHelper.getInstance(context).queryErrorFeeds();
			if (feedCursor != null) {
				// moveToFirst returns false on an empty cursor, so the loop body never runs with
				// no rows.
				if (feedCursor.moveToFirst()) {
					do {
						Feed feed = ArticleDatabaseHelper.cursorToFeed(feedCursor);
						// syncErrorParam holds the olderThan of a failed mark, stored by
						// MarkFeedReadThread. The error flag is cleared before the retry, so a new
						// failure sets it again. Non-numeric values are skipped and keep their
						// flag.
						if (feed.syncErrorParam != null && !feed.syncErrorParam.isEmpty())
						{
							try {								
								long oldestPublished = Long.parseLong(feed.syncErrorParam);
								ArticleDatabaseHelper.getInstance(context).setFeedSyncError(feed.id, "", false);
								// markFeedReadBefore starts its own thread, so sync returns before
								// these replayed marks finish.
								this.markFeedReadBefore(feed, oldestPublished);
							}
							catch (NumberFormatException nfe) {}
						}
					} while (feedCursor.moveToNext());
				}
				feedCursor.close();
			}
		}
	}

	@Override
	public void removeSubscription(String feedId) {
		new UnsubscribeThread(this, feedId).start();
	}

	@Override
	public void markFeedReadBefore(Feed feed, long timestamp) {
		Log.d("CommafeedService", "mark - older than: " + timestamp);
		new MarkFeedReadThread(this, feed, timestamp).start();
	}
	
	/**
	 * Each send method posts its request's JSON to one endpoint with the stored credentials and
	 * returns sendPost's success flag. The worker threads log or record an error when the flag is
	 * false.
	 */
	boolean sendMarkEntry(MarkRequest mark) {
		return HttpUtils.sendPost(entryMarkUrl , mark.toJson(), getAuthHeaders(), "");
	}
	
	boolean sendMarkFeed(MarkRequest mark) {
		return HttpUtils.sendPost(feedMarkUrl, mark.toJson(), getAuthHeaders(), "");
	}
	
	boolean sendMarkCategory(MarkRequest mark) {
		return HttpUtils.sendPost(categoryMarkUrl, mark.toJson(), getAuthHeaders(), "");
	}
	
	boolean sendStar(StarRequest mark) {
		return HttpUtils.sendPost(entryStarUrl, mark.toJson(), getAuthHeaders(), "");
	}
	
	boolean sendCollapse(CollapseRequest request) {
		return HttpUtils.sendPost(categoryCollapseUrl, request.toJson(), getAuthHeaders(), "");
	}

}
