/*
 * Shows one article at a time in a ViewPager whose pages come from a cursor over all articles of
 * one feed or folder, opening on the article named in the intent. onCreate resolves the feed or
 * folder, taking the article's own feed when none is passed. It then opens the cursor kept in the
 * cursor field, installs the pager adapter in the static AppUtils.articleDetailPagerAdapter and
 * moves to the article's position. onDestroy clears that static field and closes the cursor, the
 * volume keys page back and forth, and focus changes reapply fullscreen flags when the setting
 * asks for it.
 */
package com.mv.cloudfeedlr;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.preferences.Settings;
import com.mv.cloudfeedlr.widget.FixedSpeedScroller;

import java.lang.reflect.Field;

public class ArticleDetailActivity extends AppCompatActivity {
    private ViewPager pager;
    /**
     * Cursor behind the pager, open from onCreate until onDestroy closes it.
     */
    Cursor cursor;
    String articleId;
    private String feedOrFolderId;
    private View decorView;
    public Toolbar toolbar = null;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        int action = event.getAction();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Only key-down moves a page, while both down and up are consumed, so one press
                // turns exactly one page and the volume never changes.
                if (action == KeyEvent.ACTION_DOWN) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
                handled = true;
                break;

            default:
                handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (!AppUtils.isLoggedIn(this)) {
            // send us to the subscriptionList...
            AppUtils.openSubscriptionList(this);
        }

        cloudfeedlr application = (cloudfeedlr) getApplication();
        application.getTracker(TrackerName.APP_TRACKER);

        boolean hasFeedOrFolderId = false;
        //retrieve articleID passed
        if (this.getIntent().getExtras().containsKey("article_id")) {
            this.articleId = this.getIntent().getExtras().getString("article_id");
        }
        if (this.getIntent().getExtras().containsKey("feedorfolder_id")) {
            this.feedOrFolderId = this.getIntent().getExtras().getString("feedorfolder_id");
            Log.d("ArticleDetailActivity", "feedID = " + this.feedOrFolderId);
            hasFeedOrFolderId = true;
        }

        //get the feed ID of feed
        Log.d("ArticleDetailActivity", "articleID = " + this.articleId);
        // This local cursor shadows the field and is used only to read the article's feed id
        // before being closed.
        Cursor cursor = ArticleDatabaseHelper.getInstance(this).queryArticle(this.articleId);
        cursor.moveToFirst();

        //Without a passed feed/folder, we take the feed of the current article.
        if (!hasFeedOrFolderId) {
            this.feedOrFolderId = ArticleDatabaseHelper.cursorToArticle(cursor).feedId;
        }
        cursor.close();

        //Limit the central pager to the current feed/folder.
        this.cursor = ArticleDatabaseHelper.getInstance(this).queryArticles(this.feedOrFolderId, Settings.syncOnlyUnread);
        // The pager's cursor holds the feed's or folder's articles, unread only when
        // Settings.syncOnlyUnread is set.
        this.cursor.moveToFirst();

        AppUtils.applyTheme(this);
        setContentView(R.layout.pager_article_detail);

        this.pager = (ViewPager) findViewById(R.id.article_pager);

        AppUtils.articleDetailPagerAdapter = new ArticleDetailPagerAdapter(this, getSupportFragmentManager());
        this.pager.setAdapter(AppUtils.articleDetailPagerAdapter);

        //focus on the article we opened	
        int idx = 0;
        // Walks the cursor until a row's id matches; for an article in row 2, idx ends at 2. If no
        // row matches, idx ends equal to the row count, because it is incremented before
        // moveToNext fails.
        while (!ArticleDatabaseHelper.cursorToArticle(this.cursor).id.equals(this.articleId)) {
            idx++;
            if (!this.cursor.moveToNext()) {
                //didn't find the article in the cursor.
                break;
            }
        }

        // Swaps the pager's mScroller field by reflection for a FixedSpeedScroller with duration
        // 500, so page turns animate at a set speed; any exception is swallowed and the default
        // scroller remains.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(this.pager.getContext(), new DecelerateInterpolator());
            scroller.setFixedDuration(500);
            mScroller.set(this.pager, scroller);
        } catch (Exception e) {
        }

        // Runs after the scroller swap, so the pager opens on the found article's page.
        this.pager.setCurrentItem(idx);

        AppUtils.addAdIfEnabled(this);

        //toolbar
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        AppUtils.applyToolbarBackground(toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        //remember the decorView
        this.decorView = getWindow().getDecorView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops this screen's adapter from the static field and closes the pager's cursor.
        AppUtils.articleDetailPagerAdapter = null;
        this.cursor.close();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up/Home just finishes, returning to whatever started this screen.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop reports are paired with onStart and onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only when fullscreen reading is on and the window has just gained focus. Flags are
        // ORed onto the current ones, each group gated by the API level that introduced it. On
        // KitKat and later, IMMERSIVE_STICKY keeps the bars hidden until the user swipes them in.
        if (Settings.fullscreenReadingMode) {
            if (hasFocus) {
                Log.d("ArticleDetailActivity", "onWindowFocusChanged");
                int uiOptions = decorView.getSystemUiVisibility();
                int newUiOptions = uiOptions;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    newUiOptions |= (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    newUiOptions |= (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                decorView.setSystemUiVisibility(newUiOptions);
            }
        }
    }
}
