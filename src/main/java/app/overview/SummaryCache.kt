package app.overview

import com.altatix.codemap.CodeMap
import com.altatix.codemap.CodeMapStore
import com.altatix.codemap.MapFile
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.inspect.FolderInspector
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps the current page's on-demand summary fresh. Opening the page triggers a refresh: if a
 * summary for that path is already stored and still matches the file's hash (files) or the
 * folder's fingerprint (folders), nothing is re-run; otherwise a fresh one is computed as a
 * notification task and stored. A single mutex ensures only one call at a time.
 *
 * Stale work is abandoned rather than queued: each page's entry registers as the "current" key,
 * and a pending refresh aborts as soon as a different page takes over (see [refreshSummary]).
 */
internal class SummaryCache(
    private val service: Workspace,
    private val store: CodeMapStore,
    private val tracker: Notifier,
) {
    private val lock = Mutex()
    private val currentKey = AtomicReference<String?>(null)
    private val pendingJob = AtomicReference<Pair<String, Job>?>(null)

    /** Compute/refresh the stored summary for this path; returns whether a summary is available. */
    suspend fun refreshSummary(
        llm: LlmClient,
        map: CodeMap,
        path: String,
        isDir: Boolean,
        file: MapFile?,
    ): Boolean {
        val key = keyOf(path, isDir)
        // The latest opener becomes current; a call still waiting for the mutex gives up once
        // another page has been opened.
        currentKey.set(key)
        return lock.withLock {
            // Checked again after taking the lock, because a later page may have become current
            // while this call was waiting.
            if (currentKey.get() != key) {
                throw ApiException(409, "Another page was opened since.")
            }
            val hash = if (file != null) file.hash ?: "" else FolderInspector.fingerprintFolder(map, path)
            val cached = withContext(Dispatchers.IO) { store.findSummary(map.root, path, isDir) }
            // A matching hash means the stored summary is still valid, so nothing is re-run.
            if (cached != null && cached.hash == hash) return@withLock true // already computed

            val name = path.substringAfterLast('/').ifEmpty { map.displayName("") }
            // Run the work in its own cancellable child so `cancel` can stop it.
            val summary =
                try {
                    coroutineScope {
                        val work = async {
                            val handle = tracker.begin(
                                Work("codemap-summary", "Summary of $name", map.root, Link.none())
                            )
                            try {
                                val summarizer = SummaryWriter(llm, service)
                                val result =
                                    if (file != null) {
                                        summarizer.summarizeFile(map, file)
                                    } else {
                                        val files =
                                            withContext(Dispatchers.IO) {
                                                // On a path present in both maps, the stored summary
                                                // text wins because the right operand of `+`
                                                // overrides.
                                                store.insightsByPath(map.root).mapValues { it.value.summary } +
                                                    store.summaryTextsByPath(map.root)
                                            }
                                        summarizer.summarizeFolder(map, path, hash, files)
                                    }
                                // An unreadable result still completes the task, but with a
                                // message, and returns null so nothing is saved.
                                handle.finish(if (result == null) "The answer could not be read." else "")
                                result
                            } catch (e: CancellationException) {
                                handle.cancel()
                                throw e
                            } catch (e: InterruptedException) {
                                handle.cancel()
                                throw e
                            } catch (e: Throwable) {
                                handle.fail(ErrorFormatter.format(e))
                                throw e
                            }
                        }
                        pendingJob.set(key to work)
                        try {
                            work.await()
                        } finally {
                            // Clears the slot only while it still holds this key's entry, so a job
                            // registered by a call for another page is left in place.
                            pendingJob.compareAndSet(pendingJob.get()?.takeIf { it.first == key }, null)
                        }
                    }
                } catch (_: CancellationException) {
                    // If the caller's own coroutine was cancelled, this rethrows that
                    // cancellation; otherwise only the child job was stopped (by `cancel`), and
                    // that becomes a 409.
                    coroutineContext.ensureActive()
                    throw ApiException(409, "Stopped.")
                }
            if (summary == null) return@withLock false
            withContext(Dispatchers.IO) { store.saveSummary(map.root, summary) }
            true
        }
    }

    /**
     * Stops a pending or running refresh for this path: clears it as the current key, so a refresh
     * still waiting for the mutex gives up, and cancels its in-flight job.
     */
    fun cancel(path: String, isDir: Boolean) {
        val key = keyOf(path, isDir)
        val current = currentKey.get()
        // compareAndSet leaves the key alone if a newer page replaced it between the read and the
        // write.
        if (current == key) currentKey.compareAndSet(current, null)
        pendingJob.get()?.let { (pendingKey, job) -> if (pendingKey == key) job.cancel() }
    }

    /**
     * The prefix keeps a file and a folder at the same path apart, e.g. "file:src" and "dir:src".
     */
    private fun keyOf(path: String, isDir: Boolean) = (if (isDir) "dir" else "file") + ":" + path
}
