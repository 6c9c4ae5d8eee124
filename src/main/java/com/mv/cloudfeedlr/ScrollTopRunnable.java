/*
 * Scrolls the detail screen's outer scroll view and its WebView back to the top. It is posted 100
 * ms after a new URL starts loading in the standalone detail view.
 */
package com.mv.cloudfeedlr;

import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

class ScrollTopRunnable implements Runnable {
	final ArticleDetailFragment fragment;

	ScrollTopRunnable(ArticleDetailFragment fragment)
	{
		this.fragment = fragment;
	}
	public void run() {
	
		((ScrollView) ((PullToRefreshScrollView) fragment.getActivity().findViewById(
				R.id.article_detail)).getRefreshableView())
				.scrollTo(0, 0);
		fragment.webView.scrollTo(0, 0);
	}
}
