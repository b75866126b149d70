/*
 * Exercises small helpers one at a time under Robolectric, each on its own fresh instance, so
 * nothing is shared between tests. The tests cover when context listeners fire, a set that stops
 * accepting changes once built, a coroutine that runs its block only once, how a conflated channel
 * treats its held value on close versus cancel, and the bounds on close-button margins.
 */
package unnamed

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.InAppElement.CloseButton.Position
import unnamed.InAppElement.CloseButton.Position.Margin
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class PiecesTest {
    @Test
    fun contextHolderTellsListenersAndLateListenersAtOnce() {
        val holder = ContextHolder()
        val seen = mutableListOf<String>()
        // A listener added before any context waits and is called by setContext. One added
        // afterwards is called at once with the held context, so the order is "early" then "late".
        holder.addListener { seen.add("early") }
        assertTrue(seen.isEmpty())
        val app: Context = RuntimeEnvironment.getApplication()
        holder.setContext(app)
        holder.addListener { assertSame(app, it); seen.add("late") }
        assertEquals(listOf("early", "late"), seen)
    }

    @Test
    fun backedSetIsReadOnlyOnceBuilt() {
        val set = BackedReadOnlySet<String>()
        assertTrue(set.add("a"))
        assertFalse(set.add("a"))
        assertTrue(set.add("b"))
        assertTrue(set.remove("a"))
        assertFalse(set.remove("a"))
        // build returns the same instance, not a copy. From then on add, addAll (even with an
        // empty list) and iterator removal all throw UnsupportedOperationException and leave the
        // contents unchanged.
        assertSame(set, set.build())
        assertEquals(setOf("b"), set)
        for (change in listOf<() -> Unit>({ set.add("c") }, { set.addAll(emptyList()) }, { set.iterator().apply { next() }.remove() })) {
            assertTrue(runCatching(change).exceptionOrNull() is UnsupportedOperationException)
        }
        assertEquals(setOf("b"), set)
    }

    @Test
    fun launchedCoroutineRunsItsBlockOnceWhenStarted() {
        var runs = 0
        // Building the coroutine does not run the block, and the second start runs nothing more.
        val coroutine = LaunchedCoroutine(EmptyCoroutineContext) { runs++ }
        assertEquals(0, runs)
        coroutine.start()
        coroutine.start()
        assertEquals(1, runs)
    }

    /** The channel's own send, receive and close, as its users reach them. */
    private class Conflated : ConflatedChannel<String>(null) {
        fun send(element: String) = offerInternal(element)
        fun poll() = pollInternal()
        fun close(cancel: Boolean) = closeInternal(cancel)
    }

    @Test
    fun conflatedChannelKeepsTheLastValueOnCloseAndDropsItOnCancel() {
        // Only the latest element is held, so after "a" and "b" the poll gets "b". A normal close
        // still delivers that value once before Closed, whereas a cancel drops it, so the first
        // poll already sees Closed.
        val closed = Conflated().apply { send("a"); send("b"); close(false) }
        assertEquals("b", closed.poll())
        assertTrue(closed.poll() is Closed<*>)
        val cancelled = Conflated().apply { send("a"); close(true) }
        assertTrue(cancelled.poll() is Closed<*>)
    }

    @Test
    fun closeButtonMarginsMustHaveKindAndLieWithinZeroToOne() {
        val validator = CloseButtonValidator()
        val kind = Margin.Kind.PROPORTION
        // Every margin value must lie in 0..1 with both ends allowed, so 1.01 and -0.1 fail. A
        // null kind or a null margin also fails.
        assertTrue(validator.isValid(Position(Margin(kind, 0.0, 0.5, 1.0, 0.02))))
        assertFalse(validator.isValid(Position(Margin(kind, 0.0, 0.5, 1.01, 0.02))))
        assertFalse(validator.isValid(Position(Margin(kind, -0.1, 0.5, 0.5, 0.5))))
        assertFalse(validator.isValid(Position(Margin(null, 0.1, 0.1, 0.1, 0.1))))
        assertFalse(validator.isValid(Position(null)))
    }
}
