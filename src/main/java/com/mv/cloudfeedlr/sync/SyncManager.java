/*
 * Links sync requests and sync events to the rest of the app. The request methods ask
 * ContentResolver for an expedited manual sync marked CalledFromApp. schedulePeriodicSync
 * registers or removes a periodic sync marked PeriodicSync. SyncAdapter checks these markers
 * before running. The notify methods pass each SyncAdapter event to every registered SyncListener
 * in registration order, and the listener count lets SyncAdapter skip its notification while any
 * listener is registered.
 */
package com.mv.cloudfeedlr.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.os.Bundle;
import android.util.Log;

import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.preferences.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SyncManager {
    /**
     * Holds SyncListener objects, each at most once because of addListener; it is one static list
     * for the whole process.
     */
    private static List listeners = new ArrayList();

    public static int getListenerCount() {
        if (listeners != null) {
            return listeners.size();
        }
        return 0;
    }

    public static void notifySyncDone(int newUnreadCount, int newArticleCount) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            SyncListener listener = (SyncListener) it.next();
            listener.onSyncDone(newUnreadCount, newArticleCount);
        }
    }

    /**
     * A plain app-requested sync; SyncAdapter then runs a full sync only if the last one is more
     * than six hours old.
     */
    public static void requestDefaultSync(Context context) {
        requestSync(context, false);
    }

    /**
     * Does nothing without an account. The SyncFeedOnly extra makes SyncAdapter fetch just this
     * feed and leave the last sync time unchanged.
     */
    public static void requestFeedSync(Context context, String feedID) {
        Account account = AccountUtils.getAccount(context);
        if (account != null) {
            Bundle bnd = new Bundle();
            bnd.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bnd.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bnd.putString("SyncFeedOnly", feedID);
            bnd.putBoolean("CalledFromApp", true);
            ContentResolver.requestSync(
                    account,
                    context.getResources().getString(R.string.cloudfeedlr_syncAuthority),
                    bnd);
        }
    }

    public static void requestSync(Context context, boolean forceFullSync) {
        Account account = AccountUtils.getAccount(context);
        if (account != null) {
            Bundle bnd = new Bundle();
            bnd.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bnd.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bnd.putBoolean("CalledFromApp", true);
            // The key is added only when requested, because SyncAdapter checks for the key rather
            // than its value.
            if (forceFullSync) bnd.putBoolean("forceFullSync", true);
            ContentResolver.requestSync(
                    account,
                    context.getResources().getString(R.string.cloudfeedlr_syncAuthority),
                    bnd);
        }
    }

    public static void addListener(SyncListener mListener) {
        // Removing first keeps a listener from being added twice and moves a re-added one to the
        // end of the notification order.
        listeners.remove(mListener);
        listeners.add(mListener);
    }

    public static void notifyError(String msg) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            SyncListener listener = (SyncListener) it.next();
            listener.onSyncError(msg);
        }
    }

    public static void notifyStarted() {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            SyncListener listener = (SyncListener) it.next();
            listener.onSyncStarted();
        }
    }

    public static void schedulePeriodicSync(Context context) {
        Account account = AccountUtils.getAccount(context);
        if (account != null) {
            String authority = context.getResources().getString(R.string.cloudfeedlr_syncAuthority);
            // Read before any change, to decide whether the wanted period is already registered.
            List periodicSyncs = ContentResolver.getPeriodicSyncs(account, authority);
            Log.d("syncutils", "synccount = " + periodicSyncs.size());

            // Marks the account syncable for the authority in both branches below.
            ContentResolver.setIsSyncable(account, authority, 1);
            Bundle bnd = new Bundle();
            bnd.putBoolean("PeriodicSync", true);
            if (Settings.periodicSyncEnabled) {

                // The period is in seconds, so 30 minutes must match 1800. Registration is skipped
                // only when more than one periodic sync exists and the first one matches. With
                // exactly one, addPeriodicSync runs again, which for the same extras updates the
                // existing period.
                if (periodicSyncs.size() > 1 &&
                        ((PeriodicSync) periodicSyncs.get(0)).period == Settings.syncIntervalMinutes * 60L) {
                    Log.d("syncutils", "no need to set sync");
                } else {
                    ContentResolver.setSyncAutomatically(account, authority, true);
                    Log.d("syncUtils", "syncevery = " + Settings.syncIntervalMinutes + " was set to " + Settings.syncIntervalMinutes * 60L);
                    ContentResolver.addPeriodicSync(account, authority, bnd, Settings.syncIntervalMinutes * 60L);
                }
            } else {
                // Removal matches on the extras, so this bundle must equal the one used when
                // adding.
                ContentResolver.removePeriodicSync(account, authority, bnd);
                ContentResolver.setSyncAutomatically(account, authority, false);
            }
        }
    }

    public static void removeListener(SyncListener mListener) {
        listeners.remove(mListener);
    }

    public static void notifyFeedsUpdated() {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            SyncListener listener = (SyncListener) it.next();
            listener.onFeedsUpdated();
        }
    }
}
