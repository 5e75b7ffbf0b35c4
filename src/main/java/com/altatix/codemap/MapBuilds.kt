package com.altatix.codemap

import app.overview.ApiException
import app.overview.Workspace
import com.altatix.client.Json
import com.altatix.client.response.FlowEntry
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.conflate

/**
 * Resolves the current [CodeMap], building it off the calling thread and
 * reusing the build while nothing it depends on changed.
 *
 * The cache holds exactly one entry, keyed by [Key]: the workspace root, the
 * indexer's snapshot and the stored layers document's `updatedAt`.
 *
 * ## Single flight
 *
 * Callers asking for the same key while a build is running join that build
 * rather than starting their own.
 */
class MapBuilds(
    private val scope: CoroutineScope,
    private val workspace: Workspace,
    private val store: CodeMapStore,
    private val entries: suspend () -> List<FlowEntry>,
) {
    private val cached = AtomicReference<Cached?>(null)
    private val inFlight = AtomicReference<InFlight?>(null)

    /** The warm-up subscription started by [startCollecting]. */
    private val warmUp = AtomicReference<Job?>(null)

    private val builtMaps = AtomicLong()
    private val cacheHits = AtomicLong()
    private val failedBuilds = AtomicLong()

    /** How many maps were actually built. */
    val buildCount: Long
        get() = builtMaps.get()

    /** How many requests were answered with an already cached map. */
    val hitCount: Long
        get() = cacheHits.get()

    /** How many builds failed other than by cancellation. */
    val failureCount: Long
        get() = failedBuilds.get()

    /** `1` while a map is cached, `0` otherwise. */
    val cachedMapCount: Long
        get() = if (cached.get() == null) 0L else 1L

    /**
     * Returns the current map, rebuilding it off the calling thread when its
     * inputs changed, and reusing the cached one otherwise.
     */
    suspend fun getMap(): CodeMap {
        val key = resolveKey()
        cached.get()?.takeIf { it.key == key }?.let { hit ->
            cacheHits.incrementAndGet()
            return hit.map
        }
        return startBuild(key).await()
    }

    /**
     * Returns the current map plus whether that result was returned stale.
     *
     * - cache matches the key → that map, `mapStale = false`;
     * - cache exists for the same root but an older key → a rebuild is
     *   started and the cached map is returned at once, `mapStale = true`
     *   (unless the rebuild already landed);
     * - otherwise → waits for the build.
     */
    suspend fun getMapWithStatus(): LookupResult {
        val key = resolveKey()
        val hit = cached.get()
        if (hit != null && hit.key == key) {
            cacheHits.incrementAndGet()
            return LookupResult(hit.map, mapStale = false)
        }
        val pending = startBuild(key)
        // The cached map belongs to the same workspace root, so it can be served
        // while the rebuild runs. Without one, the only answer is to wait.
        if (hit != null && hit.key.root == key.root) {
            // A stale answer also counts as a hit.
            cacheHits.incrementAndGet()
            // Re-read: the build we started may have landed by now.
            val fresh = cached.get()
            return if (fresh != null && fresh.key == key) {
                LookupResult(fresh.map, mapStale = false)
            } else {
                LookupResult(hit.map, mapStale = true)
            }
        }
        return LookupResult(pending.await(), mapStale = false)
    }

    /**
     * Starts rebuilding the map whenever the index reports ready, so a later
     * request finds it cached. Only the first call starts a subscription.
     *
     * The key still decides whether a build is needed: a ready event whose
     * snapshot is unchanged probes the same key the cache already holds and
     * [startBuild] coalesces this with any request already waiting.
     */
    fun startCollecting() {
        // Lazy, so a job that loses the compare-and-set below is cancelled without ever
        // collecting.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // While a build runs, intermediate statuses are dropped and only the latest is handled
            // next.
            workspace.indexStatus().conflate().collect { response ->
                if (response.state != "ready" || response.snapshot == null || response.root.isEmpty()) return@collect
                try {
                    startBuild(resolveKey()).await()
                } catch (e: Throwable) {
                    // Rethrow only when this subscription itself is cancelled. A build cancelled
                    // for other reasons is ignored and collection continues.
                    if (e is CancellationException) currentCoroutineContext().ensureActive()
                    // Warm-up only; a real failure surfaces on the next getMap().
                }
            }
        }
        if (warmUp.compareAndSet(null, job)) {
            job.start()
        } else {
            job.cancel()
        }
    }

    /** Drops the cache and forgets any running build. */
    fun reset() {
        cached.set(null)
        // A running build is not cancelled. It finishes for its awaiters but is no longer current,
        // so it is not cached.
        inFlight.set(null)
    }

    private suspend fun resolveKey(): Key {
        val root = workspace.root()?.toString()
            ?: throw ApiException(404, "No folder open")
        val snapshot = workspace.workspaceInfo().snapshot
        // The store lookup blocks, so it runs on IO where cancellation can interrupt it.
        val layers = runInterruptible(Dispatchers.IO) { store.findDocument(root, LAYERS) }
            ?.let { it.updatedAt.toString() }
        return Key(root, snapshot, layers)
    }

    private fun startBuild(key: Key): Deferred<CodeMap> {
        while (true) {
            val pending = inFlight.get()
            if (pending != null && pending.key == key) return pending.deferred
            // The build body needs its own slot to test against at 164 and 175. It runs only after
            // start() at 180, by which time this is assigned.
            lateinit var ours: InFlight
            val started = scope.async(start = CoroutineStart.LAZY) {
                val built = try {
                    // The current cached map, whatever its key, is handed to the build as the
                    // previous one.
                    computeMap(key, cached.get()?.map)
                } catch (e: Throwable) {
                    // Clear the slot only if it is still ours, so a newer build's entry survives.
                    inFlight.compareAndSet(ours, null)
                    // Cancellation is how a superseded build ends, so it is not
                    // counted as a failure. The slot is cleared either way and the
                    // exception propagates, so awaiters return and the next caller
                    // retries.
                    if (e !is CancellationException) failedBuilds.incrementAndGet()
                    throw e
                }
                builtMaps.incrementAndGet()
                // A newer key has taken over — keep serving the result
                // this caller asked for, but do not cache it as current.
                if (inFlight.get() === ours) cached.set(Cached(key, built))
                built
            }
            ours = InFlight(key, started)
            if (inFlight.compareAndSet(pending, ours)) {
                started.start()
                return started
            }
            // Lost the race to another caller. This lazy deferred never started, so cancelling it
            // runs no build, and the loop retries, possibly joining the winner.
            started.cancel()
        }
    }

    private suspend fun computeMap(
        key: Key,
        previous: CodeMap?,
    ): CodeMap = coroutineScope {
        // The inputs are fetched concurrently and joined below.
        val layers = async(Dispatchers.IO) {
            store.findDocument(key.root, LAYERS)?.let { stored ->
                runCatching {
                    // An unreadable layers document is treated like a missing one: empty layers.
                    Json.mapper.readValue(stored.body, Array<NamedLayer>::class.java).toList()
                }.getOrNull()
            } ?: emptyList()
        }
        val doors = async {
            try {
                entries()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        }
        val indexedFiles = async { workspace.indexedFiles() }
        val structure = async { workspace.tree().files }
        val typeLinks = async { workspace.typeLinks() }
        // Fetched on this coroutine while the async inputs above proceed.
        val graph = workspace.graph()
        CodeMap.build(
            root = key.root,
            snapshot = key.snapshot,
            files = indexedFiles.await(),
            modules = PathRules.topLevelDirs(structure.await()),
            response = graph,
            entries = doors.await(),
            namedLayers = layers.await(),
            typeLinks = typeLinks.await(),
            codemap = previous,
        )
    }

    private class Cached(val key: Key, val map: CodeMap)
    private class InFlight(val key: Key, val deferred: Deferred<CodeMap>)

    /**
     * What a map is built from. Equality on this object is the whole cache
     * policy.
     *
     * [layers] is the stored layers document's `updatedAt`, or `null` when no
     * such document is stored.
     */
    data class Key(
        val root: String,
        val snapshot: String?,
        val layers: String?,
    )

    /** A map plus whether it was returned **stale**. */
    class LookupResult(
        val map: CodeMap,
        val mapStale: Boolean,
    )

    private companion object {
        private const val LAYERS = "layers"
    }
}
