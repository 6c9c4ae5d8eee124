/*
 * Toggles a folder row between expanded and collapsed when its icon is clicked. Each click flips
 * the folder's expanded flag, saves the feed through the database helper, tells the current
 * service, swaps the icon to the theme's expanded or collapsed drawable, shows or hides the nested
 * list, and then asks the shared subscription adapter to redraw.
 */
package com.mv.cloudfeedlr;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;

class FolderToggleListener implements View.OnClickListener {
    final SubscriptionAdapter adapter;
    final Feed folder;
    final ImageView icon;
    final ListView subfolderList;

    FolderToggleListener(SubscriptionAdapter adapter, Feed folder, ImageView icon, ListView subfolderList) {
        this.adapter = adapter;
        this.folder = folder;
        this.icon = icon;
        this.subfolderList = subfolderList;
    }

    @Override
    public void onClick(View v) {
        if(folder.expanded) {
            folder.expanded = false;
            ArticleDatabaseHelper.getInstance(adapter.context).saveFeed(folder);
            AppUtils.currentService.collapseFolder(folder);
            icon.setImageResource(adapter.getContext().getTheme().
                    obtainStyledAttributes(new int[]{R.attr.folder_collapsedIcon}).getResourceId(0, 0));
            subfolderList.setVisibility(View.GONE);
        } else {
            folder.expanded = true;
            ArticleDatabaseHelper.getInstance(adapter.context).saveFeed(folder);
            AppUtils.currentService.expandFolder(folder);
            icon.setImageResource(adapter.getContext().getTheme().
                    obtainStyledAttributes(new int[]{R.attr.folder_expandedIcon}).getResourceId(0, 0));
            subfolderList.setVisibility(View.VISIBLE);
        }
        // Redrawing the shared adapter lets getView recompute the nested list's height from the
        // new expanded state.
        AppUtils.subscriptionAdapter.notifyDataSetChanged();
    }
}
