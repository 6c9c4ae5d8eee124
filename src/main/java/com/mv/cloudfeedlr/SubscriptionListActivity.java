package com.mv.cloudfeedlr;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mv.cloudfeedlr.preferences.AccountUtils;
import com.mv.cloudfeedlr.preferences.PrefActivity;
import com.mv.cloudfeedlr.preferences.Settings;
import com.mv.cloudfeedlr.preferences.ThemeMode;
import com.mv.cloudfeedlr.sync.SyncListener;
import com.mv.cloudfeedlr.sync.SyncManager;
import com.mv.cloudfeedlr.sync.SyncNotifier;

import java.util.Calendar;

/**
 * An activity representing a list of Feeds. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link ArticleListActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link SubscriptionListFragment} and the item details (if present) is a
 * {@link ArticleListFragment}.
 * <p>
 * This activity also implements the required
 * {@link FeedSelectionListener} interface to listen for item
 * selections.
 */
public class SubscriptionListActivity extends AppCompatActivity implements FeedSelectionListener, SyncListener {

	/**
	 * Set in onCreate and cleared by the first onResume, so the login check and start-up sync run
	 * once per creation.
	 */
	private boolean justCreated = false;
	/**
	 * True only when onCreate had no saved state, so a restore after rotation does not sync again
	 * on start.
	 */
	private boolean firstLaunch = false;
	/**
	 * Set when showRefreshSpinner runs before the menu exists; onCreateOptionsMenu shows the
	 * spinner then.
	 */
	private boolean refreshPending = false;
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet device.
	 */
	private boolean mTwoPane;
	private Menu optionsMenu;

