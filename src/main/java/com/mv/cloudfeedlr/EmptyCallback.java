/*
 * `Callback` implementation whose methods do nothing, usable when no host needs to be notified.
 */
package com.mv.cloudfeedlr;

final class EmptyCallback implements Callback {
	public void onArticleSelected(String articleId, String feedId) {
	}

	public void onFinished() {
	}
}
