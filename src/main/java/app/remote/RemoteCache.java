package app.remote;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteCache {
    public final Map<String, CacheEntry> entries = new LinkedHashMap<>();

    /**
     * Example: keyOf(3, 7, "x") gives "3-7-x". find and evict must build keys the same way.
     */
    public final String keyOf(int lo, int hi, String x) {
        return lo + "-" + hi + "-" + x;
    }

    // Falls back to the default entry when nothing is stored under the key.
    public final CacheEntry find(int lo, int hi, String x) {
        CacheEntry found = this.entries.get(keyOf(lo, hi, x));
        // A miss returns the shared default entry, never null.
        return found == null ? CacheEntry.Companion.getDefault() : found;
    }

    /**
     * Removing a key that is absent leaves the map unchanged.
     */
    public final void evict(int lo, int hi, String x) {
        this.entries.remove(keyOf(lo, hi, x));
    }
}
