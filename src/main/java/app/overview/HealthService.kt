package app.overview

import com.altatix.cache.CacheReport
import com.altatix.client.Json
import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthInput
import com.altatix.client.response.HealthResponse
import com.altatix.client.response.OverviewApp
import com.altatix.codemap.CodeMap
import com.altatix.codemap.CodeMapStore
import com.altatix.codemap.health.HealthValidated
import com.altatix.codemap.health.StoredRuling
import com.altatix.codemap.health.findings.CodeFinding
import com.altatix.codemap.health.findings.FindingsRun
import com.altatix.git.history.GitHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * The Health page: scores the open folder, keeps the last score in memory and in the durable
 * `health` document, and records rulings and missed-scan inputs.
 *
 *  - [currentHealth] serves the score last computed (memory first, the durable `health` document
 *    when the memory is cold).
 *  - [refreshHealth] re-runs the analysis even when the folder has not changed.
 *  - [applyRuling] / [reportMissedScan] write a person's judgement, then recompute.
 *
 * Ruling and input documents are keyed on the map's project key.
 */
class HealthService(
    private val workspace: Workspace,
    private val store: CodeMapStore,
    private val overview: OverviewService,
    private val loadMap: suspend () -> CodeMap,
    private val loadFindings: suspend () -> List<CodeFinding>?,
) {

    /** Incremental findings computation across refreshes. */
    private val findingsCache = HealthScanner()

    /** The score for the map + files + branch as of the last computation. */
    private val cachedByKey = AtomicReference<Pair<String, HealthResponse>?>(null)
    private val cachedResponse = AtomicReference<HealthResponse?>(null)

    /** Bumped every time a computation writes [cachedResponse]. */
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> get() = _version

    /** Serializes the compute side of [computeHealth]. */
    private val lock = Mutex()
    private val hits = AtomicLong()       // score served from cache
    private val misses = AtomicLong()     // score computed

    fun registerCaches(registry: CacheRegistry) {
        registry.register("Health", {
            CacheReport(
                "Health", "memory", if (cachedByKey.get() == null) 0L else 1L,
                hits = hits.get(), misses = misses.get(),
                note = "1 entry · by the map, the folder as read, the branch's head and the rulings",
            )
        }) { cachedByKey.set(null); cachedResponse.set(null) }
        registry.register("Health · findings", {
            CacheReport(
                "Health · findings", "memory", findingsCache.getCacheSize().toLong(),
                hits = findingsCache.getReusedCount(), misses = findingsCache.getScannedCount(),
                note = "1 entry per file on the map · by its content hash; the data-flow scan by the set of files",
            )
        }) { findingsCache.clearCache() }
    }

    /**
     * The score shown when the Health page opens. Serving the last computed score is instant;
     * only when nothing usable is remembered is it computed.
     *
     * @throws ApiException 404 when no folder is open.
     */
    suspend fun currentHealth(): HealthResponse {
        // Checked before touching any cache so that a closed folder always fails.
        val root = workspace.root()?.toString()
            ?: throw ApiException(404, "No folder open")
        val snapshot = workspace.workspaceInfo().snapshot
        cachedResponse.get()?.let { cached ->
            if (cached.root == root) {
                hits.incrementAndGet()
                // With no snapshot known the score is never marked stale; otherwise it is stale
                // when the folder has moved on since the score was taken.
                return cached.copy(stale = snapshot != null && snapshot != cached.snapshot)
            }
        }
        // The score recorded on disk for this folder: shown at once instead of recomputing,
        // kept only when it was computed with formula 1.
        val recorded = runInterruptible(Dispatchers.IO) { readHealthResponse(root) }
        // A recorded score from any other formula is ignored and the score is computed afresh.
        if (recorded != null && recorded.formula == 1) {
            // Only fills an empty slot, so a result a concurrent computation has just stored is
            // not replaced by the older disk copy.
            cachedResponse.compareAndSet(null, recorded)
            hits.incrementAndGet()
            return recorded.copy(stale = snapshot != null && snapshot != recorded.snapshot)
        }
        return computeHealth(force = false)
    }

    /** Re-run the assessment over what is on disk now. Never serves the memory. */
    suspend fun refreshHealth(): HealthResponse {
        return computeHealth(force = true)
    }

    /**
     * One scan of the open folder. The in-memory result is keyed on the map, the folder as read,
     * the branch's head and the rulings; an unchanged key is served from memory unless [force]
     * is set. Either way the result is re-stamped with the current inputs and written to the
     * durable `health` document.
     */
    private suspend fun computeHealth(force: Boolean = false): HealthResponse {
        val plan = System.currentTimeMillis()
        val map = loadMap()
        val (files, apps) = overview.loadPlanAndApps(map)
        val root = workspace.root()
        val gitHistory = overview.loadGitHistory(map, 180L)
        val ruledCards = runInterruptible(Dispatchers.IO) { loadRulings(map) }
        val planMs = System.currentTimeMillis() - plan
        // The files part of the key is object identity, not content, so the key matches only when
        // loadPlanAndApps hands back the very same object. Rulings are sorted before joining so
        // their map order cannot change the key.
        val cacheKey = TextHasher.hashKey(
            "${map.root}@${map.snapshot}|${System.identityHashCode(files)}|" +
                "${gitHistory?.head}|${ruledCards.values.sortedBy { "${it.card}:${it.verdict}:${it.at}" }.joinToString { "${it.card}:${it.verdict}:${it.at}" }}",
        )
        val compute = ScanRequest(files.files, files.folders) { file -> readFile(root, file) }
        // The key is built outside the lock. Only the check, the scan and the writes are
        // serialized, so two callers with the same key scan once.
        val current = lock.withLock {
            val cached = cachedByKey.get()
            // force skips only the memory check; the result is still re-stamped, written to disk
            // and stored below.
            val computed = if (!force && cached?.first == cacheKey) {
                hits.incrementAndGet()
                cached.second                       // the grade on this folder as it stands
            } else {
                misses.incrementAndGet()
                val analysisStart = System.currentTimeMillis()
                val run = findingsCache.scan(map, Path.of(map.root)) { file -> readBlobUtf8(workspace, file) }
                val dataFlowEnd = System.currentTimeMillis()
                val safeBlocks = loadFindings()
                runInterruptible(Dispatchers.IO) {
                    buildHealth(
                        compute, apps, map, gitHistory, run, ruledCards, safeBlocks,
                        planMs, dataFlowEnd, analysisStart,
                    )
                }.also { cachedByKey.set(cacheKey to it) }
            }
            val reading = System.currentTimeMillis()
            // Inputs are not part of the key and are re-read on every call, so a new missed-scan
            // input shows at once even when the grade itself is served from memory.
            val current = computed.copy(
                snapshot = map.snapshot,
                computedAt = reading,
                inputs = runInterruptible(Dispatchers.IO) { readInputs(map.root) },
            )
            // Kept on disk for the next currentHealth when the memory is cold.
            runInterruptible(Dispatchers.IO) { writeHealthResponse(map, cacheKey, current) }
            cachedResponse.set(current)
            current
        }
        // Bumped after the lock is released and on every call, including calls served from memory.
        _version.update { it + 1 }
        return current
    }

    /** Record one card's judgement (or clear it with verdict `clear`), then recompute. */
    suspend fun applyRuling(request: HealthRulingRequest): HealthResponse {
        val verdict = request.verdict
        // clear is not among the ruling verdicts, so it is allowed here before buildRuling repeats
        // the check.
        if (verdict != "clear" && verdict !in RulingApplier.verdicts) {
            throw ApiException(400, "verdict is one of ${(RulingApplier.verdicts + "clear").joinToString()}")
        }
        val map = loadMap()

        // A clear does not require the card to still be on the Health tab.
        if (verdict == "clear") {
            runInterruptible(Dispatchers.IO) { deleteRuling(map, request) }
            return computeHealth(force = false)
        }
        // Runs the findings scan and builds the full card list just to look up one card by id.
        val cards = loadCards(map)
        val card = cards.firstOrNull { it.id == request.card }
            ?: throw ApiException(404, "That card is not on the Health tab.")
        // The ruling is attributed to the account running this process.
        val ruling = buildRuling(card, request, System.getProperty("user.name"), map)
        runInterruptible(Dispatchers.IO) { writeRuling(map, ruling) }
        return computeHealth(force = false)
    }

    /**
     * The scan's rulings. Each goes through the same checks a person's [applyRuling] request does,
     * but a card a person has ruled already is left untouched and reported as an error, as is an
     * unknown card. Verdict `clear` deletes the card's ruling.
     */
    suspend fun validateRulings(requests: List<HealthRulingRequest>): HealthValidated {
        val map = loadMap()
        val cards = loadCards(map)
        val byId = cards.associateBy { it.id }
        val ruled = runInterruptible(Dispatchers.IO) { listRulings(map) }

        val errors = mutableListOf<String>()
        val accepted = mutableListOf<StoredRuling>()
        for (request in requests) {
            val card = byId[request.card]
            // Only a person's ruling blocks the scan; a ruling an earlier scan made with "AI scan"
            // is overwritten.
            val prior = ruled[request.card]?.takeIf { it.by != "AI scan" }
            when {
                card == null -> errors.add("${request.card}: no such card")
                prior != null -> errors.add("${request.card}: the person ruled it ${prior.verdict}")
                // A clear is applied at once, before the loop ends, and is not counted in the
                // accepted total.
                request.verdict == "clear" -> runInterruptible(Dispatchers.IO) { deleteCardRuling(map, card) }
                else -> runCatching {
                    accepted.add(buildRuling(card, request, "AI scan", map))
                }.onFailure { errors.add("${request.card}: ${it.message}") }
            }
        }
        // Accepted rulings are written only after every request is checked; an empty list writes
        // nothing.
        runInterruptible(Dispatchers.IO) { writeRulings(accepted, map) }
        val response = computeHealth(force = false)
        return HealthValidated(response, accepted.size, errors)
    }

    /** Record something the analysis missed as free text. The score recomputes at once. */
    suspend fun reportMissedScan(text: String): HealthResponse {
        // Text that is blank after trimming is rejected, and the trimmed text is what is stored.
        val note = text.trim().ifEmpty { throw ApiException(400, "Say what the scan missed.") }
        val project = loadMap().root
        runInterruptible(Dispatchers.IO) { addInput(project, note) }
        return computeHealth(force = false)
    }

    /** Strike out a missed-scan input. The score recomputes at once. */
    suspend fun removeInput(id: String): HealthResponse {
        val project = loadMap().root
        runInterruptible(Dispatchers.IO) { removeInputFrom(project, id) }
        return computeHealth(force = false)
    }

    /** The missed-scan inputs recorded on the project; empty when none or unreadable. */
    private fun readInputs(project: String): List<HealthInput> =
        store.findDocument(project, "health-inputs")
            ?.let { runCatching { Json.mapper.readValue(it.body, Array<HealthInput>::class.java).toList() }.getOrNull() }
            ?: emptyList()

    private fun writeInputs(project: String, inputs: List<HealthInput>) =
        store.saveDocument(project, "health-inputs", "", Json.write(inputs), "person")

    private fun addInput(project: String, text: String) {
        val now = System.currentTimeMillis()
        val entry = HealthInput(
            TextHasher.hashKey("$text\n$now").take(12),
            text,
            now,
            System.getProperty("user.name"),
        )
        // Appends to the list as it was read and rewrites the whole document.
        writeInputs(project, readInputs(project) + entry)
    }

    private fun removeInputFrom(project: String, id: String) =
        writeInputs(project, readInputs(project).filterNot { it.id == id })

    /** The Health cards for the map, without the rulings applied and without scoring. */
    private suspend fun loadCards(map: CodeMap): List<HealthCard> {
        val (files, apps) = overview.loadPlanAndApps(map)
        val gitHistory = overview.loadGitHistory(map, 180L)
        val dataFlow = findingsCache.scan(map, Path.of(map.root)) { file -> readBlobUtf8(workspace, file) }
            .findings
        val safeBlocks = loadFindings()
        return runInterruptible(Dispatchers.IO) {
            buildFindings(map, files, apps, gitHistory, dataFlow, safeBlocks)
        }
    }

    /** One ruling assembled: the card's content snapshotted and the named file checked against the folder. */
    private suspend fun buildRuling(card: HealthCard, request: HealthRulingRequest, by: String, map: CodeMap): StoredRuling {
        if (request.verdict !in RulingApplier.verdicts) {
            throw ApiException(400, "verdict is one of ${(RulingApplier.verdicts + "clear").joinToString()}")
        }
        // "./src/A.kt" becomes "src/A.kt"; a blank or whitespace-only file becomes null.
        val file = request.file?.trim()?.removePrefix("./")?.ifEmpty { null }
        if (request.verdict == "another-way" && file == null) {
            throw ApiException(400, "Say which file does it instead.")
        }
        // Loads the plan again to check that the named file belongs to this folder.
        if (file != null && !overview.loadPlanAndApps(map).first.exists(file)) {
            throw ApiException(400, "$file is not a file of this folder.")
        }
        val note = request.note?.trim()?.ifEmpty { null }
        // A line number of zero or below is stored as no line.
        return StoredRuling(
            card.id,
            request.verdict,
            note,
            file,
            request.line?.takeIf { it > 0 },
            RulingApplier.describeCard(card),
            by,
            System.currentTimeMillis(),
        )
    }

    private fun writeRuling(map: CodeMap, ruling: StoredRuling) =
        store.saveRuling(map.root, ruling)

    private fun writeRulings(rulings: List<StoredRuling>, map: CodeMap) =
        rulings.forEach { store.saveRuling(map.root, it) }

    /** Every ruling recorded on the map, by card. */
    private fun loadRulings(map: CodeMap): Map<String, StoredRuling> = store.rulingsByCard(map.root)

    /** Every ruling recorded on the map, by card. */
    private fun listRulings(map: CodeMap): Map<String, StoredRuling> = store.rulingsByCard(map.root)

    /** Delete one card's ruling. */
    private fun deleteRuling(map: CodeMap, request: HealthRulingRequest) =
        store.deleteRuling(map.root, request.card)

    /** Delete one card's ruling. */
    private fun deleteCardRuling(map: CodeMap, card: HealthCard) =
        store.deleteRuling(map.root, card.id)

    private fun writeHealthResponse(map: CodeMap, key: String, current: HealthResponse) =
        store.saveDocument(map.root, "health", key, Json.write(current), "code")

    /** The score last recorded for this folder, if any — `null` when never or unreadable. */
    private fun readHealthResponse(root: String): HealthResponse? =
        store.findDocument(root, "health")?.let { runCatching { Json.mapper.readValue(it.body, HealthResponse::class.java) }.getOrNull() }

    companion object {
        /** The file's text under [root]; empty when no root. */
        private fun readFile(root: Path?, file: String): String =
            root?.let { Files.readString(it.resolve(file)) } ?: ""

        private fun readBlobUtf8(workspace: Workspace, file: String): String =
            workspace.readBytes(file).toString(Charsets.UTF_8)

        // --- report assembly -----------------------------------------------------------------

        private fun buildHealth(
            request: ScanRequest, apps: List<OverviewApp>, map: CodeMap,
            gitHistory: GitHistory?, run: FindingsRun, rulings: Map<String, StoredRuling>,
            safeBlocks: List<CodeFinding>?,
            planMs: Long, analysisAt: Long, analysisStart: Long,
        ): HealthResponse {
            val ci = WorkflowCatalog(request.files, apps, request::readFile).collectCiRuns()
            val reportStart = System.currentTimeMillis()
            val code = HealthReport(map, request, apps, ci, gitHistory, run.findings, rulings, safeBlocks)
            val response = code.buildResponse()
            val reportEnd = System.currentTimeMillis()
            // Each step's time is a difference of the stamps taken above. With analysisStart 1000,
            // dataFlowEnd 1400, reportStart 1650 and reportEnd 1900: analysis 400 ms, CI 250 ms
            // (which also covers loadFindings and collecting CI runs), guardrails 250 ms.
            return response.copy(steps = listOf(
                HealthSteps.describeProjects(code.projects, planMs),
                HealthSteps.describeCi(ci, reportStart - analysisAt),
                HealthSteps.describeAnalysis(run, analysisAt - analysisStart),
                HealthSteps.describeGuardrails(response, reportEnd - reportStart),
                HealthSteps.describeRulings(response, "AI scan"),
                HealthSteps.describeScore(response),
            ))
        }

        /** The Health cards with no rulings applied. */
        private fun buildFindings(
            map: CodeMap, files: FileIndex, apps: List<OverviewApp>, gitHistory: GitHistory?,
            findings: List<CodeFinding>, safeBlocks: List<CodeFinding>?,
        ): List<HealthCard> {
            val ci = WorkflowCatalog(files.files, apps, files::readFile).collectCiRuns()
            // With no rulings applied, a card a person has already ruled still appears and can be
            // found by its id.
            val code = HealthReport(map, files, apps, ci, gitHistory, findings, emptyMap(), safeBlocks)
            return code.healthCards
        }
    }
}
