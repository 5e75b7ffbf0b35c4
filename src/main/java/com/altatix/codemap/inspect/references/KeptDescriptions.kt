package com.altatix.codemap.inspect.references

import com.altatix.cache.MemoryPolicy
import app.overview.AsyncCache
import app.overview.CacheRegistry
import app.overview.DescriptionResolver
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Caches library descriptions per project root, library and version.
 */
class KeptDescriptions(
    scope: CoroutineScope,
    private val home: Path = Path.of(System.getProperty("user.home")),
    ticker: (() -> Long)? = null,
    private val reads: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Timestamps and the staleness check both read this clock, so only differences between
     * readings matter.
     */
    private val clock: () -> Long = ticker ?: { System.nanoTime() }

    private val cache = AsyncCache<Key, CacheEntry>(
        scope,
        MemoryPolicy(4000L, ENTRY_TTL),
        ticker,
    )

    /** Returns the description of [dependency] under [path], resolving it at most once per key. */
    suspend fun describe(path: Path?, dependency: Dependency): String? {
        // Non-npm dependencies get a null declaredIn, so one library and version share an entry
        // across manifests.
        val key = Key(
            root = path?.toString().orEmpty(),
            library = dependency.key,
            version = dependency.version,
            // Only npm entries are keyed by the manifest that declared them.
            declaredIn = dependency.file.takeIf { dependency.ecosystem == "npm" },
        )
        // Evict an entry the registry did not resolve once it is older than STALE_AFTER,
        // so it is computed again.
        cache.get(key)?.let { resident ->
            if (!resident.resolved && clock() - resident.timestamp >= STALE_AFTER.toNanos()) {
                cache.invalidate(key)
            }
        }
        return cache.get(key) {
            // Resolution blocks, so it runs interruptibly on the read dispatcher.
            runInterruptible(reads) { buildEntry(path, dependency) }
        }.description
    }

    /** Resolves one description, recording whether the registry supplied it. */
    private fun buildEntry(path: Path?, dependency: Dependency): CacheEntry {
        val resolver = DescriptionResolver(home, path)
        val registry = resolver.fromEcosystemRegistry(dependency)
        // With no registry result, the prefix-based description is stored as unresolved, so it is
        // rebuilt after STALE_AFTER.
        return CacheEntry(
            description = registry ?: resolver.fromKnownPrefix(dependency),
            resolved = registry != null,
            timestamp = clock(),
        )
    }

    /** Registers the description cache with [registry]. */
    fun registerPanel(registry: CacheRegistry) {
        registry.register("Inspector \u00b7 library descriptions", { cache.report("Inspector \u00b7 library descriptions") }, cache::clear)
    }

    /**
     * A description, whether the registry supplied it, and the clock reading when it was built.
     */
    private class CacheEntry(
        val description: String?,
        val resolved: Boolean,
        val timestamp: Long,
    )

    /**
     * A data class, so keys with equal fields share one cache entry.
     */
    private data class Key(
        val root: String,
        val library: String,
        val version: String?,
        val declaredIn: String?,
    )

    companion object {
        /**
         * Resolved entries are built at most once an hour; unresolved ones are rebuilt on the
         * first call five minutes after being built.
         */
        private val ENTRY_TTL: Duration = Duration.ofHours(1)
        private val STALE_AFTER: Duration = Duration.ofMinutes(5)
    }
}
