package com.mv.cloudfeedlr.commafeed;

import android.view.View;

// Sign in when the button is clicked.
class LoginClickListener implements View.OnClickListener {
    /**
     * attemptLogin ignores clicks while a login task is running.
     */
    final CommaFeedLoginActivity activity;

    LoginClickListener(CommaFeedLoginActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.attemptLogin();
    }
}
