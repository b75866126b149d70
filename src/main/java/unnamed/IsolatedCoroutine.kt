package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine tied to no parent job: it runs in the context it is given, and its outcome is its
 * own ([resumeWith] rethrows a failure).
 */
internal abstract class IsolatedCoroutine(
    parentContext: CoroutineContext,
    protected val active: Boolean
) : Continuation<Unit>, CoroutineScope {
    override val context: CoroutineContext = parentContext
    override val coroutineContext: CoroutineContext
        get() = context

    private var started = active

    override fun resumeWith(result: kotlin.Result<Unit>) {
        result.getOrThrow()
    }

    /** Starts a coroutine created inactive: [onStart] runs on the first call only. */
    fun start() {
        if (started) return
        started = true
        onStart()
    }

    protected open fun onStart() {}
}

/** Runs this (created, not yet started) coroutine; a failure while starting goes to [completion]. */
internal fun Continuation<Unit>.runAsCoroutine(completion: Continuation<Unit>) {
    try {
        resume(Unit)
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}
