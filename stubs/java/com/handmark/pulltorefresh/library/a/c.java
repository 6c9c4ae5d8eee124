// Stand-in for the pull-to-refresh library's loading layout base (obfuscated name a.c): a frame
// with an image (b_3) and a label. The widget drives it through onPull, pullToRefresh,
// releaseToRefresh, refreshing and reset, which call the subclass's hooks a(float), a(), c(), b()
// and d().
package com.handmark.pulltorefresh.library.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.i;
import com.handmark.pulltorefresh.library.n;

public abstract class c extends FrameLayout implements ILoadingLayout {

	/** Interpolator for the subclass's animations. */
	protected static final Interpolator a = new LinearInterpolator();

	/** The header image. */
	protected final ImageView b_3;

	private final LinearLayout content;
	private final TextView label;
	private CharSequence pullLabel = "";
	private CharSequence refreshingLabel = "";
	private CharSequence releaseLabel = "";

	public c(Context context, i mode, n scrollDirection, TypedArray attrs) {
		super(context);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER);
		b_3 = new ImageView(context);
		label = new TextView(context);
		content.addView(b_3);
		content.addView(label);
		// The content keeps to the side next to the scrolling view while the frame grows.
		addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, mode == i.PULL_FROM_START ? Gravity.BOTTOM : Gravity.TOP));
		Drawable drawable = context.getResources().getDrawable(getDefaultDrawableResId(), context.getTheme());
		b_3.setImageDrawable(drawable);
		a(drawable);
	}

	/** Height the layout needs to show its content; a pull this long is enough to refresh. */
	public final int getContentSize() {
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return Math.max(1, content.getMeasuredHeight());
	}

	public final void onPull(float scaleOfLayout) {
		a(scaleOfLayout);
	}

	public final void pullToRefresh() {
		label.setText(pullLabel);
		a();
	}

	public final void releaseToRefresh() {
		label.setText(releaseLabel);
		c();
	}

	public final void refreshing() {
		label.setText(refreshingLabel);
		b();
	}

	public final void reset() {
		label.setText(pullLabel);
		d();
	}

	public void setPullLabel(CharSequence pullLabel) {
		this.pullLabel = pullLabel;
	}

	public void setRefreshingLabel(CharSequence refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

	public void setReleaseLabel(CharSequence releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	/** The pull has started (pull-to-refresh state). */
	protected abstract void a();

	/** The pull has moved; 1.0 means pulled the full content size. */
	protected abstract void a(float scaleOfLayout);

	/** A new image drawable was set on b_3. */
	protected abstract void a(Drawable imageDrawable);

	/** Refreshing has started. */
	protected abstract void b();

	/** The pull is long enough that releasing refreshes. */
	protected abstract void c();

	/** Back to rest. */
	protected abstract void d();

	protected abstract int getDefaultDrawableResId();
}
