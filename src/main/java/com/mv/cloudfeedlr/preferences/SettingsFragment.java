/*
 * Builds the settings screen from two preference XML files and wires its buttons to the click
 * listener classes, each of which gets this fragment to reach its activity. While resumed it
 * listens for preference changes. It refreshes summaries, reverts pro-only checkboxes for non-pro
 * users, and reloads Settings and reschedules periodic sync when the background-sync options
 * change. The upgrade button reads Settings.isPro once, when the fragment is created.
 */
package com.mv.cloudfeedlr.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.sync.SyncManager;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * findPreference may return null for an unknown key; null fails both instanceof tests, so
     * nothing happens. A list shows the label of its selected entry and an edit box shows its
     * current text.
     */
    private void updateSummary(Preference pref) {

        if (pref instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) pref;
            pref.setSummary(listPreference.getEntry());
        }

        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) pref;
            pref.setSummary(editTextPreference.getText());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(com.mv.cloudfeedlr.R.xml.sync_preferences);
        // Both XML files feed the same screen and are appended in this order.
        addPreferencesFromResource(com.mv.cloudfeedlr.R.xml.preferences);

        syncInBackgroundPref = ( CheckBoxPreference ) findPreference("cbx_sync_in_background");
        notifyPref = ( CheckBoxPreference ) findPreference("cbx_notify");
        
        Preference logoutBtn = findPreference("logoutbtn");

        logoutBtn.setOnPreferenceClickListener(new LogoutClickListener(this));

        Preference upgradeToProBtn = findPreference("upgradeToPro");
        // For a pro user the button is disabled with an already-active title and gets no listener;
        // otherwise a tap opens the billing screen.
        if (upgradeToProBtn != null) {
            if (Settings.isPro) {
                upgradeToProBtn.setTitle(getString(R.string.prefs_pro_already_active));
                upgradeToProBtn.setSummary("");
                upgradeToProBtn.setEnabled(false);
            }
            else {
                upgradeToProBtn.setOnPreferenceClickListener(new UpgradeClickListener(this));
            }
        }

        Preference cleanDbBtn = findPreference("cleandbbtn");
        if (cleanDbBtn != null) {
            cleanDbBtn.setOnPreferenceClickListener(new CleanDbClickListener(this));
        }

        Preference forceFullSyncBtn = findPreference("forceFullSyncbtn");
        if (forceFullSyncBtn != null) {
            forceFullSyncBtn.setOnPreferenceClickListener(new FullSyncClickListener(this));
        }

        Preference btnLoggedInAs = findPreference("btnloggedInAs");
        if (btnLoggedInAs != null) {
            btnLoggedInAs.setEnabled(false);
            // The summary reads "account @ service" and is set only when a service is stored. The
            // row is disabled either way, so it serves as a label.
            if (AccountUtils.getService(getActivity()) != null ) {
                btnLoggedInAs.setSummary(AccountUtils.getAccountName(getActivity()) + " @ " + AccountUtils.getService(getActivity()));
            }
        }
        
    }

    @Override
    public void onPause() {
        // The listener is removed in onPause and added in onResume, so changes arrive only while
        // this screen is in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Looked up in onCreate so the change handler can uncheck them; each is null if the XML lacks
     * its key.
     */
    CheckBoxPreference syncInBackgroundPref;
    CheckBoxPreference notifyPref;

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("cbx_sync_in_background_every") ||
                key.equals("list_maxItemsPerFeed") ||
                key.equals("list_close_feed_after_markallasread")) {
            updateSummary(findPreference(key));
        }

        // Fires on any change of the key, checked or unchecked. For a non-pro user,
        // setChecked(false) reverts both the box and the stored value.
        if (key.equals("cbx_sync_in_background") && Settings.isPro == false ) {
            Toast.makeText(getActivity(), getString(R.string.billing_ProRequired), Toast.LENGTH_LONG).show();
            if (syncInBackgroundPref != null) {
                syncInBackgroundPref.setChecked(false);
            }
        }
        else if (key.equals("cbx_notify") && Settings.isPro == false ){
            Toast.makeText(getActivity(), getString(R.string.billing_ProRequired), Toast.LENGTH_LONG).show();
            if (notifyPref != null) {
                notifyPref.setChecked(false);
            }
        }
        else if (key.equals("cbx_sync_in_background_every") || key.equals("cbx_sync_in_background")){
            Settings.loadPreferences(getActivity());
            SyncManager.schedulePeriodicSync(getActivity());
        }
    }

}
