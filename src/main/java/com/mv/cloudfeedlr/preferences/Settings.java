/*
 * Holds app-wide options as mutable static fields that other code reads directly. loadPreferences
 * copies them from the default SharedPreferences, parsing list values that are stored as strings,
 * and must run before the fields reflect the user's choices. The other methods read and write
 * bookkeeping values in the same store: the unread count, the last and last full sync times, pro
 * status with its last check time, and the CommaFeed base URL. That URL is normalized and pushed
 * into CommaFeedService.baseUrl.
 */
package com.mv.cloudfeedlr.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.mv.cloudfeedlr.R;
import com.mv.cloudfeedlr.TimeUtils;
import com.mv.cloudfeedlr.commafeed.CommaFeedService;
import com.mv.cloudfeedlr.inappbilling.BillingHelper;

public class Settings {

    /**
     * Has no initializer, so it is false until loadPreferences runs.
     */
    static public boolean showOnlyUnreadFeeds ;
    static public boolean syncOnStart = true ;
    static public boolean syncOnlyUnread = true;

    static public boolean periodicSyncEnabled = false ; // requires pro
    static public long syncIntervalMinutes = 120 ;
    static public int maxTotal = 200;

    static public boolean notificationsEnabled = true; // requires pro
    static public boolean soundEnabled = false;
    static public boolean notifyLightEnabled = false;
    static public Uri ringtone = null;

    static public boolean openLinkInApp = true;
    static public boolean useJsForWebview = true;
    static public int closeFeedAfterMarkAllAsRead = -1;
    static public boolean userPullToClose = true;
    static public boolean fullscreenReadingMode = true;

    static public boolean articleListRight = false;
    static public boolean markAllConfirmDialog = false;

    static public ThemeMode theme = ThemeMode.Day;
    static public int toolbarColor = 0;

    static public int pageSize = 50;
    static public int maxArticles = 200;

    static public int memoryMaxDaysRead = 5;
    static public int memoryMaxDaysUnread = 0;

    static public boolean syncEnabled = true;

    static public boolean isPro = false;

    static public boolean adsEnabled = true;
    static public String versionName = "";

    static private String normalizeBaseUrl(String commafeedBaseUrl) {
        if (commafeedBaseUrl==null || commafeedBaseUrl.isEmpty())
            return "https://www.commafeed.com/rest/";
        if (!commafeedBaseUrl.endsWith("/rest/")){
            Log.w("Prefs", "string ends not with /rest/");
            commafeedBaseUrl = commafeedBaseUrl.replaceFirst("/*(rest)*/*($)", "/rest/");
        }
        if (!commafeedBaseUrl.startsWith("http")){
            Log.w("Prefs", "string doesn't start with http");
            commafeedBaseUrl = "http://" + commafeedBaseUrl;
        }
        return commafeedBaseUrl;
    }
    
    static public void loadPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Settings.syncOnStart = prefs.getBoolean("cbx_sync_on_start", true);
        Settings.syncOnlyUnread = prefs.getBoolean("cbx_sync_only_unread", true);

        Settings.periodicSyncEnabled = prefs.getBoolean("cbx_sync_in_background",false);
        // List preferences store their values as strings, so each numeric one is parsed here. A
        // non-numeric stored value throws NumberFormatException out of loadPreferences.
        Settings.syncIntervalMinutes = Long.parseLong(prefs.getString("cbx_sync_in_background_every", "120"));

        Settings.notificationsEnabled = prefs.getBoolean("cbx_notify",true);
        Settings.soundEnabled = prefs.getBoolean("cbx_notify_sound",false);
        Settings.notifyLightEnabled = prefs.getBoolean("cbx_notify_led",false);

        // When no sound was chosen, the literal "DEFAULT_SOUND" is parsed as the Uri.
        Settings.ringtone = Uri.parse(prefs.getString("cbx_notify_sound_sel", "DEFAULT_SOUND"));

        Settings.maxTotal = Integer.parseInt(prefs.getString("list_sync_max_item_sync", "200"));
        Settings.maxArticles = Integer.parseInt(prefs.getString("list_maxItemsPerFeed", "200"));
        Settings.pageSize = Integer.parseInt(prefs.getString("list_sync_max_item_count_per_call_new", "50"));

