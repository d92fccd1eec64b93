/*
 * An immutable link record for an order kept in a map. The with methods return changed copies, and
 * EndOfChain is compared by identity.
 */
package util.persistent

import sentinel.EndOfChain

/** The elements before and after one element of a PersistentOrderedSet; EndOfChain where none. */
class Links(val previous: Any?, val next: Any?) {
    /**
     * No neighbours at all: the links of a set's only element.
     */
    constructor() : this(EndOfChain, EndOfChain)

    constructor(previous: Any?) : this(previous, EndOfChain)

    val hasPrevious: Boolean get() = previous !== EndOfChain

    val hasNext: Boolean get() = next !== EndOfChain

    fun withNext(newNext: Any?) = Links(previous, newNext)

    fun withPrevious(newPrevious: Any?) = Links(newPrevious, next)
}
