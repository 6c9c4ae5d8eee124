/*
 * Lets Android's account system add and remove the app's sync account. addAccount refuses when
 * AccountUtils already finds an account. Otherwise it returns an intent that opens
 * ServiceSelectionActivity with the login action and carries the authenticator response. When
 * removal is allowed, getAccountRemovalAllowed first wipes the article database. The other
 * operations return null, and no auth tokens are issued here.
 */
package com.mv.cloudfeedlr.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.ServiceSelectionActivity;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.preferences.AccountUtils;

class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used for resource lookups, the main-thread toast and the database helper during account
     * removal.
     */
    private Context appContext;

    public AccountAuthenticator(Context context) {
        super(context);
        appContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                 String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType, String authTokenType, String[] requiredFeatures,
                             Bundle options) {

        final Bundle result = new Bundle();
        Account account = AccountUtils.getAccount(appContext);
        // Only one account is allowed. A second add is refused as canceled, with a message.
        if (account != null) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, appContext.getString(R.string.only_one_account_allowed));
            // Toast needs a Looper, and this binder thread has none of its own: show it on the
            // main thread, so that this thread returns the result.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(appContext, appContext.getString(R.string.only_one_account_allowed), Toast.LENGTH_LONG).show();
                }
            });
            return result;
        }

        final Intent intent = new Intent(appContext, ServiceSelectionActivity.class);
        intent.setAction("com.mv.cloudfeedlr.LOGIN");
        // The response travels inside the intent so the opened activity can hand a result back to
        // AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(
            AccountAuthenticatorResponse response, Account account)
            throws NetworkErrorException {

        // The base class allows removal by default. Its bundle is checked so the tables are
        // cleared only on a plain yes, not when an intent for further interaction is returned.
        Bundle result = super.getAccountRemovalAllowed(response, account);

        if (result != null && result.containsKey(AccountManager.KEY_BOOLEAN_RESULT)
                && !result.containsKey(AccountManager.KEY_INTENT)) {
            boolean removalAllowed = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);

            if (removalAllowed) {
                Log.d("AccountAuthenticatorService", "Account was removed, therefore we need to clear the tables...");
                // Runs before the account disappears, so no articles of the removed account remain
                // in the database.
                ArticleDatabaseHelper.getInstance(appContext).clearAll();
            }
        }

        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options) {

        Log.d("AccountAuthenticatorService", "gethAuthtoken called");

        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options) {
        return null;
    }
}
