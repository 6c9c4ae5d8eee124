/*
 * Click handler that passes a press of the sign-in button to the login activity's attemptLogin.
 */
package com.mv.cloudfeedlr.inoreader;

import android.view.View;

class LoginClickListener implements View.OnClickListener {
	final InoReaderLoginActivity loginActivity;

	LoginClickListener(InoReaderLoginActivity loginActivity) {
		this.loginActivity = loginActivity;
	}

	@Override
	public void onClick(View view) {
		loginActivity.attemptLogin();

	}
}
