/*
 * Runs each sync the system performs for the account. It reads the request's extras into flags and
 * stops runs that are not requested by the app, periodic or forced. It then drives
 * AppUtils.currentService through a full, reduced or single-feed sync. During the run the adapter
 * is a CloudServiceListener and forwards feed, tag and status events to SyncManager's listeners.
 * It finishes by recording the sync time, possibly posting an unread notification and reporting
 * the counts through SyncManager.notifySyncDone.
 */
package com.mv.cloudfeedlr.sync;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.TimeUtils;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.preferences.Settings;
import com.mv.cloudfeedlr.service.CloudServiceListener;

/**
 * Define a sync adapter for the app.
 *
 * <p>This class is instantiated in {@link SyncAdapterService}, which also binds SyncAdapter to the system.
 *
 * <p>The system calls onPerformSync() via an RPC call through the IBinder object supplied by
 * SyncAdapterService.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter implements CloudServiceListener {

    private Context appContext;

    public SyncAdapter(Context context) {
        // The second argument is autoInitialize: initialization requests are answered by marking
        // the account syncable, without calling onPerformSync.
        super(context, true);
        appContext = context;
    }

    /**
     * Feed and folder updates reach listeners the same way.
     */
    @Override
    public void onFeedUpdated(Feed feed) {
        //let syncmanager know the feeds changed
        SyncManager.notifyFeedsUpdated();
    }

    @Override
    public void onTagUpdated(Categories tags) {
        SyncManager.notifyFeedsUpdated();
    }

    @Override
    public void onStatus(String msg) {
        // Status messages from the service reach sync listeners as errors.
        SyncManager.notifyError(msg);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // A cancellation thrown out of performSync is swallowed, so no listener hears about it.
        try {
            performSync(appContext, account, extras, authority, provider, syncResult);
        } catch (OperationCanceledException e) {
        }
    }

    /**
     * Flags parsed from the sync extras that choose the kind of run; performSync reads them across
     * its steps.
     */
    private boolean mCalledFromApp = false;
    private boolean mForceSync = false;
    private boolean mPeriodicSync = false;
    private String mSingleFeedId = "";
    boolean mForceFullSync = false;

    private void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws OperationCanceledException {
        Log.i("SyncAdapter", "performSync: " + account.toString());

        // the adapter instance is reused, so flags of an earlier sync must not carry over
        mCalledFromApp = false;
        mForceSync = false;
        mPeriodicSync = false;
        mSingleFeedId = "";
        mForceFullSync = false;

        Settings.loadPreferences(context);
        long now = TimeUtils.currentTimeMillis();
        // Milliseconds since the last full sync.
        long diff = now - Settings.getLastFullSyncTime(context);

        // CalledFromApp and forceFullSync are turned on by the key alone, even with a false value.
        // PeriodicSync and force use the stored boolean, and force counts only together with
        // ignore_settings.
        if (extras != null) {
            if (extras.containsKey("CalledFromApp")) {
                mCalledFromApp = true;
                Log.d("SyncAdapter", "mfromApp");
            }
            if (extras.containsKey("SyncFeedOnly")) {
                mSingleFeedId = extras.getString("SyncFeedOnly");
                Log.d("SyncAdapter", "sync feed only...: " + mSingleFeedId);
            }
            if (extras.containsKey("forceFullSync")) {
                mForceFullSync = true;
                Log.d("SyncAdapter", "full sync forced");
            }
            if (extras.containsKey("PeriodicSync")) {
                mPeriodicSync = extras.getBoolean("PeriodicSync", false);
                Log.d("SyncAdapter", "mPeriodicSync " + mPeriodicSync);
            }
            if (extras.containsKey("ignore_settings") && extras.containsKey("force")) {
                mForceSync = extras.getBoolean("force", false);
                Log.d("SyncAdapter", "manual sync called - override...");
            }
        }

        // Runs without any of these markers end here, without notifying listeners or touching the
        // sync times.
        if (!mCalledFromApp && !mPeriodicSync && !mForceSync) {
            Log.e("SyncAdapter", "neighter called from app or periodic - stopping");
            return;
        }

        if (AppUtils.isLoggedIn(context)) {

            SyncManager.notifyStarted();

            // Counters are reset before syncing because the notification and notifySyncDone read
            // them afterwards.
            AppUtils.currentService.newArticleCount = 0;
            AppUtils.currentService.newUnreadCount = 0;
            // Registered for the whole run so service callbacks reach SyncManager; it is removed
            // again at the end of performSync.
            AppUtils.currentService.addListener(this);
            try {

                if (mSingleFeedId.isEmpty()) {
                    // 21600000 ms = 6 × 3600 × 1000, six hours. A full sync runs when the last full
                    // sync is older than that, or when forced.
                    if (diff > 21600000L || mForceFullSync) {
                        // For example, seven hours since the last full sync is 25200000 ms, above
                        // the limit, so this run is full.
                        Log.d("SyncAdapter", "running full sync");
                        AppUtils.currentService.getTags();
                        AppUtils.currentService.sync();
                        AppUtils.currentService.addAllTag();
                        AppUtils.currentService.addStarredTag();
                        // Reached only when all four calls above returned without throwing, so
                        // after a failed full sync the next run tries a full sync again.
                        Settings.setLastFullSyncTime(context, TimeUtils.currentTimeMillis());
                    } else {
                        // A reduced sync only calls addAllTag and getTags, without sync().
                        Log.d("SyncAdapter", "executing reduced sync");
                        AppUtils.currentService.addAllTag();
                        AppUtils.currentService.getTags();
                    }
                } else {
                    // A Feed with only its id set is passed to fetchArticles, together with
                    // Settings.syncOnlyUnread.
                    Feed f = new Feed();
                    f.id = mSingleFeedId;
                    AppUtils.currentService.fetchArticles(f, Settings.syncOnlyUnread);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Failures are reported with an empty message, and the run still continues to the
                // timestamp and notifySyncDone.
                SyncManager.notifyError("");
            }

            // Single-feed runs leave the last sync time unchanged.
            if (mSingleFeedId.isEmpty()) Settings.setLastSyncTime(context, TimeUtils.currentTimeMillis());

            //if periodic (or forceful sync) - show notification

            if ((mPeriodicSync || mForceSync)
                    && !mCalledFromApp
                    && Settings.notificationsEnabled) {

                // The notification appears only when no SyncManager listener is registered and at
                // least one new unread article arrived; runs requested from the app never show it.
                if (SyncManager.getListenerCount() == 0) {
                    Log.d("SyncAdapter", "showing notification");
                    if (AppUtils.currentService.newUnreadCount > 0)
                        SyncNotifier.showUnreadNotification(context, AppUtils.currentService.newUnreadCount);
                }
            }
            // The counts were reset at the start of this run, so they cover this sync only.
            SyncManager.notifySyncDone(AppUtils.currentService.newUnreadCount, AppUtils.currentService.newArticleCount);
        } else {
            Log.e("SyncAdapter", "BIG UUPS!! checklogin failed...");
            SyncManager.notifyError("Login failed");
        }

        AppUtils.currentService.removeListener(this);

    }

    @Override
    public void onSyncCanceled() {
        Log.d("SyncAdapter", "onsynccancelled called");
        // Stops the shared service's work before the base class interrupts the sync thread.
        AppUtils.currentService.stopSync();
        super.onSyncCanceled();
    }
}
