package unnamed

/**
 * Describes one push service the push SDK works with. [CONFIG] is the Firebase service.
 */
data class PushConfig(val serviceName: String) {
    companion object {
        @JvmField
        val CONFIG = PushConfig("firebase")
    }
}
