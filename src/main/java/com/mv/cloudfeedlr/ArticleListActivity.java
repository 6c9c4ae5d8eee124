package com.mv.cloudfeedlr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;
import com.mv.cloudfeedlr.preferences.Settings;
import com.mv.cloudfeedlr.widget.FixedSpeedScroller;

import java.lang.reflect.Field;
import java.util.List;

public class ArticleListActivity extends AppCompatActivity implements Callback {
    private String feedId;
    private boolean hasTwoPanes;
    private ViewPager pager;

    /**
     * Returns the top-level position of the entry whose id matches, or of the folder containing it
     * at any depth. Returns -1 if there is none. Example: [A, Folder{B, C}, D] with C's id gives
     * 1.
     */
    private int indexOfFeed(List<Feed> feeds, String feedId) {
        int i = 0;
        for (Feed sub : feeds) {
            if (sub.id.equals(feedId)) {
                return i;
            }
            if (sub.kind == FeedType.Folder) {
                if (indexOfFeed(sub.children, feedId) > -1) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    @Override
    public void onArticleSelected(String articleId, String feedId) {
        // In two-pane mode the article is shown inside this activity. Otherwise the detail
        // activity gets both ids, so its pager is limited to this feed or folder.
        if (this.hasTwoPanes) {
            getSupportFragmentManager().beginTransaction().replace(R.id.ArticleDetailContainer, ArticleDetailFragment.newInstance(articleId)).commit();
        } else {
            Intent mIntent = new Intent(this, ArticleDetailActivity.class);
            mIntent.putExtra("article_id", articleId);
            mIntent.putExtra("feedorfolder_id", feedId);
            startActivity(mIntent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        int action = event.getAction();
        // Two-pane layouts have no pager, so the volume keys keep their usual meaning there.
        if (this.pager == null) {
            return super.dispatchKeyEvent(event);
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    // Same volume-key paging as the detail screen: both events are consumed, and
                    // only key-down moves.
                    this.pager.setCurrentItem(this.pager.getCurrentItem() - 1, true);
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    this.pager.setCurrentItem(this.pager.getCurrentItem() + 1, true);
                }
                handled = true;
                break;

            default:
                handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    /**
     * Callback method invoked by the content fragment when its list items run out.
     */
    @Override
    public void onFinished() {

        //Tablet-specific overflow behaviours
        if (!this.hasTwoPanes) {

            // onReadAction -1 jumps to another feed with unread items, -2 moves to the next tab,
            // and 1 closes. With showAllArticles set, the first branch is always taken.
            if (Settings.syncOnlyUnread ||
                    (Settings.closeFeedAfterMarkAllAsRead == -1)) {
                //We should try to find the feed that has items we didn't look at yet.
                //First try to find the first item in all feeds, that is
                //following the current one and has unread items.

                int nextFeed = this.pager.getCurrentItem();
                boolean foundOne = false;
                // Forward scan from the next position to the end. Example: at position 5 of 8,
                // positions 6 and 7 are checked.
                for (int i = this.pager.getCurrentItem() + 1; i < AppUtils.feedCache.roots.size(); i++)  //we "cycle" , and won't open Favorites page here
                {
                    if (AppUtils.feedCache.roots.get(i).unreadCount != 0) {
                        nextFeed = i;
                        foundOne = true;
                        break;
                    }
                }
                //See if we want to scan all/all other feeds
                if (!foundOne) {
                    // Backward scan stops above index 1, so positions 0 and 1 are never chosen.
                    // Example: at position 5 with unread items only at 3, this picks 3.
                    for (int i = this.pager.getCurrentItem() - 1; i > 1; i--)  //we "cycle" , and won't open Favorites page here
                    {
                        if (AppUtils.feedCache.roots.get(i).unreadCount != 0) {
                            nextFeed = i;
                            foundOne = true;
                            break;
                        }
                    }
                }

                if (foundOne && (nextFeed != this.pager.getCurrentItem())) {
                    //We try to open next topic
                    this.pager.setCurrentItem(nextFeed, true);
                } else {
                    //otherwise, try to leave the activity
                    finish();
                }

            } else if (Settings.syncOnlyUnread ||
                    (Settings.closeFeedAfterMarkAllAsRead == -2)
                    ) {
                //We just open the next tab to the right
                if (this.pager.getCurrentItem() < (AppUtils.articleListPagerAdapter.getCount() - 1)) {
                    this.pager.setCurrentItem(this.pager.getCurrentItem() + 1, true);
                } else {
                    finish();
                }
            } else if (Settings.syncOnlyUnread ||
                    (Settings.closeFeedAfterMarkAllAsRead == 1)
                    ) {
                finish();
            }
        } else {
            //In two-pane mode, we leave the activity.
            if (Settings.closeFeedAfterMarkAllAsRead == 1) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Runs for every request and result code. Settings are reloaded and the activity is
        // rebuilt so they take effect.
        Settings.loadPreferences(this);
        this.recreate();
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

        AppUtils.applyTheme(this);

        // If feed_id is missing, feedId stays null, no entry matches, and the pager opens at its
        // first page.
        if (this.getIntent().getExtras().containsKey("feed_id")) {
            this.feedId = this.getIntent().getExtras().getString("feed_id");
        }

        setContentView(R.layout.pager_articlelist);


        //see if we have two tabs loaded
        if (findViewById(R.id.feedListContainer) != null) {
            this.hasTwoPanes = true;
            // In two-pane mode, one of the two lists is shown depending on the settings,
            // the other one is deactivated
            if (Settings.articleListRight) {
                // Only one of the two lists is visible, and only that one gets single-choice mode.
                this.findViewById(R.id.feed_list).setVisibility(View.GONE);
                this.findViewById(R.id.feed_listRight).setVisibility(View.VISIBLE);
                ((ArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.feed_listRight)).setChoiceMode(true);
                ((ArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.feed_list)).setMenuVisibility(false);
            } else {
                this.findViewById(R.id.feed_list).setVisibility(View.VISIBLE);
                this.findViewById(R.id.feed_listRight).setVisibility(View.GONE);
                ((ArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.feed_list)).setChoiceMode(true);
                ((ArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.feed_listRight)).setMenuVisibility(false);
            }
        } else {
            // In one-tab mode, show one tab,
            //So we replace the containers with a pager and add a ArticleListFragment to it.
            this.pager = (ViewPager) findViewById(R.id.article_pager);

            // Static so onFinished can read the page count.
            AppUtils.articleListPagerAdapter = new ScreenSlideAdapter(this, getSupportFragmentManager());
            this.pager.setAdapter(AppUtils.articleListPagerAdapter);

            // Same fixed 500 ms scroller swap as the detail screen. Only these three exceptions
            // are swallowed, and on failure the default speed remains.
            try {
                Field mScroller;
                mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                FixedSpeedScroller scroller = new FixedSpeedScroller(this.pager.getContext(), new DecelerateInterpolator());
                scroller.setFixedDuration(500);
                mScroller.set(this.pager, scroller);
            } catch (NoSuchFieldException e) {

            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            }

            //focus on the feed we opened
            int pos = this.indexOfFeed(AppUtils.feedCache.roots, feedId);
            if (pos >= 0) {
                this.pager.setCurrentItem(pos);
            }
        }

        AppUtils.addAdIfEnabled(this);


        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        AppUtils.applyToolbarBackground(toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.articleListPagerAdapter = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
