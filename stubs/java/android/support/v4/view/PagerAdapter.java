// Stand-in for the support library's PagerAdapter, as the project and the ViewPager stand-in call it.
package android.support.v4.view;

import android.view.ViewGroup;

public abstract class PagerAdapter {
    ViewPager pager;

    /** The pager shows its current page anew. */
    public void notifyDataSetChanged() {
        // Unlike the support library, the pager rebuilds its current page without asking
        // getItemPosition.
        if (pager != null) {
            pager.dataSetChanged();
        }
    }

    public abstract int getCount();

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    /** Shows the page at position in container and returns its key object. */
    public abstract Object instantiateItem(ViewGroup container, int position);
}