        Settings.showOnlyUnreadFeeds = prefs.getBoolean("cbx_show_only_unread_feeds",false);
        Settings.openLinkInApp = prefs.getBoolean("cbx_open_link_in_app",true);
        Settings.useJsForWebview = prefs.getBoolean("cbx_use_JS_for_webview",true);

        Settings.closeFeedAfterMarkAllAsRead = Integer.parseInt(prefs.getString("list_close_feed_after_markallasread","-1"));

        Settings.userPullToClose = prefs.getBoolean("cbx_user_pull_to_close",true);
        Settings.fullscreenReadingMode = prefs.getBoolean("cbx_fullscreen_reading_mode",true);

        Settings.articleListRight = prefs.getBoolean("cbx_article_list_right",false);
        Settings.markAllConfirmDialog = prefs.getBoolean("cbx_markAll_confirm_dialog",false);

        // Stored "0" maps to Day and "1" to Night; any other number leaves theme as it was.
        switch(Integer.parseInt(prefs.getString("list_view_theme","0")))
        {
            case 0:
                Settings.theme = ThemeMode.Day;
                break;
            case 1:
                Settings.theme = ThemeMode.Night;
                break;
        }

        Settings.toolbarColor = prefs.getInt("col_ToolbarColor", context.getResources().getColor(R.color.application_color));

        Settings.memoryMaxDaysRead = Integer.parseInt(prefs.getString("list_memory_max_days_read", "5"));
        Settings.memoryMaxDaysUnread = Integer.parseInt(prefs.getString("list_memory_max_days_unread", "0"));

        // The stored URL goes through normalizeBaseUrl, so the default, which has no trailing
        // slash, becomes one ending in "/rest/".
        CommaFeedService.baseUrl = normalizeBaseUrl(prefs.getString("txt_commafeed_baseurl","https://www.commafeed.com/rest"));

        // Reads the cached pro flag; a billing check may be started as a side effect.
        Settings.isPro = refreshProStatus(context);

        // If the package lookup fails, versionName keeps its previous value.
        try {
            Settings.versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        Log.d("Prefs", "Preferences loaded.");

    }

    static public void setUnreadCount(Context context, int unread) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("UnreadWhileNotOpen", unread);
        editor.apply();
    }

    static public void setLastSyncTime(Context context, long syncTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LastSyncTime", syncTime);
        editor.apply();
    }

    /**
     * A non-empty URL is normalized, saved and applied. Null or empty removes the saved key, so
     * the next loadPreferences falls back to its default, and baseUrl is set to the default at
     * once. Normalizing an already normalized URL leaves it unchanged.
     */
    public static void saveCommafeedBaseUrl(Context context, String url) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (url != null && !url.isEmpty()) {
            url = normalizeBaseUrl(url);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("txt_commafeed_baseurl", url);
            editor.apply();
            CommaFeedService.baseUrl = normalizeBaseUrl(url);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("txt_commafeed_baseurl");
            editor.apply();
            CommaFeedService.baseUrl = normalizeBaseUrl(null);
        }
        Log.d("asdf", "savecommafeedbaseurl");
    }
    
    /**
     * lastChecked is stored as LastVerify, which refreshProStatus compares with the current time
     * to decide whether another billing check is due.
     */
    static public void setProStatus(Context context, boolean status, long lastChecked) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isPro", status);
        editor.putLong("LastVerify", lastChecked);
        editor.apply();
    }

    static public long getLastSyncTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("LastSyncTime", 0);
    }

    static public void setLastFullSyncTime(Context context, long syncTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LastFullSyncTime", syncTime);
        editor.apply();
    }

    static public long getLastFullSyncTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("LastFullSyncTime", 0);
    }

    /**
     * Returns 0 when no count was saved; the stored int is widened to long.
     */
    static public long getStoredUnreadCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("UnreadWhileNotOpen", 0);
    }

    /**
     * BillingHelper.setUp is started when more than a day has passed since LastVerify, or when
     * LastVerify was never set and reads as 0. The return value is the flag as stored at this
     * moment, not an outcome of that setup.
     */
    private static boolean refreshProStatus(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (TimeUtils.currentTimeMillis() - prefs.getLong("LastVerify", 0) > DateUtils.DAY_IN_MILLIS) {
            BillingHelper.setUp(context, BillingHelper.getPublicKey(), BillingHelper.getProSku());
        }
        return prefs.getBoolean("isPro", false);
    }

}
