/*
 * Offers three feed services. Picking one records an analytics event, stores a new service
 * instance in the static AppUtils.currentService and starts that service's login screen with
 * request code 245. A successful login opens the subscription list and closes this screen, while
 * returning from settings (code 244) reloads Settings and recreates the activity. The service must
 * be stored before the login starts, since later screens such as AddSubscriptionActivity read it
 * from AppUtils.
 */
package com.mv.cloudfeedlr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mv.cloudfeedlr.commafeed.CommaFeedService;
import com.mv.cloudfeedlr.feedly.FeedlyService;
import com.mv.cloudfeedlr.inoreader.InoReaderService;
import com.mv.cloudfeedlr.preferences.PrefActivity;
import com.mv.cloudfeedlr.preferences.Settings;
import com.mv.cloudfeedlr.service.ServiceType;

public class ServiceSelectionActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // returned from the preferences
        if (requestCode == 244) {
            Settings.loadPreferences(this);
            // recreate rebuilds the activity so onCreate reapplies the theme with the reloaded
            // settings.
            this.recreate();
        }
        // returned from the service login; backing out of it stays on this screen
        if (requestCode == 245 && resultCode == RESULT_OK) {
            Intent intent = new Intent(ServiceSelectionActivity.this, SubscriptionListActivity.class);
            // The new screen takes over and finish removes this one, so going back from the list
            // does not land here again.
            intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Perform action on click
        switch (v.getId()) {
            case R.id.btnCommafeedSelect:
                cloudfeedlr application = (cloudfeedlr) getApplication();
                application.trackEvent("ServiceType", "CommaFeed",
                        "ServiceSelected", 0);

                // Replaces any service chosen earlier; the login intent comes from the new
                // instance, so this assignment must come first.
                AppUtils.currentService = new CommaFeedService(this, ServiceType.CommaFeed);
                // Code 245 routes the result to the login branch of onActivityResult.
                startActivityForResult(AppUtils.currentService.getLoginIntent(this), 245);
                break;
            case R.id.btnFeedlySelect:

                cloudfeedlr app = (cloudfeedlr) getApplication();
                app.trackEvent("ServiceType", "Feedly",
                        "ServiceSelected", 0);
                // Same pattern as CommaFeed: analytics event, new current service, then login for
                // code 245.
                AppUtils.currentService = new FeedlyService(this, ServiceType.Feedly);
                startActivityForResult(AppUtils.currentService.getLoginIntent(this), 245);
                break;
            case R.id.btnInoReaderSelect:
                cloudfeedlr appl = (cloudfeedlr) getApplication();
                appl.trackEvent("ServiceType", "InoReader",
                        "ServiceSelected", 0);
                AppUtils.currentService = new InoReaderService(this, ServiceType.InoReader);
                startActivityForResult(AppUtils.currentService.getLoginIntent(this), 245);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cloudfeedlr application = (cloudfeedlr) getApplication();
        application.getTracker(TrackerName.APP_TRACKER);

        AppUtils.applyTheme(this);

        setContentView(R.layout.activity_service_selection);

        // All three buttons share this activity as listener, and onClick tells them apart by view
        // id.
        findViewById(R.id.btnCommafeedSelect).setOnClickListener(this);
        findViewById(R.id.btnFeedlySelect).setOnClickListener(this);
        findViewById(R.id.btnInoReaderSelect).setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.service_selection, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Intent myIntent = new Intent(this, PrefActivity.class);
                // Code 244 makes onActivityResult reload preferences and recreate the screen.
                this.startActivityForResult(myIntent, 244);
                handled = true;

                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics activity reports are paired start and stop with the lifecycle.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
