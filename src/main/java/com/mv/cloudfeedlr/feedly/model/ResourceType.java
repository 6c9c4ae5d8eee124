/*
 * Resource kinds; MarkRequest sends the constant name as type and picks its ids key from it.
 */
package com.mv.cloudfeedlr.feedly.model;

/**
 * ResourceType
 *
 * Resource type (entries, feeds or categories)
 *
 */

public enum ResourceType {
    categories,
    feeds,
    entries
}
