/*
 * Reports a failed sync on the activity with a long toast, logs the message, clears the sync flag
 * and hides the spinner, then reloads preferences and opens service selection when the user is no
 * longer logged in.
 */
package com.mv.cloudfeedlr;

import android.util.Log;
import android.widget.Toast;

import com.mv.cloudfeedlr.preferences.Settings;

class SyncErrorRunnable implements Runnable {
    final SubscriptionListActivity activity;
    final String message;

    SyncErrorRunnable(SubscriptionListActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // The no-network message is shown as is; any other message is prefixed with the
        // server-message text.
        if (message.equals(activity.getString(R.string.error_no_network_connection))) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.error_servermessage) + " "
                    + message, Toast.LENGTH_LONG).show();
        }
        Log.e("SubscriptionListActivity", "onSyncError Message: " + message);
        AppUtils.syncRunning = false;
        activity.hideRefreshSpinner();
        Settings.loadPreferences(activity);
        if (!AppUtils.isLoggedIn(activity)) {
            //Ansonsten Login View anzeigen
            activity.launchServiceSelection();
        }
    }
}
