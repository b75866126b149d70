/*
 * Presents the keys of a BackingMap as a mutable set by forwarding size, lookup, add, remove,
 * clear and iteration to that map, so the set keeps no state of its own.
 */
package unnamed

import java.io.Serializable

/**
 * Set view over the keys of a [BackingMap].
 */
public class BackedReadOnlySet<E>(private val backing: BackingMap<E, *>) :
    AbstractMutableSet<E>(), Serializable {

        public constructor() : this(BackingMap<E, Nothing>())

        /**
         * Lets the backing map finish building, then returns this same object typed as a read-only
         * Set.
         */
        public fun build(): Set<E> {
            backing.build()
            return this
        }

        public override val size: Int
            get() = backing.size
        public override fun contains(element: E): Boolean = backing.containsKey(element)
        public override fun isEmpty(): Boolean = backing.isEmpty()
        public override fun clear() = backing.clear()
        /**
         * A non-negative result from addKey counts as success; a negative one makes add return
         * false.
         */
        public override fun add(element: E): Boolean = backing.addKey(element) >= 0
        public override fun remove(element: E): Boolean = backing.removeKey(element) >= 0

        public override fun iterator(): MutableIterator<E> = backing.keysIterator()

        /**
         * Mutability is checked once before the inherited bulk loop, which then works element by
         * element through this class's overrides.
         */
        public override fun addAll(elements: Collection<E>): Boolean {
            backing.checkIsMutable()
            return super.addAll(elements)
        }

        public override fun removeAll(elements: Collection<E>): Boolean {
            backing.checkIsMutable()
            return super.removeAll(elements)
        }

        public override fun retainAll(elements: Collection<E>): Boolean {
            backing.checkIsMutable()
            return super.retainAll(elements)
        }
}
