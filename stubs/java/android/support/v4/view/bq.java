// Stand-in for the support library's PagerAdapter (android.support.v4.view.bq), as the project
// and the ViewPager stand-in call it.
package android.support.v4.view;

import android.view.ViewGroup;

public abstract class bq {
    ViewPager pager;

    /** notifyDataSetChanged: the pager shows its current page anew */
    public void start() {
        if (pager != null) {
            pager.dataSetChanged();
        }
    }

    /** getCount, under the name the project's subclasses override (b() or getCount()) */
    public int b() {
        return getCount();
    }

    public int getCount() {
        return 0;
    }

    /** setPrimaryItem */
    public void b(ViewGroup container, int position, Object object) {
    }

    /** Shows the page at position in container and returns its key object. */
    public abstract Object instantiateItem(ViewGroup container, int position);
}
