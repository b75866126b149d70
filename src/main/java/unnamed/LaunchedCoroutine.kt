package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine whose [block] is created on construction and started from [onStart].
 */
internal class LaunchedCoroutine(
    parentContext: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit
) : IsolatedCoroutine(parentContext, false) {

    private val coroutine: Continuation<Unit>

    /**
     * Created unintercepted and left unresumed, so the block does not run here.
     */
    init {
        /**
         * @param receiver - the receiver passed to [block] function (`this`),
         * @param completion - the completion continuation of this coroutine.
         */

        coroutine =  block.createCoroutineUnintercepted(this, this)
    }

    /**
     * The block runs when this lazily created coroutine is started.
     */
    override fun onStart() {
        coroutine.runAsCoroutine(this)
    }
}
