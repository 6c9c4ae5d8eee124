// Stand-in for the support library's TaskStackBuilder (android.support.v4.app.dp), as the project
// calls it; hands on to android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class dp {
    private final TaskStackBuilder stack;

    private dp(TaskStackBuilder stack) {
        this.stack = stack;
    }

    /** create */
    public static dp a(Context context) {
        return new dp(TaskStackBuilder.create(context));
    }

    /** addNextIntent */
    public dp b(Intent intent) {
        stack.addNextIntent(intent);
        return this;
    }

    /** getPendingIntent; made immutable unless mutability is given (Android 12 requires one) */
    public PendingIntent a(int requestCode, int flags) {
        if ((flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return stack.getPendingIntent(requestCode, flags);
    }
}
