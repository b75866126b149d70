/*
 * Three overflow options: suspend, drop the oldest, or drop the latest.
 */
package unnamed

internal enum class BufferOverflow {
    SUSPEND,

    DROP_OLDEST,

    DROP_LATEST,
}
