package com.mv.cloudfeedlr.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncAdapterService extends Service
{
    /**
     * Static, so every bind returns the binder of the same adapter, created on the first bind.
     */
    private static SyncAdapter syncAdapter = null;

    // Instantiate the sync adapter object.
    private SyncAdapter getSyncAdapter()
    {
        if (syncAdapter == null)
        {
            syncAdapter = new SyncAdapter(this);
        }
        return syncAdapter;
    }

    // Called when the binding is first created.
    @Override
    public IBinder onBind(Intent intent)
    {
        return getSyncAdapter().getSyncAdapterBinder();
    }

}
