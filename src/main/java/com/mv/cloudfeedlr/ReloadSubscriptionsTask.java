/*
 * Reloads the feed tree from the database off the UI thread and pushes it into the shared adapters
 * on the UI thread. onPreExecute counts the reload in AppUtils.runningReloads, doInBackground
 * fills AppUtils.feedCache, and onPostExecute replaces the subscription list with the cache's root
 * feeds, refreshes both pager adapters if present, and finally decrements the counter.
 */
package com.mv.cloudfeedlr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.preferences.Settings;

/**
 * Performs the reloading of the subscription list
 * NOT on the UI thread
 */
class ReloadSubscriptionsTask extends AsyncTask<Context, Integer, Boolean> {
    @Override
    protected Boolean doInBackground(Context... params) {
        Log.d("ReloadSubscriptions", "doinbackground");
        // onPreExecute has already incremented runningReloads, so 1 means no other reload is
        // running; overlapping reloads skip the database load and reuse feedCache.
        if (AppUtils.runningReloads == 1) {
            AppUtils.feedCache = ArticleDatabaseHelper.getInstance(params[0]).loadFeedTree(Settings.showOnlyUnreadFeeds);
        }
        // Returns null rather than false when there is no cache, so onPostExecute skips the UI
        // update.
        return (AppUtils.feedCache == null ? null : true);
    }

    @Override
    protected void onPreExecute() {

        AppUtils.runningReloads++;
        super.onPreExecute();
    }


    @Override
    protected void onPostExecute(Boolean result) {
        Log.d("ReloadSubscriptions", "onpostexecute");
        if (result != null && result && AppUtils.subscriptionAdapter != null) {

            if (AppUtils.subscriptionAdapter != null) {
                AppUtils.subscriptionAdapter.clear();
                AppUtils.subscriptionAdapter.addAll(AppUtils.feedCache.roots);
                AppUtils.subscriptionAdapter.notifyDataSetChanged();
            }

            if (AppUtils.articleListPagerAdapter != null) {
                AppUtils.articleListPagerAdapter.notifyDataSetChanged();
            }
            if (AppUtils.articleDetailPagerAdapter != null) {
                AppUtils.articleDetailPagerAdapter.notifyDataSetChanged();
            }
        }

        // The counter is decremented whether or not the UI was updated, so a reload without a
        // cache does not keep later reloads from loading.
        AppUtils.runningReloads--;
    }

}
