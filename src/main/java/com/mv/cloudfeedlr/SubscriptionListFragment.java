package com.mv.cloudfeedlr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;
import com.mv.cloudfeedlr.preferences.Settings;

/**
 * A list fragment representing a list of Feeds. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed in a
 * {@link ArticleListFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link FeedSelectionListener}
 * interface.
 */
public class SubscriptionListFragment extends ListFragment {

	/**
	 * A dummy implementation of the {@link FeedSelectionListener} interface.
	 */
	private static FeedSelectionListener NO_OP_LISTENER = new EmptyFeedSelectionListener();

	// The current activity's listener. Activities must implement this interface
	private FeedSelectionListener listener = NO_OP_LISTENER;

	// The current activated item position.
	private int checkedPosition = AdapterView.INVALID_POSITION;

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setSingleChoice(boolean activateOnItemClick) {

		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(activateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the previously stored position, and any other value is checked.
	 * The stored value is what onSaveInstanceState saves into the state bundle.
	 */
	private void setActivatedPosition(int position) {
		if (position == AdapterView.INVALID_POSITION) {
			getListView().setItemChecked(checkedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}
		checkedPosition = position;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement the callback
		// interface
		if (!(activity instanceof FeedSelectionListener)) {
			// Fails as soon as the fragment is attached to a host that does not implement
			// FeedSelectionListener.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		listener = (FeedSelectionListener) activity;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The feed tree goes into the shared AppUtils.feedCache. The click and context-menu
		// handlers index feedCache.roots by list position, so the adapter must use that same list.
		AppUtils.feedCache = ArticleDatabaseHelper.getInstance(getActivity()).loadFeedTree(Settings.showOnlyUnreadFeeds);
		AppUtils.subscriptionAdapter = new SubscriptionAdapter(getActivity(), android.R.layout.simple_list_item_activated_1,
				AppUtils.feedCache.roots);
		setListAdapter(AppUtils.subscriptionAdapter);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
			setActivatedPosition(savedInstanceState.getInt("activated_position"));
		}
		registerForContextMenu(getListView());

	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		if (AppUtils.feedCache.roots.size() > position)
			listener.onFeedSelected(AppUtils.feedCache.roots.get(position).id);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Reset the active callbacks interface to the dummy implementation.
		listener = NO_OP_LISTENER;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The context-menu position indexes feedCache.roots, which is the list the adapter shows.
		Feed feed = AppUtils.feedCache.roots.get(info.position);

		switch (item.getItemId()) {
		case R.id.menu_Share_feed:
			feed.share(getActivity());
			return true;
		case R.id.menu_add: {
			Intent i = new Intent(getActivity(), AddSubscriptionActivity.class);
			// New subscriptions go under the chosen folder, else under the feed's folder, else
			// under tag_all.
			if (feed.kind == FeedType.Folder) {
				i.putExtra("parent_tag", feed.id);
			} else if (feed.folderKey != null && !feed.folderKey.isEmpty()) {
				i.putExtra("parent_tag", feed.folderKey);
			} else
				i.putExtra("parent_tag", "tag_all");
			startActivity(i);
			break;
		}
		case R.id.menu_remove_subscription:
			// Unsubscribes through AppUtils.currentService first, then deletes the feed from the
			// local database.
			AppUtils.currentService.removeSubscription(feed.id);

			ArticleDatabaseHelper.getInstance(getActivity()).deleteFeed(feed);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when no item is checked, so onViewCreated restores no position.
		if (checkedPosition != AdapterView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt("activated_position", checkedPosition);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Folders and the tag_all and tag_starred entries get no context menu, so share and remove
		// never act on them.
		if (AppUtils.feedCache.roots.get(info.position).kind != FeedType.Folder
				&& !AppUtils.feedCache.roots.get(info.position).id.equals("tag_all")
				&& !AppUtils.feedCache.roots.get(info.position).id.equals("tag_starred")) {
			getActivity().getMenuInflater().inflate(R.menu.menu_item_context_menu, menu);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		AppUtils.reloadSubscriptions(getActivity());
	}

}
