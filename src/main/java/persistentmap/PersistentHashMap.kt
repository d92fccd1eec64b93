package persistentmap

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf

/**
 * A hash map that is never changed in place: put and remove return the resulting map.
 */
class PersistentHashMap<K, V> private constructor(private val map: PersistentMap<K, V>) {
    companion object {
        fun <K, V> emptyOf(): PersistentHashMap<K, V> = PersistentHashMap(persistentHashMapOf())
    }

    val size: Int get() = map.size

    fun containsKey(key: K): Boolean = map.containsKey(key)

    operator fun get(key: K): V? = map[key]

    fun put(key: K, value: V): PersistentHashMap<K, V> = PersistentHashMap(map.put(key, value))

    fun remove(key: K): PersistentHashMap<K, V> = PersistentHashMap(map.remove(key))
}
