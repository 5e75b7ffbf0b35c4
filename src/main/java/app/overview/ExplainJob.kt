/*
 * Runs one explanation request for a single file of a code map and reports its progress through a
 * work entry from the file index. Partial answers stream into the service's shared explanation map
 * while the explainer runs. The final answer is then saved and its entries synced on the IO
 * dispatcher. The work entry is marked finished, cancelled or failed by outcome, and every exit
 * clears this run's shared state and bumps the revision counter so observers refresh.
 */
package app.overview

import com.altatix.client.Json
import com.altatix.codemap.CodeMap
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Explains one file of a code map, saves the answer and reports the work while it runs.
 */
internal class ExplainJob(
    private val service: OverviewService,
    private val codeMap: CodeMap,
    private val path: String,
    private val key: String,
    private val config: LlmClient,
    private val state: OverviewService.Snapshot,
    private val tracker: OverviewService.PartState,
    private val sourceLabel: String,
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            val started = service.fileIndex.begin(
                Work(
                    "codemap-overview",
                    "Reading ${codeMap.displayName("")}: $path",
                    codeMap.root,
                    Link.none(),
                ),
            )
            try {
                val explainer = OverviewExplainer(config, state.plan::readFile)
                val explained = explainer.explain(path, codeMap.displayName(""), state.built, state.layout.require(OverviewKeys.sourcesKey), state.plan.files.toSet(), state.brand.website, tracker.layout) { partial ->
                    service.explanations[key] = partial
                    // Publish partial answers at most once every 500 ms.
                    val now = System.currentTimeMillis()
                    val last = service.lastNotifyMillis.get()
                    // The compare-and-set lets only one of several concurrent callbacks take each
                    // window; with last at 1000, a callback at 1600 bumps the revision, while one
                    // at 1300 does nothing.
                    if (now - last >= 500L && service.lastNotifyMillis.compareAndSet(last, now)) {
                        service.revisionState.update { it + 1 }
                    }
                }
                // A null result still yields a saved document that carries only a note.
                val explanation = explained ?: OverviewExplainer.Explanation(note = "The reader's answer could not be read. Read again to try once more.")
                withContext(Dispatchers.IO) {
                    service.codeMapStore.saveDocument(
                        codeMap.root,
                        service.prefixedKey(path),
                        sourceLabel,
                        Json.write(explanation),
                        config.settings().model,
                    )
                    // Entry sync failures are swallowed so the saved document stands, and a null
                    // environment skips syncing entirely.
                    runCatching {
                        ExplanationEntries.syncEntries(
                            service.environment ?: return@withContext,
                            codeMap.root,
                            path,
                            ExplanationEntries.buildEntries(
                                codeMap,
                                path,
                                explanation,
                                config.settings().model,
                                LocalDate.now().toString(),
                            ),
                        )
                    }
                }
                started.finish("")
            } catch (e: CancellationException) {
                // Cancellation and interruption count as cancelled work, not failures, and are
                // rethrown so they keep propagating.
                started.cancel()
                throw e
            } catch (e: InterruptedException) {
                started.cancel()
                throw e
            } catch (t: Throwable) {
                started.fail(ErrorFormatter.format(t))
                throw t
            }
        } finally {
            val current = scope.coroutineContext[Job]
            // The run is removed only if its job is this coroutine's job, so a newer run stored
            // under the same key survives.
            service.runs.computeIfPresent(key) { _, run ->
                if (run.job === current) null else run
            }
            // The partial answer is dropped, and the revision bump makes readers see that removal.
            service.explanations.remove(key)
            service.revisionState.update { it + 1 }
        }
    }
}
