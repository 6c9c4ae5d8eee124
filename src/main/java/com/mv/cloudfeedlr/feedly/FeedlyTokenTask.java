/*
 * Exchanges the authorization code from the login redirect for tokens on a background thread. It
 * then stores them, looks up the user, adds an account and closes the login activity with
 * RESULT_OK on the main thread. Any failure returns false and leaves the login page open.
 */
package com.mv.cloudfeedlr.feedly;

import android.app.Activity;
import android.os.AsyncTask;

import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.cloudfeedlr;
import com.mv.cloudfeedlr.feedly.model.AuthToken;
import com.mv.cloudfeedlr.preferences.AccountUtils;

class FeedlyTokenTask extends AsyncTask<String, Integer, Boolean> {
    final FeedlyLoginActivity activity;

    FeedlyTokenTask(FeedlyLoginActivity activity) {
        super();
        this.activity = activity;
    }
    @Override
    protected Boolean doInBackground(String... code) {
        return exchangeCode(code);
    }
    /**
     * Only the first code is used. The current service is cast to FeedlyService, so it must be one
     * when this runs.
     */
    protected Boolean exchangeCode(String... code) {
        FeedlyService fs = (FeedlyService) AppUtils.currentService;
        String authToken = fs.exchangeAuthCode(code[0]);
        AuthToken token = AuthToken.parse(authToken);
        if (token != null) {
            AppUtils.currentService.userEmail = token.id;
            AppUtils.currentService.refreshToken = token.accessToken;
            FeedlyService feedlyService = (FeedlyService) AppUtils.currentService;
            String email = feedlyService.fetchUserId();
            // An empty id from fetchUserId counts as failure, so no account is added.
            if (!email.isEmpty()) {
                AccountUtils.addAccount(activity,
                    AppUtils.currentService.getType(), email, token.id, "",
                    token.accessToken,
                    token.refreshToken);
                ((cloudfeedlr) activity.getApplication()).trackEvent("ServiceType", "Feedly", "LoginSucess", 0L);
                return true;
            }
        }
        return false;
    }
    @Override
    protected void onPostExecute(Boolean result) {
        onLoginResult(result);
    }

    protected void onLoginResult(Boolean result) {

        // On false nothing is done, so the login page stays on screen.
        if (result.booleanValue()) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

}
