/*
 * Exercises the article database and the reading screens against a fixed data set written directly
 * instead of synced. setUp signs in to the CommaFeed server that TestHost starts and saves two
 * folders and five feeds holding six articles. The assertions count on each article's read and
 * starred flags and its age. Tests then query ArticleDatabaseHelper directly or build
 * ArticleListActivity and ArticleDetailActivity with Robolectric. Preferences are written with
 * prefs before the code under test runs; the direct folder check calls Settings.loadPreferences
 * itself.
 */
package com.mv.cloudfeedlr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.model.Article;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;
import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.preferences.Settings;
import com.mv.cloudfeedlr.service.ServiceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/** The rules the reading screens rest on: feed tree and article queries, on-read action, time text, detail HTML. */
@RunWith(RobolectricTestRunner.class)
public class ReadingRulesTest {
    private static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken once, so every article's age and the clean-up cut-off in the last test share one
     * reference time.
     */
    private final long now = System.currentTimeMillis();
    private ArticleDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        TestHost.startServers();
        Settings.saveCommafeedBaseUrl(context, TestHost.commaFeed.baseUrl());
        AccountUtils.addAccount(context, ServiceType.CommaFeed, "reader", "reader", "secret12", "", "");
        db = ArticleDatabaseHelper.getInstance(context);
        // Folder One > Folder Two; Alpha (21) and Delta (24, "f1;fx") in One, Beta (22) in Two, Gamma (23, "null") and Epsilon (25) at the top
        save("f1", "Folder One", FeedType.Folder, "");
        save("f2", "Folder Two", FeedType.Folder, "f1");
        save("21", "Alpha", FeedType.Subscription, "f1", art("a1", false, false, 1, "<p>a</p>", "http://alpha.example/1"),
                art("a2", true, true, 2, "", ""));
        save("22", "Beta", FeedType.Subscription, "f2", art("a3", true, false, 3, "", ""));
        save("23", "Gamma", FeedType.Subscription, "null", art("a4", false, false, 4,
                "<iframe width=\"560\" src=\"https://www.youtube.com/embed/vid42\" frameborder=\"0\" allowfullscreen></iframe>"
                + "<iframe src=\"https://player.vimeo.com/video/7\"></iframe><iframe src=\"https://www.youtube.com/embed/vid43?rel=0\"></iframe>", ""));
        // Delta's link has no scheme, which the show-original test relies on.
        save("24", "Delta", FeedType.Subscription, "f1;fx", art("a5", false, false, 5, "", "lab.example.net/notes"));
        save("25", "Epsilon", FeedType.Subscription, "", art("a6", true, false, 6, "", ""));
    }

    @After
    public void tearDown() {
        TestHost.stopServers();
    }

    private Article art(String id, boolean read, boolean starred, int hoursAgo, String content, String link) {
        Article a = new Article();
        a.id = id;
        a.title = "Title " + id;
        a.content = content;
        a.author = "";
        a.feedName = "Feed";
        a.feedUrl = "http://feed.example/";
        // The link is kept in guid, which show-original opens; an empty guid leads to the
        // empty-link error.
        a.guid = link;
        // Example: hoursAgo 3 gives now minus 10,800,000 ms. Both date fields get the same value,
        // so a1 (1 hour) comes before a6 (6 hours) in newest-first lists.
        a.publishedDate = a.dateMillis = now - hoursAgo * HOUR;
        a.read = read;
        a.starred = starred;
        return a;
    }

    /**
     * Every article gets this feed's id before saveFeed stores the feed together with its
     * articles.
     */
    private void save(String id, String title, FeedType kind, String folder, Article... articles) {
        Feed f = new Feed();
        f.id = id;
        f.title = title;
        f.kind = kind;
        f.categoryId = folder;
        f.expanded = true;
        for (Article a : articles) {
            a.feedId = id;
            f.articles.add(a);
        }
        db.saveFeed(f);
    }

    private static List<String> ids(Cursor c) {
        List<String> ids = new ArrayList<>();
        // cursorToArticles yields untyped objects, hence the cast; ids keep the cursor's order,
        // which the assertions compare.
        for (Object a : ArticleDatabaseHelper.cursorToArticles(c)) ids.add(((Article) a).id);
        return ids;
    }

    private static List<String> titles(List<Feed> feeds) {
        List<String> titles = new ArrayList<>();
        // Example: a folder with two unread articles reads "Folder One 2".
        for (Feed f : feeds) titles.add(f.title + " " + f.unreadCount);
        return titles;
    }

    private void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Booleans are stored as booleans and everything else as strings, which is how the on-read
        // action values below are passed.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        // commit writes synchronously, so the next line already sees the value.
        e.commit();
    }

    @Test
    public void feedTreeNestsFoldersAndHidesFeedsWithoutUnread() {
        Categories all = db.loadFeedTree(false);
        // Three unread articles (a1, a4, a5) out of six. The starred count of 1 is a2, although a2
        // is read. Gamma's category "null" and Epsilon's empty one both put them at the top level.
        assertEquals(Arrays.asList("All articles 3", "Starred Articles 1", "Folder One 2", "Gamma 1", "Epsilon 0"), titles(all.roots));
        // articleCount counts all six articles whether read or not.
        assertEquals(6, all.roots.get(0).articleCount);
        Feed one = all.roots.get(2);
        // Delta's category "f1;fx" still places it in Folder One. Folder One's 2 is Alpha 1 plus
        // Delta 1 plus Folder Two 0.
        assertEquals(Arrays.asList("Folder Two 0", "Alpha 1", "Delta 1"), titles(one.children));
        assertEquals(Arrays.asList("Beta 0"), titles(((Feed) one.children.get(0)).children));

        Categories unread = db.loadFeedTree(true);
        // Epsilon, with 0 unread, disappears; the starred entry stays although its only article is
        // read.
        assertEquals(Arrays.asList("All articles 3", "Starred Articles 1", "Folder One 2", "Gamma 1"), titles(unread.roots));
        // Folder Two has no unread article, so it is hidden inside Folder One as well.
        assertEquals(Arrays.asList("Alpha 1", "Delta 1"), titles(unread.roots.get(2).children));
    }

    @Test
    public void articleQueriesFilterUnreadStarredAndFolders() {
        // Newest first: a1 is 1 hour old and a2 is 2 hours old.
        assertEquals(Arrays.asList("a1", "a2"), ids(db.queryArticles("21", false)));
        assertEquals(Arrays.asList("a1"), ids(db.queryArticles("21", true)));
        // Across all feeds, only the three unread articles are returned, newest first.
        assertEquals(Arrays.asList("a1", "a4", "a5"), ids(db.queryArticles("tag_all", true)));
        assertEquals(6, ids(db.queryArticles("tag_all", false)).size());
        // The unread flag does not filter the starred list: a2 is read yet returned.
        assertEquals(Arrays.asList("a2"), ids(db.queryArticles("tag_starred", true)));
        // A key of ids joined with ';' covers all those feeds: unread gives only a1, and all gives
        // the three articles of Alpha and Beta.
        assertEquals(Arrays.asList("a1"), ids(db.queryArticles("21;22", true)));
        assertEquals(Arrays.asList("a1", "a2", "a3"), ids(db.queryArticles("21;22", false)));

        // With unread-only sync off, loading a folder includes read articles; loadPreferences
        // makes the saved value take effect here.
        prefs("cbx_sync_only_unread", false);
        Settings.loadPreferences(context);
        Feed folder = db.getFeed("f1", true);
        // The folder key gathers feeds at any depth, Beta through Folder Two and Delta through
        // "f1;fx". A set is compared because the order of the ids is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("21", "22", "24")), new HashSet<>(Arrays.asList(folder.getKey().split(";"))));
        List<String> ids = new ArrayList<>();
        for (Article a : folder.articles) ids.add(a.id);
        // a4 and a6 belong to no folder, so the result is the four articles of those feeds, newest
        // first.
        assertEquals(Arrays.asList("a1", "a2", "a3", "a5"), ids);
    }

    /** Closes the database at this version and opens it again, as an app update does. */
    private void reopenAt(int version) throws Exception {
        // Stamping an older version before closing makes the next open treat the database as one
        // to upgrade from that version.
        db.getWritableDatabase().setVersion(version);
        db.close();
        // Clearing the singleton forces getInstance to build a new helper instead of handing back
        // the closed one.
        TestHost.setStatic(ArticleDatabaseHelper.class, "instance", null);
        db = ArticleDatabaseHelper.getInstance(context);
    }

    @Test
    public void databaseUpdateKeepsTheDataAndAddsMissingColumns() throws Exception {
        // An upgrade from version 5 keeps all six articles.
        reopenAt(5);
        assertEquals(6, ids(db.queryArticles("tag_all", false)).size());
        for (String column : new String[]{"feeds DROP COLUMN expanded", "feeds DROP COLUMN Syncerror",
                "feeds DROP COLUMN SyncerrorParam", "articles DROP COLUMN enclosureURL", "articles DROP COLUMN enclosureType"}) {
            db.getWritableDatabase().execSQL("ALTER TABLE " + column);   // as in version 1
        }
        // The upgrade from 1, with the five columns gone, must restore a schema that the tree
        // query can read.
        reopenAt(1);
        assertEquals("Folder One 2", titles(db.loadFeedTree(false).roots).get(2));
    }

    private ArticleListActivity listAt(String feedId) {
        // The page indices asserted below follow the roots of this cached tree.
        AppUtils.feedCache = db.loadFeedTree(false);
        return Robolectric.buildActivity(ArticleListActivity.class,
                new Intent(context, ArticleListActivity.class).putExtra("feed_id", feedId)).setup().get();
    }

    private static int page(ArticleListActivity a) {
        // Lets posted page changes run before the current item is read.
        ReadingScreensTest.idle();
        return ((ViewPager) a.findViewById(R.id.article_pager)).getCurrentItem();
    }

    @Test
    public void onReadActionChoosesNextUnreadNextTabOrClose() {
        // pages: 0 all, 1 starred, 2 Folder One (2 unread), 3 Gamma (1), 4 Epsilon (0)
        prefs("cbx_sync_only_unread", false);
        prefs("list_close_feed_after_markallasread", "-2");
        ArticleListActivity a = listAt("23");
        // Action -2 moves to the next page whatever its unread count, from Gamma (3) to Epsilon
        // (4); at the last page, a further finish closes the screen.
        a.onFinished();
        assertEquals(4, page(a));
        a.onFinished();
        assertTrue(a.isFinishing());

        // Action 1 closes the list right away.
        prefs("list_close_feed_after_markallasread", "1");
        a = listAt("23");
        a.onFinished();
        assertTrue(a.isFinishing());

        prefs("list_close_feed_after_markallasread", "-1");
        // Action -1 picks the nearest other feed with unread articles. From Epsilon it goes back
        // to Gamma; from Folder One it goes forward to Gamma, because pages 0 and 1 are never
        // candidates.
        a = listAt("25");
        a.onFinished();
        assertEquals(3, page(a));
        a = listAt("f1");
        a.onFinished();
        assertEquals(3, page(a));
        a = listAt("23");
        // With Folder One's count zeroed in the cache, Gamma has no candidate left, so the list
        // closes.
        AppUtils.feedCache.roots.get(2).unreadCount = 0;
        a.onFinished();
        assertTrue("all and starred are never chosen", a.isFinishing());

        // listing unread articles only always looks for the next feed with unread articles
        prefs("cbx_sync_only_unread", true);
        prefs("list_close_feed_after_markallasread", "1");
        a = listAt("23");
        // Even with action 1, unread-only listing moves from Gamma to Folder One, the nearest page
        // with unread articles, instead of closing.
        a.onFinished();
        assertFalse(a.isFinishing());
        assertEquals(2, page(a));
    }

    @Test
    public void timeTextIsTodayYesterdayOrDateFromSecondsOrMillis() {
        Calendar cal = Calendar.getInstance();
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime());
        // A zero timestamp reads as never.
        assertEquals("never", TimeUtils.formatTimestamp(context, 0));
        assertEquals("Today, " + time, TimeUtils.formatTimestamp(context, cal.getTimeInMillis()));
        // The current time divided by 1000 is far below 10^12, so it is read as seconds and scaled
        // back to the same moment.
        assertEquals("Today, " + time, TimeUtils.formatTimestamp(context, cal.getTimeInMillis() / 1000));
        cal.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("Yesterday, " + time, TimeUtils.formatTimestamp(context, cal.getTimeInMillis()));
        DateFormat full = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // The boundary: 1000000000000 is taken as milliseconds, while 999999999999, one less, is
        // taken as seconds and multiplied by 1000, so values below 10^12 count as seconds.
        assertEquals(full.format(new java.util.Date(1000000000000L)), TimeUtils.formatTimestamp(context, 1000000000000L));
        assertEquals(full.format(new java.util.Date(999999999999L * 1000)), TimeUtils.formatTimestamp(context, 999999999999L));
    }

    private Article stored(String id) {
        // First row of the stored article, used to check read and pendingSync after the detail
        // screen has acted.
        return (Article) ArticleDatabaseHelper.cursorToArticles(db.queryArticle(id)).get(0);
    }

    private ArticleDetailActivity detail(String articleId, String feedId) throws Exception {
        ArticleDetailActivity d = Robolectric.buildActivity(ArticleDetailActivity.class, new Intent(context, ArticleDetailActivity.class)
                .putExtra("article_id", articleId).putExtra("feedorfolder_id", feedId)).setup().get();
        // Waits for the work the screen starts on app threads, such as marking the article read,
        // before any stored state is checked.
        TestHost.awaitAppThreads();
        return d;
    }

    @Test
    public void youTubeIframesBecomeLinksAndOfflineReadIsKeptForSync() throws Exception {
        prefs("cbx_sync_only_unread", false);
        String html = shadowOf((WebView) detail("a4", "23").findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
        // Online, each YouTube iframe becomes a vnd.youtube link around a thumbnail, with the id
        // taken without its query string (vid43 from vid43?rel=0); other iframes stay as they are.
        assertTrue(html, html.contains("<a href=\"vnd.youtube://vid42\" ><div") && html.contains("http://img.youtube.com/vi/vid42/0.jpg"));
        assertTrue(html, html.contains("<a href=\"vnd.youtube://vid43\" >"));
        assertTrue(html, html.contains("<iframe src=\"https://player.vimeo.com/video/7\">"));
        // Read while online, the mark reached the server, so nothing is left pending.
        assertTrue(stored("a4").read && !stored("a4").pendingSync);

        // From here on there is no active network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        html = shadowOf((WebView) detail("a1", "21").findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.endsWith("<p>a</p>"));
        // Offline, the read mark is kept locally with pendingSync set for the next sync.
        assertTrue(stored("a1").read && stored("a1").pendingSync);
        html = shadowOf((WebView) detail("a4", "23").findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
        // Offline, the YouTube link shows plain text instead of a thumbnail.
        assertTrue(html, html.contains("<a href=\"vnd.youtube://vid42\" >YoutubeVideo</a>"));
    }

    @Test
    public void showOriginalFollowsSettingsAndEmptyLinkShowsError() throws Exception {
        // Show original opens outside the app, and pull-to-close is off.
        prefs("cbx_open_link_in_app", false);
        prefs("cbx_user_pull_to_close", false);
        ArticleDetailActivity d = detail("a5", "24");
        View original = d.findViewById(R.id.btn_detail_showorig);
        original.performClick();
        Intent browser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The stored link has no scheme; the browser intent gets http prefixed.
        assertEquals("http://lab.example.net/notes", browser.getDataString());
        // A long click takes the other route: the page loads in the WebView exactly as stored,
        // with no scheme added, and the button hides.
        original.performLongClick();
        assertEquals(View.GONE, original.getVisibility());
        assertEquals("lab.example.net/notes", shadowOf((WebView) d.findViewById(R.id.webView1)).getLastLoadedUrl());

        PullToRefreshScrollView pull = d.findViewById(R.id.article_detail);
        // Scrolled to the end, so an upward drag is a pull on the bottom edge.
        pull.getRefreshableView().scrollTo(0, 100000);
        // Down at 500, then moves to 400 and 100, a drag of 400 pixels.
        for (int y : new int[] {500, 400, 100}) ReadingScreensTest.touch(pull, y == 500 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y);
        ReadingScreensTest.touch(pull, MotionEvent.ACTION_UP, 100);
        assertFalse("pull to close is off", d.isFinishing());

        d = detail("a4", "23");
        d.findViewById(R.id.btn_detail_showorig).performClick();
        // a4 has an empty guid, so the click shows an error toast and starts nothing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error - The Activity could not be launched. The url to open was empty."));
        assertEquals(null, shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void pagesOfRemovedFeedOrArticleStayEmptyAndSurvivePauses() throws Exception {
        prefs("cbx_sync_only_unread", false);
        AppUtils.feedCache = db.loadFeedTree(false);
        // The feed is deleted only from the database; feedCache, loaded first, still lists Epsilon
        // as a page.
        db.deleteFeed(db.getFeed("25", false)); // gone from the database while the list still shows it
        ActivityController<ArticleListActivity> lc = Robolectric.buildActivity(ArticleListActivity.class,
                new Intent(context, ArticleListActivity.class).putExtra("feed_id", "25")).setup();
        ReadingScreensTest.idle();
        lc.pause().resume();
        ReadingScreensTest.idle();
        // After a pause and a resume, the page of the deleted feed still shows no rows.
        assertEquals(0, ((ListView) lc.get().findViewById(android.R.id.list)).getCount());

        ActivityController<ArticleDetailActivity> dc = Robolectric.buildActivity(ArticleDetailActivity.class,
                new Intent(context, ArticleDetailActivity.class).putExtra("article_id", "a2").putExtra("feedorfolder_id", "21;22")).setup();
        // A cut-off at now with 0 keep days.
        db.removeOldArticles(now, 0); // keep-days clean-up removes a3, the next page
        dc.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        TestHost.awaitAppThreads();
        // The next page still opens on a3 after its row has been removed.
        assertEquals("Title a3", dc.get().getTitle());
        dc.get().findViewById(R.id.cbx_keep_unread).performClick();
        shadowOf(dc.get()).clickMenuItem(R.id.menu_unread_item);
        // Keep-unread, the unread menu item and a pause on that page must all run without
        // throwing.
        dc.pause().resume();
    }
}
