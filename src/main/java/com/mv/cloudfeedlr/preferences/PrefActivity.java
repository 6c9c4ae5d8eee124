/*
 * Hosts the settings screen: it applies the theme, sets up the toolbar as the action bar with a
 * back arrow, and places a new SettingsFragment in the content frame.
 */
package com.mv.cloudfeedlr.preferences;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.R;

public class PrefActivity extends AppCompatActivity {
    @Override
    public void finish() {
        // Every exit goes through finish, so the caller always receives RESULT_OK, whether the
        // user pressed back or the toolbar arrow.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        this.setContentView(R.layout.pref_with_actionbar);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        if (toolbar != null) {
            AppUtils.applyToolbarBackground(toolbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        }

        // This runs on every onCreate, including recreation, so replace swaps out any restored
        // fragment instead of stacking a second one.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
