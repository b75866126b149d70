package unnamed

/**
 * Indicates that reading the stored contents failed with [readException].
 */
internal class ReadFailure<T>(val readException: Throwable) : State<T>()
