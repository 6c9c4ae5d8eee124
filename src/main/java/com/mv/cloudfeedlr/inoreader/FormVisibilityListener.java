/*
 * Animation callback that fixes the login form's visibility once its fade ends, hiding it while
 * progress is shown.
 */
package com.mv.cloudfeedlr.inoreader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class FormVisibilityListener extends AnimatorListenerAdapter {
	final boolean visible;
	final InoReaderLoginActivity activity;

	FormVisibilityListener(InoReaderLoginActivity activity, boolean visible) {
		this.activity = activity;
		this.visible = visible;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// This runs after the fade so the form stays laid out while its alpha changes. A true flag
		// means progress is showing, so the form goes GONE.
		activity.loginForm.setVisibility(visible ? View.GONE : View.VISIBLE);
	}
}
