/*
 * Gates SDK logging behind three static switches and passes enabled messages to a replaceable log
 * sink. setLevel turns the switches on from a bit mask. Each wrapper calls the current sink only
 * when its switch is on, and otherwise returns 0 without logging. The switches and the sink are
 * shared static state, so changing them affects every caller at once.
 */
package tech.brisavik.sdk.v5;

import android.util.Log;

import unnamed.LogSink;

final class PCSDKLogger {

    /**
     * All three switches start off, so nothing is logged until setLevel is called with a non-zero
     * mask.
     */
    static boolean enabled = false;
    static boolean traceEnabled = false;
    static boolean verboseEnabled = false;

    /**
     * The default sink writes to Android's Log under the tag PCSDK, puts the method name in square
     * brackets before the message, and returns the value Log returns.
     */
    static LogSink defaultLogger = new LogSink() {
        @Override
        public int debug(String method, String message) {
            return Log.d("PCSDK", "[" + method + "] " + message);
        }

        @Override
        public int verbose(String method, String message) {
            return Log.v("PCSDK", "[" + method + "] " + message);
        }

        @Override
        public int info(String method, String message) {
            return Log.i("PCSDK", "[" + method + "] " + message);
        }

        @Override
        public int warn(String method, String message) {
            return Log.w("PCSDK", "[" + method + "] " + message);
        }

        @Override
        public int error(String method, String message) {
            return Log.e("PCSDK", "[" + method + "] " + message);
        }

        @Override
        public int warnWithThrowable(String method, String message, Throwable tr) {
            return Log.w("PCSDK", "[" + method + "] " + message, tr);
        }

        @Override
        public int errorWithThrowable(String method, String message, Throwable tr) {
            return Log.e("PCSDK", "[" + method + "] " + message, tr);
        }
    };

    /**
     * The wrappers read this field on every call, so a sink assigned here takes effect for the
     * next message.
     */
    static LogSink logger = defaultLogger;

    // level is a bit mask: 1 and 4 enable regular logs, 2 enables trace, 4 enables verbose
    static void setLevel(int level) {
        // For level 2, 2 & 5 is 0, so regular logs stay off and only trace is on; for level 6, 6 &
        // 5 is 4, so regular, trace and verbose logging are all on.
        enabled = (level & 5) != 0;
        traceEnabled = (level & 2) != 0;
        verboseEnabled = (level & 4) != 0;
    }

    static int debug(String method, String message) {
        return enabled? logger.debug(method, message) : 0;
    }

    /**
     * Verbose output depends only on verboseEnabled, not on enabled.
     */
    static int verbose(String method, String message){
        return verboseEnabled? logger.verbose(method, message) : 0;
    }

    static int info(String method, String message) {
        return enabled? logger.info(method, message) : 0;
    }

    static int warn(String method, String message) {
        return enabled? logger.warn(method, message) : 0;
    }

    static int error(String method, String message) {
        return enabled? logger.error(method, message) : 0;
    }

    static int warnWithThrowable(String method, String message, Throwable tr) {
        return enabled? logger.warnWithThrowable(method, message, tr) : 0;
    }

    static int errorWithThrowable(String method, String message, Throwable tr) {
        return enabled? PCSDKLogger.logger.errorWithThrowable(method, message, tr) : 0;
    }
}
