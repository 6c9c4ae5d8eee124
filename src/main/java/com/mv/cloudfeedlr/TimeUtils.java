/*
 * Converts and formats timestamps for display. formatTimestamp accepts seconds or milliseconds,
 * normalizes them to milliseconds, and labels the result as today or yesterday with a short time,
 * or as a medium date with a short time for anything else, including future moments.
 */
package com.mv.cloudfeedlr;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	public static long currentTimeMillis() {
		return Calendar.getInstance().getTimeInMillis();
	}

    /**
     * converts seconds to millis (since 1.1.1970)
     */
	public static long secondsToMillis(long seconds) {
		return seconds * 1000;
	}

    /**
     * Formats a timestamp (seconds or millis) as today, yesterday or a full date and time
     */
	public static String formatTimestamp(Context context, long timestamp) {
		String ret;
		// A zero timestamp is shown as the never text rather than as the epoch.
		if (timestamp == 0) {
			ret = context.getString(R.string.time_never);
		} else {
			// Values below 10^12 are taken as seconds, so 1700000000 becomes 1700000000000 ms,
			// while values at or above 10^12 are left as milliseconds.
			if (timestamp < 1000000000000L){
				timestamp = secondsToMillis(timestamp);
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(timestamp));
			Calendar checkcal = Calendar.getInstance();
			checkcal.setTime(new Date());
			Calendar yesterday = Calendar.getInstance();
			yesterday.setTime(new Date());
			// Subtracting a calendar day and then comparing year, month and day matches yesterday
			// across month and year boundaries, e.g. the 1st of March compares against the last
			// day of February.
			yesterday.add(Calendar.DAY_OF_MONTH, -1);


			if (cal.get(Calendar.YEAR) == checkcal.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == checkcal.get(Calendar.MONTH) &&
					cal.get(Calendar.DAY_OF_MONTH) == checkcal.get(Calendar.DAY_OF_MONTH)) {
				SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
				ret = context.getString(R.string.DateFormat_today) + ", " +df.format(cal.getTime());
			}
			else if(cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH) &&
					cal.get(Calendar.DAY_OF_MONTH) == yesterday.get(Calendar.DAY_OF_MONTH)) {
				SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
				ret = context.getString(R.string.DateFormat_Yesterday) + ", " +df.format(cal.getTime()); }
			else
			{
				SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                ret = df.format(cal.getTime());
            }
		}

		return ret;
	}
	
}
