// Stand-in for the support library's FragmentStatePagerAdapter: the page's fragment replaces the one in the pager's container through android.app.FragmentManager.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final android.app.FragmentManager fm;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        this.fm = fm.fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        // Runs at once and replaces the earlier page; no page state is saved.
        fm.beginTransaction().replace(container.getId(), fragment).commitAllowingStateLoss();
        fm.executePendingTransactions();
        return fragment;
    }
}
