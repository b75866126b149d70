/*
 * Declares callbacks for activity creation, start, visibility and destruction, app start and stop,
 * a listener, and current settings.
 */
package unnamed

import android.app.Activity

internal interface ActivityCallbacks {
    fun setListener(listener: Listener)
    fun onActivityCreated(activity: Activity)
    fun onActivityStarted(activity: Activity)
    fun onActivityDestroyed(activity: Activity)
    fun getCurrentState(): SettingsState
    fun onActivityVisibilityChanged(activity: Activity, isVisible: Boolean)
    fun onStart()
    fun onStop()
}
