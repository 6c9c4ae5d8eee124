/*
 * Lets the keyboard's action key on the password field start a login, the same as the sign-in
 * button.
 */
package com.mv.cloudfeedlr.inoreader;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mv.cloudfeedlr.R;

class LoginEditorActionListener implements TextView.OnEditorActionListener {
	final InoReaderLoginActivity loginActivity;

	LoginEditorActionListener(InoReaderLoginActivity loginActivitiy) {
		this.loginActivity = loginActivitiy;
	}

	@Override
	public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
		// Handles the layout's custom login action id, or IME_NULL, which Enter on a hardware
		// keyboard reports. Returning true consumes the event.
		if (id == R.id.login || id == EditorInfo.IME_NULL) {
			loginActivity.attemptLogin();
			return true;
		}
		return false;
	}
}
