/*
 * Pager adapter that shows one article list page per root category in `AppUtils.feedCache`. Page
 * count and page content are both read from that shared cache. The page that becomes primary puts
 * its feed title into the activity's action bar.
 */
package com.mv.cloudfeedlr;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

class ScreenSlideAdapter extends FragmentStatePagerAdapter {
	final ArticleListActivity activity;
	public ScreenSlideAdapter(ArticleListActivity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public Fragment getItem(int position) {
		
		Log.d("ScreenSlideAdapter", "Position: "+position);
		// Position maps directly to an index in `roots`. For example, page 2 shows the list for
		// `roots.get(2).id`.
		return ArticleListFragment
				.newInstance(AppUtils.feedCache.roots.get(position).id);
	}

	@Override
	public int getCount() {

		return AppUtils.feedCache.roots.size();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		
		// Any failure while setting the title is ignored, for example a missing action bar or a
		// page that is not an `ArticleListFragment`.
		try {

			activity.getActionBar().setTitle(
					((ArticleListFragment) object).getFeedTitle());
		} catch (Exception e) {
			// ignore null pointer
		}
	}

}
