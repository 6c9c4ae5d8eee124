/*
 * The two theme choices; loadPreferences maps stored "0" to Day and "1" to Night.
 */
package com.mv.cloudfeedlr.preferences;

public enum ThemeMode {

    Day,

    Night

}
