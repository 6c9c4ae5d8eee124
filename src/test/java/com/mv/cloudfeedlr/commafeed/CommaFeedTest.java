/*
 * Drives the app's CommaFeed support end to end under Robolectric, against a local CommaFeedServer
 * seeded with the user reader and password secret12, folders and articles. It covers login, full
 * and single-feed syncs, read and star changes, folder collapse, adding and removing
 * subscriptions, logout after an auth failure, offline changes, and CommaFeedParser on broken or
 * partial answers. setUp resets the app's statics and starts fresh servers, so the seed counts
 * asserted below hold in every test. Helpers build activities from intents and trigger UI actions.
 * They then run the requested sync through TestHost and wait for app threads before the tests
 * check the server, the ArticleDatabaseHelper tables or the rendered list rows.
 */
package com.mv.cloudfeedlr.commafeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mv.cloudfeedlr.AddSubscriptionActivity;
import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.ArticleDetailActivity;
import com.mv.cloudfeedlr.ArticleListActivity;
import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.ServiceSelectionActivity;
import com.mv.cloudfeedlr.SubscriptionListActivity;
import com.mv.cloudfeedlr.TestHost;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.service.ServiceType;
import com.mv.cloudfeedlr.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.commafeed.CommaFeedServer;

@RunWith(RobolectricTestRunner.class)
public class CommaFeedTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resetting before starting keeps cached singletons and the cached account from an earlier
        // test from reaching the new servers.
        TestHost.reset();
        TestHost.startServers();
    }

    @After
    public void tearDown() {
        TestHost.stopServers();
    }

    private CommaFeedLoginActivity typeAndSignIn(Intent intent, String user, String password) {
        // The server URL comes from the running CommaFeedServer, so every login targets this
        // test's server. The sign-in runs in the background, so callers wait on it.
        CommaFeedLoginActivity a = Robolectric.buildActivity(CommaFeedLoginActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.serverurl)).setText(TestHost.commaFeed.baseUrl());
        ((EditText) a.findViewById(R.id.email)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.sign_in_button).performClick();
        return a;
    }

    /** Signs in as the seed user and opens the subscription list; the host runs its start-up sync. */
    private SubscriptionListActivity signInAndSync() throws Exception {
        CommaFeedLoginActivity login = typeAndSignIn(new Intent(app, CommaFeedLoginActivity.class), "reader", "secret12");
        // The login activity finishes only on success, so isFinishing serves as the wait
        // condition. The list activity built afterwards requests the start-up sync that sync(list)
        // then runs.
        TestHost.idleUntil(login::isFinishing);
        SubscriptionListActivity list = Robolectric.buildActivity(SubscriptionListActivity.class).setup().get();
        sync(list);
        return list;
    }

    /** The list's rows as "title count" (count where shown), an open folder's rows in brackets. */
    private static String rows() {
        // This reads the adapter the list activity stores in AppUtils, so a list activity must
        // have been built first.
        return rows(AppUtils.subscriptionAdapter);
    }

    private static String rows(ListAdapter adapter) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new row each time, so the texts show
            // its current state rather than a recycled view.
            View row = adapter.getView(i, null, null);
            TextView count = row.findViewById(R.id.txtArtNum);
            ListView nested = row.findViewById(R.id.subfolderView);
            // For example, a folder with count 2 whose nested list is visible with Science 4 and
            // City Desk 2 gives "News 2 (Science 4, City Desk 2)". A hidden count drops the
            // number, so "All articles" appears alone once everything is read.
            b.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.txttitle)).getText())
                    .append(count.getVisibility() == View.VISIBLE ? " " + count.getText() : "")
                    .append(nested.getVisibility() == View.VISIBLE ? " (" + rows(nested.getAdapter()) + ")" : "");
        }
        return b.toString();
    }

    /** Runs the sync the app asked for, as Android's sync manager would, and returns its extras. */
    private static Bundle sync(Context context) throws Exception {
        // runRequestedSync already waits once; the second wait catches work started by what the
        // sync posted, such as list reloads.
        Bundle extras = TestHost.runRequestedSync(context);
        TestHost.awaitAppThreads();
        return extras;
    }

    private Article stored(String id) {
        Cursor c = ArticleDatabaseHelper.getInstance(app).queryArticle(id);
        // An id with no row gives null; the cursor is closed in both cases.
        Article a = c.moveToFirst() ? ArticleDatabaseHelper.cursorToArticle(c) : null;
        c.close();
        return a;
    }

    private ArticleListActivity articleList(String feedId) {
        // The feed_id extra takes a feed id, a folder id or a tag such as tag_all, as the tests
        // below use all three.
        return Robolectric.buildActivity(ArticleListActivity.class,
                new Intent(app, ArticleListActivity.class).putExtra("feed_id", feedId)).setup().get();
    }

    private void markAllRead(String feedId) throws Exception {
        // The options-panel feature id routes the item as a click on the options menu would.
        articleList(feedId).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_markallasread));
        TestHost.awaitAppThreads();
    }

    private ArticleDetailActivity detail(String articleId, String feedId) throws Exception {
        // Opening the detail view marks the article read on the server, so the wait lets that
        // request finish before the next step.
        ArticleDetailActivity a = Robolectric.buildActivity(ArticleDetailActivity.class, new Intent(app, ArticleDetailActivity.class)
                .putExtra("article_id", articleId).putExtra("feedorfolder_id", feedId)).setup().get();
        TestHost.awaitAppThreads();
        return a;
    }

    private void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        TestHost.awaitAppThreads();
    }

    private void forcedFullSync() throws Exception {
        // The true argument asks for a forced full sync; sync(app) then runs that request, which
        // is recorded for the same account and authority.
        SyncManager.requestSync(app, true);
        sync(app);
    }

    @Test
    public void loginChecksTheFormRejectsAWrongPasswordAndStoresTheAccount() throws Exception {
        SubscriptionListActivity start = Robolectric.buildActivity(SubscriptionListActivity.class).setup().get();
        // With no account, the list starts ServiceSelectionActivity, and that started intent is
        // handed straight to the builder.
        ServiceSelectionActivity select = Robolectric.buildActivity(ServiceSelectionActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        select.findViewById(R.id.btnCommafeedSelect).performClick();
        // The login is started for a result, so the selection screen can later receive RESULT_OK
        // with this same intent.
        Intent loginIntent = shadowOf(select).getNextStartedActivityForResult().intent;

        // "ab" and "abc" fail the form's own checks, so both fields show errors and no login task
        // is created.
        CommaFeedLoginActivity login = typeAndSignIn(loginIntent, "ab", "abc");
        assertEquals(app.getString(R.string.error_invalid_username), ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertEquals(app.getString(R.string.error_invalid_password), login.passwordInput.getError().toString());
        assertNull(login.loginTask);

        ((EditText) login.findViewById(R.id.email)).setText("reader");
        login.passwordInput.setText("secret13");
        login.findViewById(R.id.sign_in_button).performClick();
        // loginTask returns to null when the background login ends. A wrong password then leaves
        // an error on the password field and stores no account.
        TestHost.idleUntil(() -> login.loginTask == null);
        assertEquals(app.getString(R.string.error_incorrect_password), login.passwordInput.getError().toString());
        assertNull(AccountUtils.getAccount(app));

        login.passwordInput.setText("secret12");
        login.findViewById(R.id.sign_in_button).performClick();
        TestHost.idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("reader", AccountUtils.getAccountName(app));
        assertEquals(ServiceType.CommaFeed, AccountUtils.getService(app));
        // The account manager holds a value different from the typed password, while
        // AccountUtils.getPassword gives back the plain one.
        assertNotEquals("secret12", AccountManager.get(app).getPassword(AccountUtils.getAccount(app)));
        assertEquals("secret12", AccountUtils.getPassword(app));

        // Feeding RESULT_OK back to the selection screen makes it open the subscription list.
        shadowOf(select).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertEquals(SubscriptionListActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullSyncFillsDatabaseAndListAndCountsTheNewArticles() throws Exception {
        // Pages of 5, so the 8 unread articles come in two pages.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("list_sync_max_item_count_per_call_new", "5").commit();
        signInAndSync();
        // The seed has 9 articles, 8 of them unread and 3 starred; with pages of 5, the unread
        // fetch takes a page of 5 and then a page of 3.
        assertEquals(9, ArticleDatabaseHelper.countArticles("tag_all", false));
        assertEquals(8, ArticleDatabaseHelper.countArticles("tag_all", true));
        assertEquals(3, ArticleDatabaseHelper.countArticles("tag_starred", false));
        assertEquals("All articles 8, Starred Articles 3, News 2 (Science 4, City Desk 2), Harbour Gazette 2", rows());
        // The toast is the fixed string followed directly by the new unread count, 8.
        assertEquals(app.getString(R.string.Toast_new_unread_articles) + 8, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singleFeedRefreshAndReducedSyncFetchWhatIsNew() throws Exception {
        SubscriptionListActivity list = signInAndSync();
        // addEntry returns the new article's id; feed 100 is Harbour Gazette and feed 101 sits in
        // City Desk, judging by the counts that rise below.
        String harbour = TestHost.commaFeed.addEntry(100, "Harbour news"), city = TestHost.commaFeed.addEntry(101, "City news");
        ArticleListActivity articles = articleList("100");
        articles.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_refresh));
        // Refreshing one feed's article list requests a sync with SyncFeedOnly set to that feed
        // id. Only the Harbour article is stored, and the City one stays absent.
        assertEquals("100", sync(articles).getString("SyncFeedOnly"));
        assertEquals("Harbour news", stored(harbour).title);
        assertNull(stored(city));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // The list's refresh requests a sync without forceFullSync, and that sync still fetches
        // the City article. The counts rise from 8 to 10, Harbour Gazette goes from 2 to 3 and
        // City Desk from 2 to 3.
        assertFalse(sync(list).containsKey("forceFullSync"));
        assertEquals("City news", stored(city).title);
        assertEquals("All articles 10, Starred Articles 3, News 3 (Science 4, City Desk 3), Harbour Gazette 3", rows());
    }

    @Test
    public void readUnreadStarAndMarkAllReadReachTheServerAndSurviveSync() throws Exception {
        signInAndSync();
        CommaFeedServer server = TestHost.commaFeed;
        ArticleDetailActivity d = detail("1003", "101");
        // Opening the detail view alone has marked 1003 read on the server.
        assertTrue(server.isRead("1003"));
        // 1003 starts starred, so the first click unstars it and the second restores it. A third
        // click unstars it again, which is why the last check expects the article read and not
        // starred.
        click(d, R.id.image_starred);
        assertFalse(server.isStarred("1003"));
        click(d, R.id.image_starred);
        assertTrue(server.isStarred("1003"));
        click(d, R.id.image_starred);
        click(d, R.id.cbx_keep_unread);
        assertFalse(server.isRead("1003"));
        click(d, R.id.cbx_keep_unread);
        assertTrue(server.isRead("1003") && !server.isStarred("1003"));

        markAllRead("100");
        // Marking feed 100 read touches only its articles 1000 and 1002; 1005 and 1006 are in
        // other feeds and stay unread.
        assertTrue(server.isRead("1000") && server.isRead("1002") && !server.isRead("1005") && !server.isRead("1006"));
        String tide = server.addEntry(100, "Tide tables");
        // The forced full sync brings the new Tide article into the database before the folder is
        // marked read.
        forcedFullSync();
        markAllRead("10"); // News with its subfolder Science, not the top-level Harbour Gazette
        assertTrue(server.isRead("1005") && server.isRead("1006") && server.isRead("1008") && server.isRead("1011") && !server.isRead(tide));
        // tag_all covers every feed, so it also reaches the Tide article that the folder mark left
        // unread.
        markAllRead("tag_all");
        assertTrue(server.isRead(tide));

        forcedFullSync();
        assertEquals(0, ArticleDatabaseHelper.countArticles("tag_all", true));
        assertFalse(stored("1003").starred);
        // With nothing unread, every count is hidden except Starred Articles, which is 2: the
        // seed's 3 minus 1003.
        assertEquals("All articles, Starred Articles 2, News (Science, City Desk), Harbour Gazette", rows());
    }

    private static View row(ListView list, int position) {
        // Measuring and laying out at 480 by 4000 pixels gives the ListView real child views for
        // every row. Clicks on these rows act on the live list, unlike the detached rows that
        // rows() builds.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // getChildAt counts from the first visible position, so that position is subtracted.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int sublist(View row) {
        // The nested list is VISIBLE when the folder is expanded and GONE when it is collapsed.
        return row.findViewById(R.id.subfolderView).getVisibility();
    }

    /** Science's row, the first nested in News (row 2). */
    private static View science(ListView list) {
        // The nested ListView is reached through row 2's laid-out view; the title check fails at
        // once if the order of the rows changes.
        View row = ((ListView) row(list, 2).findViewById(R.id.subfolderView)).getChildAt(0);
        assertEquals("Science", ((TextView) row.findViewById(R.id.txttitle)).getText().toString());
        return row;
    }

    private static void toggle(View row) throws Exception {
        // Clicking the icon in a folder row toggles that folder open or closed.
        row.findViewById(R.id.image_feedIcon).performClick();
        TestHost.awaitAppThreads();
    }

    @Test
    public void collapsingAndExpandingAFolderIsSentAndKeptBySync() throws Exception {
        SubscriptionListActivity list = signInAndSync();
        ListView rows = list.findViewById(android.R.id.list);
        // In the seed, News is expanded and its subfolder Science is collapsed.
        assertEquals(View.VISIBLE, sublist(row(rows, 2)));
        assertEquals(View.GONE, sublist(science(rows)));
        toggle(science(rows));
        // Expanding Science is sent to the server, which no longer reports folder 11 as collapsed.
        assertFalse(TestHost.commaFeed.isCollapsed("11"));
        assertEquals(View.VISIBLE, sublist(science(rows)));
        toggle(row(rows, 2));
        assertTrue(TestHost.commaFeed.isCollapsed("10"));
        assertEquals(View.GONE, sublist(row(rows, 2)));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        sync(list);
        // After a sync, the database keeps the expanded flags as the server holds them: News (10)
        // is collapsed and Science (11) is expanded.
        assertFalse(ArticleDatabaseHelper.getInstance(app).getFeed("10", false).expanded);
        assertTrue(ArticleDatabaseHelper.getInstance(app).getFeed("11", false).expanded);
        assertTrue(TestHost.commaFeed.isCollapsed("10") && !TestHost.commaFeed.isCollapsed("11"));
        assertEquals(View.GONE, sublist(row(rows, 2)));
        toggle(row(rows, 2));
        assertFalse(TestHost.commaFeed.isCollapsed("10"));
        // Expanding News again shows Science still expanded, since its own state was kept.
        assertEquals(View.VISIBLE, sublist(science(rows)));
    }

    private static RoboMenuItem contextItem(int id, ListView list, int position) {
        // The menu info is built only when getMenuInfo is called, and it then lays out the list
        // and wraps the row at that position. The position is passed both as the position and as
        // the id, standing in for a long press on that row.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row(list, position), position, position);
            }
        };
    }

    private AddSubscriptionActivity addSubscription(Intent intent, String url) {
        AddSubscriptionActivity a = Robolectric.buildActivity(AddSubscriptionActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.editSubscriptionAdress)).setText(url);
        return a;
    }

    @Test
    public void addAndRemoveSubscriptionReachTheServerAndTheDatabase() throws Exception {
        SubscriptionListActivity list = signInAndSync();
        CommaFeedServer server = TestHost.commaFeed;
        android.app.Fragment fragment = list.getFragmentManager().findFragmentById(R.id.feed_list);
        ListView rows = list.findViewById(android.R.id.list);
        // Adding from Harbour Gazette's context menu starts AddSubscriptionActivity. Fetching the
        // title fills in the feed's host name, and subscribing files the feed under category
        // "all", the top level.
        fragment.onContextItemSelected(contextItem(R.id.menu_add, rows, 3)); // Harbour Gazette (top level)
        Intent add = shadowOf(list).getNextStartedActivity();
        AddSubscriptionActivity a = addSubscription(add, "http://www.tide.example.org/rss");
        a.findViewById(R.id.btnSubscriptionGetTitle).performClick();
        EditText title = a.findViewById(R.id.editSubscriptionTitle);
        TestHost.idleUntil(() -> title.length() > 0);
        assertEquals("tide.example.org", title.getText().toString());
        a.findViewById(R.id.btnSubscribe).performClick();
        TestHost.awaitAppThreads();
        assertEquals("all", server.categoryOf("tide.example.org"));

        // The parent_tag extra 11 places the new feed under Science; typing a title skips the
        // title fetch.
        AddSubscriptionActivity b = addSubscription(new Intent(app, AddSubscriptionActivity.class).putExtra("parent_tag", "11"), "http://moon.example.net/feed");
        ((EditText) b.findViewById(R.id.editSubscriptionTitle)).setText("Moon Log");
        b.findViewById(R.id.btnSubscribe).performClick();
        TestHost.awaitAppThreads();
        assertEquals("11", server.categoryOf("Moon Log"));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        sync(list);
        // The new top-level feed appears without a count. Moon Log sits inside Science, which is
        // collapsed, so it shows only in the database, as feed 105 with category 11.
        assertEquals("All articles 8, Starred Articles 3, News 2 (Science 4, City Desk 2), Harbour Gazette 2, tide.example.org", rows());
        assertEquals("11", ArticleDatabaseHelper.getInstance(app).getFeed("105", false).categoryId);

        // Removing row 3, Harbour Gazette, deletes it on the server and removes both its feed row
        // and its articles from the database.
        fragment.onContextItemSelected(contextItem(R.id.menu_remove_subscription, rows, 3));
        TestHost.awaitAppThreads();
        assertNull(server.categoryOf("Harbour Gazette"));
        assertNull(ArticleDatabaseHelper.getInstance(app).getFeed("100", false));
        assertNull(stored("1000"));
    }

    @Test
    public void unauthorizedSyncLogsOutAndClearsTheDatabase() throws Exception {
        SubscriptionListActivity list = signInAndSync();
        // After the server-side password change, the next sync is refused. The app then drops the
        // account and empties the database, leaving only the two fixed rows.
        TestHost.commaFeed.changePassword("reader", "changed99");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        sync(list);
        assertNull(AccountUtils.getAccount(app));
        assertEquals(0, ArticleDatabaseHelper.countArticles("tag_all", false));
        assertEquals("All articles, Starred Articles 0", rows());
    }

    @Test
    public void offlineAndFailedChangesAreStoredAndResentByTheNextSync() throws Exception {
        signInAndSync();
        // The port is kept so the server can be restarted at the address the app stored at login.
        int port = TestHost.commaFeed.port();
        // The first two changes are made while the network is reported up but the server is down.
        // The next three are made with no active network.
        TestHost.commaFeed.stop();
        detail("1006", "102");
        click(detail("1009", "103"), R.id.cbx_keep_unread);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        detail("1005", "101");
        click(detail("1011", "103"), R.id.cbx_keep_unread);
        markAllRead("100");
        // All four changed articles are marked pending, and the local read flags already hold the
        // changes, including the mark-all-read on feed 1000.
        assertTrue(stored("1006").pendingSync && stored("1009").pendingSync && stored("1005").pendingSync && stored("1011").pendingSync);
        assertTrue(stored("1006").read && !stored("1009").read && stored("1005").read && !stored("1011").read && stored("1000").read);

        TestHost.commaFeed = CommaFeedServer.start(port);
        shadowOf(cm).setActiveNetworkInfo(network);
        // After the restart, the forced full sync resends the pending changes: the server gets the
        // reads and keeps the two keep-unread articles unread. The pending flags then clear, and
        // the local read flags match the server.
        forcedFullSync();
        CommaFeedServer server = TestHost.commaFeed;
        assertTrue(server.isRead("1006") && server.isRead("1005") && server.isRead("1000") && server.isRead("1002"));
        assertFalse(server.isRead("1009") || server.isRead("1011"));
        for (String id : new String[] {"1006", "1009", "1005", "1011"}) {
            assertFalse(stored(id).pendingSync);
            assertEquals(server.isRead(id), stored(id).read);
        }
    }

    /**
     * One entry in the lenient, single-quoted JSON the parser accepts, with feed fields but no
     * title or author.
     */
    private static final String ENTRY = "{id:'1',feedId:'100',feedName:'F',feedUrl:'u',read:false,starred:true,date:7,enclosureUrl:null}";

    @Test
    public void parserGivesNothingForFailedOrBrokenAnswers() {
        // A null, empty or non-JSON answer gives null from each object parser and an empty string
        // for the feed title.
        for (String bad : new String[] {null, "", "<html>Bad gateway</html>"}) {
            assertNull(CommaFeedParser.parseTree(bad));
            assertNull(CommaFeedParser.parseEntries(bad));
            assertNull(CommaFeedParser.parseUser(bad));
            assertEquals("", CommaFeedParser.parseFeedTitle(bad));
        }
        // A user without an id gives null, a feed without a title gives "", and a page without a
        // timestamp gives null.
        assertNull(CommaFeedParser.parseUser("{name:'reader'}"));
        assertEquals("", CommaFeedParser.parseFeedTitle("{url:'http://a.example.org'}"));
        assertNull(CommaFeedParser.parseEntries("{name:'All',entries:[]}"));
        // One entry without its feed drops the whole page.
        assertNull(CommaFeedParser.parseEntries("{name:'All',timestamp:5,entries:[" + ENTRY + ",{id:'2',read:true,starred:false,date:8}]}"));
        // Text that is not an object with an announcement field comes back unchanged, whether it
        // is plain text or another object.
        assertEquals("No network connection", CommaFeedParser.parseAnnouncement("No network connection"));
        assertEquals("{version:'1'}", CommaFeedParser.parseAnnouncement("{version:'1'}"));
    }

    @Test
    public void parserReadsPagingDefaultsAndProfile() {
        Feed page = CommaFeedParser.parseEntries("{name:'All',timestamp:5,hasMore:true,entries:[" + ENTRY + "]}");
        Article a = page.articles.get(0);
        // With hasMore true, the next offset equals the number of entries, here 1; without hasMore
        // it is 0, and lastRefresh takes the timestamp 5.
        assertEquals(1, page.nextPageOffset);
        assertEquals(5, page.lastRefresh);
        // A missing title becomes "no title", a missing author becomes "", and a null enclosure
        // stays null.
        assertTrue("no title".equals(a.title) && "".equals(a.author) && a.enclosureUrl == null && a.dateMillis == 7 && a.starred);
        assertEquals(0, CommaFeedParser.parseEntries("{name:'All',timestamp:5,entries:[" + ENTRY + "]}").nextPageOffset);
        UserProfile user = CommaFeedParser.parseUser("{id:'1',email:'r@example.org',admin:true}");
        // A profile without an enabled field reads as not enabled.
        assertTrue("1".equals(user.userId) && "r@example.org".equals(user.email) && user.admin && !user.enabled);
        assertEquals("Maintenance", CommaFeedParser.parseAnnouncement("{announcement:'Maintenance'}"));
    }

    @Test
    public void parserGivesNothingForATreeOrPageWithoutItsArrays() {
        // A tree needs both the children and the feeds arrays, at the top and in every child
        // folder; lacking either gives null.
        assertNull(CommaFeedParser.parseTree("{id:'0',name:'All',feeds:[]}"));
        assertNull(CommaFeedParser.parseTree("{id:'0',name:'All',children:[]}"));
        assertNull(CommaFeedParser.parseTree("{children:[{id:'1',name:'A',expanded:true,feeds:[]}],feeds:[]}"));
        assertNull(CommaFeedParser.parseTree("{children:[{id:'1',name:'A',expanded:true,children:[]}],feeds:[]}"));
        // A page without its entries array gives null.
        assertNull(CommaFeedParser.parseEntries("{name:'All',timestamp:5}"));
    }

    @Test
    public void failedFolderSyncEndsInTheFailureHandling() throws Exception {
        signInAndSync();
        TestHost.commaFeed.changePassword("reader", "changed99");
        // Calling fetchArticles on folder 11 directly, with the server refusing the password, goes
        // through the same failure handling and removes the account.
        AppUtils.currentService.fetchArticles(ArticleDatabaseHelper.getInstance(app).getFeed("11", false), false);
        assertNull(AccountUtils.getAccount(app));
    }

    @Test
    public void subscriptionTitleInCyrillicReachesTheServer() throws Exception {
        signInAndSync();
        AddSubscriptionActivity a = addSubscription(new Intent(app, AddSubscriptionActivity.class).putExtra("parent_tag", "11"), "http://moon.example.net/feed");
        ((EditText) a.findViewById(R.id.editSubscriptionTitle)).setText("Лунный журнал");
        a.findViewById(R.id.btnSubscribe).performClick();
        TestHost.awaitAppThreads();
        // The Cyrillic title arrives at the server unchanged, so the subscribe request keeps
        // non-ASCII text intact.
        assertEquals("11", TestHost.commaFeed.categoryOf("Лунный журнал"));
    }
}
