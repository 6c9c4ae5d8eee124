/*
 * Signs the user out on tap, in this order: AccountUtils drops the account, local articles are
 * cleared and the full-sync time is reset to 0, and a toast confirms. The shared current service
 * is then reset if one exists, and the subscription list is opened.
 */
package com.mv.cloudfeedlr.preferences;

import android.preference.Preference;
import android.widget.Toast;

import com.mv.cloudfeedlr.AppUtils;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;

class LogoutClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    LogoutClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onPreferenceClick(Preference preference) {

        AccountUtils.logout(fragment.getActivity());

        ArticleDatabaseHelper db = ArticleDatabaseHelper.getInstance(fragment.getActivity());
        db.clearAll();

        Settings.setLastFullSyncTime(fragment.getActivity(), 0);

        Toast.makeText(fragment.getActivity(), "Sucessfully logged out.", Toast.LENGTH_LONG).show();

        // currentService is a static that may not be set, hence the null check.
        if (AppUtils.currentService != null) {
            AppUtils.currentService.reset();
        }

        AppUtils.openSubscriptionList(fragment.getActivity());

        return true;
    }
}
