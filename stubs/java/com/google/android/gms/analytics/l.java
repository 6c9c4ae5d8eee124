// Stand-in for the analytics event hit builder of Google Play services analytics (obfuscated name l).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class l {

	private final Map<String, String> hit = new HashMap<String, String>();

	public l() {
		hit.put("type", "event");
	}

	/** setCategory */
	public l a(String category) {
		hit.put("category", category);
		return this;
	}

	/** setAction */
	public l b(String action) {
		hit.put("action", action);
		return this;
	}

	/** setLabel */
	public l c(String label) {
		hit.put("label", label);
		return this;
	}

	/** setValue */
	public l a(long value) {
		hit.put("value", String.valueOf(value));
		return this;
	}

	/** build */
	public Map<String, String> a() {
		return new HashMap<String, String>(hit);
	}
}
