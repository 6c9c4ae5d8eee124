/*
 * Names the analytics trackers. getTracker builds only APP_TRACKER and throws for the others.
 */
package com.mv.cloudfeedlr;

public enum TrackerName {
	APP_TRACKER,
	GLOBAL_TRACKER,
	ECOMMERCE_TRACKER,
}
