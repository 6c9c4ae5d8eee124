/*
 * Pages through article details using the host activity's shared cursor. getCount returns its row
 * count, and getItem moves it to a position to build a detail fragment for that article.
 * setPrimaryItem moves it again to set the title and mark the newly shown article read. Both
 * methods reposition the same cursor, so its position matches whichever page was touched last.
 */
package com.mv.cloudfeedlr;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.mv.cloudfeedlr.database.ArticleDatabaseHelper;
import com.mv.cloudfeedlr.model.Article;

class ArticleDetailPagerAdapter extends FragmentStatePagerAdapter {

	final ArticleDetailActivity activity;
	/**
	 * -1 matches no page, so the first page to become primary always counts as new and is marked
	 * read.
	 */
	private int mCurrentPosition = -1;
	
	public ArticleDetailPagerAdapter(ArticleDetailActivity activity,FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public Fragment getItem(int position) {
        Log.d("ScreenSlideAdapter", "Position: " + position);
        activity.cursor.moveToPosition(position);
        activity.articleId = ArticleDatabaseHelper.cursorToArticle(activity.cursor).id;
        return ArticleDetailFragment.newInstance(activity.articleId,true);
	}

	@Override
	public int getCount() {
        return activity.cursor.getCount();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		activity.cursor.moveToPosition(position);
		Article article = ArticleDatabaseHelper.cursorToArticle(activity.cursor);
		activity.setTitle(article.title);
		
		// mark the article read only when a new page becomes primary
		if (mCurrentPosition != position) {
				Log.d("ScreenSlideAdapter","setPrimaryItem with new item...");
				article.markRead(activity);
				mCurrentPosition = position;
				}
	}	
	
}
