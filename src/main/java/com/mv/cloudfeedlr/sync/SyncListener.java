package com.mv.cloudfeedlr.sync;

/**
 * Callbacks from SyncManager. Counts come from notifySyncDone, and messages from notifyError.
 */
public interface SyncListener {

     void onSyncDone(int newUnreadCount, int newArticleCount);
     void onSyncError(String msg);
     void onSyncStarted();
     void onFeedsUpdated();
}
