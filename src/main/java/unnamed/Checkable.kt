/*
 * Exposes a settings snapshot and whether the implementer is enabled.
 */
package unnamed

internal interface Checkable {
    fun getSettingsState(): SettingsSnapshot
    fun isEnabled(): Boolean
}
