// Stand-in for the support library's ViewPager: shows the adapter's current page only, pages on
// setCurrentItem and on a horizontal fling, and slides a page in with its Scroller (field
// "mScroller", which the project swaps by reflection).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class ViewPager extends FrameLayout {
    private Scroller mScroller;
    private PagerAdapter adapter;
    private int current;
    private int shown = -1;
    private final GestureDetector swipe;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        swipe = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Only a fling pages here; unlike the support pager, the page never follows the
                // finger during a drag.
                if (Math.abs(vx) <= Math.abs(vy)) {
                    return false;
                }
                final int next = current + (vx < 0 ? 1 : -1);
                post(() -> setCurrentItem(next, true));
                return true;
            }
        });
    }

    public void setAdapter(PagerAdapter pagerAdapter) {
        adapter = pagerAdapter;
        adapter.pager = this;
        current = 0;
        shown = -1;
        populate();
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        int direction = Integer.compare(item, current);
        current = item;
        // Unlike the support pager, the new page appears at once and only the scroll offset
        // animates, from one width aside back to 0; with width 1080 going forward it starts at
        // -1080.
        if (populate() && smoothScroll && direction != 0 && getWidth() > 0) {
            scrollTo(-direction * getWidth(), 0);
            mScroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
            postOnAnimation(this::settle);
        }
    }

    void dataSetChanged() {
        shown = -1;
        setCurrentItem(current, false);
    }

    public int getCurrentItem() {
        return current;
    }

    private boolean populate() {
        if (adapter == null || !isAttachedToWindow() || shown == current || adapter.getCount() == 0) {
            return false;
        }
        shown = current;
        Object page = adapter.instantiateItem(this, current);
        adapter.setPrimaryItem(this, current, page);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(this::populate);
    }

    private void settle() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postOnAnimation(this::settle);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipe.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        swipe.onTouchEvent(ev);
        return true;
    }
}
