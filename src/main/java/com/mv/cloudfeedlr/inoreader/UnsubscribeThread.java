/*
 * Unsubscribes one feed on its own thread through unsubscribeFeed, logging a failure without
 * retrying it.
 */
package com.mv.cloudfeedlr.inoreader;

import android.util.Log;

class UnsubscribeThread extends Thread {
    final InoReaderService service;
    final String feedId;

    UnsubscribeThread(InoReaderService service, String feedId) {
        this.service = service;
        this.feedId = feedId;
    }

    @Override
    public void run() {
        if (!service.unsubscribeFeed(feedId)) {
            Log.e("InoReaderService", "error unsubscribing from " + feedId);
        }
    }
}
