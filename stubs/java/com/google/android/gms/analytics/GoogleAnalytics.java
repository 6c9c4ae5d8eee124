// Stand-in for com.google.android.gms.analytics.GoogleAnalytics: the same shared instance as h,
// under its plain name.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics extends h {

	GoogleAnalytics() {
	}

	public static GoogleAnalytics getInstance(Context context) {
		return instance();
	}

	public void reportActivityStart(Activity activity) {
		a(activity);
	}

	public void reportActivityStop(Activity activity) {
		c(activity);
	}
}
