package com.mv.cloudfeedlr;

/**
 * Status listener that ignores all messages
 */
final class StatusMessageListener implements StatusListener {
    /**
     * Every message is dropped; pass this where a StatusListener is required but no output is
     * wanted.
     */
    @Override
    public void onMessage(String message) {
    }
}
