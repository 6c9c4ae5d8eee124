/*
 * Starts a sync through SyncManager with the flag set to true when its preference is tapped, and
 * reports the click as handled.
 */
package com.mv.cloudfeedlr.preferences;

import android.preference.Preference;

import com.mv.cloudfeedlr.sync.SyncManager;

class FullSyncClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    FullSyncClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onPreferenceClick(Preference preference) {
        SyncManager.requestSync(fragment.getActivity(), true);
        return true;
    }
}
