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
        // onPreExecute has already incremented sessionCount, so 1 means no other reload is
        // running; overlapping reloads skip the database load and reuse feedCache.
        if (AppUtils.sessionCount == 1) {
            AppUtils.feedCache = ArticleDatabaseHelper.getInstance(params[0]).loadFeedTree(Settings.showOnlyUnreadFeeds);
        }
        // Returns null rather than false when there is no cache, and onPostExecute treats null as
        // "do nothing".
        return (AppUtils.feedCache == null ? null : true);
    }

    @Override
    protected void onPreExecute() {

        // Runs on the UI thread before doInBackground reads the counter.
        AppUtils.sessionCount++;
        super.onPreExecute();
    }


    @Override
    protected void onPostExecute(Boolean result) {
        Log.d("ReloadSubscriptions", "onpostexecute");
        if (result != null && result && AppUtils.syncState != null) {

            if (AppUtils.syncState != null) {
                AppUtils.syncState.clear();
                AppUtils.syncState.addAll(AppUtils.feedCache.roots);
                AppUtils.syncState.notifyDataSetChanged();
            }

            if (AppUtils.fadeAnimator != null) {
                AppUtils.fadeAnimator.notifyDataSetChanged();
            }
            if (AppUtils.slideAnimator != null) {
                AppUtils.slideAnimator.notifyDataSetChanged();
            }
        }

        // Balances the increment in onPreExecute whatever the result was.
        AppUtils.sessionCount--;
    }

}
