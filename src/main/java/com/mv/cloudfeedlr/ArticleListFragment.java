package com.mv.cloudfeedlr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.preferences.PrefActivity;
import com.mv.cloudfeedlr.preferences.Settings;
import com.mv.cloudfeedlr.sync.SyncManager;

public class ArticleListFragment extends ListFragment {
    private static Callback defaultCallbacks = new EmptyCallback();

    private String activeFeed;
    private Cursor cursor = null;

    Feed feed;
    private ArticleCursorAdapter adapter;

    private Callback callbacks = defaultCallbacks;
    private int activatedPosition = AdapterView.INVALID_POSITION;

    /**
     * When confirmation is off, items are marked at once. The same listener serves both buttons.
     */
    private void confirmMarkAllAsRead() {
        if (!Settings.markAllConfirmDialog) {
            markAllAsRead();
        } else {

            // prepare the alert box
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this.getActivity());
            ConfirmClickListener listener = new ConfirmClickListener(this);

            // set the message to display
            alertbox.setTitle(R.string.dialog_title_confirm);
            alertbox.setMessage(R.string.dialog_mark_all_items_as_read);

            // set a positive/yes button and create a listener
            alertbox.setPositiveButton(android.R.string.yes, listener);

            // set a negative/no button and create a listener
            alertbox.setNegativeButton(android.R.string.no, listener);

            // display box
            alertbox.show();
        }
    }

    final void markAllAsRead() {
        Toast.makeText(this.getActivity(), this.getActivity().getString(R.string.set_all_items_as_read), Toast.LENGTH_SHORT).show();
        // run() is called directly, so the work finishes on this thread before the host is told
        // the list ran out.
        new MarkAllReadThread(ArticleListFragment.this).run();
        callbacks.onFinished();
    }

    /**
     * A null or empty id loads nothing. On success, activeFeed is replaced by the id of the loaded
     * feed.
     */
    private void loadActiveFeed() {
        if (activeFeed != null && !activeFeed.isEmpty()) {
            this.feed = ArticleDatabaseHelper.getInstance(this.getActivity()).getFeed(this.activeFeed, true);
            if (this.feed != null) {
                activeFeed = feed.getKey();

            }
        }
    }

    /**
     * This is called when the cursor needs to be updated with changes from the db. Use this when returning to the page.
     */
    final void refreshCursor() {
        // feed must be non-null here. The first call creates the adapter, and later calls swap in
        // the new cursor and close the old one.
        cursor = ArticleDatabaseHelper.getInstance(this.getActivity()).queryArticles(this.feed.getKey(), Settings.syncOnlyUnread);
        if (adapter == null) {
            adapter = new ArticleCursorAdapter(this.getActivity(), cursor, true);
        } else {
            adapter.changeCursor(cursor);
        }
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the previously activated row instead of checking a new one.
        if (position == AdapterView.INVALID_POSITION) {
            getListView().setItemChecked(activatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        activatedPosition = position;
    }

    /**
     * Factory method to generate a new instance of the fragment given an feed id.
     *
     * @return A new instance of ArticleListFragment with feed ID bound.
     */
    public static ArticleListFragment newInstance(String feedId) {
        ArticleListFragment f = new ArticleListFragment();

        // Supply arguments input as an argument.
        if (feedId != null) {
            Bundle args = new Bundle();
            args.putString("feed_id", feedId);
            f.setArguments(args);
        }
        return f;
    }

    public String getFeedTitle() {
        return this.feed.title;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (Callback) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragment arguments take precedence. Only when there are none is the host intent's extras
        // read, and then those extras must exist.
        if ((activeFeed == null) || activeFeed.isEmpty()) {
            if (getArguments() != null) {
                if (getArguments().containsKey("feed_id")) {
                    activeFeed = getArguments().getString("feed_id");
                    Log.d("ArticleListFragment", "activeFeed gotten");
                }
            } else {
                if (this.getActivity().getIntent().getExtras().containsKey("feed_id")) {
                    activeFeed = this.getActivity().getIntent().getExtras().getString("feed_id");
                    Log.d("ArticleListFragment", "activeFeed gotten from Activity - " + activeFeed);
                } else {

                    Log.d("ArticleListFragment", "no arguments...");
                }
            }

            loadActiveFeed();

            // Starts with no cursor. The rows arrive in refreshCursor when the fragment resumes.
            adapter = new ArticleCursorAdapter(this.getActivity(), null, true);
            setListAdapter(adapter);
        }

        // Tell the framework that this fragment will add items to the Action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("ArticleListFragment", "onCreateOptionsMenu");

        inflater.inflate(R.menu.activity_article_list, menu);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(getActivity().getString(R.string.no_articles_to_display));// New text to display if the list is empty

        // Restore the previously serialized activated item position.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("activated_position")) {
            setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Handler handler = new Handler();
        // Runs 500 ms later on this thread's looper.
        handler.postDelayed(new TitleStyleRunnable(this, v), 500);

        if (position == 0) {
            cursor.moveToFirst();
        } else {
            cursor.moveToPosition(position);
        }
        // Column 1 of the article cursor is read as the article id. activeFeed goes along so the
        // detail pager stays within this feed.
        String articleID = cursor.getString(1);

        callbacks.onArticleSelected(articleID, activeFeed);
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be given the 'activated' state when touched.
     */
    public void setChoiceMode(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // Congifure themselves when an item is clicked.
        getListView()
                .setChoiceMode(
                        activateOnItemClick
                                ? ListView.CHOICE_MODE_SINGLE
                                : ListView.CHOICE_MODE_NONE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                this.getActivity().finish();
                handled = true;
                break;
            case R.id.menu_markallasread:
                // Without a loaded feed the item falls through to the superclass.
                if (this.feed != null) {
                    confirmMarkAllAsRead();
                    handled = true;
                    break;
                }
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.menu_settings:
                Intent myIntent = new Intent(this.getActivity(), PrefActivity.class);
                // The host's onActivityResult reloads settings and recreates itself whatever the
                // result.
                this.startActivityForResult(myIntent, 0);
                handled = true;
                break;
            case R.id.menu_refresh:
                // Consumed even when no feed is loaded, in which case nothing syncs.
                if (this.feed != null) {
                    SyncManager.requestFeedSync(this.getActivity(), this.feed.id);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the default dummy implementation.
        callbacks = defaultCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a real position is saved, and it is restored when the view is created.
        if (activatedPosition != AdapterView.INVALID_POSITION) {
            outState.putInt(
                    "activated_position",
                    activatedPosition);
        }
    }

    @Override
    public void onResume() {
        Log.d("ArticleListFragment", "onresume");
        super.onResume();

        if (this.feed == null) {
            Log.e("ArticleListFragment", "onresume - feed is null!!!");
            Log.d("ArticleListFragment", "_feedID = " + activeFeed);

            // Retries the load on every resume. Without a feed the list stays empty.
            this.loadActiveFeed();

            if (this.feed == null) {
                Log.e("ArticleListFragment", "onresume - feed is still null!!! :-(");
            }
        }
        if (this.feed != null) refreshCursor();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
