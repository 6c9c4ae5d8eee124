/*
 * Marks every article of the fragment's feed read off the UI thread, then refreshes the fragment's
 * cursor.
 */
package com.mv.cloudfeedlr;

class MarkAllReadThread extends Thread {
	final ArticleListFragment fragment;
	MarkAllReadThread(ArticleListFragment fragment)
	{
		this.fragment = fragment;
	}
	public void run() {

		fragment.feed.markAllRead(fragment.getActivity());
		fragment.refreshCursor();

	}
}
