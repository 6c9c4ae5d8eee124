/*
 * Ends the status view's fade: when the animation finishes, the status view stays visible if
 * progress is being shown and is removed from the layout otherwise.
 */
package com.mv.cloudfeedlr.commafeed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ProgressAnimationListener extends AnimatorListenerAdapter {
    final CommaFeedLoginActivity activity;
    final boolean show;

    ProgressAnimationListener(CommaFeedLoginActivity activity, boolean show) {
        this.activity = activity;
        this.show = show;
    }

    public void onAnimationEnd(Animator animation) {
        activity.loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
