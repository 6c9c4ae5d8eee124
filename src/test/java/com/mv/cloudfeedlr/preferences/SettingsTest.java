/*
 * Tests settings, pro purchase, background sync, database clean-up, the account authenticator, ads
 * and analytics as user jobs, using real activities and fragments under Robolectric against the
 * CommaFeed and InoReader servers that TestHost starts. Each test resets the host, clears test
 * purchases and analytics hits, and reruns Settings.loadPreferences, since Settings keeps static
 * values. Helpers store an account through AccountUtils, open the list and sync, open settings
 * from a menu, and click preferences by key. Later tests check the rules underneath: each key
 * fills its Settings field, the base URL is normalised, Crypto round-trips, one account counts,
 * pro is rechecked.
 */
package com.mv.cloudfeedlr.preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.*;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.mv.cloudfeedlr.*;
import com.mv.cloudfeedlr.commafeed.CommaFeedLoginActivity;
import com.mv.cloudfeedlr.commafeed.CommaFeedService;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.inappbilling.BillingHelper;
import com.mv.cloudfeedlr.inappbilling.InappbillingActivity;
import com.mv.cloudfeedlr.inappbilling.util.IabHelper;
import com.mv.cloudfeedlr.inoreader.InoReaderParser;
import com.mv.cloudfeedlr.inoreader.InoReaderService;
import com.mv.cloudfeedlr.service.ServiceType;
import com.mv.cloudfeedlr.sync.AccountAuthenticatorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 1 and 8 to 13: start, settings, pro and billing, background sync, clean-up, accounts, ads and analytics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Application context set in setUp, and its default preferences; tests write keys directly
     * into these before loading settings or opening screens.
     */
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        TestHost.startServers();
        IabHelper.clearPurchasesForTest();
        GoogleAnalytics.clearHits();
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Settings.loadPreferences(ctx);   // as at the app's start: the static settings outlive a test
    }

    @After
    public void tearDown() {
        TestHost.stopServers();
        // Purchases are cleared after the test as well, so a pro purchase added in one test never
        // makes the next one pro.
        IabHelper.clearPurchasesForTest();
    }

    // ---- helpers ----

    /** Stores the account as CommaFeed's login does after the server accepted it. */
    private void loginCommaFeed() {
        // The base URL is saved first so the CommaFeed service talks to the test server.
        // addAccount must return true; accountUtilsKeepsOneAccount later reads this password back.
        Settings.saveCommafeedBaseUrl(ctx, TestHost.commaFeed.baseUrl());
        assertTrue(AccountUtils.addAccount(ctx, ServiceType.CommaFeed, "reader", "reader", "secret12", "", ""));
    }

    /** Stores the account as InoReader's login does with the token its ClientLogin answered. */
    private void loginInoReader() {
        // Performs a real ClientLogin against the InoReader test server and keeps only the
        // Auth=... token, which is the one value addAccount stores besides the name.
        String auth = InoReaderParser.extractAuth(new InoReaderService(ctx, ServiceType.InoReader)
                .clientLogin("reader@example.com", "ino-pass-1"));
        assertTrue(AccountUtils.addAccount(ctx, ServiceType.InoReader, "reader@example.com", "", "", auth, ""));
    }

    private static String inoId(long id) {
        // Produces the same long id form that parseItemRefs gives: the number as 16 lowercase hex
        // digits after the fixed prefix.
        return String.format("tag:google.com,2005:reader/item/%016x", id);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as preference listeners and posted
        // results, so their effects show before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the list, runs the sync it requested, then waits for app threads, so work started
     * after the sync has ended too.
     */
    private SubscriptionListActivity openListAndSync() throws Exception {
        SubscriptionListActivity list = start(SubscriptionListActivity.class, null);
        TestHost.runRequestedSync(ctx);
        TestHost.awaitAppThreads();
        return list;
    }

    /**
     * The settings screen must be started for result with request code 244; the test checks both,
     * then starts PrefActivity from that very intent.
     */
    private PrefActivity openSettings(Activity from) {
        from.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(PrefActivity.class.getName(), target(started.intent));
        assertEquals(244, started.requestCode);
        return start(PrefActivity.class, started.intent);
    }

    private static SettingsFragment fragment(PrefActivity activity) {
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Clicks the preference as its screen would, then idles the main looper so listeners and
     * toasts have run.
     */
    private static void click(SettingsFragment f, String key) {
        f.findPreference(key).performClick(f.getPreferenceScreen());
        idle();
    }

    private boolean hasArticle(String id) {
        Cursor c = ArticleDatabaseHelper.getInstance(ctx).queryArticle(id);
        // A null cursor and an empty one both count as absent; the cursor is closed whenever there
        // is one.
        boolean found = c != null && c.getCount() > 0;
        if (c != null) c.close();
        return found;
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(ArticleDatabaseHelper.getInstance(ctx).getReadableDatabase(), table);
    }

    /**
     * Adds a purchase that carries the app's payload, then opens InappbillingActivity; after the
     * looper runs, its start-up check must have set Settings.isPro.
     */
    private void becomePro() {
        IabHelper.addPurchaseForTest(BillingHelper.getProSku(), BillingHelper.getEncryptionKey(ctx));
        Robolectric.buildActivity(InappbillingActivity.class).setup();
        idle();
        assertTrue(Settings.isPro);
    }

    // ---- jobs ----

    @Test
    public void job1_startFromLauncher() throws Exception {
        // Unread articles now expire after one day, so the seeded article 1011, 33 hours old, must
        // go in the clean-up after the first sync.
        prefs.edit().putString("list_memory_max_days_unread", "1").commit();
        // With no account stored, the list starts service selection for result; cancelling it must
        // finish the list.
        SubscriptionListActivity first = start(SubscriptionListActivity.class, null);
        IntentForResult selection = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(ServiceSelectionActivity.class.getName(), target(selection.intent));
        shadowOf(first).receiveResult(selection.intent, Activity.RESULT_CANCELED, null);
        assertTrue(first.isFinishing());

        SubscriptionListActivity again = start(SubscriptionListActivity.class, null);
        ServiceSelectionActivity select = Robolectric.buildActivity(ServiceSelectionActivity.class,
                shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
        select.findViewById(R.id.btnCommafeedSelect).performClick();
        IntentForResult login = shadowOf(select).getNextStartedActivityForResult();
        CommaFeedLoginActivity form = start(CommaFeedLoginActivity.class, login.intent);
        ((EditText) form.findViewById(R.id.serverurl)).setText(TestHost.commaFeed.baseUrl());
        ((EditText) form.findViewById(R.id.email)).setText("reader");
        ((EditText) form.findViewById(R.id.password)).setText("secret12");
        form.findViewById(R.id.sign_in_button).performClick();
        // Login is over when the form finishes; its result code is passed back to the selection
        // screen, which then starts the list.
        TestHost.idleUntil(form::isFinishing);
        shadowOf(select).receiveResult(login.intent, shadowOf(form).getResultCode(), null);
        Intent toList = shadowOf(select).getNextStartedActivity();
        // Clears the intents started so far, so the null check below sees only what the newly
        // built list started.
        shadowOf(select).clearNextStartedActivities();
        Robolectric.buildActivity(SubscriptionListActivity.class, toList).setup();
        assertNull(shadowOf(select).getNextStartedActivity());   // no service selection now
        TestHost.runRequestedSync(ctx);
        // The clean-up runs after the sync, so the test idles until 1011 is gone and then awaits
        // the remaining app threads.
        TestHost.idleUntil(() -> !hasArticle("1011"));
        TestHost.awaitAppThreads();
        assertFalse(hasArticle("1011"));   // unread, 33 hours old: cleaned after the sync
        assertTrue(hasArticle("1000"));
        assertTrue(rows("feeds") > 0);
    }

    private static String themeName(Activity a) {
        TypedValue name = new TypedValue();
        // Resolves the themeName attribute of the activity's theme, which names the theme the
        // activity was created with.
        a.getTheme().resolveAttribute(R.attr.themeName, name, true);
        return name.string.toString();
    }

    @Test
    public void job8_settingsScreenAndThemeOnReturn() throws Exception {
        loginCommaFeed();
        SubscriptionListActivity list = openListAndSync();
        PrefActivity pref = openSettings(list);
        SettingsFragment f = fragment(pref);
        // The summary joins the account name and the service: reader @ CommaFeed.
        assertEquals("reader @ CommaFeed", f.findPreference("btnloggedInAs").getSummary());
        ListPreference theme = (ListPreference) f.findPreference("list_view_theme");
        assertEquals("Day", theme.getSummary().toString());
        ListPreference every = (ListPreference) f.findPreference("cbx_sync_in_background_every");
        // Choosing 60 minutes must turn the summary into its entry text after the looper runs.
        every.setValue("60");
        idle();
        assertEquals("1 hour", every.getSummary().toString());

        ActivityController<ServiceSelectionActivity> select = Robolectric.buildActivity(ServiceSelectionActivity.class).setup();
        assertEquals("AppBaseTheme", themeName(select.get()));
        // Theme value 1 selects night. Returning from settings makes the list finish and start
        // again, and the new list is built with AppNightTheme.
        theme.setValue("1");
        pref.finish();
        shadowOf(list).receiveResult(new Intent(ctx, PrefActivity.class), shadowOf(pref).getResultCode(), null);
        assertTrue(list.isFinishing());
        SubscriptionListActivity night = start(SubscriptionListActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("AppNightTheme", themeName(night));
        // The selection screen reacts differently: after an OK result it applies the night theme
        // to the same activity instead of restarting.
        openSettings(select.get()).finish();
        shadowOf(select.get()).receiveResult(new Intent(ctx, PrefActivity.class), Activity.RESULT_OK, null);
        idle();
        assertEquals("AppNightTheme", themeName(select.get()));

        // back to day with another toolbar colour, stored as the colour preference would store it
        PrefActivity pref2 = openSettings(night);
        ((ListPreference) fragment(pref2).findPreference("list_view_theme")).setValue("0");
        // An opaque ARGB int, written as the colour preference would write it; the day list's
        // toolbar background must show exactly this colour.
        prefs.edit().putInt("col_ToolbarColor", 0xFF336699).commit();
        pref2.finish();
        shadowOf(night).receiveResult(new Intent(ctx, PrefActivity.class), Activity.RESULT_OK, null);
        SubscriptionListActivity day = start(SubscriptionListActivity.class, shadowOf(night).getNextStartedActivity());
        assertEquals("AppBaseTheme", themeName(day));
        Toolbar bar = (Toolbar) day.findViewById(R.id.my_awesome_toolbar);
        assertEquals(0xFF336699, ((ColorDrawable) bar.getBackground()).getColor());

        // the login screens open the same settings
        ServiceSelectionActivity services = start(ServiceSelectionActivity.class, null);
        // Every service's login screen must open PrefActivity for result from its menu_settings
        // item.
        for (int button : new int[] {R.id.btnCommafeedSelect, R.id.btnFeedlySelect, R.id.btnInoReaderSelect}) {
            services.findViewById(button).performClick();
            Intent login = shadowOf(services).getNextStartedActivityForResult().intent;
            Activity a = start(Class.forName(target(login)).asSubclass(Activity.class), login);
            a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
            assertEquals(PrefActivity.class.getName(), target(shadowOf(a).getNextStartedActivityForResult().intent));
        }
    }

    @Test
    public void job8_settingsButtons() throws Exception {
        loginCommaFeed();
        SubscriptionListActivity list = openListAndSync();
        assertTrue(rows("articles") > 0);
        SettingsFragment f = fragment(openSettings(list));

        // Cleaning the database empties the articles and feeds tables and resets the last full
        // sync time to 0.
        click(f, "cleandbbtn");
        assertEquals(0, rows("articles") + rows("feeds"));
        assertEquals(0, Settings.getLastFullSyncTime(ctx));

        // The force button requests a sync whose extras carry forceFullSync; running it stores a
        // new full sync time and fills the feeds again.
        click(f, "forceFullSyncbtn");
        Bundle extras = TestHost.runRequestedSync(ctx);
        assertTrue(extras.getBoolean("forceFullSync"));
        assertTrue(Settings.getLastFullSyncTime(ctx) > 0);
        assertTrue(rows("feeds") > 0);

        // Logout removes the app's Android account, empties the database and clears the service's
        // user name. The list it restarts then asks for a service again.
        click(f, "logoutbtn");
        assertEquals(0, AccountManager.get(ctx).getAccountsByType(ctx.getString(R.string.cloudfeedlr_syncaccount)).length);
        assertEquals(0, rows("articles") + rows("feeds"));
        assertNull(AppUtils.currentService.userName);
        Activity restart = start(SubscriptionListActivity.class, shadowOf(f.getActivity()).getNextStartedActivity());
        assertEquals(ServiceSelectionActivity.class.getName(), target(shadowOf(restart).getNextStartedActivity()));
    }

    @Test
    public void job9_proGateAndBilling() throws Exception {
        ServiceSelectionActivity select = start(ServiceSelectionActivity.class, null);
        SettingsFragment f = fragment(openSettings(select));
        // Without pro, neither background sync nor notifications can be turned on. Each box is
        // unchecked first so the click tries to check it; the click must show the pro toast, leave
        // the box unchecked, and store false.
        for (String key : new String[] {"cbx_sync_in_background", "cbx_notify"}) {
            CheckBoxPreference box = (CheckBoxPreference) f.findPreference(key);
            if (box.isChecked()) box.setChecked(false);
            click(f, key);
            assertEquals(ctx.getString(R.string.billing_ProRequired), ShadowToast.getTextOfLatestToast());
            assertFalse(box.isChecked());
            assertFalse(prefs.getBoolean(key, true));
        }
        click(f, "upgradeToPro");
        Intent upgrade = shadowOf(f.getActivity()).getNextStartedActivity();
        InappbillingActivity billing = start(InappbillingActivity.class, upgrade);
        // The store check runs when the activity starts: it records a LastVerify time but finds no
        // purchase. Buying is unavailable in the test, so purchase shows a toast.
        idle();
        assertFalse(Settings.isPro);
        assertTrue(prefs.getLong("LastVerify", 0) > 0);
        billing.findViewById(R.id.btnPurchase).performClick();
        assertEquals(ctx.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
        billing.findViewById(R.id.btnClose).performClick();
        assertTrue(billing.isFinishing());

        // a purchase the test itself adds opens the gate through the app's own check
        IabHelper.addPurchaseForTest(BillingHelper.getProSku(), BillingHelper.getEncryptionKey(ctx));
        InappbillingActivity paid = start(InappbillingActivity.class, upgrade);
        idle();
        assertTrue(Settings.isPro);
        // Once pro, the purchase button and the upgrade preference are disabled, and the
        // notification box can now be checked.
        assertFalse(paid.findViewById(R.id.btnPurchase).isEnabled());
        SettingsFragment f2 = fragment(openSettings(select));
        assertFalse(f2.findPreference("upgradeToPro").isEnabled());
        click(f2, "cbx_notify");
        assertTrue(((CheckBoxPreference) f2.findPreference("cbx_notify")).isChecked());
    }

    @Test
    public void job10_backgroundSyncAndNotification() throws Exception {
        loginCommaFeed();
        becomePro();
        Account account = AccountUtils.getAccount(ctx);
        String authority = ctx.getString(R.string.cloudfeedlr_syncAuthority);
        Activity select = start(ServiceSelectionActivity.class, null);
        SettingsFragment f = fragment(openSettings(select));
        // Enabling background sync and choosing 30 minutes must register exactly one periodic sync
        // of 1800 seconds whose extras carry the PeriodicSync flag.
        click(f, "cbx_sync_in_background");
        ((ListPreference) f.findPreference("cbx_sync_in_background_every")).setValue("30");
        idle();
        List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(account, authority);
        assertEquals(1, periodic.size());
        assertEquals(1800, periodic.get(0).period);
        assertTrue(periodic.get(0).extras.getBoolean("PeriodicSync"));
        // The extras are copied so the same periodic sync can be run by hand after the
        // registration is removed.
        Bundle periodicExtras = new Bundle(periodic.get(0).extras);

        // A second click turns background sync off and removes the periodic registration.
        click(f, "cbx_sync_in_background");
        assertEquals(0, ContentResolver.getPeriodicSyncs(account, authority).size());
        Settings.setUnreadCount(ctx, 50);   // left from earlier notifications: the count is capped
        // Last full sync 7 hours ago and last sync 1 hour ago: the periodic run must still do a
        // full sync and raise the stored full sync time.
        long fullSyncBefore = System.currentTimeMillis() - 7 * 3600000L;   // reduced syncs since: a full one is due
        Settings.setLastFullSyncTime(ctx, fullSyncBefore);
        Settings.setLastSyncTime(ctx, System.currentTimeMillis() - 3600000L);
        TestHost.runSync(ctx, periodicExtras);
        assertTrue(Settings.getLastFullSyncTime(ctx) > fullSyncBefore);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id it is posted under, then its title and unread
        // text are compared.
        Notification n = shadowOf(nm).getNotification(15442);
        long unread = ArticleDatabaseHelper.countArticles("tag_all", true);
        assertEquals(ctx.getString(R.string.notification_title), shadowOf(n).getContentTitle().toString());
        assertEquals(String.format(ctx.getString(R.string.notification_unread), unread), shadowOf(n).getContentText().toString());
        // The notification shows the real unread count, below the stale 50, and that count
        // replaces 50 as the stored one.
        assertTrue(unread > 0 && unread < 50);
        assertEquals(unread, Settings.getStoredUnreadCount(ctx));

        // Opening the list cancels the notification and resets the stored unread count to 0.
        Robolectric.buildActivity(SubscriptionListActivity.class).setup();
        assertNull(shadowOf(nm).getNotification(15442));
        assertEquals(0, Settings.getStoredUnreadCount(ctx));
    }

    /** Syncs with no screen listening, then refreshes from the list, which starts the clean-up after that sync. */
    private void syncThenRefreshFromList(Runnable beforeCleanUp) throws Exception {
        // The list is set up and paused, so this first sync completes with no visible screen, and
        // the clean-up assertions can still see old articles.
        ActivityController<SubscriptionListActivity> c = Robolectric.buildActivity(SubscriptionListActivity.class).setup().pause();
        TestHost.runRequestedSync(ctx);
        // Lets the caller check that old articles are still stored, so their later absence is owed
        // to the clean-up and not to the sync.
        beforeCleanUp.run();
        // Refresh on the resumed list requests a second sync; the clean-up that follows it is
        // waited out by awaitAppThreads.
        c.resume().get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        TestHost.runRequestedSync(ctx);
        TestHost.awaitAppThreads();
        c.pause();
    }

    @Test
    public void job11_keepDaysInTheServicesTimeUnit() throws Exception {
        // InoReader dates are in seconds
        prefs.edit().putString("list_memory_max_days_read", "1").putString("list_memory_max_days_unread", "0")
                .putBoolean("cbx_sync_only_unread", false).commit();
        // Read articles are kept one day and unread ones forever (0), and the sync fetches read
        // items too, so old read ones get stored.
        loginInoReader();
        syncThenRefreshFromList(() -> assertTrue(hasArticle(inoId(4100006)) && hasArticle(inoId(4100012))));
        // Ages are judged in the service's unit. One day is 86400 seconds here, so the item 25
        // hours old (90000 seconds) goes, and the 5-hour one (18000) stays.
        assertFalse(hasArticle(inoId(4100006)));   // read, 25 hours old
        assertFalse(hasArticle(inoId(4100012)));   // read, 3 days old
        assertTrue(hasArticle(inoId(4100003)));    // read, 5 hours old
        assertTrue(hasArticle(inoId(4100001)));    // unread: kept forever (0)

        // CommaFeed dates are in milliseconds
        AccountUtils.logout(ctx);
        ArticleDatabaseHelper.getInstance(ctx).clearAll();
        AppUtils.currentService = null;
        // The limits are swapped: read articles are now kept forever and unread ones for one day,
        // in milliseconds for CommaFeed.
        prefs.edit().putString("list_memory_max_days_read", "0").putString("list_memory_max_days_unread", "1").commit();
        loginCommaFeed();
        syncThenRefreshFromList(() -> assertTrue(hasArticle("1011")));
        assertFalse(hasArticle("1011"));   // unread, 33 hours old
        assertTrue(hasArticle("1000"));    // unread, 20 minutes old
        // Article 1008 is one day old and starred, and it must survive the unread limit that
        // removes 1011.
        assertTrue(hasArticle("1008"));    // unread and starred, 24 hours old
        assertTrue(hasArticle("1004"));    // read: kept forever (0)
    }

    @Test
    public void job12_androidAccountScreen() throws Exception {
        loginCommaFeed();
        openListAndSync();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);   // Android's account manager, the system, calls the authenticator
        // The permission is granted for the calling pid together with the system uid that was set
        // just above.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Binder.getCallingPid(), Process.SYSTEM_UID,
                "android.permission.ACCOUNT_MANAGER");
        AccountAuthenticatorService service = Robolectric.buildService(AccountAuthenticatorService.class).create().get();
        // Only the account authenticator action yields a binder; any other action must get null.
        assertNull(service.onBind(new Intent("some.other.Action")));
        IAccountAuthenticator auth = IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent("android.accounts.AccountAuthenticator")));
        List<Bundle> results = new ArrayList<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { results.add(value); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { results.add(null); }
        };
        Thread binderThread = new Thread(() -> {   // Android calls the authenticator on a binder thread
            try {
                auth.addAccount(response, ctx.getString(R.string.cloudfeedlr_syncaccount), null, null, new Bundle());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread and a 10 second join keep a call that never returns from hanging the
        // run; the assertion after it reports that case.
        binderThread.setDaemon(true);
        binderThread.start();
        binderThread.join(10000);
        assertFalse("addAccount never returns", binderThread.isAlive());
        // Idles so the toast posted to the main looper has been shown before it is read.
        idle();
        // An account already exists, so adding a second one is refused with error code 4 and the
        // one-account message, which also appears as a toast.
        assertEquals(4, results.get(0).getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(ctx.getString(R.string.only_one_account_allowed), results.get(0).getString(AccountManager.KEY_ERROR_MESSAGE));
        assertEquals(ctx.getString(R.string.only_one_account_allowed), ShadowToast.getTextOfLatestToast());

        assertTrue(rows("articles") > 0);
        // Removal must be allowed, and allowing it empties the database; its answer is the second
        // entry in results.
        auth.getAccountRemovalAllowed(response, AccountUtils.getAccount(ctx));
        assertTrue(results.get(1).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(0, rows("articles") + rows("feeds"));
    }

    @Test
    public void job13_adsAndAnalytics() throws Exception {
        loginCommaFeed();
        // Sync on start is off, so opening the list requests no sync and the sync status stays
        // null.
        prefs.edit().putBoolean("cbx_sync_on_start", false).commit();
        ActivityController<SubscriptionListActivity> c = Robolectric.buildActivity(SubscriptionListActivity.class).setup();
        assertNull(ShadowContentResolver.getStatus(AccountUtils.getAccount(ctx), ctx.getString(R.string.cloudfeedlr_syncAuthority)));   // no sync on start
        // A non-pro list holds an AdFragment whose AdView has already made an ad request.
        Object ad = c.get().getFragmentManager().findFragmentById(R.id.adContainer);
        assertTrue(ad instanceof AdFragment);
        assertNotNull(((AdView) ((AdFragment) ad).getView().findViewById(R.id.adView)).getLastRequest());
        // Pausing and stopping records the stop hit. Start and stop hits carry the activity's
        // class name, and a UserType event is also sent.
        c.pause().stop();
        String name = SubscriptionListActivity.class.getName();
        assertTrue(GoogleAnalytics.getHits().contains(Map.of("type", "activityStart", "activity", name)));
        assertTrue(GoogleAnalytics.getHits().contains(Map.of("type", "activityStop", "activity", name)));
        assertTrue(GoogleAnalytics.getHits().stream().anyMatch(m -> "UserType".equals(m.get("category")) && "event".equals(m.get("type"))));

        becomePro();   // ads are removed with pro
        SubscriptionListActivity pro = start(SubscriptionListActivity.class, null);
        // A pro list does not add the ad fragment at all.
        assertNull(pro.getFragmentManager().findFragmentById(R.id.adContainer));
    }

    // ---- rules the jobs rest on ----

    /** Each key the settings screen stores, and the Settings field that loadPreferences fills from it. */
    private static final String[][] KEYS = {
        {"cbx_sync_on_start", "syncOnStart"}, {"cbx_sync_only_unread", "syncOnlyUnread"},
        {"cbx_sync_in_background", "periodicSyncEnabled"}, {"cbx_sync_in_background_every", "syncIntervalMinutes"},
        {"cbx_notify", "notificationsEnabled"}, {"cbx_notify_sound", "soundEnabled"}, {"cbx_notify_led", "notifyLightEnabled"},
        {"cbx_notify_sound_sel", "ringtone"}, {"list_sync_max_item_sync", "maxTotal"}, {"list_maxItemsPerFeed", "maxArticles"},
        {"list_sync_max_item_count_per_call_new", "pageSize"}, {"cbx_show_only_unread_feeds", "showOnlyUnreadFeeds"},
        {"cbx_open_link_in_app", "openLinkInApp"}, {"cbx_use_JS_for_webview", "useJsForWebview"},
        {"list_close_feed_after_markallasread", "closeFeedAfterMarkAllAsRead"}, {"cbx_user_pull_to_close", "userPullToClose"},
        {"cbx_fullscreen_reading_mode", "fullscreenReadingMode"}, {"cbx_article_list_right", "articleListRight"},
        {"cbx_markAll_confirm_dialog", "markAllConfirmDialog"}, {"list_view_theme", "theme"},
        {"list_memory_max_days_read", "memoryMaxDaysRead"}, {"list_memory_max_days_unread", "memoryMaxDaysUnread"},
        {"txt_commafeed_baseurl", null}};

    /**
     * Joins the CommaFeed base URL and every mapped Settings field, read by reflection, into one
     * string. The base URL key has no field and is covered by the first element.
     */
    private static String settingsState() throws Exception {
        StringBuilder b = new StringBuilder(CommaFeedService.baseUrl);
        for (String[] k : KEYS) if (k[1] != null) b.append(',').append(Settings.class.getField(k[1]).get(null));
        return b.toString();
    }

    /**
     * Descends into categories and nested screens, so only leaf preferences end up in the list.
     */
    private static void collect(PreferenceGroup group, List<Preference> into) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) collect((PreferenceGroup) p, into); else into.add(p);
        }
    }

    @Test
    public void settingsScreenStoresWhatSettingsLoads() throws Exception {
        // Opening the screen and loading preferences must leave the state unchanged; otherwise the
        // screen's defaults and Settings' own defaults would disagree.
        String unset = settingsState();
        List<Preference> shown = new ArrayList<>();
        collect(fragment(start(PrefActivity.class, null)).getPreferenceScreen(), shown);
        Settings.loadPreferences(ctx);
        assertEquals("the screen's defaults", unset, settingsState());

        Map<String, String> fields = new HashMap<>();
        for (String[] k : KEYS) fields.put(k[0], k[1]);
        int seen = 0;
        for (Preference p : shown) {
            if (p.getClass() == Preference.class) continue;   // buttons
            // Every shown preference that is not a button must appear in KEYS, and seen counts
            // them, so the final check also catches a key the screen does not show.
            assertTrue(p.getKey(), fields.containsKey(p.getKey()));
            seen++;
            String stored;
            if (p instanceof CheckBoxPreference) {
                // A checkbox stores the opposite of its current value, so a field that ignored its
                // key would still print the old value.
                boolean v = !prefs.getBoolean(p.getKey(), false);
                prefs.edit().putBoolean(p.getKey(), v).commit();
                stored = String.valueOf(v);
            } else if (p instanceof ListPreference) {
                // A list stores its last entry value. The theme's value is an index into
                // ThemeMode, so it is turned into that constant's name, which is what the field
                // prints.
                CharSequence[] values = ((ListPreference) p).getEntryValues();
                stored = values[values.length - 1].toString();
                prefs.edit().putString(p.getKey(), stored).commit();
                if (p.getKey().equals("list_view_theme")) stored = ThemeMode.values()[Integer.parseInt(stored)].toString();
            } else {
                // The text preference is given an already normalised base URL so it reads back
                // unchanged; any other kind is given a content URI, as the ringtone picker stores.
                stored = p instanceof EditTextPreference ? "http://feeds.example.org/rest/" : "content://media/internal/audio/media/7";
                prefs.edit().putString(p.getKey(), stored).commit();
            }
            Settings.loadPreferences(ctx);
            String field = fields.get(p.getKey());
            // A null field marks the base URL key, which is compared with CommaFeedService.baseUrl
            // instead.
            assertEquals(p.getKey(), stored, String.valueOf(field == null ? CommaFeedService.baseUrl : Settings.class.getField(field).get(null)));
        }
        // Equal counts mean every entry of KEYS was shown and checked exactly once.
        assertEquals(KEYS.length, seen);
    }

    @Test
    public void commaFeedBaseUrlIsNormalised() {
        String[][] cases = {{"feeds.example.org", "http://feeds.example.org/rest/"},
            {"https://feeds.example.org/rest", "https://feeds.example.org/rest/"},
            {"https://feeds.example.org/rest/", "https://feeds.example.org/rest/"},
            {"http://feeds.example.org:8082/", "http://feeds.example.org:8082/rest/"},
            {"", "https://www.commafeed.com/rest/"}};
        for (String[] c : cases) {
            // The value must be normalised both right after saving and after reloading, so what is
            // stored is normalised too.
            Settings.saveCommafeedBaseUrl(ctx, c[0]);
            assertEquals(c[0], c[1], CommaFeedService.baseUrl);
            Settings.loadPreferences(ctx);
            assertEquals(c[0], c[1], CommaFeedService.baseUrl);
        }
        // Saving the base URL must not leave a value under the settings screen's key.
        assertFalse(prefs.contains("txt_commafeed_baseurl"));
    }

    @Test
    public void cryptoRoundTrip() throws Exception {
        String hex = Crypto.encrypt("key one", "secret12");
        // The result must be 32 uppercase hex digits, that is 16 bytes; it must decrypt back, and
        // the same text under another key must give different output.
        assertTrue(hex.matches("([0-9A-F]{2}){16}"));
        assertEquals("secret12", Crypto.decrypt("key one", hex));
        assertNotEquals(hex, Crypto.encrypt("key two", "secret12"));
    }

    @Test
    public void accountUtilsKeepsOneAccount() throws Exception {
        loginCommaFeed();
        AccountManager am = AccountManager.get(ctx);
        Account account = AccountUtils.getAccount(ctx);
        assertEquals("reader", account.name);
        // The account manager must not hold the plain password, while AccountUtils.getPassword
        // returns it decrypted.
        assertNotEquals("secret12", am.getPassword(account));   // stored encrypted
        assertEquals("secret12", AccountUtils.getPassword(ctx));
        assertEquals(ServiceType.CommaFeed, AccountUtils.getService(ctx));

        AccountUtils.logout(ctx);
        assertNull(AccountUtils.getService(ctx));
        String type = ctx.getString(R.string.cloudfeedlr_syncaccount);
        am.addAccountExplicitly(new Account("a@example.org", type), "", null);
        am.addAccountExplicitly(new Account("b@example.org", type), "", null);
        // With two accounts of the app's type stored, getAccount returns null, exactly as when
        // there is none.
        assertNull(AccountUtils.getAccount(ctx));   // two accounts count as none
    }

    @Test
    public void proCheckAcceptsOnlyTheAppsPayloadAndRechecksAStaleStatus() throws Exception {
        // A purchase whose payload is not the app's key must not make the user pro, and false is
        // stored.
        IabHelper.addPurchaseForTest(BillingHelper.getProSku(), "forged payload");
        Robolectric.buildActivity(InappbillingActivity.class).setup();
        idle();
        assertFalse(Settings.isPro);
        assertFalse(prefs.getBoolean("isPro", true));

        // a stored pro status older than a day is checked again with the store, which answers unpaid
        IabHelper.clearPurchasesForTest();
        // LastVerify 0 makes the stored pro status stale, so loading preferences asks the store
        // again; finding no purchase, it revokes pro both in memory and in storage.
        prefs.edit().putBoolean("isPro", true).putLong("LastVerify", 0).commit();
        Settings.loadPreferences(ctx);
        idle();
        assertFalse(Settings.isPro);
        assertFalse(prefs.getBoolean("isPro", true));
    }
}