	/**
	 * Request code 245 is handled in onActivityResult: a cancel finishes this activity, any other
	 * result rechecks the login.
	 */
	final void launchServiceSelection() {
		Intent i = new Intent(SubscriptionListActivity.this, ServiceSelectionActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		startActivityForResult(i, 245);
	}

	/**
	 * Recreate when the resolved theme name does not match Settings.theme. Outside Night mode,
	 * also recreate when the toolbar color differs from Settings.toolbarColor.
	 */
	private boolean needsRecreate() {

		// we need to recreate, when the theme name has changed (day/night as the colors need to be changed)
		TypedValue outvalue = new TypedValue();

		getTheme().resolveAttribute(R.attr.themeName, outvalue, true);
		if ( (Settings.theme != ThemeMode.Night || ! outvalue.string.equals("AppNightTheme"))
				&& (Settings.theme != ThemeMode.Day || ! outvalue.string.equals("AppBaseTheme"))
				|| ( Settings.theme != ThemeMode.Night && Settings.toolbarColor != ((ColorDrawable) ((Toolbar) findViewById(R.id.my_awesome_toolbar)).getBackground()).getColor())) {
			return true;
		}
		return false;
	}

	/**
	 * Any exception is swallowed, which leaves the previous text in place.
	 */
	final void updateLastSyncText() {
		try {
			((TextView) findViewById(com.mv.cloudfeedlr.R.id.txtlastSync))
					.setText(getString(com.mv.cloudfeedlr.R.string.lastsync) + " "
							+ TimeUtils.formatTimestamp(SubscriptionListActivity.this, Settings.getLastSyncTime(SubscriptionListActivity.this)));
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * A fresh instance runs onCreate again, so the current theme and toolbar color are applied.
	 */
	private void restartActivity() {
		finish();
		startActivity(new Intent(this, SubscriptionListActivity.class));
	}

	private boolean isAppExpired() {
		return false;
	}

	/**
	 * Only the first call, while AppUtils.syncRunning is false, records the sync time, shows the
	 * toast and schedules and requests a sync. Later calls only show the spinner.
	 */
	private void startRefresh() {
		if (!AppUtils.syncRunning) {
			AppUtils.lastSyncTime = Calendar.getInstance();
			Toast.makeText(SubscriptionListActivity.this, getString(com.mv.cloudfeedlr.R.string.Toast_Refreshing), Toast.LENGTH_SHORT).show();
			showRefreshSpinner();
			AppUtils.syncRunning = true;
			SyncManager.schedulePeriodicSync(this);
			SyncManager.requestDefaultSync(this);
		} else {
			showRefreshSpinner();
		}
	}

	/**
	 * Shows the progress UI for a lengthy operation.
	 */
	private void showRefreshSpinner() {
		try {
			if (optionsMenu != null) {
				MenuItem refreshItem = optionsMenu.findItem(com.mv.cloudfeedlr.R.id.menu_refresh);
				if (refreshItem != null) {
					// A new action view is inflated on each call and given the menu_refresh id.
					// hideRefreshSpinner clears its animation and invalidates the menu.
					ImageView iv = (ImageView) ((LayoutInflater) this.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							com.mv.cloudfeedlr.R.layout.action_refresh, null);
					iv.setId(R.id.menu_refresh);
					iv.setContentDescription("refresh");
					// The icon comes from a theme attribute, so day and night themes each use
					// their own drawable.
					int resourceId = getTheme().obtainStyledAttributes(new int[] { com.mv.cloudfeedlr.R.attr.refreshIcon }).getResourceId(0, 0);
					iv.setImageResource(resourceId);
					Animation rotation = AnimationUtils.loadAnimation(getApplication(), com.mv.cloudfeedlr.R.anim.refresh_rotate);
					rotation.setRepeatCount(Animation.INFINITE);
					iv.startAnimation(rotation);
					refreshItem.setActionView(iv);
				}
			} else {
				// the menu is not created yet; show the spinner once it is
				refreshPending = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void hideRefreshSpinner() {
		try {
			if (optionsMenu != null) {
				MenuItem refreshItem = optionsMenu.findItem(com.mv.cloudfeedlr.R.id.menu_refresh);
				if (refreshItem != null) {
					View iv = refreshItem.getActionView();
					iv.clearAnimation();
					// Rebuilding the menu through onCreateOptionsMenu drops the spinning action
					// view.
					invalidateOptionsMenu();
				}
			}
		} catch (Exception e) {
			// ignored
		}
	}

	final void startBackgroundWork() {

		KeepDaysThread thread = new KeepDaysThread(SubscriptionListActivity.this);
		thread.start();
	}

	@Override
	public void onSyncDone(int newUnreadCount, int newArticleCount) {
		// Listener callbacks touch views, so the work is posted to the UI thread.
		SubscriptionListActivity.this.runOnUiThread(new SyncDoneRunnable(SubscriptionListActivity.this));
	}

	@Override
	public void onFeedSelected(String id) {

		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			// Both panes pass the feed id under the same "feed_id" key.
			arguments.putString("feed_id", id);
			ArticleListFragment fragment = new ArticleListFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(com.mv.cloudfeedlr.R.id.ArticleList, fragment).commit();

		} else {

			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(SubscriptionListActivity.this, ArticleListActivity.class);
			detailIntent.putExtra("feed_id", id);
			startActivity(detailIntent);
		}

	}

	@Override
	public void onSyncError(String message) {
		SubscriptionListActivity.this.runOnUiThread(new SyncErrorRunnable(SubscriptionListActivity.this, message));
	}

	@Override
	public void onSyncStarted() {
		Log.d("SubscriptionListActivity", "onSyncStarted");
		// Called on the sync thread; the spinner is shown on the UI thread, and only if no refresh
		// is already marked as started. The flag is set either way.
		if (!AppUtils.syncRunning)
			runOnUiThread(this::showRefreshSpinner);
		AppUtils.syncRunning = true;
	}

	@Override
	public void onFeedsUpdated() {
		AppUtils.reloadSubscriptions(SubscriptionListActivity.this);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		Log.d("SubscriptionListActivity", "onActivityresult " + resultCode + " resultcancelled = " + RESULT_CANCELED);

		// Returning from settings (request 244, see onOptionsItemSelected): reload preferences and
		// restart if the theme no longer matches.
		if (requestCode == 244) {
			Settings.loadPreferences(this);
			if (needsRecreate()) {
				restartActivity();
			}

		} else if (requestCode == 245) {
			// Backing out of service selection closes this activity.
			if (resultCode == RESULT_CANCELED) {
				Log.d("SubscriptionListActivity", "finish...");
				finish();
			} else {
				AppUtils.currentService = null;

				if ( AppUtils.isLoggedIn(SubscriptionListActivity.this) == false) {
					Toast.makeText(SubscriptionListActivity.this, "Could not log in", Toast.LENGTH_LONG).show();
					// A failed login reopens service selection, repeating until login succeeds or
					// the user cancels.
					launchServiceSelection();
				} else {
					if (Settings.syncOnStart)
						startRefresh();
				}
			}

		}

	}


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((cloudfeedlr) getApplication()).getTracker(TrackerName.APP_TRACKER);

		if (isAppExpired()) {
			Toast.makeText(this, getString(R.string.app_expired), Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Preferences must be loaded and the theme applied before setContentView, so inflated
			// views pick up the chosen theme.
			Settings.loadPreferences(this);
			AppUtils.applyTheme(this);
			// Track App open.
			((cloudfeedlr) getApplication()).trackEvent("UserType", "ProUserGeneric", "" + Settings.isPro, 0L);

			setContentView(com.mv.cloudfeedlr.R.layout.fragment_feed_list);

			AppUtils.addAdIfEnabled(this);

			if (findViewById(com.mv.cloudfeedlr.R.id.ArticleList) != null) {
				// The detail container view will be present only in the
				// large-screen layouts. If this view is present, then the
				// activity should be in two-pane mode.
				mTwoPane = true;

				// In two-pane mode, list items should be given the
				// 'activated' state when touched.
				((SubscriptionListFragment) getSupportFragmentManager().findFragmentById(com.mv.cloudfeedlr.R.id.feed_list)).setSingleChoice(true);
			}

			justCreated = true;
			if (savedInstanceState != null)
				firstLaunch = false;
			else
				firstLaunch = true;

			Toolbar mToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
			AppUtils.applyToolbarBackground(mToolbar);
			setSupportActionBar(mToolbar);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(com.mv.cloudfeedlr.R.menu.activity_subscriptionlist, menu);

		// The menu is stored so the spinner methods can find menu_refresh. A spinner request made
		// earlier is applied now.
		optionsMenu = menu;
		if (refreshPending) {
			refreshPending = false;
			showRefreshSpinner();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Take appropriate action for each action item click
		switch (item.getItemId()) {


		case com.mv.cloudfeedlr.R.id.menu_settings:
			startActivityForResult(new Intent(this, PrefActivity.class), 244);
			break;
		case com.mv.cloudfeedlr.R.id.menu_refresh:
			startRefresh();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The listener is removed here and re-added in onResume, so sync callbacks only reach a
		// resumed activity.
		SyncManager.removeListener(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("SubscriptionListActivity","onResume called");
		if (justCreated) {
			Log.d("SubscriptionListActivity","wasJustCreated = true");

			justCreated = false;

			// On the first resume after creation, the sync account is ensured first, and a login
			// is required before any sync.
			AccountUtils.createAccountAndSync(this);
			if ( AppUtils.isLoggedIn(this) == false) {
				launchServiceSelection();
			} else {
				if ((Settings.syncOnStart) && (firstLaunch)) {
					startRefresh();
				}
			}

		} else {
			// On later resumes, the spinner state follows whether a sync is actually running for
			// the account.
			AppUtils.syncRunning = AppUtils.isSyncing(AccountUtils.getAccount(this), getResources().getString(com.mv.cloudfeedlr.R.string.cloudfeedlr_syncAuthority));
		}

		// Cleared here so only the first resume after a fresh launch can start a sync
		// automatically.
		firstLaunch = false;
		SyncNotifier.clearNotification(this);

		if (AppUtils.syncRunning == false) hideRefreshSpinner();

		SyncManager.addListener(this);

		// Settings may have changed while paused, so restart if the theme or toolbar color
		// differs.
		if (needsRecreate()) restartActivity();

		updateLastSyncText();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the matching call in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

}
