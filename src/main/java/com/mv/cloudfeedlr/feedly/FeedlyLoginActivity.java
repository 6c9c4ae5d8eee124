/*
 * Shows the Feedly sign-in page in a web view when the current service has no access token yet,
 * and leaves the redirect handling to FeedlyWebViewClient, which starts the token exchange. A
 * settings screen can be opened from the menu, and preferences are reloaded when it returns.
 * Activity start and stop are reported to Google Analytics.
 */
package com.mv.cloudfeedlr.feedly;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.TrackerName;
import com.mv.cloudfeedlr.cloudfeedlr;
import com.mv.cloudfeedlr.preferences.PrefActivity;

public class FeedlyLoginActivity extends AppCompatActivity {
    /**
     * Set only on the login path in onCreate; stays null when a token already exists.
     */
    private WebView webView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 244 is the request code used when opening PrefActivity in onOptionsItemSelected. The
        // result code is not checked, so preferences are reloaded however the settings screen
        // closes.
        if (requestCode == 244)
            com.mv.cloudfeedlr.preferences.Settings.loadPreferences(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((cloudfeedlr) getApplication()).getTracker(
                TrackerName.APP_TRACKER);
        // The login page is set up only when a service is selected and it has no access token yet.
        // Otherwise no layout, web view or toolbar is set up here.
        if (AppUtils.currentService != null && (AppUtils.currentService.accessToken == null ||
            AppUtils.currentService.accessToken.isEmpty())) {

            AppUtils.applyTheme(this);
            setContentView(R.layout.activity_feedly_login);

            webView = (WebView) this.findViewById(R.id.webview);

            webView.setWebViewClient(new FeedlyWebViewClient(this));
            // Scripts may run on the page but may not open new windows on their own.
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            webView.getSettings().setJavaScriptEnabled(true);

            webView.loadUrl("https://cloud.feedly.com/v3/auth/auth?client_id=YOUR_FEEDLY_CLIENT_ID&response_type=code&redirect_uri=http://localhost&Scope=https://cloud.feedly.com/subscriptions");

        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        // The toolbar is looked up on both paths, so the null check covers the case where no
        // layout was set above.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater mif = getMenuInflater();
        mif.inflate(R.menu.login, menu);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Intent i = new Intent(this,
                        PrefActivity.class);
                startActivityForResult(i, 244);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Both handled items still fall through to the superclass, and its return value is passed
        // back.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Activity visible to user
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Activity no longer visible
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

    }

}
