package app.overview

import com.altatix.client.Json
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.codemap.CodeMap
import com.altatix.codemap.CodeMapStore
import com.altatix.codemap.DefaultCodeMapManager
import com.altatix.codemap.ExplainState
import com.altatix.codemap.MapFile
import com.altatix.codemap.NamedLayer
import com.altatix.codemap.StoredInsight
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

/**
 * Explains a codebase: read a summary of every file, name its layers, and write the tour, and report
 * that as one job. It runs the work, tracks its progress, and raises the OS notification, so the screen
 * only shows the result and sizes a new job up front (see [refreshStatus]).
 */
class CodebaseExplainer(
    private val workspace: Workspace,
    private val store: CodeMapStore,
    private val ai: LlmClient?,
    private val notifications: Notifier,
    /**
     * Estimates what the chosen models charge for the given token counts. `null` when there is no price
     * to give.
     */
    private val costEstimator: (String, Long, Long, List<String>) -> Double?,
    /** Loads the map fresh. */
    private val mapLoader: suspend () -> CodeMap,
) : AutoCloseable {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope for later runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableStatus = MutableStateFlow(ExplainStatusResponse(state = ExplainState.IDLE.id))

    /** What the explanation has done so far, published live while it runs. */
    val status: StateFlow<ExplainStatusResponse> = mutableStatus.asStateFlow()

    private val explainJob = AtomicReference<Job?>(null)

    /**
     * What is being explained: how many files are already explained, and an estimate of one run's tokens,
     * read from the stored explanations. The totals mirror what [explain] sends for each file.
     */
    suspend fun refreshStatus(): ExplainStatusResponse = withContext(Dispatchers.IO) {
        val current = mutableStatus.value
        val root = current.root
        // Keep a finished job's result while it is the folder on screen; once the folder changes, show the
        // status for the new folder rather than the last job.
        val held = if (root == null || root == workspace.root()?.toString()) current
            else ExplainStatusResponse(state = ExplainState.IDLE.id)
        // A running job's progress is returned untouched; refreshStatus never writes the status
        // itself.
        if (ExplainState.fromId(held.state) == ExplainState.RUNNING) {
            return@withContext held
        }
        // A map that fails to load is treated as no map: only AI availability is reported.
        val map = runCatching { mapLoader() }.getOrNull()
        if (map == null) {
            held.copy(available = ai?.settings()?.available ?: false)
        } else {
            estimateStatus(map, held)
        }
    }

    /**
     * Turn the current map into an explanation: read a card for each file, give its layers plain names, and
     * write a first tour, as a single job that can be stopped. Returns at once; what it does lands in
     * [status], and an OS notification tracks it.
     *
     * The map is loaded from disk, not passed in.
     */
    suspend fun explain(): ExplainStatusResponse {
        // Fails before the status changes, so an idle caption stays idle.
        val client = ai?.takeIf { it.settings().available }
            ?: throw AiException("AI_OFF", "Set up AI in Settings to explain this codebase.")
        val map = mapLoader()
        val root = map.root
        val job = withContext(Dispatchers.IO) {
            estimateStatus(map, ExplainStatusResponse(
                state = ExplainState.RUNNING.id,
                message = "Starting",
                taskId = UUID.randomUUID().toString()))
        }
        // A job that is already running wins; otherwise this one takes the caption.
        while (true) {
            val current = mutableStatus.value
            if (ExplainState.fromId(current.state) == ExplainState.RUNNING) {
                return current
            }
            // The swap succeeds only if no other call changed the status since it was read; the
            // random taskId keeps this job's value unequal to any earlier one, so a lost race
            // retries against the new value.
            if (mutableStatus.compareAndSet(current, job)) {
                break
            }
        }

        // Started lazily so the completion handler and explainJob are in place before any work
        // runs, which lets stop() cancel it from the first moment.
        val launched = scope.launch(start = CoroutineStart.LAZY) {
            val handle = notifications.begin(Work("codemap-explain", "Codebase explanation", root, Link.codeMap()))
            // runCatching also catches cancellation, so the notification is closed on every ending
            // and the error is rethrown to reach invokeOnCompletion.
            runCatching {
                runExplanation(client, map, root, job)
            }.onFailure { error ->
                withContext(NonCancellable) {
                    reportHandle(handle)
                }
                throw error
            }
            withContext(NonCancellable) {
                reportHandle(handle)
            }
        }
        launched.invokeOnCompletion { onExplainFinished(job, it) }
        explainJob.set(launched)
        launched.start()
        return job
    }

    /** Cancels the running explanation; what was already explained is kept. */
    fun stop(): ExplainStatusResponse {
        // Only cancels; the job writes the final status itself, and the returned "Stopping" is not
        // stored.
        explainJob.get()?.cancel()
        val current = mutableStatus.value
        return if (ExplainState.fromId(current.state) == ExplainState.RUNNING) {
            current.copy(message = "Stopping")
        } else {
            current
        }
    }

    override fun close() {
        // A cancelled scope cannot start new jobs, so explain() cannot run after close().
        scope.cancel()
    }

    /** Raises the OS notification with the job's outcome. */
    private fun reportHandle(handle: NotificationHandle) {
        val latest = mutableStatus.value
        when (ExplainState.fromId(latest.state)) {
            ExplainState.STOPPED -> handle.cancel()
            ExplainState.FAILED -> handle.fail(latest.message.orEmpty())
            else -> handle.finish(latest.message.orEmpty())
        }
    }

    /** Runs when the explanation is over, whatever ended it. */
    private fun onExplainFinished(job: ExplainStatusResponse, cause: Throwable?) {
        val stopped = job.copy(
            state = ExplainState.STOPPED.id,
            message = "Stopped before any file was explained.")
        // The caption is rewritten only where it still speaks for this job, so a fresh run is never disturbed.
        mutableStatus.compareAndSet(job, stopped)
    }

    /** Show [state] and [message] against freshly summed totals. */
    private suspend fun setState(map: CodeMap, state: ExplainState, message: String?) {
        // Copies the current value, so progress fields such as done and queued carry over.
        val next = mutableStatus.value.copy(state = state.id, message = message)
        mutableStatus.value = estimateStatus(map, next)
    }

    /**
     * A summary written under another prompt version counts as stale, like one whose file hash
     * changed.
     */
    private fun isFresh(insight: StoredInsight?, file: MapFile): Boolean =
        insight != null && insight.hash == file.hash &&
            insight.promptVersion == 1

    /**
     * The files to explain, and in what order: ranked by [FileRanker] when the model reads the folder;
     * otherwise every indexable file, in scan order.
     */
    private fun filesToExplain(map: CodeMap, client: LlmClient?): List<MapFile> =
        if (client?.settings()?.readsFolder == true) {
            FileRanker.rankFiles(map)
        } else {
            map.files.values.filter(DefaultCodeMapManager::isExplainable)
        }

    private suspend fun estimateStatus(map: CodeMap, status: ExplainStatusResponse): ExplainStatusResponse {
        val insights = store.insightsByPath(map.root)
        val files = filesToExplain(map, ai)
        val cached = files.count { isFresh(insights[it.path], it) }
        val changed = files.count { file ->
            val existing = insights[file.path]
            // Changed counts stored summaries whose file has since changed; files never explained
            // count as neither cached nor changed, but both are pending.
            existing != null && existing.hash != file.hash
        }
        val pending = files.size - cached
        val config = ai?.settings()
        // A run reads a brief for each pending file, sent 20 a call.
        val summaryInput = pending * 600L + (pending + 20 - 1) / 20 * 350L
        val summaryOutput = pending * 70L
        val cost = if (config == null) null else {
            // A total is shown only when both calls have a price.
            val summaryCost = costEstimator(DefaultCodeMapManager.modelId(config, true), summaryInput,
                summaryOutput, summaryKeys)
            // The tour is estimated at a fixed 18000 in and 3000 out, whatever is pending; the
            // same constants are added to the totals below.
            val tourCost = costEstimator(DefaultCodeMapManager.modelId(config, false), 18000L, 3000L, tourKeys)
            if (summaryCost != null && tourCost != null) summaryCost + tourCost else null
        }
        return status.copy(
            total = files.size,
            cached = cached,
            changed = changed,
            pending = pending,
            tokens = summaryInput + 18000L,
            outputTokens = summaryOutput + 3000L,
            cost = cost,
            model = config?.let { it.lightModel ?: it.model },
            available = config?.available ?: false,
            root = map.root)
    }

    private suspend fun runExplanation(
        client: LlmClient, map: CodeMap, root: String, job: ExplainStatusResponse,
    ) {
        RequestContext.within {
            var currentStep: String? = null
            var total = 0
            val done = AtomicInteger(0)
            val explained = AtomicInteger(0)
            try {
                val displayed = map.files
                // Hand the store the paths of the map being explained.
                store.removeInsightsExcept(root, displayed.keys)
                val summarizer = FileSummarizer(client, workspace)
                // The light model reads the files when one is configured.
                val model = client.settings().lightModel ?: client.settings().model

                val insights = store.insightsByPath(root)
                val toExplain = filesToExplain(map, client)
                val pending = toExplain.filterNot { isFresh(insights[it.path], it) }
                total = pending.size
                // Built from the starting value, so counts from earlier runs are not carried in.
                mutableStatus.value = job.copy(
                    queued = pending.size,
                    message = if (pending.isEmpty()) "Every file is explained" else "Explaining files")

                // A few calls at once. The calls land in whichever order they return; each batch is saved as it
                // arrives, so a stopped run keeps all the work it finished.
                val parallelism = Semaphore(3)
                // If one batch throws, the others are cancelled and the error reaches the catches
                // below.
                coroutineScope {
                    pending.chunked(20).map { batch ->
                        async {
                            // Every batch starts at once; the semaphore holds at most 3 inside,
                            // and the finally frees the slot even when a batch throws.
                            parallelism.acquire()
                            try {
                                // Read again for each batch, so it sees the summaries that batches
                                // finishing earlier have saved.
                                val current = store.insightsByPath(root)
                                val summaries = summarizer.summarizeFiles(map, batch, current, model)
                                store.saveInsights(root, summaries)
                                val count = done.addAndGet(batch.size)
                                // Done counts files sent; explained counts summaries returned, and
                                // their difference becomes the unexplained line.
                                explained.addAndGet(summaries.size)
                                // Batches return in any order, so the caption keeps the largest count.
                                mutableStatus.update {
                                    val shown = maxOf(it.done, count)
                                    it.copy(
                                        done = shown,
                                        message = "Read $shown of ${pending.size} files, explained " +
                                            "${explained.get()}")
                                }
                            } finally {
                                parallelism.release()
                            }
                        }
                    }.awaitAll()
                }

                // A stop while one of these waits lands on that step's row; the rest never start.
                buildSteps(client, map, root).forEach { step ->
                    currentStep = step.detail
                    mutableStatus.value = mutableStatus.value.copy(message = step.label)
                    step.action()
                }

                val explainedCount = explained.get()
                val unlabelled = pending.size - explainedCount
                val unexplainedLine = if (unlabelled == 0) "" else
                    " $unlabelled left unexplained: the model gave no usable answer for them."
                val finished = mapLoader()
                setState(finished, ExplainState.DONE, "Explained " +
                    "$explainedCount file${if (explainedCount == 1) "" else "s"}, named the layers " +
                    "and wrote the tour.$unexplainedLine")
            } catch (cancelled: CancellationException) {
                // currentStep is set only once the steps begin, so a stop there reports the step,
                // not the file count.
                val stopped = currentStep ?: if (total == 0) {
                    "Stopped before any file was explained."
                } else {
                    "Stopped after ${done.get()} of $total files. What was explained is kept."
                }
                // The coroutine is already cancelled and setState suspends, so it runs under
                // NonCancellable; rethrowing keeps the job cancelled for onExplainFinished.
                withContext(NonCancellable) { setState(map, ExplainState.STOPPED, stopped) }
                throw cancelled
            } catch (stopped: AiException) {
                // Handled failures are not rethrown, so the job ends normally and the notification
                // reads the state set here.
                val state = if (stopped.code == "AI_STOPPED") ExplainState.STOPPED
                    else ExplainState.FAILED
                setState(map, state, stopped.message)
            } catch (broke: Exception) {
                System.err.println("Codebase map: explaining failed: ${broke.message}")
                // Capped at 200 characters; a null message falls back to the exception's class
                // name.
                val reason = broke.message?.take(200) ?: broke.javaClass.simpleName
                setState(map, ExplainState.FAILED,
                    "Explaining stopped: $reason. What was explained is kept.")
            }
        }
    }

    /** Names the layers, then writes the tour. */
    private fun buildSteps(client: LlmClient, map: CodeMap, root: String): List<ExplainStep> {
        val steps = mutableListOf<ExplainStep>()
        steps += ExplainStep("Naming the layers",
            detail = "Stopped while naming the layers. The files' explanations are kept.") {
            val current = store.insightsByPath(root)
            val previous = store.findDocument(root, "layers")
            val existing = previous?.let {
                // Stored layers that cannot be parsed count as none, which forces a fresh naming.
                runCatching { Json.mapper.readValue(it.body, Array<NamedLayer>::class.java).toList() }
                    .getOrDefault(emptyList())
            } ?: emptyList()
            val fingerprint = DefaultCodeMapManager.insightFingerprint(map, current)
            // Name only when there are no names for this map's layers yet, or the layout has changed since
            // the last naming.
            if (existing.isEmpty() || store.findDocument(root, "layers")?.fingerprint != fingerprint) {
                val layers = LayerNamer(client, workspace.root()).nameLayers(map, current, existing)
                // An empty result is not saved, so a later run tries again.
                if (layers.isNotEmpty()) {
                    store.saveDocument(root, "layers", fingerprint, Json.write(layers), client.settings().model)
                }
            }
        }
        steps += ExplainStep("Writing the tour",
            detail = "Stopped while writing the tour. The files' explanations and the layers are kept.") {
            // Reloaded so the tour works from the map as it stands after naming.
            val current = mapLoader()
            val fingerprint = DefaultCodeMapManager.tourFingerprint(current)
            if (store.findDocument(root, "tour")?.fingerprint != fingerprint) {
                val tour = CodeTourGenerator(client, workspace).generateTour(current, store.insightsByPath(root))
                if (tour.isNotEmpty()) {
                    store.saveDocument(root, "tour", fingerprint, Json.write(tour), client.settings().model)
                }
            }
        }
        return steps
    }

    /** One phase of an explanation: what the caption says while it runs, what it reports if it stops, and the work. */
    private class ExplainStep(
        val label: String,
        val detail: String,
        val action: suspend () -> Unit,
    )

    companion object {
        private val summaryKeys = listOf("codemap-summaries", "title", "follow-ups", "summary")
        private val tourKeys = listOf("codemap-tour", "codemap-layers", "codemap-domains", "chat")
    }
}
