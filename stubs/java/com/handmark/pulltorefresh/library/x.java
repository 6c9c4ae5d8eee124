// Stand-in for the pull-to-refresh library's styleable ids (obfuscated R.styleable, name x): the
// library's resources are merged into the app's, so the ids are the app's.
package com.handmark.pulltorefresh.library;

import com.mv.cloudfeedlr.R;

public final class x {

	public static final int[] PullToRefresh = R.styleable.PullToRefresh;
	public static final int PullToRefresh_ptrRotateDrawableWhilePulling =
			R.styleable.PullToRefresh_ptrRotateDrawableWhilePulling;

	private x() {
	}
}
