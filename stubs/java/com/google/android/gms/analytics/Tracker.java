// Stand-in for Google Play services analytics' Tracker: hands each hit to GoogleAnalytics'
// in-memory record.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	final int configResId;

	Tracker(int configResId) {
		this.configResId = configResId;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		// Hits from the library's trackers do not carry this extra key.
		hit.put("tracker", String.valueOf(configResId));
		GoogleAnalytics.send(hit);
	}
}
