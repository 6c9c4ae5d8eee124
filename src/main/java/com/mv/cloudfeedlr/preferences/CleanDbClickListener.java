/*
 * Wipes the local article database when its preference is tapped. It then sets the stored
 * full-sync time to 0, the same value getLastFullSyncTime returns when nothing was ever saved.
 */
package com.mv.cloudfeedlr.preferences;

import android.preference.Preference;
import android.widget.Toast;

import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;

class CleanDbClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    CleanDbClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onPreferenceClick(Preference preference) {

        ArticleDatabaseHelper db = ArticleDatabaseHelper.getInstance(fragment.getActivity());
        db.clearAll();

        Settings.setLastFullSyncTime(fragment.getActivity(), 0);

        Toast.makeText(fragment.getActivity(), "Database deleted", Toast.LENGTH_LONG).show();
        // Returning true marks the click as handled.
        return true;
    }
}
