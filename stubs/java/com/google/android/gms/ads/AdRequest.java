// Stand-in for Google Play services ads' AdRequest and its Builder.
package com.google.android.gms.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdRequest {

	/** Test device id of an emulator. */
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private final List<String> testDevices;

	AdRequest(List<String> testDevices) {
		this.testDevices = Collections.unmodifiableList(new ArrayList<String>(testDevices));
	}

	/** The stand-in always runs on an emulator-like host. */
	public boolean isTestDevice(Context context) {
		// The context is ignored, so this is true only when the emulator id was added to the
		// builder.
		return testDevices.contains(DEVICE_ID_EMULATOR);
	}

	/** Never set, so unknown (0). */
	public int getGender() {
		return 0;
	}

	public static class Builder {

		private final List<String> testDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(testDevices);
		}
	}
}
