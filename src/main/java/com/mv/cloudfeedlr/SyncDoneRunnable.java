/*
 * Finishes a successful sync on the activity: it hides the spinner, clears the sync flag, reloads
 * subscriptions, restarts background work and shows a toast. The toast reports no new articles,
 * the new article count when none are unread, or otherwise the new unread count; afterwards both
 * service counters are reset and the last-sync text is updated.
 */
package com.mv.cloudfeedlr;

import android.widget.Toast;

class SyncDoneRunnable implements Runnable {
    final SubscriptionListActivity activity;

    SyncDoneRunnable(SubscriptionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideRefreshSpinner();
        AppUtils.syncRunning = false;
        AppUtils.reloadSubscriptions(activity);
        activity.startBackgroundWork();
                        /* Toast bei Update anzeigen */
        if (AppUtils.currentService.newArticleCount == 0 && AppUtils.currentService.newUnreadCount == 0) {
            Toast
                    .makeText(
                            activity,
                            activity.getString(R.string.Toast_no_new_articles),
                            Toast.LENGTH_SHORT).show();
        } else if (AppUtils.currentService.newUnreadCount == 0) {
            Toast
                    .makeText(
                            activity,
                            activity.getString(R.string.Toast_new_articles) + AppUtils.currentService.newArticleCount,
                            Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(
                    activity,
                    activity.getString(R.string.Toast_new_unread_articles)
                            + AppUtils.currentService.newUnreadCount, Toast.LENGTH_SHORT)
                    .show();
        }
        // Resetting the counters here means the next sync reports only its own new articles.
        AppUtils.currentService.newArticleCount = 0;
        AppUtils.currentService.newUnreadCount = 0;
        activity.updateLastSyncText();
    }
}
