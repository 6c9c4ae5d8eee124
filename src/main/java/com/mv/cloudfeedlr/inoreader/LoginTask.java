/*
 * Runs the InoReader ClientLogin call off the UI thread using the credentials the activity has
 * stored. It then saves the returned Auth value as the service token and as a new account. On
 * success the activity closes with RESULT_OK; otherwise a wrong-password error appears. Either way
 * the task clears the activity's loginTask so a new attempt can start.
 */
package com.mv.cloudfeedlr.inoreader;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.cloudfeedlr;
import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.service.ServiceType;

public class LoginTask extends AsyncTask {

	final InoReaderLoginActivity loginActivity;

	public LoginTask(InoReaderLoginActivity loginActivity) {
		this.loginActivity = loginActivity;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return performLogin((Void[]) params);
	}

	@Override
	protected void onCancelled() {
		// Clears the running-task marker and brings the form back without showing an error.
		loginActivity.loginTask = null;
		loginActivity.showProgress(false);
	}

	@Override
	protected void onPostExecute(Object success) {
		handleLoginResult((Boolean) success);
	}

	/**
	 * Fails when currentService is missing or is not InoReader, or when no Auth line came back.
	 */
	protected Boolean performLogin(Void... params) {
		boolean success = true;
		if (AppUtils.currentService != null && AppUtils.currentService.getType() == ServiceType.InoReader) {
			InoReaderService inoReaderService = (InoReaderService) AppUtils.currentService;
			String clientLoginResponse = inoReaderService.clientLogin(loginActivity.username, loginActivity.password);
			String auth = InoReaderParser.extractAuth(clientLoginResponse);
			// The token holds the full "Auth=..." text returned by extractAuth.
			AppUtils.currentService.refreshToken = auth;
			if (AppUtils.currentService.refreshToken.isEmpty()) {
				success = false;
			} else {
				// The account is stored under the username, with the token and empty strings for
				// the other values.
				AccountUtils.addAccount(loginActivity, AppUtils.currentService.getType(), loginActivity.username, "",
						"", AppUtils.currentService.refreshToken, "");
			}

		} else {
			success = false;
			Log.e("InoReaderLogin", "invalid state - Serviceaccount not correctly initialised");
		}

		return success;
	}

	protected void handleLoginResult(Boolean success) {
		// Cleared before the result is handled, so the user can try again after a failure.
		loginActivity.loginTask = null;
		loginActivity.showProgress(false);

		if (success) {
			cloudfeedlr application = (cloudfeedlr) loginActivity.getApplication();
			application.trackEvent("ServiceType", "InoReader", "LoginSucess", 0L);
			loginActivity.setResult(Activity.RESULT_OK);
			loginActivity.finish();
		} else {
			loginActivity.passwordView.setError(loginActivity.getString(R.string.error_incorrect_password));
			loginActivity.passwordView.requestFocus();
		}
	}
}
