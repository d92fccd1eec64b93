/*
 * Each step looks up the current element's Links in the map and follows next until the EndOfChain
 * marker, so a step costs one map lookup.
 */
package util.persistent

import kotlinx.collections.immutable.PersistentMap
import sentinel.EndOfChain

/** Walks the next links from first, so elements come in insertion order. */
class PersistentOrderedSetIterator<E>(
    private var nextElement: Any?,
    private val map: PersistentMap<E, Links>
) : Iterator<E> {
    override fun hasNext(): Boolean = nextElement !== EndOfChain

    override fun next(): E {
        if (!hasNext()) throw NoSuchElementException()
        @Suppress("UNCHECKED_CAST")
        val element = nextElement as E
        // Every element reached must have an entry in the map, or the !! throws.
        nextElement = map[element]!!.next
        return element
    }
}
