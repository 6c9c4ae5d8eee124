// Stand-in for Google Play services analytics' GoogleAnalytics: sends nothing anywhere, keeps every
// hit in memory so tests can read them with getHits().
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

	private static final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private static GoogleAnalytics instance;

	private final Logger logger = new Logger();
	boolean dryRun;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setDryRun(boolean dryRun) {
		// Stored but never read, so hits are recorded either way; in the library, dry run sends no
		// hits.
		this.dryRun = dryRun;
	}

	public Logger getLogger() {
		return logger;
	}

	/** A tracker from a tracker configuration xml resource. */
	public Tracker newTracker(int configResId) {
		// The xml is never read, unlike in the library; only the id is kept.
		return new Tracker(configResId);
	}

	public void reportActivityStart(Activity activity) {
		record("activityStart", activity);
	}

	public void reportActivityStop(Activity activity) {
		record("activityStop", activity);
	}

	private static void record(String type, Activity activity) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("type", type);
		hit.put("activity", activity.getClass().getName());
		send(hit);
	}

	static void send(Map<String, String> hit) {
		synchronized (hits) {
			hits.add(Collections.unmodifiableMap(new HashMap<String, String>(hit)));
		}
		Log.d("Analytics", "hit " + hit);
	}

	/** Every hit sent since the start or the last clearHits(), oldest first. */
	public static List<Map<String, String>> getHits() {
		synchronized (hits) {
			return new ArrayList<Map<String, String>>(hits);
		}
	}

	public static void clearHits() {
		synchronized (hits) {
			hits.clear();
		}
	}
}
