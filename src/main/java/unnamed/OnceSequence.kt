package unnamed

import java.util.concurrent.atomic.AtomicReference

/**
 * Sequence that returns values from the underlying [sequence] and throws an exception if the sequence is iterated more than once.
 */
internal class OnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequence = AtomicReference<Sequence<T>?>(sequence)
    override fun iterator(): Iterator<T> {
        // getAndSet lets exactly one caller get the sequence, even concurrently. Every later call
        // sees null and throws.
        val sequence = sequence.getAndSet(null)
        return sequence?.iterator() ?: throw IllegalStateException("This sequence can be consumed only once.")
    }
}
