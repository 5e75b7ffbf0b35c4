/*
 * Answers the code-map queries of CodeMapService. It turns the current CodeMap and the per-file
 * insights in CodeMapStore into response objects for the module and file graphs, file pages, call
 * paths, tours, domain flows and the start page. Each query first awaits codeMap(), which comes
 * from MapBuilds, and then reads the store, mostly on Dispatchers.IO. Explaining, summaries,
 * overview reports and health are handed to helper services. All helpers share one coroutine
 * scope, which close() cancels last. Search keeps a cached index, and startHere lets concurrent
 * callers share one knowledge build.
 */
package com.altatix.codemap

import com.altatix.ai.AiSettings
import com.altatix.cache.CacheReport
import com.altatix.client.Json
import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.response.CodeMapResponse
import com.altatix.client.response.DomainMapResponse
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.client.response.FileInsightResponse
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.HealthResponse
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.InspectFocusResponse
import com.altatix.client.response.InspectResponse
import com.altatix.client.response.KnowledgeState
import com.altatix.client.response.MapDomain
import com.altatix.client.response.MapEdge
import com.altatix.client.response.MapFileResponse
import com.altatix.client.response.MapNode
import com.altatix.client.response.MapPathResponse
import com.altatix.client.response.MapSearchHit
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.MapTourStep
import com.altatix.client.response.OverviewPattern
import com.altatix.client.response.OverviewPeople
import com.altatix.client.response.OverviewResponse
import com.altatix.client.response.StartHereResponse
import com.altatix.codemap.health.HealthValidated
import com.altatix.codemap.health.findings.CodeFinding
import com.altatix.codemap.insight.DomainMapper
import com.altatix.codemap.inspect.FolderInspector
import com.altatix.codemap.inspect.PageInspector
import com.altatix.codemap.inspect.references.KeptDescriptions
import com.altatix.codemap.knowledge.ConceptWriter
import com.altatix.codemap.knowledge.KnowledgeEntry
import com.altatix.codemap.knowledge.StartPage
import com.altatix.git.history.GitHistoryCache
import com.altatix.sqlite.SqliteDatabase
import app.overview.LlmClient
import app.overview.DiskStore
import app.overview.CacheRegistry
import app.overview.ReviewService
import app.overview.CodeMapService
import app.overview.CodemapSchema
import com.altatix.git.history.CommitHistory
import app.overview.GotchaBuilder
import app.overview.CodebaseExplainer
import app.overview.SummaryCache
import com.altatix.git.history.GitRepositories
import app.overview.TextHasher
import app.overview.HealthService
import app.overview.ApiException
import app.overview.KnowledgeBuilder
import app.overview.AnchorResolver
import app.overview.KnowledgeStore
import app.overview.Notifier
import app.overview.OverviewService
import app.overview.InsightSearchIndex
import app.overview.AiException
import app.overview.TourBuilder
import app.overview.Workspace
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

