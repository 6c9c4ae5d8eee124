/*
 * Tells subscriptions from folders; Feed.getKey and the parser branch on it.
 */
package com.mv.cloudfeedlr.model;

public enum FeedType {
    Subscription,
    Folder;
}
