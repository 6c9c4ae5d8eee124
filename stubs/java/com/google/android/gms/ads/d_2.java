// Stand-in for the ad request of Google Play services ads (obfuscated name d_2).
package com.google.android.gms.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class d_2 {

	/** Test device id of an emulator. */
	public static final String a = "emulator";

	private final List<String> testDevices;

	d_2(List<String> testDevices) {
		this.testDevices = Collections.unmodifiableList(new ArrayList<String>(testDevices));
	}

	/** isTestDevice: the stand-in always runs on an emulator-like host. */
	public boolean a(Context context) {
		return testDevices.contains(a);
	}

	/** getGender: never set, so unknown (0). */
	public int a() {
		return 0;
	}
}
