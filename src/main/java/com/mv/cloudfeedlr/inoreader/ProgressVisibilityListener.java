/*
 * Animation callback that sets the progress view's final visibility once its fade ends.
 */
package com.mv.cloudfeedlr.inoreader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ProgressVisibilityListener extends AnimatorListenerAdapter {

	final boolean visible;
	final InoReaderLoginActivity activity;

	ProgressVisibilityListener(InoReaderLoginActivity activity, boolean visible) {
		this.activity = activity;
		this.visible = visible;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Showing leaves the view VISIBLE at full alpha. Hiding sets it GONE only after it has
		// faded to transparent.
		activity.loginStatus.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
