package com.mv.cloudfeedlr;

/**
 * Feed selection listener that ignores all selections
 */
final class EmptyFeedSelectionListener implements FeedSelectionListener {
    /**
     * Every selection is dropped; pass this where a FeedSelectionListener is required but no output
     * is wanted.
     */
    @Override
    public void onFeedSelected(String id) {
    }
}
