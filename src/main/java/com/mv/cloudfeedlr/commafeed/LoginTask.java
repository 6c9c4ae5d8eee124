/*
 * Runs the login on a background thread and reports back on the UI thread. doLogin fetches the
 * user profile and parses it into the current CommaFeed service. onLoginResult then either closes
 * the activity with RESULT_OK or flags the password field. Both completion and cancellation clear
 * the activity's loginTask so another attempt can start.
 */
package com.mv.cloudfeedlr.commafeed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.cloudfeedlr;
import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.service.ServiceType;

public class LoginTask extends AsyncTask {
    final CommaFeedLoginActivity activity;

    public LoginTask(CommaFeedLoginActivity activity) {
        super();
        this.activity = activity;
    }

    protected Boolean doLogin(Void[] params) {
        // Stops early if no CommaFeed service was installed before this task was executed.
        if (AppUtils.currentService == null || AppUtils.currentService.getType() != ServiceType.CommaFeed) {
            Log.e("CommaFeedLogin", "invalid state - Serviceaccount not correctly initialised");
            return false;
        }

        final int MAX_TRIES = 4;
        int tryCount = 0;
        // Makes up to four attempts; the loop stops as soon as a profile parses, after the fourth
        // failure, or when the task is cancelled.
        do {
            tryCount++;
            ((CommaFeedService)AppUtils.currentService).userProfile = CommaFeedParser.parseUser(((CommaFeedService)AppUtils.currentService).buildProfileUrl(activity.username, activity.password));

        } while (((CommaFeedService)AppUtils.currentService).userProfile == null && tryCount < MAX_TRIES && !isCancelled());

        if (((CommaFeedService)AppUtils.currentService).userProfile == null) {
            return false;
        }

        // The user name fills two parameters, and the password is also kept as the service's
        // access token.
        AccountUtils.addAccount(activity, AppUtils.currentService.getType(), activity.username, activity.username, activity.password, "", "");
        AppUtils.currentService.userName = activity.username;
        AppUtils.currentService.accessToken = activity.password;

        return true;
    }

    protected void onLoginResult(Boolean success) {
        // Cleared first so that attemptLogin accepts a new try even after a failure.
        activity.loginTask = null;
        activity.showProgress(false);

        if (success) {
            cloudfeedlr application = (cloudfeedlr)activity.getApplication();
            application.trackEvent("ServiceType", "CommaFeed", "LoginSucess", 0L);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            // Every kind of failure (guard, fetch or parse) shows the same incorrect-password
            // message.
            activity.passwordInput.setError(activity.getString(R.string.error_incorrect_password));
            activity.passwordInput.requestFocus();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.doLogin((Void[])params);
    }

    protected void onCancelled() {
        this.activity.loginTask = null;
        this.activity.showProgress(false);
    }

    protected void onPostExecute(Object result) {
        this.onLoginResult((Boolean)result);
    }
}
