// Stand-in for the ad request builder of Google Play services ads (obfuscated name f).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class f {

	private final List<String> testDevices = new ArrayList<String>();

	/** addTestDevice */
	public f b(String deviceId) {
		testDevices.add(deviceId);
		return this;
	}

	/** build */
	public d_2 a() {
		return new d_2(testDevices);
	}
}
