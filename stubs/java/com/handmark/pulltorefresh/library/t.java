// Stand-in for the pull-to-refresh library's drawable ids (obfuscated R.drawable, name t): the
// library's resources are merged into the app's, so the ids are the app's.
package com.handmark.pulltorefresh.library;

import com.mv.cloudfeedlr.R;

public final class t {

	public static final int default_ptr_rotate = R.drawable.default_ptr_rotate;

	private t() {
	}
}
