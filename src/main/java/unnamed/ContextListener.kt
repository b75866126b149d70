package unnamed

import android.content.Context

/**
 * Told by [ContextHolder] when a context is available.
 */
fun interface ContextListener {
    fun onContextAvailable(context: Context)
}
