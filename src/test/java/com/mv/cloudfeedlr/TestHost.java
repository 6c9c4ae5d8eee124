/*
 * Gives the tests a shared host: three fresh local servers whose host mappings go into the
 * cloudfeedlr.hosts system property, a reflective reset of the app's static singletons and caches,
 * and a hand-driven sync. Tests call reset and startServers before each case. After an action that
 * requested a sync, they call runRequestedSync or runSync. awaitAppThreads or idleUntil then let
 * background work post its results to the main looper before the tests assert. The server fields
 * are static and are replaced on every start.
 */
package com.mv.cloudfeedlr;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.sync.SyncAdapterService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.commafeed.CommaFeedServer;
import standin.feedly.FeedlyServer;
import standin.inoreader.InoReaderServer;

/**
 * The test side of the host: starts the stand-in servers, points the fixed service hosts at them,
 * and plays the part of Android's sync manager, which Robolectric does not run.
 */
public final class TestHost {
    /**
     * These fields are null between stopServers and the next startServers; a test may also assign
     * commaFeed directly, as when it restarts the server on the same port.
     */
    public static CommaFeedServer commaFeed;
    public static FeedlyServer feedly;
    public static InoReaderServer inoReader;

    private TestHost() {
    }

    /** Fresh servers (fresh seed state) for each test. */
    public static void startServers() throws Exception {
        // Stopping first keeps a previous test's servers from holding their ports or state when
        // the new ones start.
        stopServers();
        commaFeed = CommaFeedServer.start(0);
        feedly = FeedlyServer.start(0);
        inoReader = InoReaderServer.start(0);
        // Only the Feedly and InoReader mappings go into the property, joined by a comma;
        // CommaFeed is reached through the base URL typed into its login form.
        System.setProperty("cloudfeedlr.hosts", feedly.hostMapping() + "," + inoReader.hostMapping());
    }

    public static void stopServers() {
        // The null checks let stopServers run before any server has started and run twice in a
        // row.
        if (commaFeed != null) commaFeed.stop();
        if (feedly != null) feedly.stop();
        if (inoReader != null) inoReader.stop();
        commaFeed = null;
        feedly = null;
        inoReader = null;
    }

    /** Clears the app's static state, which outlives a test in Robolectric's class loader. */
    public static void reset() throws Exception {
        // Each field name must match a declared static field exactly; otherwise getDeclaredField
        // throws NoSuchFieldException and the test's setup fails.
        setStatic(com.mv.cloudfeedlr.database.ArticleDatabaseHelper.class, "instance", null);
        setStatic(AccountUtils.class, "cachedAccount", null);
        setStatic(SyncAdapterService.class, "syncAdapter", null);
        setStatic(com.mv.cloudfeedlr.sync.AccountAuthenticatorService.class, "authenticator", null);
        ((java.util.List<?>) getStatic(com.mv.cloudfeedlr.sync.SyncManager.class, "listeners")).clear();
        AppUtils.currentService = null;
        AppUtils.syncRunning = false;
        AppUtils.subscriptionAdapter = null;
        AppUtils.articleDetailPagerAdapter = null;
        AppUtils.articleListPagerAdapter = null;
        // The feed cache gets a new empty Categories rather than null.
        AppUtils.feedCache = new com.mv.cloudfeedlr.model.Categories();
        AppUtils.runningReloads = 0;
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // Passing null to get reads the field as static; this helper therefore only works on
        // static fields.
        return f.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the sync that the app last asked for with ContentResolver.requestSync. */
    public static Bundle runRequestedSync(Context context) throws Exception {
        Account account = AccountUtils.getAccount(context);
        String authority = context.getString(R.string.cloudfeedlr_syncAuthority);
        // Robolectric's ShadowContentResolver keeps a status per account and authority that
        // records requestSync calls, including the extras of the last request.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        Bundle extras = status.syncExtras;
        // Clearing the count and the extras means a later call sees only a newer request and does
        // not rerun this one; with no request at all, the extras are null and runSync gets null.
        status.syncRequests = 0;
        status.syncExtras = null;
        runSync(context, extras);
        return extras;
    }

    /** Binds SyncAdapterService as Android does and calls the adapter with these extras. */
    public static void runSync(Context context, Bundle extras) throws Exception {
        Account account = AccountUtils.getAccount(context);
        String authority = context.getString(R.string.cloudfeedlr_syncAuthority);
        // The service is built and created, then bound with the sync adapter action, and the
        // returned binder is wrapped as ISyncAdapter, which is the route Android's sync manager
        // takes.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncAdapterService.class)
                .create().get().onBind(new Intent("android.content.SyncAdapter")));
        // Android takes startSync only from the system.
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        // The sync context is null, so anything the adapter reports back through it has nowhere to
        // go; completion is detected instead by waiting on the app's threads.
        adapter.startSync(null, authority, account, extras);
        awaitAppThreads();
    }

    /**
     * Waits for the sync thread, the threads the app starts and its AsyncTasks, running the main looper
     * between, until all have been quiet three rounds in a row (what one posts may start another).
     */
    public static void awaitAppThreads() throws InterruptedException {
        // AsyncTask's shared executor is a ThreadPoolExecutor, so its active count and queue show
        // the tasks that are running or still waiting.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A 30-second cap ends the loop even if work never settles; the method then idles the
        // looper once more and returns without an error.
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // A live thread counts as app work if its name starts with SyncAdapterThread or
                // its class is in the app's package (a Thread subclass the app defines); the
                // calling thread itself never counts.
                busy |= t != Thread.currentThread() && t.isAlive() && (t.getName().startsWith("SyncAdapterThread")
                        || t.getClass().getName().startsWith("com.mv.cloudfeedlr"));
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Any busy round resets the counter. For example, busy, quiet, quiet, busy goes back
            // to 0, and three more quiet rounds of about 10 ms each are then needed to leave the
            // loop.
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(10);
        }
        // The final idle runs whatever was posted to the main looper during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Under the same 30-second cap, a condition that never holds makes the method return
        // silently, and the assertion that follows reports the failure.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
