/*
 * Turns a codebase's entry points into a business map by way of a model. Flow candidates are found
 * first by walking call edges from each entry point. They are then written out as text with ids
 * like "F1" and "F1.S2" and sent to the model, either through a codebase brief or through a direct
 * chat that also carries stored file summaries. The JSON reply is checked against the same
 * candidate list, so ids have to stay stable between describing and parsing. That list is returned
 * next to the domains so callers can look up what each id referred to.
 */
package com.altatix.codemap.insight

import com.altatix.ai.ModelJson
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.FlowNode
import com.altatix.client.response.MapDomain
import com.altatix.client.response.MapFlow
import com.altatix.client.response.MapFlowStep
import com.altatix.client.response.MapRule
import com.altatix.codemap.CodeMap
import com.altatix.codemap.StoredInsight
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import app.overview.CodebaseBriefer
import app.overview.CodemapSkills
import app.overview.LlmClient
import app.overview.PromptTemplates
import app.overview.TextHasher
import app.overview.Workspace

/**
 * Groups entry-point flows into a business map: a few domains, each with named business flows
 * made of named steps. Every step is a real symbol on a call chain from an entry point, a flow
 * is only kept if its id was offered to the model, and a rule points at a real file and line
 * or at nothing at all.
 */
class DomainMapper(
    private val models: LlmClient,
    private val workspace: Workspace,
) {
    /**
     * A flow found from an entry point. [key] is "F<n>" and its steps are offered as "F<n>.S<m>".
     * [steps] are up to eight non-plumbing callees reached breadth-first from the entry, entry
     * excluded; [files] are the files of the steps and the entry.
     */
    data class Candidate(
        val key: String,
        val entry: FlowEntry,
        val steps: List<FlowNode>,
        val files: Set<String>,
    )

    /** Map the whole codebase into domains with business flows and rules. */
    suspend fun mapDomains(
        codeMap: CodeMap,
        insights: Map<String, StoredInsight>,
    ): Pair<List<MapDomain>, List<Candidate>> {
        /**
         * Keys depend on list position, so this one list must feed both the description and the
         * parse.
         */
        val candidates = buildCandidates(codeMap)
        /**
         * With no candidates, no model call is made at all.
         */
        if (candidates.isEmpty()) return emptyList<MapDomain>() to candidates
        val briefer = CodebaseBriefer(models, workspace.root())
        /**
         * The brief path sends the bare list without file summaries, whereas the fallback path
         * adds them.
         */
        val reply = if (briefer.isReady()) {
            briefer.generate(CodemapSkills.domains, describeCandidates(candidates), "domain-candidates")
        } else {
            // Without a brief, send the flat list together with the stored file summaries.
            models.complete(
                "codemap-domains",
                ChatRequest.builder()
                    .messages(
                        SystemMessage.from(systemPrompt),
                        UserMessage.from(PromptTemplates.wrap(
                            describeCandidatesWithInsights(candidates, insights), "domain-candidates")),
                    )
                    .build(),
            ) {}.aiMessage().text().orEmpty()
        }
        return parseDomains(reply, candidates, codeMap) to candidates
    }

    /**
     * Keys are numbered before flows without steps are removed, so the ids that remain can have
     * gaps: if the second entry reaches no steps, the result holds F1 and F3.
     */
    fun buildCandidates(codeMap: CodeMap): List<Candidate> {
        // Only call edges count; each caller's callees are kept in a stable order.
        val calls = workspace.graph().edges.filter { it.type == "call" }
        // Sorting the callees makes the walk repeatable whatever order the graph lists its edges
        // in.
        val byFrom = calls.groupBy { it.from }
            .mapValues { (_, edges) -> edges.sortedWith(compareBy { edge -> edge.to }).map { it.to } }

        // The MAX_ENTRIES cap applies after non-code files are removed, in the order
        // codeMap.entries holds them.
        val entries = codeMap.entries
            .asSequence()
            .filter { codeMap.files[it.file]?.category == "code" }
            .take(MAX_ENTRIES)
            .toList()

        return entries.mapIndexed { index, entry ->
            val seen = mutableSetOf(entry.symbolId)
            val steps = mutableListOf<FlowNode>()
            var frontier = listOf(entry.symbolId)
            // Breadth-first over callees, keeping the first MAX_NODES steps that aren't plumbing.
            repeat(MAX_DEPTH) {
                // The frontier keeps every newly seen id, plumbing and unknown symbols included,
                // so the walk passes through them to reach deeper steps. `seen.add` drops any
                // symbol already met on an earlier level or earlier in this one.
                frontier = frontier.flatMap { byFrom[it].orEmpty() }.filter { seen.add(it) }
                // Only ids with a function record can become steps.
                frontier.mapNotNull { codeMap.functions[it] }
                    .filter { !isPlumbing(codeMap, it) }
                    .forEach { if (steps.size < MAX_NODES) steps += it }
            }
            Candidate("F${index + 1}", entry, steps, (steps.map { it.file } + entry.file).toSet())
        }.filter { it.steps.isNotEmpty() }
    }

    /**
     * Steps are numbered from 1 here, and `parseDomains` maps "S<m>" back to `steps[m - 1]`. An
     * empty owner is dropped, so owner "" with label "save" prints just "save".
     */
    fun describeCandidates(candidates: List<Candidate>): String =
        buildString {
            for (item in candidates) {
                val entry = item.entry
                appendLine("Flow ${item.key}: starts at ${entry.label} (${entry.file}:${entry.line})")
                item.steps.forEachIndexed { i, step ->
                    val owner = listOf(step.owner, step.label).filter { it.isNotEmpty() }.joinToString(".")
                    appendLine("  ${item.key}.S${i + 1} $owner (${step.file}:${step.startLine})")
                }
            }
        }.trimEnd()

    /**
     * Adds up to 160 characters of summary for each entry file and up to 100 for each step file.
     * The whole text is then cut to 30,000 characters, which can end mid-line and drop later
     * flows.
     */
    fun describeCandidatesWithInsights(
        candidates: List<Candidate>,
        insights: Map<String, StoredInsight>,
    ): String =
        buildString {
            for (item in candidates) {
                val entry = item.entry
                append("Flow ${item.key}: starts at ${entry.label} (${entry.file}:${entry.line})")
                insights[entry.file]?.let { append(" — ${it.summary.take(160)}") }
                appendLine()
                item.steps.forEachIndexed { i, step ->
                    val owner = listOf(step.owner, step.label).filter { it.isNotEmpty() }.joinToString(".")
                    append("  ${item.key}.S${i + 1} $owner (${step.file}:${step.startLine})")
                    insights[step.file]?.let { append(" — ${it.summary.take(100)}") }
                    appendLine()
                }
            }
        }.take(30_000)

    // ── helpers ─────────────────────────────────────────────────────────────

    private fun isPlumbing(codeMap: CodeMap, node: FlowNode): Boolean {
        // A file missing from the map counts as plumbing, so its functions never become steps.
        val file = codeMap.files[node.file] ?: return true // unknown files aren't on the map
        return file.category != "code" || codeMap.layerOf(file) in setOf("utility", "config", "test")
    }

    companion object {
        private const val MAX_ENTRIES = 14
        private const val MAX_NODES = 8
        private const val MAX_DEPTH = 4
        /**
         * A trigger in the reply outside this set is stored as "other".
         */
        private val TRIGGERS = setOf("http", "cli", "event", "job", "ui", "other")

        /**
         * Used only when the brief isn't ready. The JSON shape it asks for is the one
         * `parseDomains` reads.
         */
        private val systemPrompt = """
      You are a business analyst reading a codebase. Below are flows found in the code: each starts at an entry function
      and lists the calls along its chain, with ids. Group the flows into 2 to 6 business domains, using the code's own
      business words. For each domain give a name, two sentences on what it handles, its key entities, its important
      business rules, and how it interacts with other domains. For each rule, cite the file:line that enforces it when
      you can see one in the list; otherwise leave "at" out. For each flow give a name, one sentence, its trigger
      (http, cli, event, job, ui or other), and its steps as ids from the list, in order, each with a short business name.
      You may leave out flows and steps that are plumbing. Never invent a flow, a step or an id.
      Answer with JSON only:
      {"domains":[{"name":"...","summary":"...","entities":["..."],"rules":[{"text":"...","at":"file:line"}],
        "interactions":["..."],"flows":[{"id":"F1","name":"...","summary":"...","trigger":"http",
        "steps":[{"id":"F1.S1","name":"..."}]}]}]}
      ${PromptTemplates.sharedRules()}
    """.trimIndent()

        /**
         * Reply entries that can't be matched are dropped rather than failing the whole parse.
         */
        fun parseDomains(text: String, candidates: List<Candidate>, codeMap: CodeMap): List<MapDomain> {
            val byKey = candidates.associateBy { it.key }
            val usedFlows = mutableSetOf<String>()
            val out = mutableListOf<MapDomain>()
            // `i` is the domain's position in the reply and only serves as the fallback key.
            for ((i, node) in ModelJson.array(ModelJson.parse(text), "domains").withIndex()) {
                // A domain without a usable name is skipped.
                val name = ModelJson.text(node, "name", 60) ?: continue
                val flows = ModelJson.array(node, "flows").mapNotNull flow@{ flow ->
                    val id = ModelJson.text(flow, "id", 10) ?: return@flow null
                    val candidate = byKey[id] ?: return@flow null
                    // Only the first domain to claim a flow id keeps it. Later claims and repeats
                    // are dropped.
                    if (!usedFlows.add(id)) return@flow null
                    // A step id repeated in the reply resolves to the same symbol and is kept
                    // once.
                    val steps = ModelJson.array(flow, "steps").mapNotNull step@{ step ->
                        val stepId = ModelJson.text(step, "id", 16) ?: return@step null
                        // The step id must carry this flow's own prefix. Under flow F2, "F2.S3"
                        // gives index 3, while "F1.S3" has no "F2.S", so it yields "" and is
                        // dropped.
                        val index = stepId.substringAfter("$id.S", "").toIntOrNull() ?: return@step null
                        // Index 0, a negative index or one beyond the steps returns null, so the
                        // step is dropped.
                        val real = candidate.steps.getOrNull(index - 1) ?: return@step null
                        MapFlowStep(
                            symbolId = real.id,
                            name = ModelJson.text(step, "name", 80) ?: real.label,
                            detail = listOf(real.owner, real.label).filter { it.isNotEmpty() }.joinToString("."),
                            file = real.file,
                            line = real.startLine,
                        )
                    }.distinctBy { it.symbolId }
                    // A missing flow name falls back to the entry's label.
                    MapFlow(
                        id = id,
                        name = ModelJson.text(flow, "name", 80) ?: candidate.entry.label,
                        summary = ModelJson.text(flow, "summary", 300).orEmpty(),
                        entrySymbolId = candidate.entry.symbolId,
                        entryLabel = candidate.entry.label,
                        entryFile = candidate.entry.file,
                        entryLine = candidate.entry.line,
                        trigger = ModelJson.text(flow, "trigger", 10)?.lowercase()?.takeIf { it in TRIGGERS } ?: "other",
                        steps = steps,
                    )
                }
                // A domain whose flows were all rejected is dropped, along with its rules and
                // entities.
                if (flows.isEmpty()) continue
                // Rules without text are skipped, and at most 8 are kept per domain.
                val rules = ModelJson.array(node, "rules").mapNotNull rule@{ rule ->
                    val ruleText = ModelJson.text(rule, "text", 240) ?: return@rule null
                    val at = ModelJson.text(rule, "at", 1100)
                    val file = at?.substringBeforeLast(':')?.removePrefix("./")
                    val line = at?.substringAfterLast(':')?.toIntOrNull()
                    // A file whose line count is 0 accepts any cited line.
                    val mapFile = file?.let { codeMap.files[it] }
                    // A cited location is kept only when the file is known and the line fits in it.
                    if (mapFile != null && line != null && (mapFile.lines == 0 || line in 1..mapFile.lines)) {
                        MapRule(ruleText, file, line)
                    } else {
                        MapRule(ruleText)
                    }
                }.take(8)
                // An empty slug falls back to the reply position, e.g. "domain:d0".
                out += MapDomain(
                    key = "domain:" + TextHasher.slugify(name).ifEmpty { "d$i" },
                    name = name,
                    summary = ModelJson.text(node, "summary", 400).orEmpty(),
                    entities = ModelJson.strings(node, "entities").map { it.take(60) }.take(10),
                    rules = rules,
                    interactions = ModelJson.strings(node, "interactions").map { it.take(200) }.take(6),
                    flows = flows,
                )
            }
            // Only the first 8 accepted domains are returned, in reply order.
            return out.take(8)
        }
    }
}
