/*
 * Declares an empty package-private class with no members.
 */
package com.mv.cloudfeedlr;

class UnusedPlaceholder {}
