/*
 * Builds rows for the subscription list, where a folder row carries its own nested ListView of
 * children. For folders, getView attaches a FolderToggleListener to the icon and, when expanded,
 * sizes the nested list from countRows and fills it with a new SubscriptionAdapter over the
 * folder's children, so nesting recurses with one adapter per expanded level. Other rows hide the
 * nested list and show the feed's icon. Every row then shows its title and a count badge.
 */
package com.mv.cloudfeedlr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mv.cloudfeedlr.model.Feed;
import com.mv.cloudfeedlr.model.FeedType;

import java.util.List;

/**
 * ArrayAdapter for the feedlist
 */
public class SubscriptionAdapter extends ArrayAdapter {

	Context context;
	private List items;
    /**
     * Height of one row in pixels, measured from the first expanded folder row drawn and reused
     * for all later height sums; 0 means not yet measured.
     */
    private int rowHeight = 0;

	public SubscriptionAdapter(Context context, int textViewResourceId, List items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
	}

    // height of all visible rows below an expanded folder, including nested expanded folders
    private int countRows(Feed feed) {
        int ret = 0;
        if(feed.expanded != null && feed.expanded) {
            for(Feed f : (List<Feed>) feed.children) {
                // Example: an expanded folder with three children, one of them an expanded folder
                // with two children, gives 5 × rowHeight.
                ret += rowHeight;
                if(f.kind == FeedType.Folder) {
                    if(f.children != null) {
                        ret += countRows(f);
                    }
                }
            }
        }

        return ret;
    }

	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.subscription_element, null);
		}

        final Feed feed = (Feed) items.get(position);

        if(feed.kind == FeedType.Folder) {
            final ImageView icon = (ImageView) v.findViewById(R.id.image_feedIcon);
            final ListView subfolderList = (ListView) v.findViewById(R.id.subfolderView);

            icon.setOnClickListener(new FolderToggleListener(this, feed, icon, subfolderList));

            // Measuring with unspecified size gives the row a measured height to use as rowHeight
            // below.
            v.measure(0, 0);

            if(feed.expanded != null && feed.expanded) {
                icon.setImageResource(getContext().getTheme().obtainStyledAttributes(new int[] {R.attr.folder_expandedIcon}).getResourceId(0,0));

                ListView listView = (ListView) v.findViewById(R.id.subfolderView);
                if(rowHeight == 0) {
                    rowHeight = v.getMeasuredHeight();
                }
                // The nested list's height is fixed to the total from countRows instead of being
                // left to its layout.
                listView.getLayoutParams().height = countRows(feed);
                // The resource id passed here only reaches the ArrayAdapter constructor; getView
                // still inflates subscription_element for every nested row.
                listView.setAdapter(new SubscriptionAdapter(context, android.R.layout.simple_list_item_activated_1, feed.children));
                listView.setVisibility(View.VISIBLE);
                listView.setFocusable(false);

                listView.setOnItemClickListener(new SubfolderClickListener(this, feed));
            } else {
                icon.setImageResource(getContext().getTheme().obtainStyledAttributes(new int[] {R.attr.folder_collapsedIcon}).getResourceId(0,0));
                ListView listView = (ListView) v.findViewById(R.id.subfolderView);
                listView.setVisibility(View.GONE);
            }
        } else {
        ListView listView = (ListView) v.findViewById(R.id.subfolderView);
        listView.setVisibility(View.GONE);
            // A row recycled from a folder must not keep that folder's toggle on its icon.
            v.findViewById(R.id.image_feedIcon).setOnClickListener(null);
            v.findViewById(R.id.image_feedIcon).setClickable(false);

            // The starred tag uses the theme's starred icon instead of a bitmap; clearing the
            // bitmap otherwise keeps a recycled row from showing another feed's icon.
            if (feed.id.equals("tag_starred")) {
                ((ImageView) v.findViewById(R.id.image_feedIcon)).setImageResource(getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.starredIcon}).getResourceId(0,0));
            } else if (feed.icon != null) {
                ((ImageView) v.findViewById(R.id.image_feedIcon)).setImageBitmap(feed.icon);
            } else {
                ((ImageView) v.findViewById(R.id.image_feedIcon)).setImageBitmap(null);
            }
        }

		((TextView) v.findViewById(R.id.txttitle)).setText(feed.title);

		// The starred tag always shows its total article count; other rows show their unread
		// count, hidden when it is 0.
		if("tag_starred".equals(feed.id)){
            ((TextView)v.findViewById(R.id.txtArtNum)).setText(""+ feed.articleCount);
            v.findViewById(R.id.txtArtNum).setVisibility(View.VISIBLE);
		} else if (feed.unreadCount == 0) {
			v.findViewById(R.id.txtArtNum).setVisibility(View.GONE);
		} else {
			((TextView)v.findViewById(R.id.txtArtNum)).setText(""+ feed.unreadCount );
			v.findViewById(R.id.txtArtNum).setVisibility(View.VISIBLE);
		}

		return v;
	}
}
