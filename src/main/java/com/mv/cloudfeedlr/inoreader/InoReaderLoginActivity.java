/*
 * Shows a username and password form for the InoReader service, checks the input, and runs a
 * LoginTask in the background while a progress view replaces the form. attemptLogin puts a new
 * InoReaderService in AppUtils.currentService and copies the fields into username and password,
 * which the task then reads. When the task ends it clears loginTask and brings the form back.
 * showProgress cross-fades the form and status views and uses the two visibility listeners to set
 * each view's final visibility. The settings menu item opens the preference screen with request
 * code 244, and its result reloads the settings.
 */
package com.mv.cloudfeedlr.inoreader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.TrackerName;
import com.mv.cloudfeedlr.cloudfeedlr;
import com.mv.cloudfeedlr.preferences.PrefActivity;
import com.mv.cloudfeedlr.preferences.Settings;
import com.mv.cloudfeedlr.service.ServiceType;

public class InoReaderLoginActivity extends AppCompatActivity {

    /**
     * Package-private so LoginTask can put the wrong-password error on this field.
     */
    EditText passwordView;
    /**
     * Read by FormVisibilityListener to set the form's visibility when its fade ends.
     */
    View loginForm;
    /**
     * Progress view shown in place of the form; ProgressVisibilityListener sets its final
     * visibility.
     */
    View loginStatus;
	/**
	 * Set by attemptLogin and read by LoginTask on its worker thread.
	 */
	String username;
	String password;

	private EditText emailView;
	private TextView statusMessage;

	/**
	 * Non-null while a login runs. LoginTask sets it back to null on finish or cancel, which lets
	 * attemptLogin start a new one.
	 */
	LoginTask loginTask = null;

	/**
	 * Passing true fades the status view in and the form out; passing false does the reverse.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Both views are made VISIBLE before fading so the outgoing one stays drawn. The
			// listeners hide it only after its alpha reaches 0.
			loginStatus.setVisibility(View.VISIBLE);
			loginStatus.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
					.setListener(new ProgressVisibilityListener(this, show));

			loginForm.setVisibility(View.VISIBLE);
			loginForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
					.setListener(new FormVisibilityListener(this, show));
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
			loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Checks the fields and, if they are valid, shows progress and runs a LoginTask. Errors are
	 * shown inline on the fields and nothing is sent.
	 */
	public void attemptLogin() {
		// Ignores repeated taps or Enter presses while a login is already running.
		if (loginTask != null) {
			return;
		}

		emailView.setError(null);
		passwordView.setError(null);
		// Installed before validation, so even a rejected attempt replaces the current service.
		AppUtils.currentService = new InoReaderService(this, ServiceType.InoReader);

		username = emailView.getText().toString();
		password = passwordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.error_field_required));
			focusView = passwordView;
			cancel = true;
		} else if (password.length() < 6) {
			passwordView.setError(getString(R.string.error_invalid_password));
			focusView = passwordView;
			cancel = true;
		}

		if (TextUtils.isEmpty(username)) {
			emailView.setError(getString(R.string.error_field_required));
			focusView = emailView;
			cancel = true;
		} else if (username.length() < 0 || username.length() > 64) {
			emailView.setError(getString(R.string.error_invalid_username));
			focusView = emailView;
			cancel = true;
		}
		// When both fields fail, focus goes to the email field because it is checked last.
		if (cancel) {
			focusView.requestFocus();
		} else {
			statusMessage.setText(R.string.login_progress_signing_in);
			showProgress(true);
			loginTask = new LoginTask(this);
			// The single null element is ignored: LoginTask reads its credentials from this
			// activity's fields.
			loginTask.execute(new Void[]{null});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Matches the request code used when the settings screen is opened from the menu.
		case 244:
			Settings.loadPreferences(this);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// A back press ends the screen and reports a cancelled result to the caller.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cloudfeedlr application = (cloudfeedlr) getApplication();
		application.getTracker(TrackerName.APP_TRACKER);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_inoreader_login);
		emailView = (EditText) findViewById(R.id.email);
		// username is null unless a login was attempted earlier in this instance.
		emailView.setText(username);
		emailView.requestFocus();

		passwordView = (EditText) findViewById(R.id.password);
		passwordView.setOnEditorActionListener(new LoginEditorActionListener(this));

		loginForm = findViewById(R.id.login_form);
		loginStatus = findViewById(R.id.login_status);
		statusMessage = (TextView) findViewById(R.id.login_status_message);

		findViewById(R.id.sign_in_button).setOnClickListener(new LoginClickListener(this));

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);

		// Shows the Up arrow; pressing it is handled as android.R.id.home, which finishes the
		// activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_settings:
			final Intent intent = new Intent(this, PrefActivity.class);
			startActivityForResult(intent, 244);
			break;
		}

		// Calls the superclass even after handling the item, and returns its result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Report the activity start to Analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
