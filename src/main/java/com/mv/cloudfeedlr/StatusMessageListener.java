package com.mv.cloudfeedlr;

/**
 * Status listener that ignores all selections
 */
final class StatusMessageListener implements StatusListener {
    /**
     * Every selection is dropped; pass this where a StatusListener is required but no output is
     * wanted.
     */
    @Override
    public void onFeedSelected(String id) {
    }
}
