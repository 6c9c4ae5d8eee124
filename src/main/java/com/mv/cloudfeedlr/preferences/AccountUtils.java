/*
 * Keeps the app's single sync account in Android's AccountManager. It creates the account with its
 * service name, user id, password and tokens, the last three passed through Crypto.encrypt. It
 * reads them back through Crypto.decrypt and removes the account on logout. getAccount is the
 * entry point for every other method and caches the account once exactly one of the app's type
 * exists. createAccountAndSync moves credentials from the default SharedPreferences into a new
 * account, deletes those preferences and schedules periodic sync through SyncManager. The readers
 * return empty strings or null instead of throwing when no account exists or a lookup fails.
 */
package com.mv.cloudfeedlr.preferences;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.service.ServiceType;
import com.mv.cloudfeedlr.sync.SyncManager;

public class AccountUtils {
    /**
     * Set only by getAccount when exactly one account exists and cleared by logout; while set,
     * later calls skip the AccountManager lookup.
     */
    private static Account cachedAccount = null;

    public static Account getAccount(Context context) {
        if(cachedAccount == null) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.cloudfeedlr_syncaccount));
            // Zero accounts and several accounts both yield null, and nothing is cached, so the
            // next call queries AccountManager again.
            if(accounts.length == 0 || accounts.length > 1) {
                return null;
            }
            cachedAccount = accounts[0];
        }
        return cachedAccount;
    }


    public static void setAccessToken(Context context, String newAccessToken) {
        Account account = getAccount(context);
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            try {
                // Replaces the stored access token with its encrypted form. With no account, or if
                // encryption or storing throws, the call does nothing and reports nothing.
                accountManager.setUserData(account, "access_token", Crypto.encrypt("ENCRYPTION_KEY_PLACEHOLDER", newAccessToken));
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Returns true only when AccountManager actually created the account. Any exception along the
     * way, including a null service or a null password, is printed and gives false. The account
     * name is the email argument, and its type comes from the same resource that getAccount
     * filters on.
     */
    public static boolean addAccount(Context context, ServiceType service, String email, String userID, String password, String accessToken, String refreshToken) {
        boolean result = false;
        Account account = new Account(email, context.getString(R.string.cloudfeedlr_syncaccount));
        AccountManager accountManager = AccountManager.get(context);
        try {
            Bundle userData = new Bundle();
            userData.putString("service", service.toString());
            // A null or empty user id or token is left out of the bundle, so later getUserData
            // lookups for that key find nothing.
            if (userID != null && !userID.isEmpty()) {
                userData.putString("user_id", userID);
            }
            if (accessToken != null && !accessToken.isEmpty()) {
                accessToken = Crypto.encrypt("ENCRYPTION_KEY_PLACEHOLDER", accessToken);
                userData.putString("access_token", accessToken);
            }
            if (refreshToken != null && !refreshToken.isEmpty()) {
                refreshToken = Crypto.encrypt("ENCRYPTION_KEY_PLACEHOLDER", refreshToken);
                userData.putString("refresh_token", refreshToken);
            }
            // An empty password is stored as is, not encrypted, yet getPassword later passes it to
            // Crypto.decrypt like any other.
            if (!password.isEmpty()) {
                password = Crypto.encrypt("ENCRYPTION_KEY_PLACEHOLDER", password);
            }
            result = accountManager.addAccountExplicitly(account, password, userData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void logout(Context context) {
        Account account = getAccount(context);
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            try {
                // The cache is dropped before removal so that getAccount queries AccountManager
                // afresh. removeAccount runs asynchronously here with no callback, so this method
                // never learns whether removal succeeded.
                cachedAccount =null;
                accountManager.removeAccount(account, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("logout", "Logout failed :(");
            }
        }
    }

    /**
     * Does nothing when an account already exists or no legacy username is stored. Otherwise it
     * creates the account from the legacy preferences, deletes those preferences and schedules
     * sync; the preferences are cleared even when addAccount returned false.
     */
    public static void createAccountAndSync(Context context) {
        Account account = getAccount(context); //account exists?!
        if (account == null) {
            //do we have existing preferences - create implicit account?
            String username = getLegacyUsername(context);
            if (!username.isEmpty()) {
                // For Feedly the legacy user id becomes the account name and the legacy username
                // goes into user_id; for other services the username fills both. A stored service
                // other than CommaFeed or Feedly reads as null, and addAccount then returns false.
                if (getLegacyService(context) == ServiceType.Feedly) {
                    String tag = "" + AccountUtils.addAccount(context, getLegacyService(context), getLegacyUserId(context), getLegacyUsername(context), getLegacyPassword(context), getLegacyAccessToken(context), getLegacyRefreshToken(context));
                    Log.d("tag", tag);
                } else {
                    String tag = "" + AccountUtils.addAccount(context, getLegacyService(context), getLegacyUsername(context), getLegacyUsername(context), getLegacyPassword(context), getLegacyAccessToken(context), getLegacyRefreshToken(context));
                    Log.d("tag", tag);
                }
                clearPreferences(context);
                // This goes through getAccount, so it finds an account only if the addAccount call
                // above created one.
                SyncManager.schedulePeriodicSync(context);
            }
        }
    }

    public static String getAccountName(Context context) {
        String name = "";
        Account account = getAccount(context);
        if (account != null) {
            name = account.name;
        }
        return name;
    }

    public static String getUserId(Context context) {
        String userID = "";
        Account account = getAccount(context);
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);

            try {
                userID = accountManager.getUserData(account, "user_id");
            } catch (Exception e) {
                //ignore
            }

        }
        return userID;
    }

    public static String getPassword(Context context) {
        String password = "";
        Account account = getAccount(context);
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            try {
                // The stored password, encrypted by addAccount, is decrypted on each call; any
                // exception leaves the empty string. The two token getters below follow the same
                // pattern.
                password = Crypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", accountManager.getPassword(account));
            } catch (Exception e) {
                //ignore
            }
        }
        return password;
    }

    public static String getAccessToken(Context context) {
        String accessToken = "";

        Account account = getAccount(context);
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            try {
                accessToken = Crypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", accountManager.getUserData(account, "access_token"));
            } catch (Exception e) {
                //ignore
            }
        }
        return accessToken;
    }

    public static String getRefreshToken(Context context) {
        String refreshToken = "";
        Account account = getAccount(context);
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            try {
                refreshToken = Crypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", accountManager.getUserData(account, "refresh_token"));
            } catch (Exception e) {
                //ignore
            }
        }
        return refreshToken;
    }

    public static ServiceType getService(Context context) {
        ServiceType service = null;
        Account account = getAccount(context);
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            try {
                String s = accountManager.getUserData(account, "service");
                // A missing service entry makes s null, so equals throws and the catch leaves
                // null; an unrecognised name also gives null. Unlike getLegacyService, this also
                // accepts InoReader.
                if (s.equals(ServiceType.CommaFeed.name())) {
                    service = ServiceType.CommaFeed;
                } else if (s.equals(ServiceType.Feedly.name())) {
                    service = ServiceType.Feedly;
                } else if (s.equals(ServiceType.InoReader.name())) {
                    service = ServiceType.InoReader;
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return service;
    }


    private static void clearPreferences(Context context) {
        // Removes every legacy key that the getLegacy methods read, including both password keys;
        // apply writes in the background.
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.remove("service");
        prefEditor.remove("username");
        prefEditor.remove("password");
        prefEditor.remove("password_enc");
        prefEditor.remove("access_token");
        prefEditor.remove("refresh_token");
        prefEditor.remove("user_id");
        prefEditor.apply();
    }


    //methods for old preferenceclass
    @Deprecated
    private static ServiceType getLegacyService(Context context) {
        ServiceType service;
        // The old preferences know only CommaFeed and Feedly; anything else, including a missing
        // entry, gives null.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String s = prefs.getString("service", "");
        if (s.equals(ServiceType.CommaFeed.name())) {
            service = ServiceType.CommaFeed;
        } else if (s.equals(ServiceType.Feedly.name())) {
            service = ServiceType.Feedly;
        } else {
            service = null;
        }
        return service;
    }

    @Deprecated
    private static String getLegacyUsername(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
    }

    @Deprecated
    private static String getLegacyPassword(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String password = "";
        // Migrates on first read: a plaintext password is returned and replaced by an encrypted
        // copy under password_enc, so later reads take the else branch and decrypt it. If
        // encryption throws, apply is never reached, so the plaintext stays in place and is still
        // returned. If decryption throws, the result is empty.
        if (prefs.contains("password")) {
            password = prefs.getString("password", "");
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("password");
                editor.putString("password_enc", Crypto.encrypt("ENCRYPTION_KEY_PLACEHOLDER", password));
                editor.apply();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("Account", "password not saved");
            }
        } else {
            try {
                password = Crypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", prefs.getString("password_enc", ""));
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Account", "pasword received");
                password = "";
            }
        }
        return password;
    }

    @Deprecated
    private static String getLegacyRefreshToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("refresh_token", "");
    }

    @Deprecated
    private static String getLegacyAccessToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("access_token", "");
    }

    @Deprecated
    private static String getLegacyUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", "");
    }

}
