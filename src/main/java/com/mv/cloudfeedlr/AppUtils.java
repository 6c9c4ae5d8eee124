/*
 * Shared app-wide state and helpers used by the activities and fragments. The static fields are
 * process-wide. `currentService` is the active feed backend: `isLoggedIn` creates it on first use
 * and reuses it after that. `feedCache` holds the category tree that the pagers read. The
 * remaining methods are stateless UI and system helpers: ad insertion, pull-to-close labels,
 * toolbar and theme styling, sync and network checks, and opening the subscription list.
 */
package com.mv.cloudfeedlr;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mv.cloudfeedlr.commafeed.CommaFeedService;
import com.mv.cloudfeedlr.feedly.FeedlyService;
import com.mv.cloudfeedlr.inoreader.InoReaderService;
import com.mv.cloudfeedlr.model.Categories;
import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.preferences.Settings;
import com.mv.cloudfeedlr.preferences.ThemeMode;
import com.mv.cloudfeedlr.service.CloudServiceBase;
import com.mv.cloudfeedlr.service.ServiceType;

import java.util.Calendar;
import java.util.List;

public class AppUtils {
	public static Calendar lastSyncTime;
	public static SubscriptionAdapter subscriptionAdapter;
	public static PagerAdapter articleDetailPagerAdapter;
	public static PagerAdapter articleListPagerAdapter;
	public static Categories feedCache = new Categories();
	/**
	 * Created lazily by `isLoggedIn` from the stored account data. Once set, it is kept for the
	 * whole process and reused on every later call.
	 */
	public static CloudServiceBase currentService = null;
	public static boolean syncRunning = false;

	static int runningReloads = 0;

	/**
	 * Inserts an `AdFragment` only when ads are enabled, the user is not pro, and the activity's
	 * layout actually contains an `adContainer` view. Otherwise it only logs.
	 */
	public static void addAdIfEnabled(Activity a) {
		if (Settings.adsEnabled && a != null && !Settings.isPro) {
			if (a.findViewById(R.id.adContainer) != null) {

				a.getFragmentManager().beginTransaction()
						.replace(R.id.adContainer, new AdFragment()).commit();
				Log.d(a.getClass().getSimpleName(), "ad added");
			} else {
				Log.d("ADMOB", a.getClass().getSimpleName()
						+ " adding ad skipped");
			}
		}

	}

	/**
	 * Turns a pull-to-refresh view into pull-to-close. Only the bottom end is active, and only its
	 * labels are changed. The caller must still register an `OnRefreshListener` that closes the
	 * screen.
	 */
	public static void setupPullToClose(Context c,
			PullToRefreshBase refresh) {

		refresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		ILoadingLayout endLabels = refresh
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel(c.getString(R.string.pulltoCLose_pullUp));
		endLabels.setRefreshingLabel(c.getString(R.string.pulltoClose_closed));
		endLabels.setReleaseLabel(c.getString(R.string.pulltoclose_release));

	}

	/**
	 * Applies the configured toolbar colour only in the Day theme. In Night mode the theme's own
	 * toolbar background is left as is.
	 */
	public static void applyToolbarBackground(Toolbar toolbar) {

		if (Settings.theme == ThemeMode.Day) {
			try {
				if (toolbar != null) {
					// `setBackground` is used above Jelly Bean. Older releases take the
					// `setBackgroundDrawable` path.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
						toolbar.setBackground(new ColorDrawable(
								Settings.toolbarColor));
					else
						toolbar.setBackgroundDrawable(new ColorDrawable(
								Settings.toolbarColor));
				}
			} catch (Exception e) {
			}
		}

	}
	