class DefaultCodeMapManager(
    private val workspace: Workspace,
    private val store: CodeMapStore,
    entries: suspend () -> List<FlowEntry>,
    repositories: GitRepositories,
    private val models: LlmClient?,
    private val review: ReviewService?,
    private val estimate: (String, Long, Long, List<String>) -> Double?,
    private val notifier: Notifier,
    /** Starts the first map build at once. */
    prebuild: Boolean,
    private val knowledge: KnowledgeStore?,
    private val changed: () -> Long?,
    private val commits: CommitHistory,
    /** Used instead of a cache of this manager's own when given. */
    sharedHistories: GitHistoryCache?,
    unreached: suspend () -> List<CodeFinding>?,
) : AutoCloseable, CodeMapService {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings, so a failed
     * summary or history load leaves the other helpers running; every helper given this scope
     * stops when close() cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so builds must be
     * declared above the init block that uses it, or that block would meet an uninitialized field.
     */
    private val builds = MapBuilds(scope, workspace, store, entries)

    init {
        // create() always passes true, so a manager made there begins building the map while the
        // rest of the constructor is still running.
        if (prebuild) builds.startCollecting()
    }

    /**
     * One KeptDescriptions is shared by the focus answers and by every PageInspector made in
     * inspect(), so both read and fill the same descriptions.
     */
    private val descriptions = KeptDescriptions(scope = scope)

    /**
     * FocusAnswers needs descriptions, so it has to be declared after it.
     */
    private val answers = FocusAnswers(scope, workspace, store, notifier, descriptions)

    private val fileSummaries = SummaryCache(workspace, store, notifier)

    /**
     * The lambda makes the explainer fetch the map at the moment it needs it, rather than hold a
     * map from construction time that a rebuild would leave behind.
     */
    private val explain = CodebaseExplainer(workspace, store, models, notifier, estimate, { codeMap() })

    val explainStatusFlow: StateFlow<ExplainStatusResponse> = explain.status

    /** Null where no knowledge store is kept. */
    private val knowledgeWriter = knowledge?.let { KnowledgeBuilder(workspace, it, notifier) }

    /** The knowledge build in flight, shared by the callers that ask while it runs. */
    private val startHere = AtomicReference<Deferred<StartHereResponse>?>(null)

    /**
     * When no shared GitHistoryCache is given, a private one is created on this manager's scope,
     * so its work also ends with close().
     */
    private val overview = OverviewService(
        workspace,
        store,
        models,
        notifier,
        knowledge,
        changed,
        sharedHistories ?: GitHistoryCache(
            scope = scope,
            repositories = repositories,
            commits = commits,
        ),
        scope,
        { codeMap() },
    )

    /**
     * Health reads through the overview service as well as the map, so it must be built after
     * overview.
     */
    private val health = HealthService(workspace, store, overview, { codeMap() }, unreached)

    /** The search index with the insights it was built from. */
    @Volatile
    private var cachedIndex: Pair<Map<String, StoredInsight>, InsightSearchIndex>? = null

    /** The folder open right now, or the plain reason there is none. */
    private fun folderPath(): String = workspace.root()?.toString()
        ?: throw ApiException(404, "No folder open")

    /**
     * Every query goes through here, so all answers come from whatever map MapBuilds currently
     * holds or is building.
     */
    override suspend fun codeMap(): CodeMap = builds.getMap()

    override suspend fun map(
        query: String,
        cluster: String,
        limit: Int,
        all: Boolean,
    ): CodeMapResponse = withContext(Dispatchers.IO) {
        // codeMap() may suspend until a build finishes; it is awaited inside the IO context so the
        // store read that follows runs off the caller's thread.
        val currentMap = codeMap()
        val stored = store.insightsByPath(currentMap.root)
        // With all set, the graph shows one node per module; otherwise cluster is used as the
        // focus of a file-level graph capped at limit files.
        if (all) buildMapResponse(currentMap, stored) else buildFocusedResponse(currentMap, cluster, limit, stored)
    }

    /** One node per module, with the links between modules. */
    private fun buildMapResponse(
        map: CodeMap,
        insights: Map<String, StoredInsight>,
    ): CodeMapResponse {
        // Files are grouped once here so each module's node can be built without scanning every
        // file again.
        val filesByModule = map.files.values.groupBy { it.module }
        // Fan-in counts module links by their target; for links a→b and c→b, fanIn[b] is 2 and a
        // module no link reaches gets 0 below.
        val fanIn = map.moduleLinks.groupingBy { it.to }.eachCount()
        val fanOut = map.moduleLinks.groupingBy { it.from }.eachCount()
        // A module that holds no files is dropped, which also lets moduleNode assume a non-empty
        // file list.
        val modules = map.modules.mapNotNull { name ->
            val files = filesByModule[name].orEmpty()
            if (files.isEmpty()) null else moduleNode(map, name, files, fanIn[name] ?: 0, fanOut[name] ?: 0)
        }
        // Module edges get ids of the form "m:a>b" and ends prefixed "module:", so they match the
        // module node ids.
        val edges = map.moduleLinks.map { edge ->
            edge.toEdge("m:${edge.from}>${edge.to}", "module:${edge.from}", "module:${edge.to}")
        }
        return CodeMapResponse(
            root = map.root,
            snapshot = map.snapshot,
            mode = "module",
            focus = "",
            nodes = modules,
            edges = edges,
            layers = map.layers(),
            clusters = map.moduleCycles.map { group -> group.map { "module:$it" } },
            notes = linkNotes(map, insights),
        )
    }

    /** The files of one module or folder, at most [limit] of them, and the modules outside they link with. */
    private fun buildFocusedResponse(
        map: CodeMap,
        focus: String,
        limit: Int,
        insights: Map<String, StoredInsight>,
    ): CodeMapResponse {
        // An empty focus keeps every file; the trailing slash makes focus "src/ui" match
        // "src/ui/x.kt" but not "src/uikit/x.kt", and a file is also kept when its module name
        // equals the focus.
        val inFocus = map.files.values
            .filter { focus.isEmpty() || it.path.startsWith("$focus/") || it.module == focus }
        // Files are ranked by total links, then by entry score, then by path, so ties come out in
        // the same order on every call; with limit 2 and degrees 5, 5 and 3, the two files of
        // degree 5 are kept.
        val kept = inFocus
            .sortedWith(
                compareByDescending<MapFile> { it.fanIn + it.fanOut }
                    .thenByDescending { it.entryScore }
                    .thenBy { it.path }
            )
            .take(limit)
        // A set makes the membership tests in the link loop below cheap.
        val keptPaths = kept.map { it.path }.toSet()
        val files = kept.map { file -> fileNode(map, file, insights) }.toMutableList()
        val edges = mutableListOf<MapEdge>()
        // Insertion order decides the order of the outside nodes and their edges, so the output
        // follows the order of map.fileLinks.
        val outside = LinkedHashMap<Pair<String, String>, MapLink>()
        // Every file link falls into one of four cases: both ends shown becomes a file edge, one
        // end shown is folded into an edge with the other end's module, and neither end shown is
        // dropped.
        for (link in map.fileLinks) {
            val fromShown = link.from in keptPaths
            val toShown = link.to in keptPaths
            when {
                fromShown && toShown -> edges += link.toEdge()
                // The outside end is named by the module of the hidden file, so all links from one
                // shown file into one module share a key and merge into a single edge.
                fromShown -> mergeOutside(
                    outside,
                    "file:${link.from}" to "outside:${map.files[link.to]?.module}",
                    link,
                )
                toShown -> mergeOutside(
                    outside,
                    "outside:${map.files[link.from]?.module}" to "file:${link.to}",
                    link,
                )
            }
        }
        // Each distinct outside end becomes one node, even when it appears in several merged keys,
        // and its file count covers the whole module, not just the files that were linked.
        outside.keys
            .flatMap { listOf(it.first, it.second) }
            .filter { it.startsWith("outside:") }
            .distinct()
            .forEach { id ->
                val module = id.removePrefix("outside:")
                files += MapNode(
                    id = id,
                    kind = "outside",
                    label = map.displayName(module),
                    path = module,
                    layer = "core",
                    files = map.files.values.count { it.module == module },
                )
            }
        // Outside edges are added after all file edges, with ids of the form "o:file:a>outside:m".
        for ((key, link) in outside) {
            edges += link.toEdge("o:${key.first}>${key.second}", key.first, key.second)
        }
        // A cluster is reported only when every member is among the shown files, so no cluster id
        // points at a node that is missing.
        val clusters = map.clusters
            .filter { group -> group.all { it in keptPaths } }
            .map { group -> group.map { "file:$it" } }
        val shown = kept.size
        val total = inFocus.size
        // Truncation is judged against the files in focus before the limit; with 120 in focus and
        // limit 50, the note says 50 of 120.
        val truncated = total > shown
        return CodeMapResponse(
            root = map.root,
            snapshot = map.snapshot,
            mode = "file",
            focus = focus,
            nodes = files,
            edges = edges,
            layers = map.layers(),
            clusters = clusters,
            truncated = truncated,
            notes = listOfNotNull(
                if (truncated) "Showing the $shown most connected of $total files. Open a module or folder to see the rest." else null
            ),
        )
    }

    /** Links that leave the shown files are folded into one edge per pair of ends. */
    private fun mergeOutside(
        links: LinkedHashMap<Pair<String, String>, MapLink>,
        key: Pair<String, String>,
        link: MapLink,
    ): MapLink? {
        // The copy drops the examples because the folded edge stands for several file pairs, and
        // examples from one pair would mislead.
        val cut = link.copy(
            from = key.first,
            to = key.second,
            examples = emptyList(),
            referenceExamples = emptyList(),
        )
        // The first link under a key is stored as it is; every later one is combined with the
        // stored link through mergeLinks.
        return links.merge(key, cut) { kept, added -> mergeLinks(kept, added) }
    }

    /**
     * Calls and references are summed across the folded links.
     */
    private fun mergeLinks(kept: MapLink, added: MapLink): MapLink = kept.copy(
        calls = kept.calls + added.calls,
        confidence = if (kept.calls > 0 && added.calls > 0) {
            CodeMap.higherConfidence(kept.confidence, added.confidence)
        } else if (kept.calls > 0) {
            kept.confidence
        } else {
            added.confidence
        },
        references = kept.references + added.references,
    )

    /**
     * Up to four notes are produced, and listOfNotNull drops those whose condition does not hold.
     */
    private fun linkNotes(map: CodeMap, insights: Map<String, StoredInsight>): List<String> = listOfNotNull(
        if (map.fileLinks.isEmpty()) "No links between files yet: no file calls another or names its types." else null,
        map.fileLinks.count { it.calls == 0 }.let { typeOnly ->
            if (typeOnly > 0) "$typeOnly links are through types alone (a parameter, a field, an import), drawn lighter than calls." else null
        },
        if (map.leftOut > 0) "${map.leftOut} calls matched only by a common name, or into a module no typed call reaches, are left out as unreliable." else null,
        if (insights.isEmpty()) "Files are not explained yet. Explain this codebase writes a summary per file with your AI model." else null,
    )

    /**
     * The label is the last path segment, so "a/b/C.kt" shows as "C.kt"; the insight is null when
     * no summary is stored for the path.
     */
    private fun fileNode(map: CodeMap, file: MapFile, insights: Map<String, StoredInsight>) = MapNode(
        id = "file:${file.path}",
        kind = "file",
        label = file.path.substringAfterLast('/'),
        path = file.path,
        layer = map.layerOf(file),
        category = file.category,
        language = file.language,
        lines = file.lines,
        symbols = file.symbols,
        fanIn = file.fanIn,
        fanOut = file.fanOut,
        entryScore = file.entryScore,
        depth = file.depth,
        cluster = file.cluster,
        insight = insights.toInsight(file),
    )

    /**
     * Each file is counted under its layer, giving the per-layer totals the node carries.
     */
    private fun moduleNode(map: CodeMap, name: String, files: List<MapFile>, fanIn: Int, fanOut: Int): MapNode {
        val layers = files.groupingBy { map.layerOf(it) }.eachCount()
        // Tests and docs name the module only when it holds nothing else.
        val dominant = layers.filterKeys { it != "test" && it != "docs" }.maxByOrNull { it.value }?.key
            ?: layers.maxBy { it.value }.key
        // Sizes and symbols are summed over the files, entry score is the highest of them, and
        // depth is the smallest known depth, or null when no file has one.
        return MapNode(
            id = "module:$name",
            kind = "module",
            label = map.displayName(name),
            path = name,
            layer = dominant,
            lines = files.sumOf { it.lines },
            files = files.size,
            symbols = files.sumOf { it.symbols },
            fanIn = fanIn,
            fanOut = fanOut,
            entryScore = files.maxOf { it.entryScore },
            depth = files.mapNotNull { it.depth }.minOrNull(),
            layers = layers,
        )
    }

    /**
     * The defaults give the file-to-file edge form; module and outside edges pass their own ids
     * and ends.
     */
    private fun MapLink.toEdge(
        id: String = "f:${this.from}>${this.to}",
        from: String = "file:${this.from}",
        to: String = "file:${this.to}",
    ) = MapEdge(id, from, to, calls, confidence, examples, kind, references, referenceExamples)

    /**
     * The insight is marked stale when the file has a hash and the stored insight was written for
     * a different one; a file without a hash is never marked stale.
     */
    private fun Map<String, StoredInsight>.toInsight(file: MapFile): FileInsightResponse? =
        get(file.path)?.let {
            FileInsightResponse(
                it.summary,
                it.tags,
                it.complexity,
                it.note,
                file.hash != null && it.hash != file.hash,
                it.model,
            )
        }

    /**
     * A path that is not on the current map returns null rather than an insight left over from an
     * older map.
     */
    override suspend fun fileInsight(path: String): FileInsightResponse? = withContext(Dispatchers.IO) {
        val currentMap = codeMap()
        val file = currentMap.files[path] ?: return@withContext null
        store.insightsByPath(currentMap.root).toInsight(file)
    }

    /**
     * Leading and trailing slashes are trimmed so "/src/a.kt" and "src/a.kt" inspect the same
     * path; a new PageInspector is made per call but shares descriptions.
     */
    override suspend fun inspect(
        path: String,
        all: Boolean,
        query: String,
        accurate: Boolean,
    ): InspectResponse = withContext(Dispatchers.IO) {
        val currentMap = codeMap()
        PageInspector(workspace, store, descriptions, models).inspect(currentMap, path.trim('/'), all, query, accurate)
    }

    override suspend fun focus(
        path: String,
        all: Boolean,
        intent: String,
    ): InspectFocusResponse {
        // Runs of whitespace collapse to single spaces, so "  find   the cache " becomes "find the
        // cache"; an intent that is only whitespace is rejected with 400.
        val trimmed = intent.trim().replace(Regex("\\s+"), " ")
        if (trimmed.isEmpty()) throw ApiException(400, "Say what to focus on.")
        val focusAnswers = answers
        val map = codeMap()
        // The model is passed as null when none is set or its settings say it is unavailable, and
        // FocusAnswers receives that null.
        val ai = models?.takeIf { it.settings().available }
        return focusAnswers.inspect(map, path.trim('/'), all, trimmed, ai)
    }

    override suspend fun summarize(
        code: String,
        isDir: Boolean,
    ): InspectResponse {
        // Unlike focus, a summary needs a model, and the call fails with AI_OFF before any map
        // work is done.
        val ai = models?.takeIf { it.settings().available }
            ?: throw AiException("AI_OFF", "Set up AI in Settings to write summaries.")
        val map = codeMap()
        val path = code.trim('/')
        // A folder skips the map check and passes no file; otherwise the path must be a mapped
        // file with a language.
        val file = if (!isDir) {
            map.files[path]?.takeIf { it.language != null }
                ?: throw ApiException(404, "That file is not on the map")
        } else {
            null
        }
        // The returned flag says whether a summary was written, and the page is read back through
        // inspect either way.
        val written = fileSummaries.refreshSummary(ai, map, path, isDir, file)
        // The arguments are the path, isDir as the all flag, and "summary" as the query.
        val response = inspect(path, isDir, "summary")
        // When nothing was written, the page is still returned, with its summary marked failed so
        // the caller can tell.
        return if (written) response else response.copy(summary = response.summary?.copy(status = "failed"))
    }

    override fun cancelSummary(
        code: String,
        isDir: Boolean,
    ) {
        // The path is trimmed the same way as in summarize, so the cancel reaches the same running
        // summary.
        fileSummaries.cancel(code.trim('/'), isDir)
    }

    /**
     * Returns null for a path not on the map; otherwise it gathers the file node, its links in
     * each direction, history, tests, siblings and layer.
     */
    override suspend fun file(path: String): MapFileResponse? = withContext(Dispatchers.IO) {
        val map = codeMap()
        val file = map.files[path] ?: return@withContext null
        val insights = store.insightsByPath(map.root)
        val layerId = map.layerOf(file)
        val node = fileNode(map, file, insights)
        // Links in each direction are listed busiest first, by call count.
        val outgoing = map.outLinks[path].orEmpty()
            .sortedByDescending { it.calls }
            .map { it.toEdge() }
        val incoming = map.inLinks[path].orEmpty()
            .sortedByDescending { it.calls }
            .map { it.toEdge() }
        // History is fetched only for files with a language.
        val history = if (file.language == null) emptyList() else workspace.history(path)
        // Tests are files of category "test" that reach this file through at least one call; a
        // type-only link does not make a file a test of it.
        val tests = map.inLinks[path].orEmpty()
            .filter { it.calls > 0 }
            .map { it.from }
            .filter { map.files[it]?.category == "test" }
        // Siblings are the other members of the file's cluster, or none when it has no cluster.
        val siblings = (file.cluster?.let { map.clusters[it] } ?: emptyList()) - path
        val layer = map.layers().firstOrNull { it.id == layerId }
        MapFileResponse(node, outgoing, incoming, history, tests, siblings, layer)
    }

    override suspend fun path(
        from: String,
        to: String,
    ): MapPathResponse = withContext(Dispatchers.IO) {
        val currentMap = codeMap()
        // The forward chain from from to to is tried first.
        val forward = currentMap.pathBetween(from, to)
        if (forward != null) return@withContext MapPathResponse(
            from,
            to,
            forward,
            forward.pathEdges(currentMap)
        )
        // When no forward chain exists, the reverse one is returned with its ends swapped and a
        // note that names the two files by their last segments.
        val backward = currentMap.pathBetween(to, from)
        if (backward != null) return@withContext MapPathResponse(
            to, from, backward, backward.pathEdges(currentMap),
            "${from.substringAfterLast('/')} does not reach ${to.substringAfterLast('/')}; this is the way back.",
        )
        // When neither direction connects, the ends are returned with empty steps and edges and a
        // note.
        MapPathResponse(
            from,
            to,
            emptyList(),
            emptyList(),
            "No chain of calls joins these two files either way."
        )
    }

    /**
     * Each adjacent pair of the path is looked up among the first file's outgoing links; for [a,
     * b, c] that gives edges a>b and b>c, and a pair with no link is skipped.
     */
    private fun List<String>.pathEdges(map: CodeMap): List<MapEdge> = zipWithNext().mapNotNull { (a, b) ->
        map.outLinks[a]?.firstOrNull { it.to == b }?.toEdge()
    }

    override suspend fun tour(): MapTourResponse = withContext(Dispatchers.IO) {
        val currentMap = codeMap()
        // A stored AI tour is preferred to the built one when enough of it still fits the map.
        val existing = store.findDocument(currentMap.root, "tour")
        if (existing != null) {
            // An unreadable stored body is read as no steps, so the code falls through to the
            // built tour.
            val steps = runCatching {
                Json.mapper.readValue(existing.body, Array<MapTourStep>::class.java).toList()
            }
                .getOrDefault(emptyList())
                .mapNotNull { step ->
                    val files = step.files.filter { path -> currentMap.files.containsKey(path) }
                    // Only files still on the map are kept in each step, and the focus moves to
                    // the first of them; a step left with none is dropped.
                    if (files.isEmpty()) null else step.copy(files = files, focus = files.first())
                }
            // At least three surviving steps are needed to use the stored tour; the stale flag is
            // set when the map's tour fingerprint no longer matches the stored one.
            if (steps.size >= 3) return@withContext MapTourResponse(
                steps,
                "ai",
                existing.model,
                existing.fingerprint != tourFingerprint(currentMap),
            )
        }
        // TourBuilder builds a tour from the map itself when there is no stored tour or too few of
        // its steps survive.
        TourBuilder.buildTour(currentMap)
    }

    override suspend fun startExplain(): ExplainStatusResponse = explain.explain()

    override suspend fun stopExplain(): ExplainStatusResponse = explain.stop()

    /**
     * This non-suspending call blocks the calling thread until the explainer's status is
     * refreshed.
     */
    override fun explainStatus(): ExplainStatusResponse = runBlocking { explain.refreshStatus() }

    /**
     * runInterruptible lets cancelling the caller interrupt the blocking store read and index
     * search.
     */
    override suspend fun search(
        query: String,
        limit: Int,
    ): List<MapSearchHit> = runInterruptible(Dispatchers.IO) { searchHits(query, limit) }

    override suspend fun domains(): DomainMapResponse = withContext(Dispatchers.IO) {
        val currentMap = codeMap()
        // A missing domain document and an unreadable one each return an empty map with their own
        // note.
        val stored = store.findDocument(currentMap.root, "domains")
            ?: return@withContext DomainMapResponse(
                emptyList(),
                notes = listOf("Domains are not mapped yet. Map the domains asks your AI model once."),
            )
        val document = runCatching { Json.mapper.readValue(stored.body, DomainDocument::class.java) }.getOrNull()
            ?: return@withContext DomainMapResponse(
                emptyList(),
                notes = listOf("The stored domain map could not be read; map the domains again."),
            )
        val domains = document.domains.map { domain ->
            domain.copy(flows = domain.flows.map { flow ->
                val versions = document.flowFiles[flow.id].orEmpty()
                val current = currentMap.files
                // Stale when any of the files the flow was read from has changed since, or when its entry is gone.
                val stale = versions.any { (path, hash) -> current[path]?.hash != hash } ||
                        !currentMap.functions.containsKey(flow.entrySymbolId)
                // Steps whose symbols are no longer in the map's functions are removed, while the
                // flow itself is kept and marked.
                flow.copy(
                    steps = flow.steps.filter { currentMap.functions.containsKey(it.symbolId) },
                    stale = stale,
                )
            })
        }
        // The document counts as stale as soon as any flow of any domain is stale.
        DomainMapResponse(
            domains,
            "ai",
            stored.model,
            domains.any { d -> d.flows.any { it.stale } },
            document.generatedAt,
        )
    }

    override suspend fun mapDomains(): DomainMapResponse = withContext(Dispatchers.IO) {
        // A model must be available, or the call fails with AI_OFF.
        val ai = models?.takeIf { it.settings().available }
            ?: throw AiException("AI_OFF", "Set up AI in Settings to map the domains.")
        val currentMap = codeMap()
        // candidates are the entry flows offered to the model, and domains are what it returned
        // and was kept.
        val (domains, candidates) = DomainMapper(ai, workspace).mapDomains(currentMap, store.insightsByPath(currentMap.root))
        // No candidates and no kept domains are told apart by their notes, and nothing is stored
        // in either case.
        if (candidates.isEmpty()) return@withContext DomainMapResponse(
            emptyList(),
            notes = listOf("No entry functions with calls to follow. Domains start from entry points the index finds."),
        )
        if (domains.isEmpty()) return@withContext DomainMapResponse(
            emptyList(),
            notes = listOf("The model's answer did not check out against the code, so nothing was kept. Try again."),
        )
        // The hash of every file each flow was read from, to tell later when the flow has gone stale.
        val flowFiles = candidates.associate { candidate ->
            candidate.key to candidate.files.associateWith { path -> currentMap.files[path]?.hash ?: "" }
        }
        // The stored fingerprint is a hash of the recorded file hashes, and the model name is
        // saved with it.
        store.saveDocument(
            currentMap.root,
            "domains",
            TextHasher.hashKey(flowFiles.toString()),
            Json.write(DomainDocument(domains, flowFiles, Instant.now().toString())),
            ai.settings().model,
        )
        // The result is read back through domains(), so a fresh map goes through the same
        // staleness check as a stored one.
        domains()
    }

    override suspend fun startPage(): StartHereResponse {
        val currentMap = codeMap()
        // domains() switches to IO on its own, so it is called before the block below.
        val domains = domains()
        return withContext(Dispatchers.IO) {
            val aiOn = models?.settings()?.available == true
            val summary = store.findSummary(currentMap.root, "", true)
            // A non-empty repository summary is "stale" when its hash differs from the root
            // folder's fingerprint and "ready" otherwise; with no summary, the state is "none"
            // when AI is on and "off" when it is not.
            val summaryState = if (summary != null && !summary.empty) {
                if (summary.hash != FolderInspector.fingerprintFolder(currentMap, "")) "stale" else "ready"
            } else if (aiOn) {
                "none"
            } else {
                "off"
            }

            val stored = knowledge?.listEntries(currentMap.root).orEmpty()
            val insights = store.insightsByPath(currentMap.root)
            // Ids of hidden entries are collected so that generated domain entries the user hid
            // stay hidden on every rebuild.
            val dismissed = stored.filter { it.hidden }.map { it.id }.toSet()
            val staleFlows = domains.domains.flatMap { d -> d.flows }.filter { it.stale }.map { it.id }.toSet()
            // Domain entries are built fresh from the current domains on each call, with the stale
            // flow ids passed in, and are not stored.
            val domainEntries = GotchaBuilder.buildEntries(currentMap, domains.domains, staleFlows)
                .filter { it.id !in dismissed }

            // The glosses are passed as lambdas, so StartPage reads only the paths it needs.
            StartPage.buildResponse(
                currentMap,
                summary?.takeIf { !it.empty },
                summaryState,
                stored + domainEntries,
                { path -> folderGloss(currentMap, path) },
                { path -> insightOrSummary(insights, currentMap, path) },
                knowledgeState(currentMap, stored),
            )
        }
    }

    /**
     * A folder's gloss is the first text of its stored folder summary, or null when there is none.
     */
    private fun folderGloss(map: CodeMap, path: String): String? =
        store.findSummary(map.root, path, true)?.what?.firstOrNull()?.text

    /**
     * A file's stored insight summary comes first, and its file summary is used only when no
     * insight exists.
     */
    private fun insightOrSummary(
        insights: Map<String, StoredInsight>,
        map: CodeMap,
        path: String,
    ): String? {
        insights[path]?.summary?.let { return it }
        return store.findSummary(map.root, path, false)?.what?.firstOrNull()?.text
    }

    /** What the page says about the knowledge it could add. */
    private fun knowledgeState(map: CodeMap, entries: List<KnowledgeEntry>): KnowledgeState {
        // Settings are null when no model is configured, which makes the AI-dependent fields false
        // or null.
        val settings = models?.settings()
        // Structural entries and hidden entries are not counted as guesses.
        val guesses = entries.filter { it.origin != "structural" && !it.hidden }
        // Building is offered only when a model is available and a knowledge store is kept.
        val available = settings?.available == true && knowledge != null
        val model = settings?.model
        val fromAi = guesses.any { it.origin == "ai" }
        val building = knowledgeWriter?.isBuilding() ?: false
        // Stale counts the guesses whose anchors no longer resolve on the current map.
        val stale = guesses.count { entry -> AnchorResolver.isStale(map, entry) }
        val updated = knowledge?.lastLogEntry(map.root)
        // The sizes the estimate is quoted for.
        val estimated = settings?.let { estimate(modelId(it, false), 9000L, 3500L, ESTIMATE_FEATURES) }
        val folder = knowledge?.knowledgeDir(map.root)?.toString()
        val error = knowledgeWriter?.messageFor(map.root)
        return KnowledgeState(available, model, fromAi, building, stale, updated, 9000L, 3500L, estimated, folder, error)
    }

    override suspend fun buildKnowledge(): StartHereResponse {
        // A build already in flight is joined, and this call returns its result.
        startHere.get()?.let { return it.await() }
        // The build is created lazily so that it cannot run before it is stored in startHere and
        // given its completion handler.
        val build = scope.async(start = CoroutineStart.LAZY) { runKnowledgeBuild() }
        // Two callers can both reach this line; the one that loses the swap awaits the winner's
        // build, or reads the start page when that build has already finished and cleared itself.
        // The loser's lazy build is never started.
        if (!startHere.compareAndSet(null, build)) {
            return startHere.get()?.await() ?: startPage()
        }
        // The reference is cleared only if it still holds this build, so a finished build never
        // removes a newer one.
        build.invokeOnCompletion { startHere.compareAndSet(build, null) }
        // The build starts only after the handler is attached, so startHere is always cleared when
        // it ends, whether it succeeds or fails.
        build.start()
        return build.await()
    }

    private suspend fun runKnowledgeBuild(): StartHereResponse {
        // Both checks run inside the shared build, so the AI_OFF or 404 error reaches every caller
        // waiting on it.
        val ai = models?.takeIf { it.settings().available }
            ?: throw AiException("AI_OFF", "Set up AI in Settings to build the knowledge.")
        val writer = knowledgeWriter ?: throw ApiException(404, "Knowledge is not kept here.")
        val map = codeMap()
        val (plan, insights) = withContext(Dispatchers.IO) {
            // Each file group becomes one part carrying its path, file count, total lines and
            // folder gloss, and the insights are loaded in the same IO pass.
            StartPage.groupFiles(map).map { ConceptWriter.Part(it.path, it.files.size, it.files.sumOf { f -> f.lines }, folderGloss(map, it.path)) } to
                store.insightsByPath(map.root)
        }
        writer.buildKnowledge(ai, map, plan, insights)
        // Returns the start page as it stands after the build.
        return startPage()
    }

    override fun cancelKnowledge() {
        knowledgeWriter?.cancelBuild()
    }

    override suspend fun hideEntry(id: String): StartHereResponse {
        // Hiding needs a knowledge store, or the call fails with 404.
        val keeper = knowledge ?: throw ApiException(404, "Knowledge is not kept here.")
        val current = startPage()
        // The entry is looked up on the page as built now, so generated domain entries can be
        // hidden as well as stored ones.
        val entry = current.entries.find { it.id == id }
            ?: throw ApiException(404, "No entry $id")
        withContext(Dispatchers.IO) { keeper.hide(current, id, entry) }
        // The page is built again so the hidden entry is gone from the response.
        return startPage()
    }

    override val overviewUpdates: StateFlow<Long> get() = overview.revisionFlow

    override suspend fun overviewReport(): OverviewResponse = overview.buildOverview()

    override suspend fun overviewReport(
        version: String,
        narrative: Boolean,
    ): OverviewResponse = overview.explainPart(version, narrative)

    override suspend fun explainCommit(commit: String): String? = overview.readAiGuide(commit)

    override suspend fun patterns(): List<OverviewPattern> = overview.loadPatterns()

    override suspend fun people(): OverviewPeople? = overview.loadPeople()

    override suspend fun healthReport(): HealthResponse = health.currentHealth()

    override suspend fun rescanHealth(): HealthResponse = health.refreshHealth()

    override suspend fun ruleFindings(rulings: List<HealthRulingRequest>): HealthValidated = health.validateRulings(rulings)

    override suspend fun runHealth(answer: String): HealthResponse = health.reportMissedScan(answer)

    override suspend fun recheckHealth(id: String): HealthResponse = health.removeInput(id)

    override val healthUpdates: StateFlow<Long> get() = health.version

    override suspend fun ruleFinding(ruling: HealthRulingRequest): HealthResponse = health.applyRuling(ruling)

    override suspend fun impact(
        path: String?,
        symbol: String?,
    ): ImpactResponse = withContext(Dispatchers.IO) { Impact(workspace, review).analyzeImpact(codeMap(), path, symbol) }

    override suspend fun nodeImpact(nodeId: String): ImpactResponse? =
        withContext(Dispatchers.IO) { Impact(workspace, review).analyzeNode(codeMap(), nodeId) }

    fun registerCaches(cs: CacheRegistry, call: DiskStore?) {
        // Clearing the "Code map" cache calls builds.reset.
        cs.register("Code map", { cacheReport() }, builds::reset)
        answers.register(cs, call)
        descriptions.registerPanel(cs)
        health.registerCaches(cs)
        overview.registerReport(cs)
    }

    /**
     * Builds that no longer hold a cached map are reported as evictions, floored at zero; five
     * builds with one cached map report four.
     */
    private fun cacheReport(): CacheReport = CacheReport(
        "Code map",
        "memory",
        builds.cachedMapCount,
        hits = builds.hitCount,
        misses = builds.buildCount,
        evictions = (builds.buildCount - builds.cachedMapCount).coerceAtLeast(0),
        note = "1 entry \u00b7 by the index snapshot and the named layers \u00b7 the one before shown while it is built",
    )

    /**
     * The explainer and any knowledge build are stopped first, and the shared scope is cancelled
     * last, which ends every coroutine started on it.
     */
    override fun close() {
        explain.close()
        knowledgeWriter?.cancelBuild()
        scope.cancel()
    }

    /** Builds the search index again only when the stored insights have changed. */
    private fun searchHits(query: String, limit: Int): List<MapSearchHit> {
        // folderPath fails with 404 when no folder is open.
        val current = store.insightsByPath(folderPath())
        // The index is reused only when the store returns the very same map object (===); an equal
        // but new map instance rebuilds it.
        val built = cachedIndex?.takeIf { it.first === current }?.second
            ?: InsightSearchIndex(current.values).also { cachedIndex = current to it }
        return built.search(query, limit)
    }

    /**
     * The stored domain document holds the domains, the hash of each file per flow id, and when it
     * was written.
     */
    data class DomainDocument(
        val domains: List<MapDomain> = emptyList(),
        val flowFiles: Map<String, Map<String, String>> = emptyMap(),
        val generatedAt: String = "",
    )

    companion object {
        private val ESTIMATE_FEATURES = listOf("codemap-knowledge", "codemap-domains", "chat")

        /**
         * A file can be explained only when it has a language, is code or test, and has a hash to
         * mark its insight stale against.
         */
        fun isExplainable(file: MapFile): Boolean =
            file.language != null &&
                (file.category == "code" || file.category == "test") &&
                file.hash != null

        /**
         * Only code files count; each adds its path and the hash code of its summary, written as
         * "null" when it has none, so any changed summary or added or removed code file changes
         * the hash.
         */
        fun insightFingerprint(map: CodeMap, insights: Map<String, StoredInsight>): String =
            TextHasher.hashKey(
                map.files.values
                    .filter { it.category == "code" }
                    .joinToString("\n") { file -> "${file.path}:${insights[file.path]?.summary?.hashCode()}" }
            )

        /**
         * The fingerprint covers the layer ids, the first 40 files of the reading order and the
         * first 6 entry symbols, joined with "|", so changes further down either list leave it
         * unchanged.
         */
        fun tourFingerprint(map: CodeMap): String =
            TextHasher.hashKey(
                map.layers().joinToString { it.id } + "|" +
                    map.readingOrder.take(40).joinToString() + "|" +
                    map.entries.take(6).joinToString { it.symbolId }
            )

        /**
         * For gemini the bare model name is used, or the light model when light is asked for and
         * one is set; any other provider gives "provider/model", so provider "p" and model "m"
         * become "p/m".
         */
        fun modelId(settings: AiSettings, light: Boolean): String =
            if (settings.provider == "gemini") {
                if (light) settings.lightModel ?: settings.model else settings.model
            } else {
                "${settings.provider}/${settings.model}"
            }

        /**
         * Opens or creates codemap.db in dataDir with the codemap schema, keeps knowledge under
         * dataDir/knowledge, and always starts the first map build at once.
         */
        fun create(
            dataDir: Path,
            workspace: Workspace,
            entries: suspend () -> List<FlowEntry>,
            repositories: GitRepositories,
            models: LlmClient?,
            review: ReviewService?,
            notifier: Notifier = Notifier.none(),
            changed: () -> Long? = { null },
            commits: CommitHistory = CommitHistory.none(),
            sharedHistories: GitHistoryCache? = null,
            unreached: suspend () -> List<CodeFinding>? = { null },
            estimate: (String, Long, Long, List<String>) -> Double?,
        ): DefaultCodeMapManager {
            val store = CodeMapStore(SqliteDatabase.open(dataDir.resolve("codemap.db"), CodemapSchema.schema))
            return DefaultCodeMapManager(
                workspace,
                store,
                entries,
                repositories,
                models,
                review,
                estimate,
                notifier,
                true,
                KnowledgeStore(dataDir.resolve("knowledge")),
                changed,
                commits,
                sharedHistories,
                unreached,
            )
        }
    }
}
