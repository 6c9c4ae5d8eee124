/*
 * Shows and clears the status bar notification that counts unread articles after background syncs.
 * Both methods use the same notification id and keep the shown count in Settings, so each new
 * count is added to what the user has not yet cleared.
 */
package com.mv.cloudfeedlr.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.SubscriptionListActivity;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.preferences.Settings;

public class SyncNotifier {

    public static void clearNotification(Context context) {
        // Resets the stored count so the next notification starts from the new articles alone.
        Settings.setUnreadCount(context, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(15442);
    }

    public static void showUnreadNotification(Context context, int newCount) {

        // The running total is capped by ArticleDatabaseHelper.countArticles for tag_all. For
        // example, 5 new plus 10 stored gives 15, but with a database count of 12 the notification
        // shows and stores 12.
        int cntUnread = (int) (newCount + Settings.getStoredUnreadCount(context));

        int dbUnreadCount = (int) ArticleDatabaseHelper.countArticles("tag_all",  true);

        if (dbUnreadCount < cntUnread) {
            cntUnread = dbUnreadCount;
        }
        Settings.setUnreadCount(context, cntUnread);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(context.getString(R.string.notification_title))
                        .setContentText(String.format(context.getString(R.string.notification_unread), cntUnread))
                        .setAutoCancel(true);

        Intent resultIntent = new Intent(context, SubscriptionListActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications,
        // updating it instead of creating another.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        if (Settings.notifyLightEnabled) {
            // The light uses the app color, on for 500 ms and off for 2000 ms.
            mBuilder.setLights(context.getResources().getColor(R.color.application_color), 500, 2000);
        }
        // Sound is added only when it is enabled and a ringtone is set.
        if (Settings.soundEnabled && Settings.ringtone != null ) {
            Log.d("", "calling ringtone..." + Settings.ringtone.toString());
            mBuilder.setSound(Settings.ringtone);
        }

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // the fixed id allows the notification to be updated or cancelled later on.
        mNotificationManager.notify(15442, mBuilder.build());
    }

}
