/*
 * Restores an article list row's title to normal weight and to the theme's `NormalForeGround`
 * colour. This is the style of a title that is no longer shown as unread. Any exception is caught
 * and logged.
 */
package com.mv.cloudfeedlr;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

class TitleStyleRunnable implements Runnable {
	final View view;
	final ArticleListFragment fragment;
	TitleStyleRunnable(ArticleListFragment fragment, View view)
	{
		this.fragment = fragment;
		this.view = view;
	}
	public void run() {
		try {

			((TextView) view.findViewById(R.id.txttitle))
					.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			((TextView) view.findViewById(R.id.txttitle)).setTextColor(
					fragment.getActivity().getResources()
							.getColor(fragment.getActivity().getTheme()
									.obtainStyledAttributes(
											new int[] { R.attr.NormalForeGround })
									.getResourceId(0, 0)));
		} catch (Exception e) {
			// The error is logged under the list fragment's tag, so it shows up with that screen's
			// other log lines.
			Log.e("ArticleListFragment", e.getMessage());
		}

	}
}
