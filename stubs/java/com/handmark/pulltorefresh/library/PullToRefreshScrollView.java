// Stand-in for the pull-to-refresh library's PullToRefreshScrollView: PullToRefreshBase around a
// ScrollView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase {

	public PullToRefreshScrollView(Context context) {
		this(context, null);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createRefreshableView(Context context) {
		// Built without the layout's attributes and without an id, unlike the library's scroll
		// view.
		return new ScrollView(context);
	}

	@Override
	public ScrollView getRefreshableView() {
		return (ScrollView) super.getRefreshableView();
	}
}
