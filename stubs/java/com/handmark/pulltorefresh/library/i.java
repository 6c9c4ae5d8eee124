// Stand-in for the pull-to-refresh library's mode type as the loading layout takes it (obfuscated
// name i): the end of the scrolling view a loading layout sits at.
package com.handmark.pulltorefresh.library;

public enum i {
	PULL_FROM_START,
	PULL_FROM_END
}
