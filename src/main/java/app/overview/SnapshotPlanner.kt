package app.overview

import com.altatix.client.Json
import com.altatix.codemap.CodeMap
import com.altatix.codemap.CodeMapStore
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/** Starts and tracks overview CLI runs for snapshots. */
class SnapshotPlanner(
    private val store: CodeMapStore,
    private val tracker: Notifier,
    private val sink: KnowledgeStore?,
    private val scope: CoroutineScope,
    private val onUpdated: (mapRelativePath: String, explained: Map<String, OverviewExplainer.Explanation>) -> Unit,
    private val onDone: (mapRelativePath: String) -> Unit,
) {

  /** One tracked CLI run for a snapshot, with the key it was started for. */
  private class RunEntry(val key: String, val job: Deferred<Unit>)

  /** The live CLI run per snapshot. */
  private val runs = ConcurrentHashMap<String, RunEntry>()

  /** Is a CLI run going for this snapshot and key? */
  fun isRunning(mapKey: String, runKey: String): Boolean {
    /**
     * A finished run, or one for another key, counts as not running.
     */
    val run = runs[mapKey] ?: return false
    return run.key == runKey && run.job.isActive
  }

  /** Start (or join) the CLI read for a snapshot, and return once it finished. */
  suspend fun runOverview(
    aiSettings: LlmClient,
    directory: Path,
    codeMap: CodeMap,
    files: FileIndex,
    settings: Facts,
    key: String,
    allowAi: Boolean,
    allowNewRun: Boolean,
  ) {
    val existingRun = runs[codeMap.root]
    if (existingRun != null && existingRun.key == key && existingRun.job.isActive) {
      existingRun.job.await() // another caller already started this run
      return
    }
    // With AI allowed but no new run allowed, the caller only joins a matching active run and
    // otherwise returns without starting one.
    if (allowAi && !allowNewRun) return
    // One atomic step: join a matching active run or replace it with a new one.
    val run = runs.compute(codeMap.root) { mapRelativePath, current -> startRun(key, codeMap, aiSettings, files, directory, settings, mapRelativePath, current) }
        ?: error("A CLI run was not kept for ${codeMap.root}")
    // await rethrows the run's failure or cancellation to every caller that joined it.
    run.job.await()
  }

  /** The body of [runOverview]'s atomic step: keep the active run for the same key, or cancel it and start a new CLI run. */
  private fun startRun(
    key: String,
    codeMap: CodeMap,
    aiSettings: LlmClient,
    files: FileIndex,
    directory: Path,
    settings: Facts,
    mapRelativePath: String,
    current: RunEntry?,
  ): RunEntry {
    // Checked again inside the atomic step because the entry may have changed since the unlocked
    // check in runOverview.
    if (current != null && current.key == key && current.job.isActive) return current
    // Anything left over belongs to an older key or is already finished.
    current?.job?.cancel()
    val job = scope.async {
      try {
        val run = tracker.begin(
          Work(
            "codemap-overview",
            "Reading ${codeMap.displayName("")} via CLI",
            codeMap.root,
            Link.none(),
          ),
        )
        try {
          val explainer = OverviewExplainer(aiSettings, files::readFile)
          val apps = settings.require(OverviewKeys.appsKey)
          val sources = settings.require(OverviewKeys.sourcesKey)
          val sourcePaths = files.files.toSet()
          val community = settings.require(OverviewKeys.brandKey).website
          val explained = explainer.explain(
            directory, codeMap.displayName(""), apps, sources, sourcePaths,
            community, settings,
          ) { partial -> onUpdated(codeMap.root, partial) }
          // Stands in for any topic that has no answer.
          val folded = OverviewExplainer.Explanation(note = "The reader's answer could not be read. Read again to try once more.")
          // Read once, so every topic of this run records the same date.
          val answeredOn = LocalDate.now().toString()
          withContext(Dispatchers.IO) {
            for (tab in SectionRegistry.partNames) {
              // A null result or a topic with no answer still gets a saved entry, using the
              // fallback message.
              val answer = explained?.get(tab) ?: folded
              val digest = PromptRenderer.digestPair(key, tab)
              store.saveDocument(codeMap.root, "ov-$tab", digest, Json.write(answer), aiSettings.settings().model)
              // Sync the answer's entries to the sink; a failure here is ignored.
              if (sink != null) runCatching {
                ExplanationEntries.syncEntries(
                  sink, codeMap.root, tab,
                  ExplanationEntries.buildEntries(codeMap, tab, answer, aiSettings.settings().model, answeredOn),
                )
              }
            }
          }
          run.finish("")
        } catch (e: CancellationException) {
          run.cancel(); throw e
        } catch (e: InterruptedException) {
          run.cancel(); throw e
        } catch (e: Throwable) {
          run.fail(ErrorFormatter.format(e)); throw e
        }
      } finally {
        val me = coroutineContext[Job] // drop only our own entry, never a newer run's
        // Returning null removes the mapping; comparing jobs by identity keeps a newer run that
        // replaced this one from losing its entry when the old run ends.
        runs.computeIfPresent(codeMap.root) { _, entry -> if (entry.job === me) null else entry }
        // Called on every ending: success, failure or cancellation.
        onDone(codeMap.root)
      }
    }
    return RunEntry(key, job)
  }
}
