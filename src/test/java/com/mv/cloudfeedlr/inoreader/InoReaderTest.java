/*
 * Drives the InoReader client end to end under Robolectric against a local server that TestHost
 * starts before each test and stops after it. The steps are: sign in through the login screen,
 * sync through SubscriptionListActivity and SyncManager, then compare the article database with
 * the server's read and starred state. AppUtils.currentService acts as a second client that
 * changes the account on the server behind the app's back. Failing writes come from pointing the
 * cloudfeedlr.hosts property at a loopback socket that never answers. The last test calls
 * InoReaderParser directly to fix which malformed inputs give null.
 */
package com.mv.cloudfeedlr.inoreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.mv.cloudfeedlr.AddSubscriptionActivity;
import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.ServiceSelectionActivity;
import com.mv.cloudfeedlr.SubscriptionListActivity;
import com.mv.cloudfeedlr.SubscriptionListFragment;
import com.mv.cloudfeedlr.TestHost;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.service.ServiceType;
import com.mv.cloudfeedlr.sync.SyncManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import standin.inoreader.InoReaderServer;

@RunWith(RobolectricTestRunner.class)
public class InoReaderTest {
    /**
     * Stream ids of three seeded feeds: the prefix feed/ followed by the feed URL. Folders, by
     * contrast, are looked up by their plain label, such as Tech.
     */
    static final String TECH = "feed/http://tech.example.com/rss", NEWS = "feed/http://news.example.net/atom.xml",
            CAST = "feed/http://cast.example.com/podcast.xml";

    @Before
    public void setUp() throws Exception {
        // Reset runs before the servers start, so each test begins from the same host state; the
        // unauthorized test later calls startServers a second time in the same test.
        TestHost.reset();
        TestHost.startServers();
    }

    @After
    public void tearDown() {
        // Runs in @After, so it happens even when an assertion failed and the servers started in
        // setUp are always stopped.
        TestHost.stopServers();
    }

    /**
     * The tests ask this server for its credentials, its seeded item ids, and its read, starred,
     * subscription and folder state after a write.
     */
    static InoReaderServer server() {
        return TestHost.inoReader;
    }

