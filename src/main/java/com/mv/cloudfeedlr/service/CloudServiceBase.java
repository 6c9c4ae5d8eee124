/*
 * Base for a feed-sync account. It holds the session tokens, the user identity, new-article
 * counters, a stop flag and listeners that are told about feed, tag and status changes. Subclasses
 * supply the network operations. saveFeed writes fetched feed trees through ArticleDatabaseHelper
 * and starts a FaviconDownloader thread for each subscription with no stored icon.
 * deleteStaleFeeds removes stored feeds that the server's categories no longer contain.
 */
package com.mv.cloudfeedlr.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;
import com.mv.cloudfeedlr.preferences.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CloudServiceBase {

	private ServiceType type = null;
	/**
	 * Holds CloudServiceListener objects in notification order; addListener keeps each one at most
	 * once, judged by equals.
	 */
	private List listeners = new ArrayList();
	
	/**
	 * Set only by stopSync; reset does not clear it, and once it is set saveFeed starts no more
	 * icon downloads.
	 */
	protected boolean syncStopped = false;
	public String accessToken;
	public String refreshToken;	
	public String userEmail;	
	public String userName;	
	public int newArticleCount = 0;
	public Context context;
	public int newUnreadCount = 0;

	public CloudServiceBase(Context context, ServiceType type) {
		this.context = context;
		this.type = type;
	}
	
	public final ServiceType getType() {
		return type;
	}	

	public abstract Intent getLoginIntent(final Context context);	
	public abstract boolean usesMillisecondTimestamps();
	public abstract boolean supportsTitleLookup();
	public abstract boolean marksReadByArticleId();
	public abstract void expandFolder(Feed folder);
	public abstract void markFeedReadUpTo(Feed feed, String articleId);
	public abstract void collapseFolder(Feed folder);
	public abstract void sync();
	public abstract void removeSubscription(String feedId);
	public abstract Categories getTags();
	public abstract void fetchArticles(Feed feed, boolean unreadOnly);
	public abstract void markEntryStarred(Article article, boolean starred);
	public abstract void markEntryRead(Article article, String feedId,
			boolean setTag, long utag);
	public abstract void markFeedReadBefore(Feed feed, long timestamp);
	public abstract void subscribe(String title, String folderId, String feedUrl);
	
	/**
	 * Removing first keeps duplicates out, and re-adding a listener moves it to the end, so it is
	 * notified last.
	 */
	public void addListener(CloudServiceListener listener) {
		listeners.remove(listener);
		listeners.add(listener);
	}

	/**
	 * Forgets the session of the logged-out account.
	 */
	public void reset() {
		// Only the four session fields are cleared; counters, context, listeners and syncStopped
		// keep their values.
		accessToken = null;
		refreshToken = null;
		userEmail = null;
		userName = null;
	}

	public void removeListener(CloudServiceListener listener) {
		listeners.remove(listener);
	}
	
	protected void notifyFeedUpdated(Feed feed) {
		// Callbacks run synchronously on the caller's thread in list order; a listener that adds
		// or removes listeners inside a callback makes this iterator throw
		// ConcurrentModificationException.
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			CloudServiceListener currentListener = (CloudServiceListener) iterator.next();
			currentListener.onFeedUpdated(feed);
		}
	}	

	protected void notifyTagUpdated(Categories categories) {
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			CloudServiceListener currentListener = (CloudServiceListener) iterator.next();
			currentListener.onTagUpdated(categories);
		}
	}	

	public void notifyStatus(String status) {
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			CloudServiceListener currentListener = (CloudServiceListener) iterator.next();
			currentListener.onStatus(status);
		}
	}	
	
	/**
	 * Only raises the flag; work already under way stops only where code checks syncStopped.
	 */
	public void stopSync() {
		Log.w("CloudServiceBase", "stopsync called");
		syncStopped = true;		
	}
	
	/**
	 * Deletes every stored feed whose id categories.findById cannot find; a null argument makes it
	 * a no-op. Folders are descended even after being deleted, so for stored [A, F{B}] and server
	 * ids {A, F} only B is deleted.
	 */
	protected void deleteStaleFeeds(Categories categories, List feeds) {
		if (categories!=null && feeds!=null) {		
			for (Iterator iterator = feeds.iterator(); iterator.hasNext();) {
				Feed feed = (Feed) iterator.next();

				// The two pseudo feeds are never deleted and their children are not visited; every
				// feed needs a non-null id or equals throws.
				if (!feed.id.equals("tag_all") && !feed.id.equals("tag_starred")) {
					Feed feedCategories = categories.findById(feed.id);
					if (feedCategories==null) {
						Log.d("CloudServiceBase", "deleting feed " + feed.id + " from Database");	
						ArticleDatabaseHelper.getInstance(context).deleteFeed(feed);
					}
	
					if (feed.kind == FeedType.Folder && feed.children!=null) {
						deleteStaleFeeds(categories, feed.children);
					}
				}
			}
		}		
	}

	/**
	 * Saves the subtree depth first, writing a folder's children before the folder itself, so a
	 * folder's children list must be non-null.
	 */
	public void saveFeed(Feed feed) {
		if (feed==null || context==null) {
			return;
		}

		// check if item already exists in DB
		Feed dbFeed = ArticleDatabaseHelper.getInstance(context).getFeed(feed.id, false);
		
		if (feed.kind == FeedType.Folder) {
			for (Iterator iterator = feed.children.iterator(); iterator.hasNext();) {
				Feed currentFeed = (Feed) iterator.next();
				saveFeed(currentFeed);
			}
		}
		
		// only download favicons on new subscriptions
		if ((dbFeed!=null&&dbFeed.icon==null)||dbFeed==null) {
			// Only download favicons for web sites (not folders)
			if (feed.kind == FeedType.Subscription) {
				// Reached for a new feed or one stored without an icon; the thread later writes
				// its own record holding only id, title and icon, separately from the save below.
				if (!syncStopped) {											
					Log.i("CloudServiceBase", "downloading icon " + feed.title);
					new FaviconDownloader(this, feed).start();
				}
			} 
		}
		
		// A failed save is only logged; children already saved by the recursion stay saved.
		if (!ArticleDatabaseHelper.getInstance(context).saveFeed(feed)) {
			Log.w("CloudServiceBase", "error inserting feed " + feed.title);
		}		
	}

	
	/**
	 * Protected access lets FaviconDownloader, in the same package, attach these headers to icon
	 * requests.
	 */
	protected abstract List getAuthHeaders();
	public abstract String fetchFeedTitle(String feedUrl);

	/**
	 * Registers the starred pseudo feed with markRead false. addAllTag instead follows
	 * Settings.syncOnlyUnread.
	 */
	public void addStarredTag() {
 		// Only the id is set, and unreadOnly is false, so starred articles are fetched whether
 		// read or not.
 		Feed feed = new Feed();
 		feed.id = "tag_starred";

 		fetchArticles(feed, false);		
	}
	
	public void addAllTag() {
 		Feed feed = new Feed();
 		feed.id = "tag_all";	
 		
		// Settings.syncOnlyUnread is read on each call, so a changed setting applies to the next
		// call.
		fetchArticles(feed, Settings.syncOnlyUnread);		
	}	
}
