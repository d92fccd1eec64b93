/*
 * An immutable set that keeps insertion order by chaining its elements: a persistent hash map
 * gives each element Links to its previous and next element. first and last are the two ends of
 * the chain, or EndOfChain when the set is empty. add and remove never change the receiver. They
 * return a new set built from updated maps, or this when nothing changes. Iteration starts at
 * first and follows the links stored in the map.
 */
package util.persistent

import immutable.PersistentSet
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf
import sentinel.EndOfChain

class PersistentOrderedSet<E>(
    /** First element in insertion order; the end-of-chain marker for an empty set. */
    val first: Any?,
    /** Last element in insertion order; the end-of-chain marker for an empty set. */
    val last: Any?,
    /**
     * Map of every element to the links to its previous and next element
     */
    val map: PersistentMap<E, Links>
) : AbstractSet<E>(), PersistentSet<E> {
    companion object {
        /**
         * A single shared empty instance; empty() casts it to any element type, which is possible
         * because it holds no elements.
         */
        private val EMPTY = PersistentOrderedSet<Any?>(EndOfChain, EndOfChain, persistentHashMapOf())

        @Suppress("UNCHECKED_CAST")
        fun <U> empty(): PersistentSet<U> = EMPTY as PersistentSet<U>
    }

    override fun contains(element: E): Boolean {
        return map.containsKey(element)
    }

    override fun iterator(): Iterator<E> = PersistentOrderedSetIterator(first, map)

    override val size get() = map.size

    override fun add(element: E): PersistentSet<E> {
        // Re-adding an existing element returns this, so the element keeps its original position.
        return if (map.containsKey(element)) this
        else if (isEmpty()) {
            PersistentOrderedSet(
                element, element,
                map.put(element, Links())
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            val lastElement = last as E
            // Link the new element after the current last one
            val lastLinks = map[lastElement]!!.withNext(
                element
            )
            // Example: adding c to [a, b] sets b's next to c, stores c with previous b, makes c
            // the last element and keeps a as first.
            PersistentOrderedSet(
                    first, element,
                    map
                    .put(
                        lastElement,
                        lastLinks
                    )
                    .put(
                        element,
                        Links(
                            lastElement
                        )
                    )
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun remove(element: E): PersistentSet<E> {
        // Removing an absent element returns this unchanged.
        val oldItem = this.map[element] ?: return this
        var map = this.map.remove(element)
        // The removed element's neighbours are linked to each other, so the chain skips over it.
        if (oldItem.hasPrevious) {
            map = map.run {
                val previousItem = this[oldItem.previous as E]!!.withNext(
                    oldItem.next
                )
                put(oldItem.previous as E, previousItem)
            }
        }
        if (oldItem.hasNext) {
            map = map.run {
                val nextItem = this[oldItem.next as E]!!.withPrevious(
                    oldItem.previous
                )
                put(oldItem.next as E, nextItem)
            }
        }
        // Example: removing a from [a, b, c] makes b first, because a had no previous element.
        // Removing b leaves first a and last c.
        val first = if (oldItem.hasPrevious) this.first
            else oldItem.next
        val last = if (oldItem.hasNext) this.last
            else oldItem.previous
        return PersistentOrderedSet(first, last, map)
    }
}
