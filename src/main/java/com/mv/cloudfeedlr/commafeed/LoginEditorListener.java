/*
 * Starts a login from the password field's keyboard action.
 */
package com.mv.cloudfeedlr.commafeed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mv.cloudfeedlr.R;

class LoginEditorListener implements TextView.OnEditorActionListener {

    final CommaFeedLoginActivity activity;

    LoginEditorListener(CommaFeedLoginActivity activity) {
        this.activity = activity;
    }

    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Fires on the custom login action id or on IME_NULL, which the Enter key sends. Returning
        // true consumes the event, and other actions pass through.
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
            activity.attemptLogin();
            return true;
        }
        return false;
    }
}
