package com.mv.cloudfeedlr;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class cloudfeedlr extends Application {
	public static int sessionCount;
	HashMap trackers = new HashMap();

	/**
	 * Trackers are created lazily, one per name, and cached. The method is synchronized so
	 * concurrent callers share one instance.
	 */
	public synchronized com.google.android.gms.analytics.r getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			if (!trackers.containsKey(trackerId)) {
				Log.d("analytics","before getinstance1");
				com.google.android.gms.analytics.h analytics = com.google.android.gms.analytics.h.a((Context) this);
				Log.d("analytics","after getinstance");

				analytics.a(false);
				analytics.g().a(1);
				if (trackerId == TrackerName.APP_TRACKER) {
					com.google.android.gms.analytics.r t = analytics.a(R.xml.app_tracker);
					trackers.put(trackerId, t);
				} else {
					// Any name other than APP_TRACKER throws here, and nothing is cached for it.
					throw new UnsupportedOperationException();
				}
			}
		}
		return (com.google.android.gms.analytics.r) trackers.get(trackerId);
	}

	public void trackEvent(String category, String action, String label, long value) {

		// This goes through getTracker, so the first event also creates the app tracker.
		com.google.android.gms.analytics.r t = getTracker(TrackerName.APP_TRACKER);
		// Build and send an Event.
		t.a(new com.google.android.gms.analytics.l().a(category).b(action).c(label).a(value).a());

	}

}
