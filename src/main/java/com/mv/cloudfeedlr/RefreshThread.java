package com.mv.cloudfeedlr;

class RefreshThread extends Thread {
	final ArticleListFragment fragment;
	RefreshThread(ArticleListFragment fragment)
	{
		this.fragment = fragment;
	}
	public void run() {

		fragment.feed.update(fragment.getActivity());
		fragment.refreshList();

	}
}
