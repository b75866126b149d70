package unnamed

import android.util.Log

/**
 * Runs a block and turns any throwable it raises into a log line and a default value.
 */
class ErrorHandler {
    fun <T> withHandler(default: T, block: () -> T): T =
        try {
            block()
        } catch (e: Throwable) {
            Log.e("ErrorHandler", "Handled: ${e.message}", e)
            default
        }
}
