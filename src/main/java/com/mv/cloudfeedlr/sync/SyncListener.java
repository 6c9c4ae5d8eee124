package com.mv.cloudfeedlr.sync;

/**
 * Callbacks from SyncManager. Counts come from notifyProgress, and messages from notifyError.
 */
public interface SyncListener {

     void onProgress(int newCount, int totalCount);
     void onMessage(String msg);
     void onSyncStarted();
     void onFinish();
}
