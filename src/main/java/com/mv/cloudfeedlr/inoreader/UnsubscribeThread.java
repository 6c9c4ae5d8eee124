package com.mv.cloudfeedlr.inoreader;

import android.util.Log;

/**
 * Unsubscribes in the background. A failure is only logged, and nothing is kept for a retry.
 */
class UnsubscribeThread extends Thread {
    final InoReaderService service;
    final String feedUrl;

    UnsubscribeThread(InoReaderService service, String feedUrl) {
        this.service = service;
        this.feedUrl = feedUrl;
    }

    @Override
    public void run() {
        if (!service.unsubscribeFeed(feedUrl)) {
            Log.e("InoReaderService", "error unsubscribing from " + feedUrl);
        }
    }
}
