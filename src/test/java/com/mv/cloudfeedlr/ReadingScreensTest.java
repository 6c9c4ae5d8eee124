/*
 * Drives the reading screens end to end after a sync from the CommaFeed server that TestHost
 * starts. It covers the subscription list, the article list pager, the detail pager with its
 * pull-to-close header, and adding a subscription. Robolectric only records the activities a
 * screen starts, so each next screen is built by hand from the recorded intent. Background work is
 * awaited with TestHost.awaitAppThreads or idleUntil, and main-thread messages with idle, before
 * each assertion. The counts asserted come from the server's seed data, eight unread articles in
 * all.
 */
package com.mv.cloudfeedlr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4 to 7 and 14: the reading screens, on data a sync from the CommaFeed stand-in stored. */
@RunWith(RobolectricTestRunner.class)
public class ReadingScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so openFeed can pause the list and the mark-all test can later resume and destroy it.
     */
    private ActivityController<SubscriptionListActivity> listCtl;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        TestHost.startServers();
    }

    @After
    public void tearDown() {
        TestHost.stopServers();
    }

    /** Signs in as the CommaFeed seed user and starts the launcher, which asks for a sync on start. */
    private SubscriptionListActivity launch() {
        Settings.saveCommafeedBaseUrl(context, TestHost.commaFeed.baseUrl());
        AccountUtils.addAccount(context, ServiceType.CommaFeed, "reader", "reader", "secret12", "", "");
        // setup runs create, start and resume, during which the launcher asks for a sync.
        listCtl = Robolectric.buildActivity(SubscriptionListActivity.class).setup();
        return listCtl.get();
    }

    private SubscriptionListActivity syncedList() throws Exception {
        SubscriptionListActivity a = launch();
        sync(a);
        return a;
    }

    private static void sync(Activity a) throws Exception {
        // runRequestedSync performs the sync the activity asked for; the list reloads then finish
        // asynchronously, so the test waits until none are running.
        TestHost.runRequestedSync(a);
        TestHost.idleUntil(() -> AppUtils.runningReloads == 0);
    }

    static void idle() {
        // Runs every message queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each row as "title count" (count only when shown). */
    static List<String> rows(ListView list) {
        idle();
        // populateItems makes the list create its child rows, so getChildCount and getChildAt
        // reflect the adapter.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View count = list.getChildAt(i).findViewById(R.id.txtArtNum);
            // Example: a row titled News with a visible count of 2 gives "News 2"; a hidden or
            // absent count leaves just the title.
            rows.add(text(list.getChildAt(i), R.id.txttitle)
                    + (count != null && count.getVisibility() == View.VISIBLE ? " " + ((TextView) count).getText() : ""));
        }
        return rows;
    }

    static View row(ListView list, String title) {
        List<String> rows = rows(list);
        // The trailing count is stripped before matching, so callers pass plain titles; the result
        // is null if no row matches.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).replaceFirst(" \\d+$", "").equals(title)) return list.getChildAt(i);
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static int drawableRes(View image) {
        // The resource id the drawable was loaded from, used to tell icons apart.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private ArticleListActivity openFeed(SubscriptionListActivity a, String title) {
        ListView list = a.findViewById(android.R.id.list);
        View row = row(list, title);
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Pausing the list stands for leaving it; the started intent is then built into the next
        // activity.
        listCtl.pause();
        return Robolectric.buildActivity(ArticleListActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    static ActivityController<ArticleDetailActivity> openArticle(Activity la, String title) throws Exception {
        ListView list = la.findViewById(android.R.id.list);
        View row = row(list, title);
        list.performItemClick(row, list.getPositionForView(row), 0);
        ActivityController<ArticleDetailActivity> dc = Robolectric.buildActivity(ArticleDetailActivity.class,
                shadowOf(la).getNextStartedActivity()).setup();
        // Detail setup starts work on app threads, such as marking the article read; waiting keeps
        // later assertions from running ahead of it.
        TestHost.awaitAppThreads();
        return dc;
    }

    static void touch(View v, int action, int y) {
        long t = SystemClock.uptimeMillis();
        // Down time equals event time and x is fixed at 100; the pull tests vary only y.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
    }

    @Test
    public void subscriptionListShowsSyncedTreeSpinnerAndOpensFeeds() throws Exception {
        SubscriptionListActivity a = launch();
        Toolbar toolbar = a.findViewById(R.id.my_awesome_toolbar);
        // During the sync requested on start, the refresh item carries an animated action view as
        // its spinner.
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_refresh).getActionView().getAnimation());

        sync(a);
        // The spinner is removed when the sync ends.
        assertNull(toolbar.getMenu().findItem(R.id.menu_refresh).getActionView());
        // The toast is the resource string followed by the count, 8 new unread articles.
        assertEquals(a.getString(R.string.Toast_new_unread_articles) + 8, ShadowToast.getTextOfLatestToast());
        assertTrue(text(a.getWindow().getDecorView(), R.id.txtlastSync).matches("Last sync: Today, \\d{1,2}:\\d\\d.*"));
        // A start signalled from another thread reaches the UI through the main looper, so the
        // spinner is back after idle.
        Thread other = new Thread(com.mv.cloudfeedlr.sync.SyncManager::notifyStarted); // a sync started elsewhere
        other.start();
        other.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_refresh).getActionView());
        ListView list = a.findViewById(android.R.id.list);
        // News's children are listed in a nested ListView inside its row.
        assertEquals(Arrays.asList("All articles 8", "Starred Articles 3", "News 2", "Harbour Gazette 2"), rows(list));
        ListView news = row(list, "News").findViewById(R.id.subfolderView);
        assertEquals(Arrays.asList("Science 4", "City Desk 2"), rows(news));

        View newsRow = row(list, "News");
        news = newsRow.findViewById(R.id.subfolderView);
        // The folder icon hides the subfolder list, sends the collapsed state for category 10 to
        // the server, and swaps the icon.
        newsRow.findViewById(R.id.image_feedIcon).performClick();
        assertEquals(View.GONE, news.getVisibility());
        TestHost.awaitAppThreads();
        assertTrue(TestHost.commaFeed.isCollapsed("10"));
        assertEquals(R.drawable.ic_folder_collapsed, drawableRes(row(list, "News").findViewById(R.id.image_feedIcon)));
        // A second click expands the folder on the server again.
        row(list, "News").findViewById(R.id.image_feedIcon).performClick();
        TestHost.awaitAppThreads();
        assertFalse(TestHost.commaFeed.isCollapsed("10"));

        news = row(list, "News").findViewById(R.id.subfolderView);
        View cityDesk = row(news, "City Desk");
        // Clicks in the nested list and in the top list both start the article list with the
        // clicked feed's id.
        news.performItemClick(cityDesk, news.getPositionForView(cityDesk), 0);
        assertEquals("101", shadowOf(a).getNextStartedActivity().getStringExtra("feed_id"));
        View harbour = row(list, "Harbour Gazette");
        list.performItemClick(harbour, list.getPositionForView(harbour), 0);
        assertEquals("100", shadowOf(a).getNextStartedActivity().getStringExtra("feed_id"));
        // the News row recycled for Harbour Gazette: its icon no longer toggles News
        AppUtils.subscriptionAdapter.getView(3, row(list, "News"), list).findViewById(R.id.image_feedIcon).performClick();
        TestHost.awaitAppThreads();
        // News stays expanded on the server.
        assertFalse(TestHost.commaFeed.isCollapsed("10"));
    }

    @Test
    public void subscriptionContextMenuSharesAddsAndRemovesFeed() throws Exception {
        SubscriptionListActivity a = syncedList();
        ListView list = a.findViewById(android.R.id.list);
        // All articles, Starred Articles and folders open no context menu.
        for (String title : new String[] {"All articles", "Starred Articles", "News"}) {
            ShadowAlertDialog.reset();
            row(list, title).performLongClick();
            assertNull(title, ShadowAlertDialog.getLatestAlertDialog());
        }
        row(list, "Harbour Gazette").performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The feed menu offers share, add and remove at positions 0, 1 and 2.
        assertEquals("Remove subscription", menu.getListView().getAdapter().getItem(2).toString());
        shadowOf(menu).clickOnItem(0);
        // Share is wrapped in a chooser; the actual send intent is its EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Harbour Gazette", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the feed's own link.
        assertEquals("http://news.example.org", send.getStringExtra(Intent.EXTRA_TEXT));

        row(list, "Harbour Gazette").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(AddSubscriptionActivity.class.getName(), add.getComponent().getClassName());
        // Add starts with tag_all as the parent, the same route the add-subscription test takes.
        assertEquals("tag_all", add.getStringExtra("parent_tag"));

        row(list, "Harbour Gazette").performLongClick();
        // Remove deletes the feed on the server and from the local database.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestHost.awaitAppThreads();
        assertFalse(TestHost.commaFeed.feedTitles().contains("Harbour Gazette"));
        assertNull(ArticleDatabaseHelper.getInstance(a).getFeed("100", false));
    }

    @Test
    public void articleListMarksAllReadAndFollowsOnReadAction() throws Exception {
        // Mark-all-read asks for confirmation first.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("cbx_markAll_confirm_dialog", true).commit();
        SubscriptionListActivity a = syncedList();
        ArticleListActivity la = openFeed(a, "Harbour Gazette");
        ViewPager pager = la.findViewById(R.id.article_pager);
        assertEquals("Harbour Gazette", la.getActionBar().getTitle());
        ListView list = la.findViewById(android.R.id.list);
        // Both articles are unread, so titles are bold, dates read today and neither is starred.
        assertEquals(Arrays.asList("Ferry timetable changes", "Harbour festival video"), rows(list));
        View ferry = row(list, "Ferry timetable changes");
        assertEquals(Typeface.BOLD, ((TextView) ferry.findViewById(R.id.txttitle)).getTypeface().getStyle());
        assertEquals("Harbour Gazette", text(ferry, R.id.txtsource));
        assertTrue(text(ferry, R.id.txtDate).startsWith("Today, "));
        assertEquals(R.drawable.ic_unstarred, drawableRes(ferry.findViewById(R.id.image_starred)));

        // Position 0 is the ferry article.
        list.performItemClick(ferry, 0, 0);
        Intent detail = shadowOf(la).getNextStartedActivity();
        assertEquals("1000", detail.getStringExtra("article_id"));
        assertEquals("100", detail.getStringExtra("feedorfolder_id"));
        // After 600 ms, the opened article's title is drawn normal, as read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Typeface.NORMAL, ((TextView) ferry.findViewById(R.id.txttitle)).getTypeface().getStyle());

        shadowOf(la).clickMenuItem(R.id.menu_refresh);
        // The refresh item asks for a sync limited to this feed, passed as SyncFeedOnly.
        assertEquals("100", TestHost.runRequestedSync(la).getString("SyncFeedOnly"));

        shadowOf(la).clickMenuItem(R.id.menu_markallasread);
        // Cancelling the dialog marks nothing and keeps the pager on Harbour Gazette, page 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, ArticleDatabaseHelper.countArticles("100", true));
        assertEquals(3, pager.getCurrentItem());
        shadowOf(la).clickMenuItem(R.id.menu_markallasread);
        // Confirming marks both articles read locally and on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.awaitAppThreads();
        assertEquals(0, ArticleDatabaseHelper.countArticles("100", true));
        assertTrue(TestHost.commaFeed.isRead("1000") && TestHost.commaFeed.isRead("1002"));
        // on-read action -1: the nearest other feed with unread articles, here the folder before
        assertEquals(2, pager.getCurrentItem());
        assertEquals("News", la.getActionBar().getTitle());
        // News's list holds a starred article.
        assertEquals(R.drawable.ic_starred, drawableRes(row(list = la.findViewById(android.R.id.list),
                "Council meets on Tuesday").findViewById(R.id.image_starred)));

        // A volume-up press and release pages back by one, to Starred Articles.
        la.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        la.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Starred Articles", la.getActionBar().getTitle());

        // back on the subscription list the read feed shows no count; "show only unread" hides it
        la.finish();
        // On return, the list shows Harbour Gazette with no count, as nothing in it is unread.
        listCtl.resume();
        TestHost.idleUntil(() -> AppUtils.runningReloads == 0);
        assertTrue(rows(a.findViewById(android.R.id.list)).contains("Harbour Gazette"));
        // A list built after setting show-only-unread drops the feed, and All articles falls from
        // 8 to 6.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("cbx_show_only_unread_feeds", true).commit();
        listCtl.pause().stop().destroy();
        SubscriptionListActivity again = Robolectric.buildActivity(SubscriptionListActivity.class).setup().get();
        assertEquals(Arrays.asList("All articles 6", "Starred Articles 3", "News 2"), rows(again.findViewById(android.R.id.list)));
    }

    @Test
    public void articleDetailShowsMarksStarsSharesAndOpensOriginal() throws Exception {
        SubscriptionListActivity a = syncedList();
        ArticleListActivity la = openFeed(a, "Harbour Gazette");
        ActivityController<ArticleDetailActivity> dc = openArticle(la, "Ferry timetable changes");
        ArticleDetailActivity da = dc.get();
        View page = da.findViewById(R.id.article_pager);
        assertEquals("Ferry timetable changes", da.getTitle());
        assertEquals("Ferry timetable changes", text(page, R.id.txtTitle));
        assertEquals("Harbour Gazette", text(page, R.id.txtFeedName));
        assertEquals("From: M. Lindqvist", text(page, R.id.txtAuthor));
        WebView web = da.findViewById(R.id.webView1);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Colours are written as #RRGGBB from the resources with alpha masked off: 0xFF336699
        // gives #336699.
        String normal = String.format("#%06X", 0xFFFFFF & da.getColor(R.color.fg_normal));
        String link = String.format("#%06X", 0xFFFFFF & da.getColor(R.color.fg_link));
        assertTrue(html, html.contains("body { color: " + normal) && html.contains("a { color: " + link));
        assertTrue(html.endsWith("<p>The winter timetable starts next week.</p>"));
        // Opening the article marked it read on the server.
        assertTrue(TestHost.commaFeed.isRead("1000"));

        CheckBox keep = da.findViewById(R.id.cbx_keep_unread);
        // Keep unread marks it unread on the server; the unread menu item then marks it read
        // again, while the box stays checked.
        keep.performClick();
        TestHost.awaitAppThreads();
        assertFalse(TestHost.commaFeed.isRead("1000"));
        shadowOf(da).clickMenuItem(R.id.menu_unread_item);
        TestHost.awaitAppThreads();
        assertTrue(TestHost.commaFeed.isRead("1000") && keep.isChecked());

        View star = da.findViewById(R.id.image_starred);
        // The star marks it starred on the server and swaps the icon; the star menu item undoes
        // both.
        star.performClick();
        TestHost.awaitAppThreads();
        assertTrue(TestHost.commaFeed.isStarred("1000"));
        assertEquals(R.drawable.ic_starred, drawableRes(star));
        shadowOf(da).clickMenuItem(R.id.menu_starr_item);
        TestHost.awaitAppThreads();
        assertFalse(TestHost.commaFeed.isStarred("1000"));
        assertEquals(R.drawable.ic_unstarred, drawableRes(star));

        shadowOf(da).clickMenuItem(R.id.menu_share_item);
        // Share is a chooser whose EXTRA_INTENT carries the title and the article's link.
        Intent send = shadowOf(da).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ferry timetable changes", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://news.example.org/1000", send.getStringExtra(Intent.EXTRA_TEXT));

        View original = da.findViewById(R.id.btn_detail_showorig);
        // With open-in-app left at its default, the original page loads in the WebView and the
        // button hides.
        original.performClick();
        assertEquals(View.GONE, original.getVisibility());
        assertEquals("http://news.example.org/1000", shadowOf(web).getLastLoadedUrl());
        View progress = da.findViewById(R.id.detailProgressbar);
        // The progress bar shows when a page starts loading and hides at 100 percent.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://news.example.org/1000", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // A long click opens the same link in a browser instead.
        original.performLongClick();
        Intent browser = shadowOf(da).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://news.example.org/1000", browser.getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // Gaining focus switches to sticky immersive mode; only the three flags are compared.
        dc.windowFocusChanged(true);
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, da.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        // Volume down pages to the next article, which is marked read, shows no author and has its
        // YouTube iframe replaced by a link.
        da.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        da.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        TestHost.awaitAppThreads();
        assertEquals("Harbour festival video", da.getTitle());
        assertEquals("", text(da.findViewById(R.id.article_pager), R.id.txtAuthor));
        assertTrue(TestHost.commaFeed.isRead("1002"));
        html = shadowOf((WebView) da.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<a href=\"vnd.youtube://abc123XYZ\" >") && !html.contains("<iframe"));
    }

    @Test
    public void pullToCloseShowsRotatingHeaderAndFinishesDetail() throws Exception {
        SubscriptionListActivity a = syncedList();
        ArticleDetailActivity da = openArticle(openFeed(a, "Harbour Gazette"), "Ferry timetable changes").get();
        PullToRefreshScrollView pull = da.findViewById(R.id.article_detail);
        // The header is the pull view's third child, and its image is the first child of the
        // header's first child.
        View header = pull.getChildAt(2);
        assertTrue(header instanceof com.handmark.pulltorefresh.library.internal.RotateLoadingLayout);
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) header).getChildAt(0)).getChildAt(0);
        // Scrolled to the end, so the upward drag pulls the bottom header.
        pull.getRefreshableView().scrollTo(0, 100000);

        touch(pull, MotionEvent.ACTION_DOWN, 500);
        touch(pull, MotionEvent.ACTION_MOVE, 480);
        touch(pull, MotionEvent.ACTION_MOVE, 470);
        // A 30-pixel drag stays below the release point, yet the matrix already holds a small
        // positive rotation: its sine shows in MSKEW_Y and its cosine, below 1, in MSCALE_X.
        assertEquals(PullToRefreshBase.State.PULL_TO_REFRESH, pull.getState());
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        assertTrue(m[Matrix.MSKEW_Y] > 0 && m[Matrix.MSCALE_X] < 1);
        assertFalse(da.isFinishing());
        touch(pull, MotionEvent.ACTION_MOVE, 100);
        // Dragged past the release point and let go, the header starts its spin through
        // refreshingImpl and the detail screen closes.
        assertEquals(PullToRefreshBase.State.RELEASE_TO_REFRESH, pull.getState());
        touch(pull, MotionEvent.ACTION_UP, 100);
        assertTrue(image.getAnimation() instanceof android.view.animation.RotateAnimation);
        assertTrue(da.isFinishing());
    }

    @Test
    public void addSubscriptionGetsTitleAndSubscribes() throws Exception {
        SubscriptionListActivity a = syncedList();
        row(a.findViewById(android.R.id.list), "Harbour Gazette").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AddSubscriptionActivity add = Robolectric.buildActivity(AddSubscriptionActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        TextView url = add.findViewById(R.id.editSubscriptionAdress);
        TextView title = add.findViewById(R.id.editSubscriptionTitle);
        // Subscribing with an empty address does not close the screen.
        add.findViewById(R.id.btnSubscribe).performClick();
        assertFalse(add.isFinishing());

        // AsyncTasks run inline, so the title lookup is done once the looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        url.setText("http://www.tides.example.com/rss");
        add.findViewById(R.id.btnSubscriptionGetTitle).performClick();
        idle();
        // With the title field empty, the title is filled from the address's host without its www
        // prefix.
        assertEquals("tides.example.com", title.getText().toString());
        title.setText("Tides");
        add.findViewById(R.id.btnSubscriptionGetTitle).performClick();
        idle();
        // A title already typed is kept.
        assertEquals("Tides", title.getText().toString());
        add.findViewById(R.id.btnSubscribe).performClick();
        TestHost.awaitAppThreads();
        assertTrue(add.isFinishing());
        // Added from All articles, the feed lands in the server's all category.
        assertEquals("all", TestHost.commaFeed.categoryOf("Tides"));
    }
}
