/*
 * Converts milliseconds to whole seconds by integer division; 1999 gives 1.
 */
package com.altatro.paycontrol.sdk.v2;

class TimeUtils {

    public static final long toSeconds(long millis) {
	return millis / 1000L;
    }
}
