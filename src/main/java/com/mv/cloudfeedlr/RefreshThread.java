package com.mv.cloudfeedlr;

class RefreshThread extends Thread {
	final ArticleListFragment fragment;
	RefreshThread(ArticleListFragment fragment)
	{
		this.fragment = fragment;
	}
	public void run() {

		fragment.feed.sync(fragment.getActivity());
		fragment.refreshCursor();

	}
}
