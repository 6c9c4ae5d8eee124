// Stand-in for the pull-to-refresh library's LoadingLayout: a frame with an image (mHeaderImage)
// and a label. The widget drives it through onPull, pullToRefresh, releaseToRefresh, refreshing and
// reset, which call the subclass's hooks onPullImpl, pullToRefreshImpl, releaseToRefreshImpl,
// refreshingImpl and resetImpl.
package com.handmark.pulltorefresh.library.internal;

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
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Orientation;

public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {

	/** Interpolator for the subclass's animations. */
	protected static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

	/** The header image. */
	protected final ImageView mHeaderImage;

	private final LinearLayout content;
	private final TextView label;
	/**
	 * Labels start empty here, while the library takes default labels from its string resources.
	 */
	private CharSequence pullLabel = "";
	private CharSequence refreshingLabel = "";
	private CharSequence releaseLabel = "";

	public LoadingLayout(Context context, Mode mode, Orientation scrollDirection, TypedArray attrs) {
		super(context);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER);
		mHeaderImage = new ImageView(context);
		label = new TextView(context);
		content.addView(mHeaderImage);
		content.addView(label);
		// The content keeps to the side next to the scrolling view while the frame grows.
		addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, mode == Mode.PULL_FROM_START ? Gravity.BOTTOM : Gravity.TOP));
		// Always the default image, because the style attributes are ignored; the library uses a
		// drawable set in them.
		Drawable drawable = context.getResources().getDrawable(getDefaultDrawableResId(), context.getTheme());
		mHeaderImage.setImageDrawable(drawable);
		onLoadingDrawableSet(drawable);
	}

	/** Height the layout needs to show its content; a pull this long is enough to refresh. */
	public final int getContentSize() {
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return Math.max(1, content.getMeasuredHeight());
	}

	public final void onPull(float scaleOfLayout) {
		onPullImpl(scaleOfLayout);
	}

	public final void pullToRefresh() {
		label.setText(pullLabel);
		pullToRefreshImpl();
	}

	public final void releaseToRefresh() {
		label.setText(releaseLabel);
		releaseToRefreshImpl();
	}

	public final void refreshing() {
		label.setText(refreshingLabel);
		// Always calls the hook; when the image is an animation drawable, the library starts that
		// drawable instead.
		refreshingImpl();
	}

	public final void reset() {
		label.setText(pullLabel);
		resetImpl();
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
	protected abstract void pullToRefreshImpl();

	/** The pull has moved; 1.0 means pulled the full content size. */
	protected abstract void onPullImpl(float scaleOfLayout);

	/** A new image drawable was set on mHeaderImage. */
	protected abstract void onLoadingDrawableSet(Drawable imageDrawable);

	/** Refreshing has started. */
	protected abstract void refreshingImpl();

	/** The pull is long enough that releasing refreshes. */
	protected abstract void releaseToRefreshImpl();

	/** Back to rest. */
	protected abstract void resetImpl();

	protected abstract int getDefaultDrawableResId();
}
