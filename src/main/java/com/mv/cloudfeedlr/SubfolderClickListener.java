/*
 * Opens a feed chosen in a folder's nested list. The clicked position indexes the folder's
 * children, and the selection is forwarded to onFeedSelected only when the adapter's context is
 * exactly a SubscriptionListActivity.
 */
package com.mv.cloudfeedlr;

import android.view.View;
import android.widget.AdapterView;

import com.mv.cloudfeedlr.model.Feed;

class SubfolderClickListener implements AdapterView.OnItemClickListener {
    final SubscriptionAdapter adapter;
    final Feed folder;

    SubfolderClickListener(SubscriptionAdapter adapter, Feed folder) {
        this.adapter = adapter;
        this.folder = folder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Feed child = (Feed) folder.children.get(position);
        if(child != null && adapter.context.getClass().equals(SubscriptionListActivity.class)) {
            ((SubscriptionListActivity)adapter.context).onFeedSelected(child.id);
        }
    }
}
