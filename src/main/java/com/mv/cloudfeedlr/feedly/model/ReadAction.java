/*
 * Two actions whose constant names are sent unchanged as a request's action value.
 */
package com.mv.cloudfeedlr.feedly.model;

/**
 * ReadAction
 *
 * Action used to mark resources as read or keep them unread
 *
 */

public enum ReadAction {
    markAsRead,
    keepUnread
}
