/*
 * Drives the Feedly integration end to end under Robolectric against the fake service that
 * TestHost starts, checking both the local ArticleDatabaseHelper state and what that fake server
 * recorded or now reports. The login helpers chain together. openLogin follows the intent that
 * service selection started, browse plays the browser by requesting the WebView's URL and
 * returning the 302 Location, redirect hands that location to the WebView client, and signIn waits
 * until login finishes. startSynced, refresh and forceFullSync then request syncs that
 * TestHost.runRequestedSync carries out. The last tests call the response parsers directly with
 * raw JSON strings.
 */
package com.mv.cloudfeedlr.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.mv.cloudfeedlr.AddSubscriptionActivity;
import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.ArticleDetailActivity;
import com.mv.cloudfeedlr.ArticleListActivity;
import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.ServiceSelectionActivity;
import com.mv.cloudfeedlr.SubscriptionListActivity;
import com.mv.cloudfeedlr.TestHost;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.feedly.model.ReadMarkers;
import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.sync.SyncManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedlyTest {
    /**
     * Stream ids of the fake account's subscriptions. The assertions show that DEV sits in both
     * the Tech and News folders, while AUDIO has no folder and so is a root of the feed tree.
     */
    static final String TECH_LOG = "feed/http://tech.example.com/rss", NEWS = "feed/http://news.example.org/feed.xml",
            DEV = "feed/https://dev.example.net/atom.xml", AUDIO = "feed/http://audio.example.com/podcast.xml";
    /**
     * Entry ids used by the fake server. Going by the assertions, E01 to E03 belong to TECH_LOG,
     * E04 and E06 to NEWS, E07 and E08 to DEV, and E10 and E12 to AUDIO.
     */
    static final String E01 = "Tk3bQ1Ff8wJ0kSr9mEtTqA=_e01:1a01:7a1b2c01", E02 = "Tk3bQ1Ff8wJ0kSr9mEtTqA=_e02:1a02:7a1b2c02", E03 = "Tk3bQ1Ff8wJ0kSr9mEtTqA=_e03:1a03:7a1b2c03",
            E04 = "Nw8/pLx2+Hq5Zc0dRv7uYg=_e04:2b04:5c3d4e04", E06 = "Nw8/pLx2+Hq5Zc0dRv7uYg=_e06:2b06:5c3d4e06",
            E07 = "Dv5mKq9Ls3Tr1Wn6Bx4Pzo=_e07:3c07:9e8f7a07", E08 = "Dv5mKq9Ls3Tr1Wn6Bx4Pzo=_e08:3c08:9e8f7a08",
            E10 = "Au2cHs7Jm0Vb4Xe1Ny9Gkw=_e10:4d10:1b2c3d10", E12 = "Au2cHs7Jm0Vb4Xe1Ny9Gkw=_e12:4d12:1b2c3d12";
    private Context context;
    /**
     * Prefix of category ids, set in setUp, such as "user/<id>" followed by "/category/Tech".
     */
    private String user;
    /**
     * Kept so that loginExchangesCodeAndStoresAccount can hand the login result back to the
     * selection activity.
     */
    private ServiceSelectionActivity selection;
    /**
     * Extra server created only by refusedAccessEndsEachStepAfterOneRefresh. It stays null in
     * every other test.
     */
    private HttpServer refusing;
    /**
     * Counts the token requests that the refusing server has answered.
     */
    private int refreshes;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        TestHost.startServers();
        context = RuntimeEnvironment.getApplication();
        // Built only after startServers, because it reads the user id of the running fake service.
        user = "user/" + TestHost.feedly.userId();
    }

    @After
    public void tearDown() {
        TestHost.stopServers();
        // The null check keeps teardown from throwing in every test that never creates the
        // refusing server.
        if (refusing != null) refusing.stop(0);
    }

    /** Picks Feedly on service selection and opens the login activity it asked for. */
    private FeedlyLoginActivity openLogin() {
        selection = Robolectric.buildActivity(ServiceSelectionActivity.class).setup().get();
        // The click does not launch anything under Robolectric. The shadow records the intent, and
        // the next line reads it back.
        selection.findViewById(R.id.btnFeedlySelect).performClick();
        Intent next = shadowOf(selection).getNextStartedActivity();
        // Building the login from the recorded intent keeps whatever extras service selection put
        // into it.
        return Robolectric.buildActivity(FeedlyLoginActivity.class, next).setup().get();
    }

    /** The browser's part: fetches the page the WebView was asked to load and returns its redirect. */
    private String browse(FeedlyLoginActivity login) throws Exception {
        String url = shadowOf((WebView) login.findViewById(R.id.webview)).getLastLoadedUrl();
        // Swaps the production host for the loopback port of the fake server, so the real URL the
        // app built is the one requested.
        HttpURLConnection c = (HttpURLConnection) new URL(url.replaceFirst("^https://cloud.feedly.com",
                "http://127.0.0.1:" + TestHost.feedly.port())).openConnection();
        // Redirects must not be followed, so that the 302 itself can be checked and its Location,
        // the callback carrying the code, is returned unvisited.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private void redirect(FeedlyLoginActivity login, String location) {
        WebView web = login.findViewById(R.id.webview);
        // True means the client intercepted the callback URL instead of letting the WebView load
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));
    }

    private FeedlyLoginActivity signIn() throws Exception {
        FeedlyLoginActivity login = openLogin();
        redirect(login, browse(login));
        // The code exchange completes off the main thread, so this polls until the login activity
        // finishes.
        TestHost.idleUntil(login::isFinishing);
        return login;
    }

    /** Signs in, opens the subscription list and runs the sync it asks for on start. */
    private SubscriptionListActivity startSynced() throws Exception {
        signIn();
        SubscriptionListActivity list = Robolectric.buildActivity(SubscriptionListActivity.class).setup().get();
        // The list requests a sync when it starts. Nothing is stored until that requested sync is
        // run here.
        TestHost.runRequestedSync(context);
        return list;
    }

    private void refresh(SubscriptionListActivity list) throws Exception {
        // The menu item only requests a sync. The following line performs it, so the database
        // matches the server once refresh returns.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        TestHost.runRequestedSync(context);
    }

    /** Marks read as another client of the same account would. */
    private void markElsewhere(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestHost.feedly.port() + "/v3/markers").openConnection();
        // Uses the app's stored access token, so the fake server treats this request as coming
        // from the same account.
        c.setRequestProperty("Authorization", "OAuth " + AccountUtils.getAccessToken(context));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Checking for 200 keeps a failed setup step from surfacing later as a wrong sync result.
        assertEquals(200, c.getResponseCode());
    }

    /** As the settings' "force full sync" button asks for it. */
    private void forceFullSync() throws Exception {
        // The true flag asks for a full sync. The resend tests rely on it to push stored writes
        // back to the server.
        SyncManager.requestSync(context, true);
        TestHost.runRequestedSync(context);
    }

    private Article article(String id) {
        // Returns null when the cursor has no row. reducedSyncPagesUpToLimits uses this to show
        // that an entry was never stored.
        List<?> a = ArticleDatabaseHelper.cursorToArticles(ArticleDatabaseHelper.getInstance(context).queryArticle(id));
        return a.isEmpty() ? null : (Article) a.get(0);
    }

    private Set<String> children(String folder) {
        Set<String> ids = new HashSet<>();
        // Throws NullPointerException if the folder is absent from the tree. Collecting ids into a
        // set makes the comparisons ignore child order.
        Feed f = ArticleDatabaseHelper.getInstance(context).loadFeedTree(false).findById(user + "/category/" + folder);
        for (Object c : f.children) ids.add(((Feed) c).id);
        return ids;
    }

    private String allStream() {
        // The stream id is URL-encoded, with each "/" written as %2F. Callers match by prefix, so
        // the query parameters that follow do not affect the count.
        return "GET /v3/streams/contents?streamId=" + user.replace("/", "%2F") + "%2Fcategory%2Fglobal.all";
    }

    private long requests(String prefix) {
        // Counts the recorded request lines that start with the prefix, for example "POST
        // /v3/auth/token".
        return TestHost.feedly.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void loginExchangesCodeAndStoresAccount() throws Exception {
        FeedlyLoginActivity login = openLogin();
        // An error callback and a code the server refuses: neither may finish the login or store
        // an account.
        redirect(login, "http://localhost/?error=access_denied&state=");
        redirect(login, "http://localhost/?code=refused&state=");
        // The latch's runnable runs on SERIAL_EXECUTOR only after the tasks queued before it.
        // Awaiting it shows the refused exchange is done, and idling the main looper then delivers
        // its result.
        CountDownLatch tasksDone = new CountDownLatch(1); // AsyncTasks run one after another
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        assertTrue(tasksDone.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the refused code reached the token endpoint, so the error callback made no request.
        assertEquals(1, requests("POST /v3/auth/token"));
        assertFalse(login.isFinishing());
        assertNull(AccountUtils.getAccount(context));

        redirect(login, browse(login));
        TestHost.idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("reader@example.org", AccountUtils.getAccount(context).name);
        assertEquals(TestHost.feedly.userId(), AccountUtils.getUserId(context));
        assertTrue(AccountUtils.getAccessToken(context).startsWith("at"));
        assertTrue(AccountUtils.getRefreshToken(context).startsWith("rt"));
        // Passing RESULT_OK back is what makes service selection go on to the subscription list.
        shadowOf(selection).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        assertEquals(SubscriptionListActivity.class.getName(),
                shadowOf(selection).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullSyncLoadsFoldersFeedsEntriesAndReadMarkers() throws Exception {
        startSynced();
        assertEquals(Set.of(TECH_LOG, DEV), children("Tech"));
        assertEquals(Set.of(NEWS, DEV), children("News"));
        assertTrue(ArticleDatabaseHelper.getInstance(context).loadFeedTree(false).roots.stream().anyMatch(f -> AUDIO.equals(f.id)));
        assertFalse(article(E01).read);
        assertTrue(article(E03).starred);
        assertTrue(article(E06).read && article(E06).starred);

        // read elsewhere: one entry, and the News feed as of now
        markElsewhere("{\"action\":\"markAsRead\",\"type\":\"entries\",\"entryIds\":[\"" + E01 + "\"]}");
        markElsewhere("{\"action\":\"markAsRead\",\"type\":\"feeds\",\"feedIds\":[\"" + NEWS
                + "\"],\"asOf\":" + System.currentTimeMillis() + "}");
        // After the forced full sync, E01 is read through its entry marker and E04 through NEWS's
        // feed marker. E07 in DEV stays unread, and the star on E03 survives.
        forceFullSync();
        assertTrue(article(E01).read);
        assertTrue(article(E04).read);
        assertFalse(article(E07).read);
        assertTrue(article(E03).starred);
    }

    @Test
    public void reducedSyncPagesUpToLimits() throws Exception {
        // The limits are stored as strings: pages of 2 entries, 4 entries at most, and read
        // entries included.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("cbx_sync_only_unread", false)
                .putString("list_sync_max_item_count_per_call_new", "2").putString("list_sync_max_item_sync", "4").commit();
        SubscriptionListActivity list = startSynced();
        // pages of 2 while fewer than maxTotal - pageSize are loaded: 2 pages of the 12 entries
        assertEquals(2, requests(allStream()));
        // Only the first page is requested with an empty continuation. The second page carries the
        // continuation that the first page returned.
        assertEquals(1, requests(allStream() + "&count=2&ranked=newest&newerThan=0&unreadOnly=false&continuation="));
        assertTrue(article(E10) != null && article(E02) == null); // 4th and 5th newest
        String added = TestHost.feedly.addEntry(AUDIO, "Episode 44: Rivers");
        refresh(list);
        // The refresh adds exactly one all-stream request, bringing the total from 2 to 3.
        assertEquals(3, requests(allStream()));
        assertFalse(article(added).read);
    }

    @Test
    public void singleFeedSyncLoadsNewEntriesOfThatFeed() throws Exception {
        startSynced();
        String added = TestHost.feedly.addEntry(AUDIO, "Episode 44: Rivers");
        Intent i = new Intent(context, ArticleListActivity.class).putExtra("feed_id", AUDIO);
        ArticleListActivity articles = Robolectric.buildActivity(ArticleListActivity.class, i).setup().get();
        // Refresh in an article list requests a sync limited to that feed.
        articles.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_refresh));
        // Counted after the menu click but before the sync runs, so the next check counts only the
        // sync's own requests.
        long before = TestHost.feedly.requests().size();
        // The requested sync carries SyncFeedOnly set to AUDIO, and it costs exactly one request
        // to the server.
        assertEquals(AUDIO, TestHost.runRequestedSync(context).getString("SyncFeedOnly"));
        assertEquals(before + 1, TestHost.feedly.requests().size());
        assertEquals("Episode 44: Rivers", article(added).title);
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndRequestRetried() throws Exception {
        signIn();
        AppUtils.currentService = null; // as after a restart: service and tokens come from the account
        SubscriptionListActivity list = Robolectric.buildActivity(SubscriptionListActivity.class).setup().get();
        TestHost.runRequestedSync(context);
        String before = AccountUtils.getAccessToken(context);
        // From here on the fake server rejects the current access token, so the refresh's first
        // request has to trigger a token refresh.
        TestHost.feedly.expireAccessTokens();
        String added = TestHost.feedly.addEntry(TECH_LOG, "Linkers in five minutes");
        refresh(list);
        // The request is matched against the refresh token read after the sync, so it passes only
        // if the stored refresh token is the one that was sent.
        assertEquals(1, requests("POST /v3/auth/token?refresh_token=" + AccountUtils.getRefreshToken(context)));
        assertFalse(before.equals(AccountUtils.getAccessToken(context)));
        assertFalse(article(added).read);
    }

    @Test
    public void refusedRefreshEndsSyncWithError() throws Exception {
        SubscriptionListActivity list = startSynced();
        String before = AccountUtils.getAccessToken(context);
        TestHost.startServers(); // a server that knows none of the tokens
        refresh(list);
        // Exactly one refresh attempt is made. The access token is left unchanged, and the toast
        // shows the server error text followed by a space.
        assertEquals(1, requests("POST /v3/auth/token?refresh_token="));
        assertEquals(before, AccountUtils.getAccessToken(context));
        assertTrue(ShadowToast.showedToast(context.getString(R.string.error_servermessage) + " "));
    }

    @Test
    public void articleDetailMarksReadUnreadAndStars() throws Exception {
        startSynced();
        Intent i = new Intent(context, ArticleDetailActivity.class).putExtra("article_id", E01);
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, i).setup().get();
        // Reads and stars go to the server on app threads, so each click is followed by awaiting
        // them before the server is checked. Opening the detail alone marks E01 read.
        TestHost.awaitAppThreads();
        assertTrue(TestHost.feedly.isRead(E01));
        detail.findViewById(R.id.cbx_keep_unread).performClick();
        TestHost.awaitAppThreads();
        assertFalse(TestHost.feedly.isRead(E01));
        detail.findViewById(R.id.image_starred).performClick();
        TestHost.awaitAppThreads();
        assertTrue(TestHost.feedly.isSaved(E01));
        detail.findViewById(R.id.image_starred).performClick();
        TestHost.awaitAppThreads();
        assertFalse(TestHost.feedly.isSaved(E01));
    }

    @Test
    public void markAllAsReadMarksFeedUpToNewestEntry() throws Exception {
        startSynced();
        Intent i = new Intent(context, ArticleListActivity.class).putExtra("feed_id", AUDIO);
        ArticleListActivity articles = Robolectric.buildActivity(ArticleListActivity.class, i).setup().get();
        // Marking all as read in AUDIO must cover the feed on the server up to its newest entry.
        articles.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_markallasread));
        TestHost.awaitAppThreads();
        assertTrue(TestHost.feedly.isRead(E10));
        assertTrue(TestHost.feedly.isRead(E12)); // older, never stored locally
        // E01 belongs to another feed and must stay unread.
        assertFalse(TestHost.feedly.isRead(E01));
    }

    @Test
    public void failedWritesAreStoredAndResentBySync() throws Exception {
        startSynced();
        TestHost.feedly.expireAccessTokens(); // writes get 401 and do not refresh
        article(E01).markRead(context);
        article(E04).toggleStarred(context);
        // Marks DEV read as a whole. E08 is the entry checked for this on the server.
        ArticleDatabaseHelper.getInstance(context).getFeed(DEV, true).markAllRead(context);
        TestHost.awaitAppThreads();
        // None of the three writes reached the server, yet E01 and E04 are flagged pendingSync
        // locally.
        assertFalse(TestHost.feedly.isRead(E01) || TestHost.feedly.isSaved(E04) || TestHost.feedly.isRead(E08));
        assertTrue(article(E01).pendingSync && article(E04).pendingSync);
        // the form a failed mark-read-by-time is stored in
        ArticleDatabaseHelper.getInstance(context).setFeedSyncError(TECH_LOG, String.valueOf(System.currentTimeMillis()), true);
        // The full sync resends each stored write. E03 shows the time-based mark on TECH_LOG was
        // replayed. Afterwards the pending flags are cleared and no error feeds remain.
        forceFullSync();
        assertTrue(TestHost.feedly.isRead(E01));
        assertTrue(TestHost.feedly.isSaved(E04) && article(E04).starred);
        assertTrue(TestHost.feedly.isRead(E08));
        assertTrue(TestHost.feedly.isRead(E03));
        assertFalse(article(E01).pendingSync || article(E04).pendingSync);
        assertFalse(ArticleDatabaseHelper.getInstance(context).queryErrorFeeds().moveToFirst());
    }

    @Test
    public void removeAndAddSubscriptionFromListMenus() throws Exception {
        SubscriptionListActivity list = startSynced();
        // Removal drops AUDIO both on the server and from the local database.
        contextMenu(list, AUDIO, R.id.menu_remove_subscription);
        TestHost.awaitAppThreads();
        assertFalse(TestHost.feedly.subscriptionIds().contains(AUDIO));
        assertNull(ArticleDatabaseHelper.getInstance(context).getFeed(AUDIO, false));

        // "Add" on the Tech folder opens AddSubscriptionActivity. The feed it subscribes to shows
        // up under Tech only after the refresh.
        contextMenu(list, user + "/category/Tech", R.id.menu_add);
        Intent add = shadowOf(list).getNextStartedActivity();
        AddSubscriptionActivity activity = Robolectric.buildActivity(AddSubscriptionActivity.class, add).setup().get();
        ((EditText) activity.findViewById(R.id.editSubscriptionAdress)).setText("http://audio.example.com/podcast.xml");
        activity.findViewById(R.id.btnSubscribe).performClick();
        TestHost.awaitAppThreads();
        assertTrue(TestHost.feedly.subscriptionIds().contains(AUDIO));
        refresh(list);
        assertEquals(Set.of(TECH_LOG, DEV, AUDIO), children("Tech"));
        assertEquals("Example Talk Audio", ArticleDatabaseHelper.getInstance(context).getFeed(AUDIO, false).title);
    }

    private void contextMenu(SubscriptionListActivity list, String feedId, int item) {
        int position = 0;
        while (!AppUtils.feedCache.roots.get(position).id.equals(feedId)) position++;
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        // The activity reads the list position from the menu info, so the anonymous item returns
        // an AdapterContextMenuInfo that has no view and id 0.
        list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
        });
    }

    @Test
    public void parsersFallBackOrReturnNull() {
        Feed f = FeedlyResponseParser.parseStream("{\"continuation\":\"c1\",\"items\":[{\"id\":\"x\",\"alternate\":[{\"href\":\"h\"}],"
                + "\"published\":5,\"summary\":{\"content\":\"s\"},\"origin\":{\"streamId\":\"feed/f\",\"title\":\"F\",\"htmlUrl\":\"u\"},\"unread\":false}]}");
        Article a = f.articles.get(0);
        // Worked case: no title gives "no title", no author gives an empty string, published 5 is
        // kept, and unread false gives read true, so the string is "c1|no title|s||5|true".
        assertEquals("c1|no title|s||5|true", f.continuation + "|" + a.title + "|" + a.content + "|" + a.author + "|" + a.publishedDate + "|" + a.read);
        assertNull(FeedlyResponseParser.parseStream("{oops"));
        // An item with crawled but neither published nor origin turns the whole parse into null;
        // it is not skipped on its own.
        assertNull(FeedlyResponseParser.parseStream("{\"items\":[{\"id\":\"x\",\"alternate\":[{\"href\":\"h\"}],\"crawled\":1,\"unread\":true}]}"));
        assertNull(FeedlyResponseParser.parseSubscriptions("[1]"));
        // A subscription without categories gets an empty categoryIds list, not null.
        assertTrue(FeedlyResponseParser.parseSubscriptions("[{\"id\":\"feed/a\"}]").roots.get(0).categoryIds.isEmpty());
        assertNull(FeedlyResponseParser.parseFolders("[{\"id\":\"c\"}]"));
        assertNull(FeedlyResponseParser.parseTitle("{}"));
        assertNull(com.mv.cloudfeedlr.feedly.model.ReadMarkers.parse("{oops"));
        // Error bodies from the service parse to null rather than to token or profile objects.
        assertNull(com.mv.cloudfeedlr.feedly.model.AuthToken.parse("{\"errorCode\":400,\"errorMessage\":\"invalid code\"}"));
        assertNull(com.mv.cloudfeedlr.feedly.model.UserProfile.parse("{\"errorCode\":401}"));
    }

    @Test
    public void loginOpenedWithoutSelectedServiceStillOpens() {
        AppUtils.currentService = null; // as when Android restores the screen in a new process
        assertFalse(Robolectric.buildActivity(FeedlyLoginActivity.class).setup().get().isFinishing());
    }

    @Test
    public void streamParsersGiveNullWithoutTheirArrays() {
        // A stream with no items array parses to null, and ReadMarkers needs both its feeds and
        // entries arrays.
        assertNull(FeedlyResponseParser.parseStream("{\"id\":\"s\",\"continuation\":\"c1\"}"));
        assertNull(ReadMarkers.parse("{\"feeds\":[]}"));
        assertNull(ReadMarkers.parse("{\"entries\":[]}"));
    }

    @Test
    public void failedKeepUnreadOrStarKeepsTheArticleUnread() throws Exception {
        startSynced();
        TestHost.feedly.expireAccessTokens(); // writes get 401 and do not refresh
        // The failed unread write must leave E06 unread locally and pendingSync. The failed star
        // on E07 must not mark it read.
        article(E06).markUnread(context);
        article(E07).toggleStarred(context);
        TestHost.awaitAppThreads();
        assertTrue(!article(E06).read && article(E06).pendingSync);
        forceFullSync();
        // The resent star reaches the server, and E07 stays unread both there and locally.
        assertTrue(TestHost.feedly.isSaved(E07));
        assertFalse(TestHost.feedly.isRead(E07) || article(E07).read);
    }

    /** In the service's place: the folder list fails, and refreshed tokens are refused (after 5 refreshes, the refresh too). */
    @Test
    public void refusedAccessEndsEachStepAfterOneRefresh() throws Exception {
        startSynced();
        // Port 0 lets the system choose a free loopback port.
        refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // Token requests 1 to 5 succeed and later ones fall through. Subscriptions return
            // AUDIO, categories return 500, and every other path returns 401 with "{}".
            boolean token = path.equals("/v3/auth/token") && ++refreshes < 6, subs = path.equals("/v3/subscriptions");
            byte[] body = (token ? "{\"id\":\"u\",\"access_token\":\"at0\",\"expires_in\":9,\"token_type\":\"Bearer\"}"
                    : subs ? "[{\"id\":\"" + AUDIO + "\"}]" : "{}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(token || subs ? 200 : path.equals("/v3/categories") ? 500 : 401, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        refusing.start();
        // The test relies on this property routing requests for the service's host to the refusing
        // server.
        System.setProperty("cloudfeedlr.hosts", "cloud.feedly.com=127.0.0.1:" + refusing.getAddress().getPort());
        forceFullSync();
        // Three stays below the 6 that would make the refresh fail, so each of the three steps
        // gets exactly one refresh before it ends on the second 401.
        assertEquals(3, refreshes); // read markers, all articles, starred articles
    }
}
