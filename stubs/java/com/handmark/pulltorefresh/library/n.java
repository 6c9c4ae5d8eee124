// Stand-in for the pull-to-refresh library's scroll direction (obfuscated name n).
package com.handmark.pulltorefresh.library;

public enum n {
	VERTICAL
}
