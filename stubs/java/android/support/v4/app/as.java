// Stand-in for the support library's FragmentStatePagerAdapter (android.support.v4.app.as): the
// page's fragment replaces the one in the pager's container through android.app.FragmentManager.
package android.support.v4.app;

import android.support.v4.view.bq;
import android.view.ViewGroup;

public abstract class as extends bq {
    private final android.app.FragmentManager fm;

    public as(FragmentManager fm) {
        this.fm = fm.fm;
    }

    /** getItem, under the name the project's subclasses override (a(int) or getItem(int)) */
    public Fragment a(int position) {
        return getItem(position);
    }

    public Fragment getItem(int position) {
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = a(position);
        fm.beginTransaction().replace(container.getId(), fragment).commitAllowingStateLoss();
        fm.executePendingTransactions();
        return fragment;
    }
}
