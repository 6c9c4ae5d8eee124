/*
 * Binds the account authenticator to the system. One AccountAuthenticator, created on the first
 * bind and held in a static field, is shared by every service instance. Its binder is returned
 * only for the authenticator action; any other action gets null.
 */
package com.mv.cloudfeedlr.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AccountAuthenticatorService extends Service
{
    private static AccountAuthenticator authenticator = null;

    // Instantiate the authenticator object.
    private AccountAuthenticator getAuthenticator()
    {
        if (authenticator == null)
        {
            authenticator = new AccountAuthenticator(this);
        }
        return authenticator;
    }

    // Called when the binding is first created.
    @Override
    public IBinder onBind(Intent intent)
    {
        if(intent.getAction().equals("android.accounts.AccountAuthenticator"))
            return getAuthenticator().getIBinder();
        return null;
    }

}
