package unnamed

/**
 * The state of stored contents; [ReadFailure] is one of them.
 */
abstract class State<T>
