// Stand-in for the pull-to-refresh library's PullToRefreshBase: a vertical frame of start loading
// layout, scrolling view and end loading layout. Pulling past the end the mode allows grows that
// end's loading layout (the project's RotateLoadingLayout); releasing once it shows its whole
// content calls the OnRefreshListener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.handmark.pulltorefresh.library.internal.RotateLoadingLayout;

public abstract class PullToRefreshBase extends LinearLayout {

	public enum Mode {
		DISABLED,
		PULL_FROM_START,
		PULL_FROM_END
	}

	public enum Orientation {
		VERTICAL
	}

	public enum State {
		RESET,
		PULL_TO_REFRESH,
		RELEASE_TO_REFRESH,
		REFRESHING
	}

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshBase refreshView);
	}

	/** The pulled distance is the finger's travel divided by this. */
	private static final float FRICTION = 2.0f;

	private final LoadingLayout startLayout;
	private final LoadingLayout endLayout;
	private final View refreshableView;
	private final int touchSlop;
	/**
	 * Starts disabled and ignores the layout's mode attribute; the library reads that attribute
	 * and defaults to pull from start.
	 */
	private Mode mode = Mode.DISABLED;
	private State state = State.RESET;
	private OnRefreshListener onRefreshListener;
	private LoadingLayout pulledLayout;
	private float downY;

	protected PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		startLayout = new RotateLoadingLayout(context, Mode.PULL_FROM_START, Orientation.VERTICAL, styled);
		endLayout = new RotateLoadingLayout(context, Mode.PULL_FROM_END, Orientation.VERTICAL, styled);
		styled.recycle();
		refreshableView = createRefreshableView(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		super.addView(startLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(endLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract View createRefreshableView(Context context);

	public View getRefreshableView() {
		return refreshableView;
	}

	/** Children from layout XML go into the scrolling view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (refreshableView instanceof ViewGroup) {
			((ViewGroup) refreshableView).addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	public void setMode(Mode mode) {
		this.mode = mode;
		setState(State.RESET);
	}

	public State getState() {
		return state;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		final LoadingLayout start = includeStart ? startLayout : null;
		final LoadingLayout end = includeEnd ? endLayout : null;
		return new ILoadingLayout() {
			public void setPullLabel(CharSequence label) {
				if (start != null) start.setPullLabel(label);
				if (end != null) end.setPullLabel(label);
			}

			public void setRefreshingLabel(CharSequence label) {
				if (start != null) start.setRefreshingLabel(label);
				if (end != null) end.setRefreshingLabel(label);
			}

			public void setReleaseLabel(CharSequence label) {
				if (start != null) start.setReleaseLabel(label);
				if (end != null) end.setReleaseLabel(label);
			}
		};
	}

	/** Ends a refresh: the loading layout closes again. */
	public void onRefreshComplete() {
		if (state == State.REFRESHING) {
			// Closes at once, while the library scrolls the loading layout back smoothly.
			setState(State.RESET);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mode == Mode.DISABLED || state == State.REFRESHING) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			pulledLayout = null;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pulledLayout == null) {
			// Only vertical travel counts here; by default the library also needs it to be larger
			// than the sideways travel.
			startPullIfReady(event.getY() - downY);
		}
		return pulledLayout != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mode == Mode.DISABLED) {
			return false;
		}
		if (state == State.REFRESHING) {
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			pulledLayout = null;
			return true;
		case MotionEvent.ACTION_MOVE:
			float travel = event.getY() - downY;
			if (pulledLayout == null) {
				startPullIfReady(travel);
			}
			if (pulledLayout != null) {
				pull(pulledLayout == startLayout ? travel : -travel);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulledLayout != null) {
				setState(state == State.RELEASE_TO_REFRESH ? State.REFRESHING : State.RESET);
			}
			return true;
		default:
			return true;
		}
	}

	private void startPullIfReady(float travel) {
		if (mode == Mode.PULL_FROM_START && travel > touchSlop
				&& !refreshableView.canScrollVertically(-1)) {
			pulledLayout = startLayout;
		} else if (mode == Mode.PULL_FROM_END && travel < -touchSlop
				&& !refreshableView.canScrollVertically(1)) {
			pulledLayout = endLayout;
		}
	}

	private void pull(float travel) {
		int distance = Math.max(0, Math.round(travel / FRICTION));
		int size = pulledLayout.getContentSize();
		setLayoutHeight(pulledLayout, distance);
		pulledLayout.onPull(distance / (float) size);
		if (distance >= size && state != State.RELEASE_TO_REFRESH) {
			setState(State.RELEASE_TO_REFRESH);
		} else if (distance < size && state != State.PULL_TO_REFRESH) {
			setState(State.PULL_TO_REFRESH);
		}
	}

	private void setState(State newState) {
		state = newState;
		switch (newState) {
		case RESET:
			pulledLayout = null;
			for (LoadingLayout layout : new LoadingLayout[] { startLayout, endLayout }) {
				setLayoutHeight(layout, 0);
				layout.reset();
			}
			break;
		case PULL_TO_REFRESH:
			pulledLayout.pullToRefresh();
			break;
		case RELEASE_TO_REFRESH:
			pulledLayout.releaseToRefresh();
			break;
		case REFRESHING:
			// Jumps to full height and calls the listener at once; the library scrolls there
			// smoothly and calls the listener afterwards.
			setLayoutHeight(pulledLayout, pulledLayout.getContentSize());
			pulledLayout.refreshing();
			if (onRefreshListener != null) {
				onRefreshListener.onRefresh(this);
			}
			break;
		}
	}

	private static void setLayoutHeight(View layout, int height) {
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		if (params.height != height) {
			params.height = height;
			layout.setLayoutParams(params);
		}
	}
}
