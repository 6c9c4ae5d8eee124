/*
 * Implements the Feedly backend of CloudServiceBase by building Feedly v3 REST requests through
 * HttpUtils with an OAuth header and mapping the replies into the local article database. Reads
 * such as fetchArticles, getTags and syncReadMarkers run on the caller's thread. Single edits
 * (read, star, mark feed, subscribe, unsubscribe) are each handed to a new worker thread that
 * calls back into the package-private request methods here. The workers flag failed edits in the
 * database, and sync() later resends them. A 401 reply leads to refreshAuthToken, which stores a
 * new access token before one more attempt.
 */
package com.mv.cloudfeedlr.feedly;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.cloudfeedlr;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.feedly.model.AuthToken;
import com.mv.cloudfeedlr.feedly.model.SubscriptionRequest;
import com.mv.cloudfeedlr.feedly.model.FeedUpdate;
import com.mv.cloudfeedlr.feedly.model.MarkEntriesRequest;
import com.mv.cloudfeedlr.feedly.model.MarkRequest;
import com.mv.cloudfeedlr.feedly.model.ReadAction;
import com.mv.cloudfeedlr.feedly.model.ResourceType;
import com.mv.cloudfeedlr.feedly.model.ReadMarkers;
import com.mv.cloudfeedlr.feedly.model.UserProfile;
import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.preferences.Settings;
import com.mv.cloudfeedlr.service.CloudServiceBase;
import com.mv.cloudfeedlr.service.HttpUtils;
import com.mv.cloudfeedlr.service.ServiceType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class FeedlyService extends CloudServiceBase {

    /**
     * Set by fetchUserId from the parsed profile reply; it stays null until then and becomes null
     * again if parsing yields null.
     */
    private UserProfile userProfile = null;

    public FeedlyService(Context context, ServiceType serviceType) {
        super(context, serviceType);
        // The context is cast to the app's cloudfeedlr Application subclass, whether it is passed
        // directly or reached through an Activity; any other Context skips event tracking.
        cloudfeedlr application = null;
        if(context instanceof Application) application = (cloudfeedlr) context;
        else if(context instanceof Activity) application = (cloudfeedlr) ((Activity) context).getApplication();
        if(application != null) {
            application.trackEvent("ServiceType", "Feedly", "", 0);
            application.trackEvent("UserType", "ProUser", "Feedly " + Settings.versionName, 0);
        }

        // The check runs after super() and the tracking calls, so a wrong service type still sends
        // the tracking events before throwing.
        if (serviceType != ServiceType.Feedly) {
            Log.e("FeedlyService", "FeedlyService not created with correct serviceType");
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The lower bound is passed as given; syncReadMarkers supplies the oldest stored published
     * time.
     */
    private String fetchReadMarkers(long newerThan) {
        return  HttpUtils.getRequest("https://cloud.feedly.com/v3/markers/reads?newerThan=" + newerThan,
                getAuthHeaders());
    }

    /**
     * A null or empty continuation requests the first page. streamId is URL-encoded because ids
     * such as user/<email>/category/global.all contain slashes; ranked is sent as the caller
     * passes it.
     */
    private String fetchStreamContents(String streamId, int count, String continuation, long newerFrom, boolean unreadOnly, String ranked) {
        String continuationString = "";
        if(continuation != null && !continuation.isEmpty()) {
            continuationString = "&continuation=" + continuation;
        }
        try {
            return  HttpUtils.getRequest("https://cloud.feedly.com/v3/streams/contents" +
                            "?streamId=" + URLEncoder.encode(streamId, "UTF-8") +
                            "&count=" + count +
                            "&ranked=" + ranked +
                            "&newerThan=" + newerFrom +
                            "&unreadOnly=" + unreadOnly +
                            continuationString,
                    getAuthHeaders());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 is unsupported, which Java requires every platform to support;
        // callers would then parse an empty reply.
        return "";
    }


    /**
     * The boolean result decides whether the worker threads flag a sync error and whether sync()
     * clears one.
     */
    boolean postMarkRequest(MarkRequest markRequest) {
        return HttpUtils.sendPost("https://cloud.feedly.com/v3/markers",
                markRequest.toJson(), getAuthHeaders(), "OK");
    }

    boolean postSubscription(SubscriptionRequest subscription) {
        return HttpUtils.sendPost( "https://cloud.feedly.com/v3/subscriptions",
                subscription.toJson(), getAuthHeaders(), "OK");
    }

    /**
     * The tag id is encoded as one path segment, so its slashes become %2F; an encoding exception
     * leaves success false.
     */
    private boolean updateTag(String tagId, MarkEntriesRequest entries) {
        boolean success = false;
        try {
            success = HttpUtils.sendPut(
                    "https://cloud.feedly.com/v3/tags/" + URLEncoder.encode(tagId, "UTF-8"),
                    entries.toJson(), getAuthHeaders(), "OK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Tag id and entry id are encoded separately into /tags/<tag>/<entry>, removing one entry from
     * one tag.
     */
    boolean removeTag(String tagId, String entryId) {
        boolean success = false;
        try {
            success = HttpUtils.sendDelete(
                    "https://cloud.feedly.com/v3/tags/" + URLEncoder.encode(tagId, "UTF-8") + "/"
                            +  URLEncoder.encode(entryId, "UTF-8"), getAuthHeaders(), "OK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Starring means tagging the entry with the user's global.saved tag, so userEmail must be set
     * before this runs because it forms the tag id.
     */
    final boolean setStarred(String entryId) {
        return updateTag("user/" + userEmail + "/tag/global.saved", new MarkEntriesRequest(entryId));
    }

    /**
     * The feed URL gets the feed/ prefix to form the Feedly feed id before encoding; on an
     * encoding failure the empty string goes on to parseTitle.
     */
    private String fetchFeedJson(String feedUrl) {
        String feedJson = "";
        try {
            feedJson = HttpUtils.getRequest("https://cloud.feedly.com/v3/feeds/" +
                    URLEncoder.encode("feed/" + feedUrl, "UTF-8"), getAuthHeaders());
        } catch (UnsupportedEncodingException e) {
        }

        return feedJson;
    }

    /**
     * id is the full subscription id and is sent encoded; any failure only returns false.
     */
    final boolean unsubscribe(String id) {
        boolean success = false;
        try {
            success = HttpUtils.sendDelete(
                    "https://cloud.feedly.com/v3/subscriptions/" + URLEncoder.encode(id, "UTF-8"),
                    getAuthHeaders(),
                    "OK");
        } catch (UnsupportedEncodingException e) {}
        return success;
    }

    /**
     * The header is built straight from refreshToken instead of through getAuthHeaders, but both
     * produce the same header in this class.
     */
    private String fetchProfileJson() {
        return HttpUtils.getRequest("https://cloud.feedly.com/v3/profile",
                HttpUtils.createOAuthHeader(refreshToken));
    }

    /**
     * Subscriptions parse into Categories whose roots are feeds carrying categoryIds, which
     * getTags later merges into the folder tree.
     */
    private Categories loadSubscriptions() {
        return FeedlyResponseParser.parseSubscriptions(fetchSubscriptionsJson());
    }

    private String fetchSubscriptionsJson() {
        return HttpUtils.getRequest("https://cloud.feedly.com/v3/subscriptions",
                getAuthHeaders());
    }

    /**
     * getTags treats a null result together with status 401 as an expired token.
     */
    private Categories loadCategories() {
        return FeedlyResponseParser.parseFolders(fetchCategoriesJson());
    }

    private String fetchCategoriesJson() {
        return HttpUtils.getRequest("https://cloud.feedly.com/v3/categories",
                getAuthHeaders());
    }

    /**
     * The oldest published time in tag_all is used as the lower bound, so the read markers cover
     * every locally stored article. A value of 0 means nothing is stored, and no request is made.
     * Entry-level read marks are applied first, then each feed's asOf marker. A 401 triggers one
     * token refresh and one new attempt when retry is set.
     */
    private void syncReadMarkers(boolean retry) {
        long refTimestamp = ArticleDatabaseHelper.getInstance(context).getOldestPublished("tag_all");
        if(refTimestamp != 0) {
            String readMarkersJson = fetchReadMarkers(refTimestamp);
            // A null parse result is taken as a failed request, and lastStatusCode then shows
            // whether the token expired.
            ReadMarkers readMarkers = ReadMarkers.parse(readMarkersJson);

            if(readMarkers != null) {
                ArticleDatabaseHelper.getInstance(context).markArticlesRead(readMarkers.entryIds);
                for(FeedUpdate update : readMarkers.feeds) {
                    ArticleDatabaseHelper.getInstance(context).markReadBefore(update.id, update.asOf);
                }
            } else if(retry && HttpUtils.lastStatusCode == 401) {
                refreshAuthToken();
                // The nested call passes false, so one sync does at most one refresh here.
                syncReadMarkers(false);
            }

        }
    }

    @Override
    public Intent getLoginIntent(Context context) {
        Intent intent = new Intent(context, FeedlyLoginActivity.class);
        return intent;
    }

    @Override
    public void markEntryRead(Article article, String feedId, final boolean markAsRead, long dateMillis) {
        // Returns at once; feedId and dateMillis are not used, and the request is built from the
        // article id alone.
        new ArticleReadSyncThread(this, markAsRead, article).start();
    }

    @Override
    public void markEntryStarred(Article article, final boolean newStarredState) {
        new ArticleStarSyncThread(this, newStarredState, article).start();
    }

    @Override
    public void markFeedReadBefore(Feed feed, long timestamp) {
        // timestamp is in milliseconds, which matches what usesMillisecondTimestamps reports.
        new MarkFeedReadThread(this, feed, timestamp).start();
    }

    /**
     * articleId is passed to MarkFeedReadByIdThread as the newest entry id.
     */
    @Override
    public void markFeedReadUpTo(Feed feed, String articleId) {
        new MarkFeedReadByIdThread(this, feed, articleId).start();
    }

    // fetches all articles from server for a specified Feed.
    @Override
    public void fetchArticles(Feed feed, boolean unreadOnly) {
        // Resumes from feed.nextPageOffset and feed.continuation. Pages are fetched until the
        // continuation runs out, a limit is reached or the sync is stopped. On the first 401, the
        // same page is fetched again after a token refresh.
        boolean retry, refreshed = false;
        Log.d("FeedlyService", "blockingGetFeeds");
        // numArticle starts at feed.nextPageOffset, so the page limits also count articles loaded
        // by earlier runs.
        int numArticle = 0;
        numArticle += feed.nextPageOffset;
        String continuation  = feed.continuation;
        String feedId = feed.id;
        long newestArticle = 0;

        do {
            retry = false;
            if(syncStopped) return;
            // The lower bound is computed only when there is no continuation. Continuation pages
            // keep the bound of the first request, and a run that resumes from a stored
            // continuation keeps 0.
            if(continuation == null || continuation.isEmpty()) {
                if(feedId.equals("tag_all")) {
                    // Adding 1 ms to the stored update time keeps the newest known article out of
                    // the next fetch.
                    newestArticle = ArticleDatabaseHelper.getInstance(this.context).getFeedUpdated(feedId) + 1;
                } else if(feedId.equals("tag_starred")) {
                    newestArticle = 0; // starred items have no newerthan set.
                } else {
                    newestArticle = feed.getLatestPublished(this.context) + 1;
                }
                // A stored time of 0 becomes 1 above; resetting it to 0 drops the newerThan
                // filter, so an empty database fetches ranked newest with no bound.
                if(newestArticle == 1) newestArticle = 0;
            }

            Feed result;
            if(feedId.equals("tag_starred")) {
                // ranked is newest when there is no lower bound and oldest when paging forward
                // from one.
                result = FeedlyResponseParser.parseStream(fetchStreamContents("user/" + userEmail + "/tag/global.saved", Settings.pageSize, continuation, newestArticle, unreadOnly, newestArticle == 0 ? "newest": "oldest"));
                // Every entry from the saved tag is flagged starred before it is saved.
                if(result != null) for(Article article : result.articles) article.starred = true;
            } else if(feedId.equals("tag_all")) {
                Log.d("FeedlyService", "newestarticle " + newestArticle);
                result = FeedlyResponseParser.parseStream(fetchStreamContents("user/" + userEmail + "/category/global.all", Settings.pageSize, continuation, newestArticle ,unreadOnly, newestArticle == 0 ? "newest": "oldest"));
            } else {
                result = FeedlyResponseParser.parseStream(fetchStreamContents(feed.id, Settings.pageSize, continuation, newestArticle, unreadOnly, newestArticle == 0 ? "newest": "oldest"));
            }

            if(result != null) {
                // A result without an id takes the requested feed id, so pages of the virtual
                // feeds are stored under tag_all or tag_starred.
                if(result.id == null || result.id.equals(""))
                    result.id = feedId;
                if(!(result.id.equals("tag_all") || result.id.equals("tag_starred")) || (result.lastRefresh == 0)) {

                }
                // Local starred state is cleared only on the first page of a fresh starred fetch,
                // so the saved tag replaces it; later pages add to it.
                if(feed.id.equals("tag_starred") && numArticle == 0)
                    ArticleDatabaseHelper.getInstance(context).clearStarred();
                // Saving is skipped once the sync has been stopped.
                if(!syncStopped && !ArticleDatabaseHelper.getInstance(context).saveFeed(result)) {
                    Log.w("FeedlyService", "Error inserting Feed to database");
                }
                if(!result.id.equals("tag_starred")) {
                    // Starred pages are not added to the shared new and unread counters.
                    AppUtils.currentService.newArticleCount = AppUtils.currentService.newArticleCount + result.articles.size();
                    for(Article a : result.articles) {
                        // Each unread article raises unreadCount above whatever value the parser
                        // set.
                        if(!a.read) result.unreadCount++;
                    }
                    AppUtils.currentService.newUnreadCount = AppUtils.currentService.newUnreadCount + (int) result.unreadCount;
                }
                // numArticle is checked before the current page is added. With maxArticles 200 and
                // pageSize 100, the checks pass at 0, 100 and 200, so four pages load. For tag_all
                // with unreadOnly, either limit keeps paging.
                if(((unreadOnly && (result.continuation != null) && !result.continuation.isEmpty() && (numArticle <= Settings.maxArticles))
                        || (feedId.equals("tag_all") && (result.continuation != null) && !result.continuation.isEmpty() && (numArticle < Settings.maxTotal - Settings.pageSize))
                        || ((result.continuation != null) && !result.continuation.isEmpty() && !feedId.equals("tag_all") && (numArticle <= Settings.maxArticles)))
                        && !syncStopped) {
                    retry = true;
                    // numArticle grows only when another page follows, and the page count it holds
                    // drives the limit checks above.
                    numArticle += result.articles.size();
                    continuation = result.continuation;
                    Log.d("FeedlyService", "continuation = " + numArticle);
                }  else {
                    retry = false;
                    Log.d("FeedlyService", "sync finished");
                }
                // Listeners are notified for every page that parsed, including the last.
                notifyFeedUpdated(result);
            } else {
                // After the first 401, the same continuation is requested again. Any other failure
                // ends the loop after an error message.
                if(HttpUtils.lastStatusCode == 401 && !refreshed) {
                    // refreshed allows one refresh per call, so a second 401 shows an error and
                    // ends the loop.
                    retry = refreshed = true;
                    refreshAuthToken();
                }
                else showNetworkError();
            }
        } while(retry);
    }

    @Override
    public void subscribe(String title, String folderId, String feedUrl) {
        // SubscribeThread takes the feed URL before the folder id, unlike the order of this
        // method's parameters.
        new SubscribeThread(this, title, feedUrl, folderId).start();
    }

    @Override
    public void collapseFolder(Feed folder) {

    }

    @Override
    public void removeSubscription(String feedId) {
        new UnsubscribeThread(this, feedId).start();
    }

    public String exchangeAuthCode(String authorizationCode) {
        // The raw token reply is returned, and parsing it is left to the caller.
        return HttpUtils.postRequest("https://cloud.feedly.com/v3/auth/token?code="
                + authorizationCode +
                "&client_id=YOUR_CLIENT_ID" +
                "&client_secret=YOUR_CLIENT_SECRET" +
                "&redirect_uri=http://localhost" +
                "&state=asdf" +
                "&grant_type=authorization_code", "", "application/json");
    }

    @Override
    public void expandFolder(Feed folder) {

    }

    public String refreshAccessToken(String refreshToken) {
        String newAccessToken = "";
        // An empty refresh token skips the request and returns the empty string.
        if(!refreshToken.isEmpty())
            newAccessToken = HttpUtils.postRequest("https://cloud.feedly.com/v3/auth/token?refresh_token="+ refreshToken +
                "&client_id=YOUR_CLIENT_ID" +
                "&client_secret=YOUR_CLIENT_SECRET" +
                "&grant_type=refresh_token", "", "application/json");

        return newAccessToken;
    }

    @Override
    public void sync() {
         // Work runs in a fixed order: read markers are pulled first, then errored articles are
         // resent, then errored feed-level marks.
         if(syncStopped) return;

        if(AppUtils.isNetworkAvailable(context)) {

            // sync unread counts
            syncReadMarkers(true);

            Cursor cursor = ArticleDatabaseHelper.getInstance(context).queryErrorArticles();
            if(cursor != null) {
                // Each article keeps its local read and starred state, which the loop below sends
                // to the server.
                List<Article> articles = ArticleDatabaseHelper.cursorToArticles(cursor);

                if(articles != null && articles.size() > 0) {
                    Log.d("FeedlyService", "Articles not in Sync: " + articles.size());
                    for (Article a : articles) {
                        // Every errored article is resent with its own read state. A starred article
                        // also has its star re-applied. syncError is cleared only for the request
                        // that succeeded.
                        if (postMarkRequest(new MarkRequest(a.read ? ReadAction.markAsRead : ReadAction.keepUnread, ResourceType.entries, a.id))) {
                            a.pendingSync = false;
                            ArticleDatabaseHelper.getInstance(context).setArticleState(a.id, a.read, false);
                        }
                        if (a.starred) {
                            if (setStarred(a.id)) {
                                a.pendingSync = false;
                                ArticleDatabaseHelper.getInstance(context).saveArticle(a);
                            }
                        }
                    }
                }

                // The cursor is closed only after all articles have been read from it.
                cursor.close();
            }

            Cursor cursor2 = ArticleDatabaseHelper.getInstance(context).queryErrorFeeds();
            if(cursor2 != null) {
                if(cursor2.moveToFirst()) {
                    do {
                        Feed feedOO = ArticleDatabaseHelper.cursorToFeed(cursor2);
                        // is a tstamp update
                        if((feedOO.syncErrorParam != null) && !feedOO.syncErrorParam.isEmpty()) {
                            try {
                                long timestamp = Long.parseLong(feedOO.syncErrorParam);
                                // The error is cleared before the resend starts, and the worker
                                // thread sets it again if the resend fails.
                                ArticleDatabaseHelper.getInstance(context).setFeedSyncError(feedOO.id, "", false);
                                markFeedReadBefore(feedOO, timestamp);
                            } catch(NumberFormatException e) {
                                // is a mark as read by id update
                                ArticleDatabaseHelper.getInstance(context).setFeedSyncError(feedOO.id, "", false);
                                markFeedReadUpTo(feedOO, feedOO.syncErrorParam);
                            }
                        }
                    } while (cursor2.moveToNext());
                }
                // Closed after every errored feed has been handed to a worker thread.
                cursor2.close();
            }
        }
    }

    @Override
    public boolean marksReadByArticleId() {
        // Reports that this service marks feeds read up to an article id through markFeedReadUpTo.
        return true;
    }

    @Override
    public boolean supportsTitleLookup() {
        return true;
    }

    @Override
    protected List getAuthHeaders() {
        // After refreshAuthToken, this field holds the current access token.
        return HttpUtils.createOAuthHeader(refreshToken);
    }

    @Override
    public boolean usesMillisecondTimestamps() {
        return true;
    }

    public String fetchUserId() {
        // The profile is cached in userProfile, and an unparsable reply yields the empty string.
        userProfile = UserProfile.parse(fetchProfileJson());
        return (userProfile != null) ? userProfile.email : "";
    }

    public void showNetworkError() {
        // The message depends on connectivity: a server error when online and a no-connection
        // message otherwise.
        if(AppUtils.isNetworkAvailable(context)) {
            notifyStatus(context.getString(R.string.error_server_error));
        } else {
            notifyStatus(context.getString(R.string.error_no_network_connection));
        }
    }

    public void refreshAuthToken() {
        // The stored refresh token is sent, and the JSON reply is parsed into an AuthToken.
        String newRefreshToken = refreshAccessToken(AccountUtils.getRefreshToken(context));
        AuthToken authToken = AuthToken.parse(newRefreshToken);
        // Both the stored preference and the refreshToken field of AppUtils.currentService are
        // updated, so later getAuthHeaders calls on that instance send the new token.
        AccountUtils.setAccessToken(context, authToken.accessToken);
        // update singleton
        AppUtils.currentService.refreshToken = authToken.accessToken;
    }

    /**
     * Categories are loaded with one retry after a 401. Feeds without a category go to the top
     * level. Every other feed becomes a child of each known category, and its categoryId field
     * collects their ids joined by ';', e.g. "A;B".
     */
    @Override
    public Categories getTags() {
        Categories categories = loadCategories();

        // reload Tags if error 401
        if((categories == null) && (HttpUtils.lastStatusCode == 401)) {
            refreshAuthToken();
            categories = loadCategories();
        }


        // Subscriptions are loaded even when categories failed, but merging needs both of them.
        Categories subscriptions = loadSubscriptions();

        // combine categories and feeds
        if (subscriptions != null && categories != null) {
            for (Feed feed : subscriptions.roots) {
                // A feed with no category ids goes to the top level, and a feed whose ids match no
                // known category is not placed in the tree.
                if(feed.categoryIds.size() == 0) {
                    categories.roots.add(feed);
                    Log.d("FeedlyService", "Added uncategorized " + feed.title);
                }
                for(String categoryId : feed.categoryIds) {
                    Feed category = categories.findById(categoryId);
                    if(category != null) {
                        if(feed.categoryId != null && !feed.categoryId.isEmpty())
                            feed.categoryId = feed.categoryId + ";" + category.id;
                        else
                            feed.categoryId = category.id;
                        category.children.add(feed);
                        Log.d("FeedlyService", "added to folder + " + feed.title);
                    }
                }
            }
        }

        // lastStatusCode here belongs to the subscriptions request, so feeds are saved and stale
        // ones deleted only when that call returned 200.
        if((categories != null) && (HttpUtils.lastStatusCode == 200)) {
            Log.d("FeedlyService", "Feeds: " + categories.roots.size());
            for (Feed feed : categories.roots) {
                saveFeed(feed);
            }
            // The old tree is loaded after the new feeds are saved, and deleteStaleFeeds compares
            // its roots against the new tree.
            Categories oldCategories = ArticleDatabaseHelper.getInstance(context).loadFeedTree(false);
            deleteStaleFeeds(categories, oldCategories.roots);
        } else {
            Log.e("FeedlyService", "error getting feeds");
        }

        if(categories != null) {
            // Listeners get the merged tree even when saving was skipped because of the status
            // check.
            notifyTagUpdated(categories);
        }
        else showNetworkError();

        return categories;
    }

    @Override
    public String fetchFeedTitle(String feedUrl) {
        // Returns whatever parseTitle yields; SubscribeThread uses this when no title is given.
        String feedJson = fetchFeedJson(feedUrl);
        return FeedlyResponseParser.parseTitle(feedJson);
    }
}
