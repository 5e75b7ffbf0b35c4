package app.overview

import com.altatix.codemap.CodeMap
import com.altatix.codemap.StoredInsight
import com.altatix.codemap.knowledge.ConceptWriter
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Builds the knowledge entries of a codemap. Only one build runs at a time;
 * a second request while one is running is refused with 409.
 */
class KnowledgeBuilder(
    private val modelClient: Workspace,
    private val store: KnowledgeStore,
    private val tracker: Notifier,
) {
    private val buildLock = Mutex()
    private val buildJob = AtomicReference<Job?>(null)
    private val messages = ConcurrentHashMap<String, String>()

    /** Whether a build is running right now. */
    fun isBuilding(): Boolean = buildLock.isLocked

    /** Why the last build of this codemap wrote nothing, when it wrote nothing. */
    fun messageFor(codemapId: String): String? = messages[codemapId]

    /**
     * Runs one knowledge build for [map] and returns how many entries were kept.
     */
    suspend fun buildKnowledge(
        llm: LlmClient,
        map: CodeMap,
        plan: List<ConceptWriter.Part>,
        descriptions: Map<String, StoredInsight>,
    ): Int {
        // tryLock fails at once instead of waiting, so a second caller gets 409 while a build
        // runs. This throw sits outside the try, so a lock this call never took is never unlocked.
        if (!buildLock.tryLock()) {
            throw ApiException(409, "The knowledge is already being built.")
        }
        messages.remove(map.root)
        try {
            return try {
                coroutineScope {
                    // The build runs as its own child job so cancelBuild can stop it. await then
                    // throws CancellationException, which becomes the 409 "Stopped." below.
                    val build = async {
                        val work = Work(
                            app = "codemap-knowledge",
                            title = "Knowledge of ${map.displayName("")}",
                            key = map.root,
                            link = Link.none(),
                        )
                        val handle = tracker.begin(work)
                        try {
                            runBuild(llm, map, plan, descriptions).also {
                                handle.finish("$it entries kept")
                            }
                        } catch (err: CancellationException) {
                            // Must come before the Throwable catch. Otherwise a stop or cancel
                            // would be reported as a failure.
                            handle.cancel()
                            throw err
                        } catch (err: InterruptedException) {
                            handle.cancel()
                            throw err
                        } catch (err: Throwable) {
                            handle.fail(ErrorFormatter.format(err))
                            throw err
                        }
                    }
                    buildJob.set(build)
                    try {
                        build.await()
                    } finally {
                        // compareAndSet clears the slot only if it still holds this build.
                        buildJob.compareAndSet(build, null)
                    }
                }
            } catch (err: CancellationException) {
                // If the caller itself was cancelled this rethrows; otherwise the
                // build was stopped through cancelBuild.
                currentCoroutineContext().ensureActive()
                throw ApiException(409, "Stopped.")
            }
        } finally {
            // Releases the lock on every exit, including "Stopped." and failures.
            buildLock.unlock()
        }
    }

    fun cancelBuild() {
        buildJob.get()?.cancel()
    }

    private suspend fun runBuild(
        llm: LlmClient,
        map: CodeMap,
        plan: List<ConceptWriter.Part>,
        descriptions: Map<String, StoredInsight>,
    ): Int {
        val storageKey = map.root
        val links = modelClient.typeLinks()
        val modelScans = withContext(Dispatchers.IO) { modelClient.graph().edges }
        val source: suspend (String) -> String = { path -> modelClient.readBytes(path).toString(Charsets.UTF_8) }
        val writer = ConceptWriter(llm, source, modelClient.root())
        val concepts = writer.findCandidates(map, links, modelClient::listSymbols)
        // Distinct link targets beyond the number of candidates found, never below zero.
        val linkedTypes = links.mapNotNull { it.toId }.distinct().size
        // For example, 12 distinct targets and 9 candidates give 3. With 15 candidates the result
        // is 0.
        val filesSkippedByDedup = (linkedTypes - concepts.size).coerceAtLeast(0)

        val calls = CallGraphIndex(map, links, modelScans)

        val drafts = writer.requestKnowledge(map, concepts, plan, descriptions, calls, filesSkippedByDedup)
        if (drafts.isEmpty()) {
            messages.put(
                storageKey,
                "Nothing the model wrote checked out against the code, so nothing was kept. Try again.",
            )
            // The store is left untouched. The message stays readable through messageFor.
            return 0
        }
        messages.remove(storageKey)

        return withContext(Dispatchers.IO) {
            val existingIndex = store.listEntries(storageKey)
            val stableExisting = existingIndex.filter { it.origin == "read" && !it.hidden }
            val stableById = stableExisting.associateBy { it.id }
            // Visible AI-written entries and read entries are left out here; the
            // rest of the index is kept as found.
            val withoutGenerated = existingIndex.filter {
                // && binds tighter than ||, so this drops visible AI-written entries and visible
                // read entries.
                !(AiProviderCheck.isAi(it.origin) && !it.hidden || stableById.containsKey(it.id))
            }
            val surviving = withoutGenerated.map { it.id }.toSet()
            // A draft that has a read entry of the same id is merged with it.
            val merged = drafts.filter { it.id !in surviving }.map { draft ->
                val prior = stableById[draft.id]
                if (prior != null) ExplanationEntries.mergeEntries(prior, draft) else draft
            }
            val kept = merged.map { it.id }.toSet()
            // Visible AI-written entries this build did not write again are deleted.
            existingIndex
                .filter { AiProviderCheck.isAi(it.origin) && !it.hidden && it.id !in kept }
                .forEach { store.deleteEntry(storageKey, it.id) }
            merged.forEach { store.writeEntry(storageKey, it) }
            store.ensureSchema(storageKey)
            // Each id lands in only one of the three groups, so no id is listed twice.
            store.writeIndex(storageKey, withoutGenerated + stableById.values.filter { it.id !in kept } + merged)
            // Per-kind counts of the written entries for the build log.
            val written = merged.groupingBy { it.kind }.eachCount()
            val breakdown = EntryKinds.kinds
                .mapNotNull { kind -> written[kind]?.takeIf { it > 0 }?.let { "$it ${kind}s" } }
                .joinToString(", ")
            store.appendLog(storageKey, "build", "$breakdown · ${llm.settings().model}")
            merged.size
        }
    }

}
