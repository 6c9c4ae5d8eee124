/*
 * Opens InappbillingActivity when the upgrade preference is tapped and reports the click as
 * handled. SettingsFragment attaches this listener only while the user is not pro.
 */
package com.mv.cloudfeedlr.preferences;

import android.content.Intent;
import android.preference.Preference;

import com.mv.cloudfeedlr.inappbilling.InappbillingActivity;

class UpgradeClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    UpgradeClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onPreferenceClick(Preference preference) {
        Intent inappActivity = new Intent(fragment.getActivity(), InappbillingActivity.class);
        fragment.startActivity(inappActivity);
        return true;
    }
}
