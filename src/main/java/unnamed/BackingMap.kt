package unnamed

/**
 * Keys (with their values) in insertion order, mutable until [build] makes them read-only.
 */
class BackingMap<K, V> {
    /**
     * LinkedHashMap keeps insertion order, which the returned positions rely on. Values start as
     * null.
     */
    private val map = LinkedHashMap<K, V?>()
    private var isReadOnly = false

    val size: Int
        get() = map.size

    fun isEmpty(): Boolean = map.isEmpty()

    fun containsKey(key: K): Boolean = map.containsKey(key)

    fun build() {
        isReadOnly = true
    }

    fun checkIsMutable() {
        if (isReadOnly) throw UnsupportedOperationException()
    }

    fun clear() {
        checkIsMutable()
        map.clear()
    }

    /** The position of the added key, or -1 if it was already there. */
    fun addKey(key: K): Int {
        checkIsMutable()
        if (map.containsKey(key)) return -1
        map[key] = null
        // The new key is last, so its position is size minus one.
        return map.size - 1
    }

    /** The position the key had, or -1 if it was not there. */
    fun removeKey(key: K): Int {
        checkIsMutable()
        // indexOf walks the keys, so removal takes time linear in size.
        val index = map.keys.indexOf(key)
        if (index >= 0) map.remove(key)
        return index
    }

    fun keysIterator(): MutableIterator<K> = object : MutableIterator<K> {
        private val keys = map.keys.iterator()
        override fun hasNext(): Boolean = keys.hasNext()
        override fun next(): K = keys.next()
        override fun remove() {
            // Removal through the iterator is refused once the map is read-only too.
            checkIsMutable()
            keys.remove()
        }
    }
}
