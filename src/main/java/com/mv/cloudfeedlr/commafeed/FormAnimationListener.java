/*
 * Ends the login form's fade: when the animation finishes, the form is removed from the layout if
 * progress is shown and made visible again if progress is hidden.
 */
package com.mv.cloudfeedlr.commafeed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class FormAnimationListener extends AnimatorListenerAdapter {
    final CommaFeedLoginActivity activity;
    final boolean show;

    FormAnimationListener(CommaFeedLoginActivity activity, boolean show) {
        this.activity = activity;
        this.show = show;
    }

    public void onAnimationEnd(Animator animation) {
        activity.loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
