/*
 * Collects a server URL, user name and password, checks them, and hands the credentials to a
 * LoginTask that runs in the background. attemptLogin saves the URL and installs a new CommaFeed
 * service in AppUtils before it checks the fields. LoginTask then reads username and password from
 * this activity's fields. showProgress swaps the form and the status view, and the two animation
 * listeners set the final visibility once the fades end. The loginTask field is non-null only
 * while a login runs, which blocks a second attempt until the task clears it.
 */
package com.mv.cloudfeedlr.commafeed;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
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

public class CommaFeedLoginActivity  extends AppCompatActivity {
    private EditText serverUrlInput;
    private EditText emailInput;
    String username;
    String password;
    EditText passwordInput;

    /**
     * Set by attemptLogin and reset to null by LoginTask when it finishes or is cancelled.
     */
    LoginTask loginTask = null;

    View loginForm;
    View loginStatus;
    private TextView loginStatusMessage;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    void showProgress(final boolean show) {
        // On API 13 and later both views are made visible first so the cross-fade can be seen, and
        // the listeners then hide whichever view faded out. Older versions just toggle visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            loginStatus.setVisibility(View.VISIBLE);
            loginStatus.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new ProgressAnimationListener(this, show));

            loginForm.setVisibility(View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new FormAnimationListener(this, show));
        } else {
            loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public void attemptLogin() {
        // While a login is in progress, further clicks and editor actions are ignored.
        if (loginTask != null) return;

        // reset errors
        emailInput.setError(null);
        passwordInput.setError(null);

        // The URL is saved and the service replaced even when the checks below then cancel the
        // attempt.
        Settings.saveCommafeedBaseUrl(this, serverUrlInput.getText().toString());

        AppUtils.currentService = new CommaFeedService(this, ServiceType.CommaFeed);

        username = emailInput.getText().toString();
        password = passwordInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The password is checked before the user name, so when both fail the focus ends on the
        // email field, which is assigned later. A 5-character password gets the invalid-password
        // error; 6 or more passes.
        if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_field_required));
            focusView = passwordInput;
            cancel = true;
        } else if (password.length() < 6) {
            passwordInput.setError(getString(R.string.error_invalid_password));
            focusView = passwordInput;
            cancel = true;
        }

        if (TextUtils.isEmpty(username)) {
            emailInput.setError(getString(R.string.error_field_required));
            focusView = emailInput;
            cancel = true;
        } else if (username.length() < 3 || username.length() > 32) {
            emailInput.setError(getString(R.string.error_invalid_username));
            focusView = emailInput;
            cancel = true;
        }

        if (cancel) {

            focusView.requestFocus();
        } else {

            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            loginStatusMessage.setText(R.string.login_progress_signing_in);
            showProgress(true);
            loginTask = new LoginTask(this);
            // Passed as a Void[] array so the cast to Void[] in LoginTask.doInBackground succeeds.
            loginTask.execute(new Void[]{null});
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 244 is the request code used when the settings screen is opened from the menu;
            // returning from it reloads the stored preferences.
            case 244:  // settings
                Settings.loadPreferences(this);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cloudfeedlr application = (cloudfeedlr)getApplication();
        application.getTracker(TrackerName.APP_TRACKER);

        AppUtils.applyTheme(this);

        setContentView(R.layout.activity_commafeed_login);

        serverUrlInput = (EditText)findViewById(R.id.serverurl);
        // Prefilled with a default endpoint that the user may edit before signing in.
        serverUrlInput.setText("https://www.commafeed.com/rest");
        // A user name passed in through the intent extra is shown in the email field; without it
        // the field stays empty.
        username = getIntent().getStringExtra("com.example.android.CommaFeedLogin.extra.EMAIL");
        emailInput = (EditText)findViewById(R.id.email);
        emailInput.setText(username);
        emailInput.requestFocus();

        passwordInput = (EditText)findViewById(R.id.password);
        // The keyboard's action key on the password field also triggers attemptLogin.
        passwordInput.setOnEditorActionListener(new LoginEditorListener(this));

        loginForm = findViewById(R.id.login_form);
        loginStatus = findViewById(R.id.login_status);
        loginStatusMessage = (TextView)findViewById(R.id.login_status_message);
        findViewById(R.id.sign_in_button).setOnClickListener(new LoginClickListener(this));

        // set up action bar
        setSupportActionBar(((Toolbar) findViewById(R.id.my_awesome_toolbar)));

        // HomeAsUp
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button closes the screen without setting a result.
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_settings:
                Intent intent = new Intent(this, PrefActivity.class);
                startActivityForResult(intent, 244);
                break;

        }

        // Both handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop so analytics sees each period the screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
