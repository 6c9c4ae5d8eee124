// Stand-in for the analytics Tracker of Google Play services analytics (obfuscated name r): hands
// each hit to h's in-memory record.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class r {

	final int configResId;

	r(int configResId) {
		this.configResId = configResId;
	}

	/** send */
	public void a(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("tracker", String.valueOf(configResId));
		h.send(hit);
	}
}
