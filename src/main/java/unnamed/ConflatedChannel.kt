/*
 * Implements a one-slot conflated channel: a send either hands the element straight to a waiting
 * receiver or overwrites the single buffered value, and a poll takes and empties that slot. The
 * slot and the receiver queue are changed under one lock, while a found receiver is resumed after
 * the lock is left. A displaced value goes to onUndeliveredElement, and an exception from that
 * callback is thrown after the state change.
 */
package unnamed

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Channel that keeps only the most recently sent element.
 */
internal open class ConflatedChannel<E>(onUndeliveredElement: ((E) -> Unit)?) : ChannelBase<E>(onUndeliveredElement) {
    private val lock = ReentrantLock()
    /**
     * EMPTY marks the empty slot, so null can be stored as a real element.
     */
    private var value: Any? = EMPTY

    /**
     * Overwrites the slot and passes any old element to the undelivered callback, returning that
     * callback's exception so the caller chooses when to throw it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun replaceValue(element: Any?): UndeliveredElementException? {
        val previous = value
        var undeliveredElementException: UndeliveredElementException? = null
        if (previous !== EMPTY) {
            undeliveredElementException = onUndeliveredElement?.callUndeliveredElementCatchingException(previous as E)
        }
        value = element
        return undeliveredElementException
    }

    override fun enqueueReceive(receive: Receive<in E>): Boolean = lock.withLock {
        super.enqueueReceive(receive)
    }

    final override val isBufferEmpty: Boolean
        get() = lock.withLock { value === EMPTY }
    final override val isBufferAlwaysEmpty: Boolean get() = false
    final override val isBufferFull: Boolean get() = false

    override fun closeInternal(cancel: Boolean) {
        // A cancel drops the buffered value under the lock before closing; a plain close keeps
        // it for the receiver, which sees the channel closed after taking it.
        val undeliveredElementException = if (!cancel) null else lock.withLock {
            replaceValue(EMPTY)
        }
        super.closeInternal(cancel)
        undeliveredElementException?.let { throw it }
    }

    final override val isBufferAlwaysFull: Boolean get() = false

    override fun pollInternal(): Any? {
        var result: Any? = null
        lock.withLock {
            result = value
            // An empty slot yields the close token if closed for send, else POLL_FAILED.
            if (result === EMPTY) return@pollInternal closedForSend() ?: POLL_FAILED
            value = EMPTY
        }
        return result
    }

    override fun bufferDebugString(): String = lock.withLock { "(value=$value)" }

    override fun offerInternal(element: E): Any {
        var receive: ReceiveOrClosed<E>? = null
        lock.withLock {
            closedForSend()?.let { return it }
            if (value === EMPTY) {
                while (true) {
                    receive = takeFirstReceiveOrPeekClosed() ?: break // break when no receivers
                    if (receive is Closed<*>) return receive!!
                    // leave the lock when a receiver was found
                    if (receive!!.tryResumeReceive(element, null) != null) return@withLock
                }
            }
            replaceValue(element)?.let { throw it }
            return OFFER_SUCCESS
        }
        // Completion runs outside the lock, so the receiver's continuation never executes while
        // the lock is held.
        receive!!.completeResumeReceive(element)
        return receive!!.offerResult
    }
}
