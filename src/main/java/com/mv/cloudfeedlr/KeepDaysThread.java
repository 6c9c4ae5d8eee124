/*
 * Removes old articles from the local database on a background thread. It computes two cut-off
 * moments, now minus the configured days for read articles and now minus the configured days for
 * unread ones, and passes them to removeOldArticles in milliseconds or in seconds, whichever the
 * current service uses for timestamps. A setting of zero days is passed as 0 instead of a date.
 */
package com.mv.cloudfeedlr;

import android.util.Log;

import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.preferences.Settings;

import java.util.Calendar;
import java.util.Date;

class KeepDaysThread extends Thread {
    final SubscriptionListActivity activity;

    KeepDaysThread(SubscriptionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        //current date
        Calendar calreaddate = Calendar.getInstance();
        calreaddate.setTime(new Date());
        //subtract given days
        calreaddate.add(Calendar.DAY_OF_MONTH, -Settings.memoryMaxDaysRead);

        Calendar calunreaddate = Calendar.getInstance();
        calunreaddate.setTime(new Date());
        calunreaddate.add(Calendar.DAY_OF_MONTH, -Settings.memoryMaxDaysUnread);

        Log.d("SubscriptionListActivity", "keepread in Days = " + Settings.memoryMaxDaysRead);
        Log.d("SubscriptionListActivity", "keepunread in Days = " + Settings.memoryMaxDaysUnread);

        // cut-off dates in millis here, in seconds below
        if (AppUtils.currentService.usesMillisecondTimestamps() == true)
        {
            ArticleDatabaseHelper.getInstance(activity.getApplicationContext()).removeOldArticles(
                    (Settings.memoryMaxDaysRead!=0? calreaddate.getTimeInMillis():Settings.memoryMaxDaysRead)
                    ,
                    (Settings.memoryMaxDaysUnread!=0? calunreaddate.getTimeInMillis():Settings.memoryMaxDaysUnread)
            );
        }
        else {
        ArticleDatabaseHelper.getInstance(activity.getApplicationContext()).removeOldArticles(
                (Settings.memoryMaxDaysRead!=0? calreaddate.getTimeInMillis()/1000:Settings.memoryMaxDaysRead)
                ,
                (Settings.memoryMaxDaysUnread!=0? calunreaddate.getTimeInMillis()/1000:Settings.memoryMaxDaysUnread)
        );
        }
    }
}
