package unnamed

/** Buffer markers and offer/poll results of [ChannelBase]. */
internal val EMPTY: Any = Symbol("EMPTY")
internal val POLL_FAILED: Any = Symbol("POLL_FAILED")
internal val OFFER_SUCCESS: Any = Symbol("OFFER_SUCCESS")

/**
 * Equality is by identity, so a marker never equals an element, even one with the same text.
 */
internal class Symbol(private val name: String) {
    override fun toString(): String = "<$name>"
}

/**
 * Base of a channel: the waiting receivers in order, and the closed token once closed. Subclasses
 * keep the buffer.
 */
internal abstract class ChannelBase<E>(protected val onUndeliveredElement: ((E) -> Unit)?) {
    /**
     * Waiting receivers are served first in, first out.
     */
    private val receivers = ArrayDeque<ReceiveOrClosed<E>>()
    private var closed: Closed<E>? = null

    protected abstract val isBufferEmpty: Boolean
    protected abstract val isBufferAlwaysEmpty: Boolean
    protected abstract val isBufferFull: Boolean
    protected abstract val isBufferAlwaysFull: Boolean

    /** OFFER_SUCCESS, or the closed token, or the receiver's offer result. */
    protected abstract fun offerInternal(element: E): Any

    /** The element, or the closed token, or POLL_FAILED. */
    protected abstract fun pollInternal(): Any?

    protected open fun bufferDebugString(): String = ""

    /**
     * Null while open. Once set, it is never reset.
     */
    protected fun closedForSend(): Closed<*>? = closed

    /** The closed token if closed, else the first waiting receiver, taken off the queue. */
    protected fun takeFirstReceiveOrPeekClosed(): ReceiveOrClosed<E>? = closed ?: receivers.removeFirstOrNull()

    /** Queues a receiver; false once the channel is closed. */
    protected open fun enqueueReceive(receive: Receive<in E>): Boolean {
        // After closing, the closed token is returned ahead of any queued receiver, which would
        // never be served, so it is refused.
        if (closed != null) return false
        receivers.addLast(receive)
        return true
    }

    protected open fun closeInternal(cancel: Boolean) {
        // Closing twice keeps the first token, and cancel has no effect here.
        if (closed == null) closed = Closed()
    }
}

internal interface ReceiveOrClosed<in E> {
    val offerResult: Any

    /** Non-null when the receiver takes the element; [completeResumeReceive] then hands it over. */
    fun tryResumeReceive(value: E, otherOp: Any?): Any?

    fun completeResumeReceive(value: E)
}

internal abstract class Receive<in E> : ReceiveOrClosed<E> {
    /**
     * An ordinary receiver reports OFFER_SUCCESS when it takes an element.
     */
    override val offerResult: Any
        get() = OFFER_SUCCESS
}

/** The token of a closed channel: it takes no elements. */
internal class Closed<in E> : ReceiveOrClosed<E> {
    /**
     * The offer result is the token itself, so a sender learns the channel is closed.
     */
    override val offerResult: Any
        get() = this

    /**
     * Null, because a closed channel never takes the element.
     */
    override fun tryResumeReceive(value: E, otherOp: Any?): Any? = null

    override fun completeResumeReceive(value: E) {}
}

internal class UndeliveredElementException(message: String, cause: Throwable) : RuntimeException(message, cause)

/**
 * Any Throwable from the handler is returned wrapped instead of thrown, so the caller decides what
 * to do with it.
 */
internal fun <E> ((E) -> Unit).callUndeliveredElementCatchingException(element: E): UndeliveredElementException? =
    try {
        invoke(element)
        null
    } catch (e: Throwable) {
        UndeliveredElementException("Exception in undelivered element handler for $element", e)
    }
