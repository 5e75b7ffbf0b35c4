package app.overview

import com.altatix.codemap.overview.parse.NativeScreens
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Caches parsed screens per file path, keyed by a hash of the file's source.
 * The whole cache is cleared once it reaches [maxSize] entries and a new path arrives.
 */
class ScreenCache(
    private val screenLoader: (String, String) -> NativeScreens.FileScreens = NativeScreens::fileScreens,
    private val maxSize: Int = 20_000,
) {
    private val entries = ConcurrentHashMap<String, CacheEntry>()
    private val hits = AtomicLong()
    private val misses = AtomicLong()

    fun getSize(): Int = entries.size

    fun getHitCount(): Long = hits.get()

    fun getMissCount(): Long = misses.get()

    fun clear() {
        entries.clear()
    }

    fun loadScreens(filePath: String, source: String): NativeScreens.FileScreens {
        val sourceHash = TextHasher.hashKey(source)
        val cached = entries[filePath]
        // A hit needs both the same path and the same source hash. Changed source reloads and
        // replaces the entry.
        if (cached != null && cached.hash == sourceHash) {
            hits.incrementAndGet()
            return cached.screens
        }

        misses.incrementAndGet()
        val screens = screenLoader(filePath, source)
        // Only a path not yet cached can trigger the full clear. Replacing an existing path never
        // grows the map.
        if (entries.size >= maxSize && !entries.containsKey(filePath)) {
            entries.clear()
        }
        entries[filePath] = CacheEntry(sourceHash, screens)
        return screens
    }

    private class CacheEntry(
        val hash: String,
        val screens: NativeScreens.FileScreens,
    )
}
