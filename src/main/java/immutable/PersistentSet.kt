/*
 * Builds on Kotlin's read-only Set, so any implementation also provides size, contains and
 * iteration.
 */
package immutable

/**
 * A set that is never changed in place: add and remove return the resulting set and leave this
 * one as it was.
 */
interface PersistentSet<E> : Set<E> {
    fun add(element: E): PersistentSet<E>

    fun remove(element: E): PersistentSet<E>
}