    /**
     * Fills the login form and clicks sign in on a newly built activity, so an error shown on one
     * attempt never carries into the next. It then idles until the activity's loginTask is
     * cleared.
     */
    private static InoReaderLoginActivity signIn(String email, String password) throws Exception {
        InoReaderLoginActivity a = Robolectric.buildActivity(InoReaderLoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.email)).setText(email);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.sign_in_button).performClick();
        // The condition covers both outcomes: a field check that sends nothing, and a server round
        // trip that ends in a stored token or an error on the password field.
        TestHost.idleUntil(() -> a.loginTask == null);
        return a;
    }

    /** Signs in and opens the subscription list, whose start-up sync is then run. */
    private static SubscriptionListActivity signInAndSync() throws Exception {
        // The returned login activity is not needed here: what later steps use is the account that
        // a successful login stores for the app.
        signIn(server().email(), server().password());
        SubscriptionListActivity list = Robolectric.buildActivity(SubscriptionListActivity.class).setup().get();
        // Opening the list requests its start-up sync; runRequestedSync runs that request for this
        // activity, so the tree and articles are in the database before the caller asserts.
        TestHost.runRequestedSync(list);
        return list;
    }

    private static ArticleDatabaseHelper db(Context c) {
        return ArticleDatabaseHelper.getInstance(c);
    }

    /**
     * Queries one feed or virtual stream with the false flag passed here and turns the cursor into
     * Article objects; tag_all and tag_starred name the all-articles and starred streams.
     */
    private static List<Article> articles(Context c, String feedId) {
        return ArticleDatabaseHelper.cursorToArticles(db(c).queryArticles(feedId, false));
    }

    /**
     * Expects the row to exist: get(0) throws if the id is not stored, so a missing article fails
     * the test instead of returning null.
     */
    private static Article article(Context c, String id) {
        return (Article) ArticleDatabaseHelper.cursorToArticles(db(c).queryArticle(id)).get(0);
    }

    /** Another client of the same account. */
    private static InoReaderService other() {
        // Edits sent through this object go straight to the server, so they change the account
        // without the test touching the database it later inspects.
        return (InoReaderService) AppUtils.currentService;
    }

    /**
     * Maps a position in the server's seed to its item id, so tests name articles by index; for
     * example, item(10) is the podcast episode with an enclosure.
     */
    private static String item(int seedIndex) {
        return server().itemIds().get(seedIndex);
    }

    /**
     * Takes an untyped list because tree roots and children are read the same way; every element
     * is cast to Feed, so any other element type throws ClassCastException.
     */
    private static List<String> titles(List<?> feeds) {
        List<String> l = new ArrayList<>();
        for (Object f : feeds) l.add(((Feed) f).title);
        return l;
    }

    @Test
    public void loginChecksFieldsAndStoresAccount() throws Exception {
        // Choosing InoReader on the service screen must start InoReaderLoginActivity; that intent
        // is kept so the login result can be fed back to this screen at the end.
        ServiceSelectionActivity sel = Robolectric.buildActivity(ServiceSelectionActivity.class).setup().get();
        sel.findViewById(R.id.btnInoReaderSelect).performClick();
        Intent login = shadowOf(sel).getNextStartedActivity();
        assertEquals(InoReaderLoginActivity.class.getName(), login.getComponent().getClassName());

        // An empty email and a five-character password both fail the form checks. Each field gets
        // its error and nothing is sent, so currentService.refreshToken stays null.
        InoReaderLoginActivity a = signIn("", "12345");
        assertEquals(a.getString(R.string.error_field_required), ((EditText) a.findViewById(R.id.email)).getError().toString());
        assertEquals(a.getString(R.string.error_invalid_password), a.passwordView.getError().toString());
        assertNull(AppUtils.currentService.refreshToken); // nothing was sent
        // An email with an empty password also stops at the form: the password field gets the
        // required error, and still no token exists.
        a = signIn(server().email(), "");
        assertEquals(a.getString(R.string.error_field_required), a.passwordView.getError().toString());
        assertNull(AppUtils.currentService.refreshToken);

        // A wrong password does reach the server, which rejects it; the activity stays open and no
        // account is stored.
        a = signIn(server().email(), "wrong-pass");
        assertEquals(a.getString(R.string.error_incorrect_password), a.passwordView.getError().toString());
        assertFalse(a.isFinishing());
        assertNull(AccountUtils.getAccount(a));

        // Correct credentials end with RESULT_OK and store the service type, the account name and
        // a token of the ClientLogin form Auth=...
        a = signIn(server().email(), server().password());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(ServiceType.InoReader, AccountUtils.getService(a));
        assertEquals(server().email(), AccountUtils.getAccountName(a));
        assertTrue(AccountUtils.getAccessToken(a).startsWith("Auth="));
        // Passing RESULT_OK back to the selection screen must make it open the subscription list.
        shadowOf(sel).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(SubscriptionListActivity.class.getName(), shadowOf(sel).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullSyncLoadsFoldersFeedsUnreadAndStarred() throws Exception {
        // A page size of 2 makes every stream call follow continuations across several pages; with
        // one large page the paging path would not be exercised.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("list_sync_max_item_count_per_call_new", "2").commit(); // pages of two
        SubscriptionListActivity list = signInAndSync();
        // Roots come in a fixed order: the two virtual streams, then the folders and loose feeds
        // as the server lists them. Example Cast is last, which is why adapter position 4 holds
        // it.
        Categories tree = db(list).loadFeedTree(false);
        assertEquals(Arrays.asList("All articles", "Starred Articles", "Tech", "News", "Example Cast"), titles(tree.roots));
        Feed tech = tree.findById("Tech");
        assertEquals(Arrays.asList("Tech Daily", "Gadget Notes"), titles(tech.children));
        // The unread counts are expected from the server's seed: 3 for the Tech folder and 3 for
        // the News feed.
        assertEquals(3, tech.unreadCount);
        assertEquals(3, tree.findById(NEWS).unreadCount);
        // all unread items plus the starred ones, read or not, each with the server's state
        List<Article> all = articles(list, "tag_all");
        // Eight articles means every unread item plus the starred ones even when read. The loop
        // also demands that each article's read and starred flags equal the server's.
        assertEquals(8, all.size());
        for (Article a : all) {
            assertEquals(a.title, server().isRead(a.id), a.read);
            assertEquals(a.title, server().isStarred(a.id), a.starred);
        }
        assertEquals(3, articles(list, "tag_starred").size());
        // Seed item 10 carries an audio enclosure whose URL must survive parsing into
        // enclosureUrl.
        assertEquals("http://cast.example.com/ep12.mp3", article(list, item(10)).enclosureUrl);
        // the list shows the synced tree
        assertEquals(5, AppUtils.subscriptionAdapter.getCount());
        assertEquals("Example Cast", ((Feed) AppUtils.subscriptionAdapter.getItem(4)).title);
    }

    @Test
    public void reducedAndSingleFeedSync() throws Exception {
        SubscriptionListActivity list = signInAndSync();
        // Unsubscribing through the other client means the next default sync must drop the feed
        // and its one article, taking tag_all from 8 to 7.
        assertTrue(other().unsubscribeFeed(CAST));
        SyncManager.requestDefaultSync(list);
        TestHost.runRequestedSync(list);
        assertNull(db(list).loadFeedTree(false).findById(CAST));
        assertEquals(7, articles(list, "tag_all").size());

        db(list).clearAll(); // as "clean database" does
        // A feed sync fetches only that feed. After clearAll just one article comes back: the
        // feed's only unread, unstarred item.
        SyncManager.requestFeedSync(list, TECH);
        TestHost.runRequestedSync(list);
        List<Article> got = articles(list, "tag_all"); // unread, unstarred ones of that feed only
        assertEquals(1, got.size());
        assertEquals("Compilers get faster", got.get(0).title);

        // The full sync a moment ago is recent, so this default sync is reduced. The four unread
        // items return, the starred stream is skipped and tag_starred stays empty, but the folder
        // tree is still rebuilt.
        SyncManager.requestDefaultSync(list); // within six hours: reduced sync, no starred stream
        TestHost.runRequestedSync(list);
        assertEquals(4, articles(list, "tag_all").size());
        assertEquals(0, articles(list, "tag_starred").size());
        assertEquals(2, db(list).loadFeedTree(false).findById("Tech").children.size());
    }

    @Test
    public void fullSyncCatchesUpReadStates() throws Exception {
        SubscriptionListActivity list = signInAndSync();
        // another client reads two items, one of them starred
        assertTrue(other().editTag("user/-/state/com.google/read", item(0), true));
        assertTrue(other().editTag("user/-/state/com.google/read", item(9), true));
        // The true flag asks for a full sync, the kind that catches up the read state of articles
        // already stored; items 1 and 6 were not touched and must stay unread.
        SyncManager.requestSync(list, true);
        TestHost.runRequestedSync(list);
        assertTrue(article(list, item(0)).read);
        assertTrue(article(list, item(9)).read);
        assertFalse(article(list, item(1)).read); // starred and still unread
        assertFalse(article(list, item(6)).read);
        // then everything
        assertTrue(other().markAllAsRead("user/-/state/com.google/reading-list", System.currentTimeMillis() / 1000));
        SyncManager.requestSync(list, true);
        TestHost.runRequestedSync(list);
        for (Article a : articles(list, "tag_all")) assertTrue(a.title, a.read);
    }

    @Test
    public void unauthorizedSyncLogsOutAndClearsDatabase() throws Exception {
        SubscriptionListActivity list = signInAndSync();
        // The sync then meets an unauthorized answer. The app must log out, empty the articles and
        // keep only the two virtual roots in the tree.
        TestHost.startServers(); // fresh servers do not know the stored token
        SyncManager.requestDefaultSync(list);
        TestHost.runRequestedSync(list);
        assertNull(AccountUtils.getAccount(list));
        assertEquals(0, articles(list, "tag_all").size());
        assertEquals(2, db(list).loadFeedTree(false).roots.size());
    }

    @Test
    public void writesReachServer() throws Exception {
        SubscriptionListActivity list = signInAndSync();
        Article a = article(list, item(0));
        // Each write runs on app threads; awaitAppThreads lets it reach the server before the
        // server's state is read.
        a.markRead(list);
        TestHost.awaitAppThreads();
        assertTrue(server().isRead(item(0)));
        a.markUnread(list);
        TestHost.awaitAppThreads();
        assertFalse(server().isRead(item(0)));
        // toggleStarred flips the star, so the second call returns item 0 to unstarred.
        a.toggleStarred(list);
        TestHost.awaitAppThreads();
        assertTrue(server().isStarred(item(0)));
        a.toggleStarred(list);
        TestHost.awaitAppThreads();
        assertFalse(server().isStarred(item(0)));

        // Marking the News feed read reaches only its items 6 and 9; item 3 sits under the Tech
        // folder and stays unread until the folder itself is marked.
        db(list).getFeed(NEWS, true).markAllRead(list); // mark feed read
        TestHost.awaitAppThreads();
        assertTrue(server().isRead(item(6)) && server().isRead(item(9)));
        assertFalse(server().isRead(item(3)));
        // Marking the folder read covers all its feeds, items 0 and 3 among them, but not item 10
        // of Example Cast, which is outside the folder.
        db(list).getFeed("Tech", true).markAllRead(list); // mark folder read
        TestHost.awaitAppThreads();
        assertTrue(server().isRead(item(0)) && server().isRead(item(3)));
        assertFalse(server().isRead(item(10)));
    }

    @Test
    public void failedWritesAreStoredAndResentBySync() throws Exception {
        SubscriptionListActivity list = signInAndSync();
        // The working host mapping is saved here so it can be restored before the sync that
        // resends the failed writes.
        String hosts = System.getProperty("cloudfeedlr.hosts");
        // a host that takes the requests but never answers; closing it fails them
        try (ServerSocket dead = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Maps the service host name to the dead port, so all three writes started inside the
            // block go there.
            System.setProperty("cloudfeedlr.hosts", "www.inoreader.com=127.0.0.1:" + dead.getLocalPort());
            article(list, item(0)).markRead(list);
            article(list, item(7)).toggleStarred(list);
            db(list).getFeed(CAST, true).markAllRead(list);
        }
        TestHost.awaitAppThreads();
        // Failed article writes leave pendingSync set; the failed mark-all leaves syncError set on
        // the feed instead.
        assertTrue(article(list, item(0)).pendingSync);
        assertTrue(article(list, item(7)).pendingSync);
        assertTrue(db(list).getFeed(CAST, false).syncError);

        System.setProperty("cloudfeedlr.hosts", hosts);
        // The full sync resends the stored writes: afterwards the server holds all three changes,
        // and the local flags are cleared.
        SyncManager.requestSync(list, true);
        TestHost.runRequestedSync(list);
        assertTrue(server().isRead(item(0)));
        assertTrue(server().isStarred(item(7)));
        assertTrue(server().isRead(item(10)));
        assertFalse(article(list, item(0)).pendingSync);
        assertFalse(article(list, item(7)).pendingSync);
        assertFalse(db(list).getFeed(CAST, false).syncError);
    }

    @Test
    public void failedMarkUnreadKeepsTheArticleUnread() throws Exception {
        SubscriptionListActivity list = signInAndSync();
        try (ServerSocket dead = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("cloudfeedlr.hosts", "www.inoreader.com=127.0.0.1:" + dead.getLocalPort());
            // The request fails, yet the article must stay unread locally and keep pendingSync set
            // for a later sync; the failure does not restore the read state.
            article(list, item(4)).markUnread(list);
        }
        TestHost.awaitAppThreads();
        assertTrue(!article(list, item(4)).read && article(list, item(4)).pendingSync);
    }

    /**
     * Builds a context-menu item whose menu info points at a list position, as a long press on a
     * row would. The view is null, and the id repeats the position.
     */
    private static RoboMenuItem contextItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void addUnderFolderAndRemoveSubscription() throws Exception {
        SubscriptionListActivity list = signInAndSync();
        SubscriptionListFragment fragment = (SubscriptionListFragment) list.getFragmentManager().findFragmentById(R.id.feed_list);
        // Position 4 is Example Cast among the five rows; removing it must unsubscribe on the
        // server and delete the feed from the database.
        fragment.onContextItemSelected(contextItem(R.id.menu_remove_subscription, 4)); // Example Cast
        TestHost.awaitAppThreads();
        assertFalse(server().subscriptions().containsKey(CAST));
        assertNull(db(list).getFeed(CAST, false));

        // add, as the list's menu does for a folder
        Intent add = new Intent(list, AddSubscriptionActivity.class).putExtra("parent_tag", "Tech");
        AddSubscriptionActivity a = Robolectric.buildActivity(AddSubscriptionActivity.class, add).setup().get();
        // When a parent folder is passed, the title lookup button is hidden, so the test types the
        // title itself.
        assertEquals(View.GONE, a.findViewById(R.id.btnSubscriptionGetTitle).getVisibility()); // no title lookup
        ((EditText) a.findViewById(R.id.editSubscriptionAdress)).setText("http://blog.example.com/feed");
        ((EditText) a.findViewById(R.id.editSubscriptionTitle)).setText("My Blog");
        // Subscribing finishes the activity at once; the server request runs on app threads and is
        // awaited below.
        a.findViewById(R.id.btnSubscribe).performClick();
        assertTrue(a.isFinishing());
        TestHost.awaitAppThreads();
        // The server keys subscriptions by stream id, feed/ plus the typed URL, with the typed
        // title, and files the new feed under the Tech folder.
        assertEquals("My Blog", server().subscriptions().get("feed/http://blog.example.com/feed"));
        assertEquals(Arrays.asList("Tech"), server().folders("feed/http://blog.example.com/feed"));

        SyncManager.requestSync(list, true);
        TestHost.runRequestedSync(list);
        Categories tree = db(list).loadFeedTree(false);
        // After a full sync the new feed is the last child of Tech and the removed feed is gone,
        // leaving four rows in the list.
        assertEquals(Arrays.asList("Tech Daily", "Gadget Notes", "My Blog"), titles(tree.findById("Tech").children));
        assertNull(tree.findById(CAST));
        assertEquals(4, AppUtils.subscriptionAdapter.getCount());
    }

    @Test
    public void parserErrorPaths() {
        // parseSubscriptionList gives null for null, the empty string, JSON without a
        // subscriptions array, and text that is not JSON.
        assertNull(InoReaderParser.parseSubscriptionList(null));
        assertNull(InoReaderParser.parseSubscriptionList(""));
        assertNull(InoReaderParser.parseSubscriptionList("{\"x\":1}"));
        assertNull(InoReaderParser.parseSubscriptionList("<html>"));
        // A subscription with no categories is placed among the roots rather than in a folder.
        Categories c = InoReaderParser.parseSubscriptionList("{\"subscriptions\":[{\"id\":\"feed/a\",\"title\":\"A\"}]}");
        assertEquals("feed/a", c.roots.get(0).id); // no categories: at the top level

        assertNull(InoReaderParser.parseStreamPage(""));
        assertNull(InoReaderParser.parseStreamPage("not json"));
        // A complete item with id, title, timestamps, a link, its origin stream, and two state
        // labels with user id 1.
        String good = "{\"id\":\"i1\",\"title\":\"T\",\"updated\":1,\"published\":1,\"alternate\":[{\"href\":\"h\"}],"
                + "\"origin\":{\"streamId\":\"feed/a\",\"title\":\"A\",\"htmlUrl\":\"u\"},"
                + "\"categories\":[\"user/1/state/com.google/read\",\"user/1/state/com.google/kept-unread\"]}";
        Feed page = InoReaderParser.parseStreamPage("{\"continuation\":\"7\",\"items\":[" + good + "]}");
        assertEquals("7", page.continuation);
        assertFalse(page.articles.get(0).read); // kept-unread is not "read"
        // The item has no author, and parsing yields an empty string for it, not null.
        assertEquals("", page.articles.get(0).author);
        // one item without origin drops the whole page
        assertNull(InoReaderParser.parseStreamPage("{\"items\":[" + good + ",{\"id\":\"i2\"}]}"));
        // An object without an items array is not an error: it yields a page with zero articles.
        assertEquals(0, InoReaderParser.parseStreamPage("{\"title\":\"x\"}").articles.size());

        // parseItemRefs needs an itemRefs array; an empty string or an object that has only items
        // gives null.
        assertNull(InoReaderParser.parseItemRefs(""));
        assertNull(InoReaderParser.parseItemRefs("{\"items\":[]}"));
        // Item refs come as decimal numbers. 255 is rewritten as the long item id with the number
        // in 16 hex digits, 00000000000000ff.
        ArticleIdPage ids = InoReaderParser.parseItemRefs("{\"itemRefs\":[{\"id\":\"255\"}],\"continuation\":\"c\"}");
        assertEquals(Arrays.asList("tag:google.com,2005:reader/item/00000000000000ff"), ids.articleIds);
        assertEquals("c", ids.continuation);

        // extractAuth returns the Auth=... part of a ClientLogin answer, even when no line breaks
        // separate the fields. An answer without it gives the empty string.
        assertEquals("", InoReaderParser.extractAuth("Error=BadAuthentication"));
        assertEquals("Auth=abc", InoReaderParser.extractAuth("SID=xLSID=yAuth=abc"));
    }
}
