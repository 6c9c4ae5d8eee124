/*
 * Callbacks from the article list to its host: an article was chosen, or the list has finished.
 */
package com.mv.cloudfeedlr;

public interface Callback {
	void onArticleSelected(String articleId, String feedId);

	void onFinished();
}
