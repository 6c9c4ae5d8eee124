// Stand-in for the analytics logger of Google Play services analytics: keeps the log level only.
package com.google.android.gms.analytics;

public class Logger {

	int logLevel;

	public void setLogLevel(int level) {
		logLevel = level;
	}
}
