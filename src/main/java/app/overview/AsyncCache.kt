/*
 * Memoizes suspending computations per key: get(key, compute) returns a fresh entry's Deferred or
 * starts compute in a supervised child scope and stores it, then awaits outside the lock, so later
 * callers for the same key join the same Deferred. Every map access and the hit, miss and eviction
 * counters are guarded by the map's monitor, and report reads them together.
 */
package app.overview

import com.altatix.cache.CacheReport
import com.altatix.cache.MemoryPolicy
import com.altatix.cache.spoken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * A memory cache of values worked out by suspending work in [scope]: callers that ask for a key
 * while it is worked out share that one computation. It keeps at most [policy]'s entries, the
 * least recently used let go first, each for the policy's time after it was made; a computation
 * that fails is not kept. [ticker] gives the time in nanoseconds (the system clock by default).
 */
class AsyncCache<K : Any, V>(scope: CoroutineScope, private val policy: MemoryPolicy, ticker: (() -> Long)? = null) {
    private val clock: () -> Long = ticker ?: System::nanoTime

    // A failed computation fails only itself, not the owner's scope.
    private val work = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    private class Entry<V>(val value: Deferred<V>, val at: Long)

    private var hits = 0L
    private var misses = 0L
    private var evictions = 0L

    /**
     * Access order (the third argument, true) moves a key to the end on every lookup, so the
     * eldest is the least recently used one; once a put takes the size past maxEntries, that key
     * is removed and counted. With maxEntries 2: put a, put b, read a, put c, and b is evicted.
     */
    private val entries = object : LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Entry<V>>): Boolean =
            (size > policy.maxEntries).also { if (it) evictions++ }
    }

    /** The entry of [key] while it is fresh; an old one is dropped. Called holding the lock. */
    private fun fresh(key: K): Entry<V>? {
        val entry = entries[key] ?: return null
        // Age counts from creation, not from last use: with a ten-minute ttl, an entry made at 0
        // is served at 9:59 and dropped at exactly 10 minutes.
        if (clock() - entry.at < policy.ttl.toNanos()) return entry
        entries.remove(key)
        return null
    }

    /** The value of [key], worked out by [compute] when it is not kept. */
    suspend fun get(key: K, compute: suspend () -> V): V {
        val value = synchronized(entries) {
            fresh(key)?.also { hits++ }?.value
                ?: work.async { compute() }.also {
                    misses++
                    entries[key] = Entry(it, clock())
                }
        }
        // The entry is removed only when the Deferred itself has completed, which covers a failed
        // computation; a caller cancelled while the computation still runs leaves the entry for
        // the others. The identity check stops a newer entry under the same key from being
        // removed.
        return try {
            value.await()
        } catch (e: Throwable) {
            // A caller that stops leaves the computation to the others; a computation that failed is dropped.
            if (value.isCompleted) synchronized(entries) { if (entries[key]?.value === value) entries.remove(key) }
            throw e
        }
    }

    /** The value of [key] when it is worked out and fresh, else null. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun get(key: K): V? =
        synchronized(entries) { fresh(key) }?.value?.takeIf { it.isCompleted && !it.isCancelled }?.getCompleted()

    fun invalidate(key: K) {
        synchronized(entries) { entries.remove(key) }
    }

    fun clear() {
        synchronized(entries) { entries.clear() }
    }

    fun report(name: String): CacheReport = synchronized(entries) {
        CacheReport(
            name, "memory", entries.size.toLong(), hits, misses, evictions,
            "up to ${policy.maxEntries} entries, each kept ${policy.ttl.spoken()}",
        )
    }
}
