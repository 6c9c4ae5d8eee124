// Stand-in for the support library's NotificationCompat.Builder (android.support.v4.app.bv), as the
// project calls it; hands on to android.app.Notification.Builder (with a channel from API 26).
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class bv {
    private static final String CHANNEL = "unread";
    private final Notification.Builder builder;

    public bv(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
    }

    /** setSmallIcon */
    public bv a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** setContentTitle */
    public bv a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** setContentText */
    public bv b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** setAutoCancel */
    public bv a(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    /** setContentIntent */
    public bv a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** setLights */
    public bv a(int argb, int onMs, int offMs) {
        builder.setLights(argb, onMs, offMs);
        return this;
    }

    /** setSound */
    public bv a(Uri sound) {
        builder.setSound(sound);
        return this;
    }

    /** build */
    public Notification a() {
        return builder.build();
    }
}
