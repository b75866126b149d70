package com.altatro.paycontrol.sdk.v2;

import android.util.Log;

/**
 * Error logger that writes nothing unless debug logging is enabled.
 */
final class Logger {

    /**
     * Defaults to false; while it is false, logError writes nothing and returns 0.
     */
    private static boolean debugEnabled;

    public static int logError(String tag, String message) {
        return debugEnabled ?
            Log.e(tag, message) :
            0;
    }

}