	/**
	 * Scans every sync currently running on the device for one matching both this account and this
	 * authority. An empty list yields false.
	 */
	public static boolean isSyncing(Account a, String syncType) {

		List<SyncInfo> synctasks = ContentResolver.getCurrentSyncs();
		for (SyncInfo task : synctasks) {
			if (task.account.equals(a) && task.authority.equals(syncType)) {
				return true;
			}
		}
		return false;
	}

	 
	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager connectivityManager = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// A present but disconnected network, or no active network at all, both count as
		// unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Must be called before the activity inflates its views, because `setTheme` only affects views
	 * created after it. Any theme other than Night falls back to the base theme.
	 */
	public static void applyTheme(Activity a) {

		switch (Settings.theme) {
		case Night:
			a.setTheme(R.style.AppNightTheme);
			// Runs after `setTheme`, so `windowBackground` resolves against the night theme. Its
			// resource id is read as a colour and painted on the decor view.
			a.getWindow()
					.getDecorView()
					.setBackgroundColor(
							a.getResources()
									.getColor(a.getTheme()
											.obtainStyledAttributes(
													new int[] { android.R.attr.windowBackground })
											.getResourceId(0, 0)));
			break;

		case Day:
			a.setTheme(R.style.AppBaseTheme);

			break;
		default:
			a.setTheme(R.style.AppBaseTheme);

			break;

		}
	}

 
	public static void openSubscriptionList(Context c) {

		Intent browseFeeds = new Intent(c, SubscriptionListActivity.class);
		// `NEW_TASK` together with `CLEAR_TASK` discards the existing task and starts the list as
		// its new root, so Back does not return to earlier screens. `NEW_TASK` also allows calling
		// this with a non-Activity context.
		browseFeeds.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		c.startActivity(browseFeeds);

	}
	
	
	public static void reloadSubscriptions(Context c)
	{
		  // Runs the reload asynchronously through `ReloadSubscriptionsTask`, so it returns before
		  // the reload finishes.
		  new ReloadSubscriptionsTask().execute(c);
		
	}

	 
	/**
	 * Reloads preferences first, then branches on the stored service type. If no service object
	 * exists yet, it builds one from the stored credentials. The login test then depends on the
	 * service type. CommaFeed needs both a user name and a token. Feedly and InoReader need a
	 * refresh token. An existing service object of a different class than the selected type counts
	 * as logged in without a credential check.
	 */
	public static boolean isLoggedIn(Context context) {

		boolean loggedIn = false;

		
		Settings.loadPreferences(context);
		if (AccountUtils.getService(context) == ServiceType.CommaFeed) {
			if (currentService == null) {
				AppUtils.currentService = new CommaFeedService(context.getApplicationContext(),
						ServiceType.CommaFeed);
				AppUtils.currentService.userName = AccountUtils
						.getAccountName(context);
				AppUtils.currentService.accessToken = AccountUtils
						.getPassword(context);
			}
			Log.d("Config", "login - service = commafeed");

			if (!currentService.getClass().equals(CommaFeedService.class)) {
				loggedIn = true;
			}
			else if ((currentService.userName != null &&
					! currentService.userName.isEmpty())
					&& (currentService.accessToken != null &&
					 !currentService.accessToken.isEmpty()))
			{
				loggedIn = true;
			}
			
		} else if (AccountUtils.getService(context) == ServiceType.Feedly) {
			if (currentService == null) {
				AppUtils.currentService = new FeedlyService(context.getApplicationContext(),
						ServiceType.Feedly);
				AppUtils.currentService.refreshToken = AccountUtils
						.getAccessToken(context);
				AppUtils.currentService.userEmail = AccountUtils
						.getUserId(context);
			}
			Log.d("Config", "login - service = feedly");
			if (!currentService.getClass().equals(
					FeedlyService.class)) {
				loggedIn = true;
			} else if (currentService.refreshToken == null || currentService.refreshToken.isEmpty()) {
				Log.d("Config", "class was not right...");
			} else {
				loggedIn = true;
			}
		} else if (AccountUtils.getService(context) == ServiceType.InoReader) {
			if (currentService == null) {
				AppUtils.currentService = new InoReaderService(
						context.getApplicationContext(),
						ServiceType.InoReader);
				AppUtils.currentService.refreshToken = AccountUtils
						.getAccessToken(context);
			}
			Log.d("Config", "login - service = Inoreader");
			if (!currentService.getClass().equals(
					InoReaderService.class)) {
				loggedIn = true;
			} else if (currentService.refreshToken == null || currentService.refreshToken.isEmpty()) {

			} else {
				loggedIn = true;
			}

		} else {
			// Any other stored service type, including none, reports not logged in.
			Log.d("Config", "Checklogin - false: "
					+ AccountUtils.getService(context));
			loggedIn = false;
		}
		return loggedIn;
	}

}
