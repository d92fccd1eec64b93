/*
 * A plain entry type whose single shared Default instance stands for every cache miss.
 */
package app.remote

/** An entry of RemoteCache. */
class CacheEntry {
    companion object {
        /** The one entry that RemoteCache.find returns for every miss. */
        val Default = CacheEntry()
    }
}
