package unnamed

import android.util.Log

/**
 * Logs through android.util.Log, tagged with the caller's class name.
 */
object NativeLogger {
    fun w(source: Any, message: String) {
        Log.w(source.javaClass.simpleName, message)
    }
}
