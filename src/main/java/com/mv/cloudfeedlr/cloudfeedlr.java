/*
 * Application object that creates analytics trackers on first use and caches them by name.
 * trackEvent and its other callers therefore share one APP_TRACKER instance for the application's
 * lifetime.
 */
package com.mv.cloudfeedlr;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class cloudfeedlr extends Application {
	public static int sessionCount;
	HashMap<TrackerName, Tracker> trackers = new HashMap<>();

	/**
	 * synchronized, so two threads cannot both build and store a tracker for the same name. Only
	 * APP_TRACKER is supported, and any other name throws UnsupportedOperationException.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			if (!trackers.containsKey(trackerId)) {
				Log.d("analytics","before getinstance1");
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				Log.d("analytics","after getinstance");

				analytics.setDryRun(false);
				analytics.getLogger().setLogLevel(1);
				if (trackerId == TrackerName.APP_TRACKER) {
					Tracker t = analytics.newTracker(R.xml.app_tracker);
					trackers.put(trackerId, t);
				} else {
					throw new UnsupportedOperationException();
				}
			}
		}
		return trackers.get(trackerId);
	}

	public void trackEvent(String category, String action, String label, long value) {

		// If no earlier getTracker call created the tracker, the first event creates it.
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		// Build and send an Event.
		t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());

	}

}
