/*
 * Serves the Start here overview of a code map. It builds one snapshot of the workspace files and
 * keeps it under the map's root and content id. The snapshot is reused while a change stamp or
 * file fingerprint still matches. Each AI-explained part's status is worked out from stored
 * documents, and the response is assembled from the snapshot's facts plus the saved explanations.
 * explainPart either hands the whole overview to the planner or starts or joins a per-part run
 * kept in `runs`. Partial results arrive through storeExplanations and clearExplanations, which
 * bump revisionState for observers of revisionFlow.
 */
package app.overview

import com.altatix.apidoc.ApiScan
import com.altatix.cache.CacheReport
import com.altatix.client.Json
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.KnowledgeStatement
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewBrand
import com.altatix.client.response.OverviewDropped
import com.altatix.client.response.OverviewPart
import com.altatix.client.response.OverviewPattern
import com.altatix.client.response.OverviewPeople
import com.altatix.client.response.OverviewResponse
import com.altatix.client.response.OverviewStyle
import com.altatix.client.response.OverviewTerm
import com.altatix.codemap.CodeMap
import com.altatix.codemap.CodeMapStore
import com.altatix.codemap.StoredDocument
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.knowledge.StartPage
import com.altatix.codemap.overview.OverviewBuilder
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.PatternFinder
import com.altatix.git.history.GitHistory
import com.altatix.git.history.GitHistoryCache
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Builds and keeps the Start here page.
class OverviewService(
    private val workspace: Workspace,
    internal val codeMapStore: CodeMapStore,
    // Null when there is no AI client; every caller checks for it.
    private val aiSettingsSource: LlmClient?,
    internal val fileIndex: Notifier,
    internal val environment: KnowledgeStore?,
    // Cheap change stamp: while it holds, a saved build is reused without rehashing files.
    private val stampSource: () -> Long?,
    private val gitHistoryCache: GitHistoryCache,
    // Runs the explain passes in the background.
    private val scope: CoroutineScope,
    private val codeMapLoader: suspend () -> CodeMap,
) {
    private companion object {

        // Days of history the People card covers.
        private const val recentWindowDays = 180L
    }

    // Last build, keyed by map root and content id.
    private val cachedBuild = AtomicReference<Pair<String, Snapshot>?>(null)

    /**
     * Background explain runs per part, keyed by compositeKey(root, part). Each Run carries the
     * fingerprint it was started for, so explainPart can join a matching run and startRun can
     * replace a stale one.
     */
    internal val runs = ConcurrentHashMap<String, Run>()


    /**
     * Planner for whole-overview runs. Its progress callback passes a key and the explanations
     * written so far to storeExplanations, which treats that key as the map root. When it
     * finishes, that root's partial explanations are cleared.
     */
    private val planner = SnapshotPlanner(
        store = codeMapStore,
        tracker = fileIndex,
        sink = environment,
        scope = scope,
        onUpdated = { key, fresh -> storeExplanations(key, fresh) },
        onDone = { key -> clearExplanations(key) },
    )

    /**
     * Used by scanApis during snapshot builds, with each path looked up by its hash in the code
     * map.
     */
    private val apiScanner = ApiScanCache()

    // Screen cache shared by builds and shown in the cache report.
    private val cacheStats = ScreenCache()
    /**
     * True only when an AI client exists, returns settings, a folder is open and
     * BriefRunner.canRun accepts both. buildParts uses it to pick fingerprint and status rules.
     */
    private fun isAiReady(): Boolean {
        val settings = aiSettingsSource?.settings() ?: return false
        val path = workspace.root() ?: return false
        return BriefRunner.canRun(settings, path)
    }

    /**
     * Lists the screen cache in the registry's cache reports; clearing it there empties
     * cacheStats.
     */
    fun registerReport(registry: CacheRegistry) = registry.register(
        label = "Start here screens",
        report = { cacheReport() },
        clear = cacheStats::clear,
    )

    // Hash of the file list, plus size and modification time of the files the map has no hash for.
    private fun fingerprintFiles(
        path: Path?,
        files: List<String>,
        extra: List<String>,
    ): String {
        // Example: files [a.kt, b.kt] and extra [c.txt] hash "a.kt\nb.kt\n\nc.txt:size:mtime". Any
        // added, removed or reordered file, or a new size or time on an extra file, changes the
        // key.
        return TextHasher.hashKey(
            files.joinToString("\n") + "\n\n" + extra.joinToString("\n") { fileStamp(path, it) }
        )
    }

    // "name:size:mtime", or "name:null" when the file cannot be read.
    private fun fileStamp(path: Path?, s: String): String {
        // With no root, or when size or time cannot be read, the stamp is null. The entry still
        // appears, so a file that becomes readable later changes the fingerprint.
        val file = path?.resolve(s)
        val stamp = if (file == null) null else runCatching {
            "${Files.size(file)}:${Files.getLastModifiedTime(file).toMillis()}"
        }.getOrNull()
        return "$s:$stamp"
    }

    // May this build be handed out? Either the stamp is unchanged or the file fingerprint still matches.
    private suspend fun canReuse(snap: Snapshot): Boolean {
        // Fast path: a non-null stamp equal to the snapshot's stamp means no rehash. A null stamp
        // always falls through to the file check.
        val stamp = stampSource()
        if (stamp != null && snap.stamp == stamp) return true
        val session = workspace
        // Listing and stamping touch the disk, so they run on the IO dispatcher and stop if the
        // caller is cancelled.
        val isTrusted: Boolean = runInterruptible(Dispatchers.IO) {
            val files = listSourceFiles(session)
            // Only snap.missingFiles are stamped by size and time; every other file counts only by
            // its name in the list.
            val fingerprint = fingerprintFiles(session.root(), files, snap.missingFiles)
            fingerprint == snap.fingerprint
        }
        // Saving the current stamp on a match lets the next call take the fast path. The field is
        // volatile because one snapshot is shared across coroutines.
        if (isTrusted) snap.stamp = stamp
        return isTrusted
    }

    /**
     * Workspace tree files plus the project's instruction files, deduplicated so a path in both
     * lists counts once.
     */
    private fun listSourceFiles(session: Workspace): List<String> = (session.tree().files + ToolConfigScanner
        .listInstructionFiles(session.root())).distinct()

    private fun readFile(session: Workspace, file: String): String {
        // Tool instruction paths are read through ToolConfigScanner and need an open folder; all
        // other paths are read from the workspace and decoded as UTF-8.
        if (ToolConfigScanner.isToolPath(file)) {
            val path = session.root() ?: throw IllegalStateException("No folder open")
            return ToolConfigScanner.readInstructionFile(path, file)
        }
        val bytes = session.readBytes(file)
        return String(bytes, Charsets.UTF_8)
    }

    // Built once and shared; checked again under the lock so only one build runs at a time.
    private suspend fun loadBuild(codeMap: CodeMap): Snapshot {
        // For example, root /repo with cacheKey 42 gives "/repo@42". A build for a different key
        // replaces the single saved build.
        val key = codeMap.root + "@" + codeMap.cacheKey
        // A lock-free check comes first, so a reusable build is returned without waiting behind a
        // build in progress.
        cachedBuild.get()?.takeIf { it.first == key }?.second?.let {
            if (canReuse(it)) return it
        }
        return lock.withLock {
            // Checked again under the lock, because a caller that waited may find the build
            // another caller just finished.
            cachedBuild.get()?.takeIf { it.first == key }?.second?.let {
                if (canReuse(it)) return@withLock it
            }
            val session = workspace
            // The stamp is read before building. If files change during the build, the snapshot
            // keeps the older stamp and the next canReuse falls through to the file check.
            val stamp = stampSource()
            val built: Snapshot = runInterruptible(Dispatchers.IO) {
                buildSnapshot(session, codeMap, stamp)
            }
            cachedBuild.set(key to built)
            built
        }
    }


    /**
     * Key under which a part's explanation document is stored; topic "product" gives "ov-product".
     */
    internal fun prefixedKey(topic: String) = "ov-$topic"

    /**
     * Key for runs and explanations; root /repo and part product give "/repo|product".
     */
    private fun compositeKey(
        root: String,
        part: String,
    ) = "$root|$part"

    /**
     * For every section, works out the layout it reads and the fingerprint its saved explanation
     * must match. It also finds the stored document, the explanation to show, and a status:
     * running, off, waiting, none, ready or stale.
     */
    private suspend fun buildParts(
        codeMap: CodeMap,
        snap: Snapshot,
    ): Map<String, PartState> {
        // available comes from the client's settings alone; aiReady also needs an open folder and
        // BriefRunner approval. The status rules below differ between the two.
        val available = aiSettingsSource?.settings()?.available ?: false
        val aiReady = isAiReady()
        // Stored documents for all topics are looked up together on the IO dispatcher.
        val documents = withContext(Dispatchers.IO) {
            OverviewExplainer.ContextBuilder.topics.associateWith {
                codeMapStore.findDocument(codeMap.root, prefixedKey(it))
            }
        }

        // Filters saved statements against the snapshot's current file index.
        val evidence = ExplanationFilter(snap.plan)
        val parts = LinkedHashMap<String, PartState>()
        // When the planner is already running the whole overview for this root and these
        // instructions, every part reports running.
        val runningAll = aiReady && planner.isRunning(codeMap.root, snap.brandInstructions)
        // Parts without dependencies come first, so dependent parts can read their results.
        for (section in SectionRegistry.sections.sortedBy { it.optionalNames.size }) {
            val part = section.part
            // Independent sections read the snapshot layout unchanged. Dependent ones get a copy
            // with promisedKey set to the feature texts of their ready dependencies. A dependency
            // that is absent or not ready adds nothing.
            val layout = if (section.optionalNames.isEmpty()) snap.layout
            else {
                val features = section.optionalNames.flatMap { name ->
                    val dependency = parts[name]
                    if (dependency == null || dependency.status != "ready") return@flatMap emptyList()
                    dependency.explanation?.features ?: emptyList()
                }
                snap.layout.with(
                    key = OverviewKeys.promisedKey,
                    value = features.map { it.text }
                )
            }

            // With AI ready, the fingerprint digests the brand instructions with the part.
            // Otherwise a dependent part uses the cache key of a context built from its own
            // layout, so it moves when dependency features change. An independent part uses the
            // key saved in brandPrompt, and getValue throws if none was saved.
            val fingerprint = when {
                aiReady -> PromptRenderer.digestPair(snap.brandInstructions, part)
                section.optionalNames.isNotEmpty() -> OverviewExplainer.ContextBuilder.buildContext(
                    part = part,
                    description = codeMap.displayName(""),
                    built = snap.built,
                    found = snap.layout.require(OverviewKeys.sourcesKey),
                    settings = layout,
                )?.cacheKey ?: throw IllegalStateException("No reader for $part")
                else -> snap.brandPrompt.getValue(part)
            }
            val document = documents[part]
            // A body that does not parse as an Explanation counts as no explanation.
            val explanation = document?.let {
                runCatching {
                    Json.mapper.readValue(it.body, OverviewExplainer.Explanation::class.java)
                }.getOrNull()
            }
            // Saved statements are checked against the current files.
            val checked = explanation?.checked(evidence::filterEvidence)
            // Statements removed by the check. For example, 5 saved and 4 kept gives 1, which
            // makes the part stale even when its fingerprint matches.
            val droppedCount = (explanation?.size ?: 0) - (checked?.size ?: 0)
            // A part also counts as running when a per-part run exists for the same fingerprint.
            val running = runningAll || runs[compositeKey(codeMap.root, part)]?.key == fingerprint
            // Fresh needs a parsed explanation, a matching stored fingerprint and nothing dropped.
            val fresh = checked != null && document?.fingerprint == fingerprint && droppedCount <= 0
            // Running wins. With AI off, a saved explanation still shows as ready or stale.
            // Without aiReady, a dependent part waits until every dependency is ready. Otherwise
            // the status follows from checked and fresh.
            val status = when {
                running -> "running"
                !available -> if (checked == null) "off" else if (fresh) "ready" else "stale"
                !aiReady -> when {
                    section.optionalNames.any { parts[it]?.status != "ready" } -> "waiting"
                    checked == null -> "none"
                    fresh -> "ready"
                    else -> "stale"
                }
                checked == null -> "none"
                fresh -> "ready"
                else -> "stale"
            }

            // While a part is running, its partial explanation is shown.
            val live =
                if (running) explanations[compositeKey(codeMap.root, part)] else null
            // Later dependent sections look up these entries by part name.
            parts[part] = PartState(layout, fingerprint, document, live ?: checked, status)
        }

        return parts
    }

    /**
     * Loads the map and build, computes part states, and merges every part's explanation into one.
     * It then combines that with the snapshot's facts. The revision is read before the part
     * states, so an update arriving meanwhile leaves the flow ahead of the returned value.
     */
    suspend fun buildOverview(): OverviewResponse {
        val codeMap = codeMapLoader()
        val snap = loadBuild(codeMap)
        val layout = snap.layout
        val built = snap.built
        val revision = revisionState.value
        val partStates = buildParts(codeMap, snap)
        var explanation = OverviewExplainer.Explanation()
        val partMap = LinkedHashMap<String, OverviewPart>()
        // getValue throws for a topic with no part state. Parts with no explanation still get an
        // entry, with zero counts and an empty cut list.
        for (topic in OverviewExplainer.ContextBuilder.topics) {
            val state = partStates.getValue(topic)
            val partExplanation = state.explanation
            if (partExplanation != null) explanation = explanation.with(partExplanation)
            val document = state.document
            // Rejected statements keep their reason; dropped texts get an empty reason.
            val cut =
                if (partExplanation == null) emptyList<OverviewDropped>()
                else partExplanation.rejected
                    .map { OverviewDropped(it.text, it.reason) } + partExplanation.dropped
                    .map { OverviewDropped(it, "") }

            partMap[topic] = OverviewPart(
                status = state.status,
                fingerprint = state.expectedFingerprint,
                model = document?.model,
                note = partExplanation?.note,
                kept = partExplanation?.written ?: 0,
                shown = partExplanation?.kept ?: 0,
                cut = cut,
                unnamed = partExplanation?.unnamed ?: 0,
                compound = partExplanation?.compound ?: 0,
                asked = partExplanation?.asked ?: emptyList()
            )
        }

        // Explained links are kept only when they start at a built app and end at an app or an
        // external, written "ext:" plus its id. They must also not already be a built link. For
        // example, web to ext:pay is kept when pay is an external and no built link joins them.
        val apps = built.apps.map { it.id }.toSet()
        val externals = built.externals
        val targets = apps + externals.map { "ext:" + it.id }
        val links = explanation.links.filter { link ->
            val isSameApp = link.from in apps
            val isSameAppTo = link.to in targets
            val isNotMappedApp = built.links.none { it.from == link.from && it.to == link.to }
            isSameApp && isSameAppTo && isNotMappedApp
        }
        val facts = StartPage.computeFacts(codeMap)
        val problem = explanation.problem.map { toKnowledgeStatement(it) }
        val audience = explanation.audience
        val domain =
            explanation.domain.map { OverviewTerm(it.term, toKnowledgeStatement(it.meaning)) }
        val useCases =
            OverviewAssembler.buildUseCases(explanation.features + explanation.workflows, explanation.useCaseWords)
        val tags = OverviewAssembler.addOtherRepoTag(built.tags, snap.plan.folders)
        val style = OverviewStyle(tags, explanation.style.map { toKnowledgeStatement(it) })
        val mergedApps = OverviewAssembler.mergeApps(built.apps, layout.require(OverviewKeys.appImagesKey), explanation.apps)
        val rules = OverviewAssembler.buildRules(explanation.rules, explanation.ruleWords, snap.plan::findFiles)
        val steps = OverviewAssembler.mergeSteps(layout.require(OverviewKeys.startStepsKey), explanation.contribute)
        val pipeline = layout.require(OverviewKeys.pipelineKey)
        val delivery = explanation.delivery.map { toKnowledgeStatement(it) }
        val terms = OverviewAssembler.buildTerms(layout.require(OverviewKeys.environmentsKey), explanation.environments)
        val settings = OverviewAssembler.buildSettingStatements(layout.require(OverviewKeys.configKey), explanation.settings)
        val routes = EndpointRouteGrouper.groupByRoute(built.endpoints)
        val groups = OverviewAssembler.buildEntryGroups(OverviewGrouper.buildOverviewGroups(built.endpoints, built.entries), explanation.groups, explanation.matches)
        // First top-level file, with no slash, whose lowercased name starts with readme, such as
        // README.md. Null when there is none.
        val readme = snap.plan.files.firstOrNull { !it.contains('/') && it.lowercase().startsWith("readme") }
        // The project's own AI instruction files.
        val aiGuides = layout.require(OverviewKeys.aiGuidesKey)
        return OverviewResponse(
            root = codeMap.root,
            name = codeMap.displayName(""),
            snapshot = codeMap.snapshot,
            facts = facts,
            problem = problem,
            audience = audience,
            domain = domain,
            useCases = useCases,
            style = style,
            apps = mergedApps,
            externals = externals,
            links = built.links + links,
            rules = rules,
            contribute = steps,
            pipeline = pipeline,
            delivery = delivery,
            environments = terms,
            config = settings,
            brand = snap.brand,
            parts = partMap,
            routes = routes,
            origins = Defaults.fieldOrigins,
            timings = snap.timings,
            repository = built.repository,
            entryGroups = groups,
            revision = revision,
            readme = readme,
            aiGuides = aiGuides
        )
    }

    // Explains one part; regenerate rewrites a part that is already ready.
    suspend fun explainPart(
        part: String,
        regenerate: Boolean
    ): OverviewResponse {
        // An unknown part is rejected with a 400 that lists the valid topics.
        if (part !in OverviewExplainer.ContextBuilder.topics)
            throw ApiException(400, "part is one of " + OverviewExplainer.ContextBuilder.topics.joinToString())

        // Needs a client whose settings report available; otherwise AI_OFF is thrown.
        val client = aiSettingsSource?.takeIf { it.settings().available }
            ?: throw AiException("AI_OFF", "Set up AI in Settings to explain the codebase.")
        val codeMap = codeMapLoader()
        val snap = loadBuild(codeMap)
        val partStates = buildParts(codeMap, snap)
        val state = partStates.getValue(part)
        val root = workspace.root()
        // When BriefRunner can run here, the planner takes the whole overview. It is told whether
        // this part is ready and whether to regenerate, and the response is built once the call
        // returns.
        if (root != null && BriefRunner.canRun(client.settings(), root)) {
            planner.runOverview(client, root, codeMap, snap.plan, snap.layout, snap.brandInstructions, state.status == "ready", regenerate)
            return buildOverview()
        }
        val fingerprint = state.expectedFingerprint
        val runKey = compositeKey(codeMap.root, part)
        val existing = runs[runKey]
        // Join the run that is already writing this paragraph.
        if (existing != null && existing.key == fingerprint) {
            // await rethrows if the shared run failed, so its failure surfaces to this caller too.
            existing.job.await(); return buildOverview()
        }

        // A waiting part, or a ready part without regenerate, returns the current overview without
        // starting anything.
        if (state.status == "waiting") return buildOverview()
        if (state.status == "ready" && !regenerate) return buildOverview()
        // compute runs startRun atomically for this key, so concurrent callers for the same part
        // cannot both start a run.
        val run = runs.compute(runKey) { key, old ->
            startRun(fingerprint, codeMap, part, runKey, client, snap, state, key, old)
        } ?: throw IllegalStateException("A run was not kept for $runKey")

        // Once the run ends, the overview is rebuilt so the new document and status are read from
        // the store.
        run.job.await()
        return buildOverview()
    }

    // Reads one of the project's AI instruction files. Only a path listed among them is read; null otherwise or when it cannot be read.
    suspend fun readAiGuide(path: String): String? {
        val snap = loadBuild(codeMapLoader())
        // The path must exactly equal one listed in the snapshot's aiGuides.
        val guide = snap.layout.require(OverviewKeys.aiGuidesKey).find { it.path == path }
            ?: return null
        return runInterruptible(Dispatchers.IO) {
            // A failed read gives null through readFileOrNull.
            readFileOrNull(snap, guide.path)
        }
    }

    /**
     * Returns the build's plan and apps, building first when no reusable build exists.
     */
    suspend fun loadPlanAndApps(codeMap: CodeMap): Pair<FileIndex, List<OverviewApp>> {
        val snap = loadBuild(codeMap)
        return snap.plan to snap.built.apps
    }

    // Git history of the last `days` days.
    suspend fun loadGitHistory(
        codeMap: CodeMap,
        days: Long
    ): GitHistory? {
        // Whole days since the epoch at 86,400,000 ms each. days 30 gives the start of the UTC day
        // 30 days before today, in milliseconds.
        val today = System.currentTimeMillis() / 86_400_000L
        val path = Path.of(codeMap.root)
        return gitHistoryCache.load(path, (today - days) * 86_400_000L)
    }


    // Patterns for the map, keyed by map root and content id.
    private val patternsCache = AtomicReference<Pair<String, List<OverviewPattern>>?>(null)

    /**
     * Cached under the same root@cacheKey key as the build, but unlike the build it is not
     * rechecked against file stamps.
     */
    suspend fun loadPatterns(): List<OverviewPattern> {
        val codeMap = codeMapLoader()
        val key = codeMap.root + "@" + codeMap.cacheKey
        patternsCache.get()?.takeIf { it.first == key }?.let { return it.second }
        val apps = loadBuild(codeMap).built.apps
        val session = workspace
        val list: List<OverviewPattern> =
            runInterruptible(Dispatchers.IO) {
                // Detection runs on the IO dispatcher with the workspace's type links and the
                // build's apps.
                PatternFinder(
                    codeMap,
                    session.typeLinks(),
                    apps
                ).detectPatterns()
            }

        patternsCache.set(key to list)
        return list
    }

    // People card, keyed by a hash of the root, the git head, the day and the apps.
    private val peopleCache = AtomicReference<Pair<String, OverviewPeople>?>(null)

    suspend fun loadPeople(): OverviewPeople? {
        val codeMap = codeMapLoader()
        val snap = loadBuild(codeMap)
        // today in UTC days; for day 20000, since is 19820 × 86,400,000 ms.
        val today = System.currentTimeMillis() / 86_400_000L
        val since = (today - recentWindowDays) * 86_400_000L
        // A null history yields no People card.
        val history = gitHistoryCache.load(Path.of(codeMap.root), since) ?: return null
        val apps = snap.built.apps
        // The key changes with a new head commit, a new day, or any app's id, path or libraries,
        // so the card is recomputed daily even without commits.
        val header = codeMap.root + "\n" + history.head + "\n" + today + "\n"
        val key = TextHasher.hashKey(header + apps.joinToString("\n") { describeApp(it) })
        peopleCache.get()?.takeIf { it.first == key }?.let { return it.second }
        // Filtering commits is CPU work, so it runs on the Default dispatcher.
        val people = withContext(Dispatchers.Default) { RecentCommitsFilter(history, apps, since).run() }
        peopleCache.set(key to people)
        return people
    }

    /**
     * Copies text and each evidence's file, line range and name into the response type.
     */
    private fun toKnowledgeStatement(statement: SummaryStatement): KnowledgeStatement = KnowledgeStatement(
        text = statement.text,
        evidence = statement.evidence.map { KnowledgeEvidence(it.file, it.startLine, it.endLine, it.name) }
    )

    // Keeps the explanations a run has written so far and bumps the revision at most every 500 ms.
    private fun storeExplanations(
        root: String,
        map: Map<String, OverviewExplainer.Explanation>
    ) {
        // Partial explanations are kept per root and part, so buildParts can show them while the
        // part is running.
        for ((key, value) in map) {
            explanations[compositeKey(root, key)] = value
        }

        // Throttle: after a bump at 1000 ms, an update at 1300 ms is stored but not announced, and
        // one at 1600 ms bumps again. compareAndSet lets only one concurrent caller bump.
        val now = System.currentTimeMillis()
        val last = lastNotifyMillis.get()
        if (now - last >= 500 && lastNotifyMillis.compareAndSet(last, now))
            revisionState.update { it + 1 }
    }

    /**
     * Removes every topic's partial explanation for the root. It always bumps the revision, so
     * observers rebuild from stored documents.
     */
    private fun clearExplanations(root: String) {
        for (topic in OverviewExplainer.ContextBuilder.topics) {
            explanations.remove(compositeKey(root, topic))
        }
        revisionState.update { it + 1 }
    }

    /**
     * Counts are read from the screen cache at the moment of each report.
     */
    private fun cacheReport(): CacheReport = CacheReport(
        name = "Start here screens",
        storage = "memory",
        entries = cacheStats.getSize().toLong(),
        hits = cacheStats.getHitCount(),
        misses = cacheStats.getMissCount(),
        note = "1 entry per native app file \u00b7 by its text \u00b7 all let go past 20000 files",
    )

    /**
     * Any exception from the plan's reader gives null.
     */
    private fun readFileOrNull(
        snap: Snapshot,
        path: String
    ): String? = runCatching { snap.plan.readFile(path) }.getOrNull()

    /**
     * Runs the collectors over the listed files and builds a source context for each independent
     * section. From these it derives per-part cache keys and the rendered overview prompt. It also
     * records which read files lack a map hash, so canReuse stamps only those.
     */
    private fun buildSnapshot(
        session: Workspace,
        map: CodeMap,
        stamp: Long?
    ): Snapshot {
        val files = listSourceFiles(session)
        val repos = FileSelector.findRepos(session.root(), files)
        val readSource: (String) -> String = { file -> readFile(session, file) }
        val index = ScanRequest(files, repos, readSource)


        // The map is the starting fact. API scanning and screen loading are passed in, so they go
        // through this service's caches.
        val findings = CollectorFactory.createRunner(
            scanApi = { paths -> scanApis(readSource, map, paths) },
            screenScanner = cacheStats::loadScreens,
        ).run(index, Facts.empty().with(OverviewKeys.mapKey, map))
        val facts = findings.facts
        val sections = SectionRegistry.sections
        // Only independent sections get a context here. A null context leaves that part out of
        // brandPrompt.
        val readers =
            sections.filter { it.optionalNames.isEmpty() }.mapNotNull { section ->
                val reader = OverviewExplainer.ContextBuilder.buildContext(
                    part = section.part,
                    description = map.displayName(""),
                    built = facts.require(
                        OverviewKeys.appsKey
                    ),
                    found = facts.require(OverviewKeys.sourcesKey),
                    settings = facts
                )
                if (reader != null) section.part to reader else null
            }.toMap()


        val partKeys = LinkedHashMap<String, String>()
        for ((key, reader) in readers) {
            // The product part's key also covers the brand website, so a changed website makes its
            // saved explanation stale.
            partKeys[key] = if (key == "product")
                TextHasher.hashKey(reader.cacheKey + "\n" + facts.require(OverviewKeys.brandKey).website)
            else reader.cacheKey
        }
        val rendered = PromptRenderer.renderOverview(
            codebaseLabel = map.displayName(""),
            built = facts.require(
                OverviewKeys.appsKey
            ),
            sources = facts.require(OverviewKeys.sourcesKey),
            settings = facts
        )
        // Digest of the overview template, the rendered prompt and the website. It keys planner
        // runs and AI-ready fingerprints.
        val instructions = PromptRenderer.digestSkill(
            template = CodemapSkills.overview,
            prompt = rendered,
            suffix = facts.require(
                OverviewKeys.brandKey
            ).website
        )
        // Files read during the build that the map has no hash for.
        val missing = index.cachedPaths().filter { map.files[it]?.hash == null }.sorted()
        return Snapshot(
            plan = ScanRequest(files, repos, readSource),
            layout = facts, partSources = readers,
            brandPrompt = partKeys,
            timings = findings.timings,
            promptText = rendered,
            brandInstructions = instructions,
            missingFiles = missing,
            fingerprint = fingerprintFiles(session.root(), files, missing),
            stamp = stamp
        )
    }

    private fun scanApis(
        readSource: (String) -> String,
        map: CodeMap,
        paths: List<String>
    ): ApiScan {
        return apiScanner.scan(paths, { path -> map.files[path]?.hash.orEmpty() }, readSource)
    }

    // Keeps a live run for the same fingerprint; otherwise cancels the old one and starts anew.
    private fun startRun(
        fingerprint: String,
        map: CodeMap,
        part: String,
        runKey: String,
        client: LlmClient,
        snap: Snapshot,
        state: PartState,
        key: String,
        old: Run?
    ): Run {
        // An active run for fingerprint F is kept for F. A finished run, or any run for another
        // fingerprint, is replaced, and the old job is cancelled.
        if (old != null && old.key == fingerprint && old.job.isActive) return old
        old?.job?.cancel()
        // The job runs in the service scope, not the caller's, so it keeps going after the request
        // that started it. Its Deferred is what explainPart awaits.
        return Run(fingerprint, scope.async { ExplainJob(this@OverviewService, map, part, runKey, client, snap, state, fingerprint).run(this) })
    }

    // Everything about an app that the People card depends on.
    private fun describeApp(app: OverviewApp): String = "${app.id}:${app.path}:${app.libraries.joinToString(",")}"

    /**
     * Time of the last revision bump, shared by the throttle in storeExplanations.
     */
    internal val lastNotifyMillis = AtomicLong(0L)
    /**
     * Partial explanations from running passes, keyed by compositeKey and cleared per root when a
     * planner run ends.
     */
    internal val explanations: ConcurrentHashMap<String, OverviewExplainer.Explanation> =
        ConcurrentHashMap()

    // Only one build runs at a time.
    private val lock = Mutex()
    /**
     * Incremented whenever observers should rebuild; revisionFlow exposes it read-only.
     */
    internal val revisionState = MutableStateFlow(0L)
    val revisionFlow: StateFlow<Long> get() = revisionState

    /**
     * One build of the workspace: the file index, collected facts, per-part keys, timings and
     * prompt digest. It also holds the fingerprint data canReuse compares.
     */
    internal class Snapshot(
        val plan: FileIndex,
        val layout: Facts,
        private val partSources: Map<String, OverviewExplainer.SourceContext>,
        val brandPrompt: Map<String, String>,
        val timings: Map<String, Long>,
        private val promptText: String,
        val brandInstructions: String,
        val missingFiles: List<String>,
        val fingerprint: String,
        @Volatile var stamp: Long?,
    ) {
        /**
         * Read from layout on every access rather than stored.
         */
        val built: OverviewBuilder.Built get() = layout.require(OverviewKeys.appsKey)
        val brand: OverviewBrand get() = layout.require(OverviewKeys.brandKey)
    }

    /**
     * key is the fingerprint the run was started for; startRun and explainPart compare it.
     */
    internal class Run(
        val key: String,
        val job: Deferred<Unit>,
    )

    /**
     * Result of buildParts for one part. explanation is the live partial one while running,
     * otherwise the checked saved one.
     */
    internal class PartState(
        val layout: Facts,
        val expectedFingerprint: String,
        val document: StoredDocument?,
        val explanation: OverviewExplainer.Explanation?,
        val status: String,
    )
}
