package com.altatix.codemap.knowledge

import app.overview.AnchorResolver
import app.overview.CallGraphIndex
import app.overview.CodebaseBriefer
import app.overview.CodemapSkills
import app.overview.LlmClient
import app.overview.PromptTemplates
import app.overview.RangeTagIndex
import app.overview.SummaryBuilder
import app.overview.SummaryWriter
import app.overview.TextHasher
import com.altatix.ai.ModelJson
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TypeLink
import com.altatix.codemap.CodeMap
import com.altatix.codemap.StoredInsight
import com.altatix.codemap.insight.CitableSymbol
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.nio.file.Path
import java.time.LocalDate
import tools.jackson.databind.JsonNode

/**
 * Turns what was learned of a codebase into the first thing a newcomer reads: its vocabulary, its
 * rules and its traps.
 *
 * The types that the most other files name are listed for the model, each with what its own file
 * is known to do, and of its answer only the entries whose evidence resolves are kept.
 */
class ConceptWriter(
    private val models: LlmClient,
    private val read: suspend (String) -> String,
    private val root: Path?,
) {
    /**
     * The types that other files name, the most named first, at most 60. A file naming its own
     * type or a test file does not count; a type is kept only where it is declared in a code file.
     */
    suspend fun findCandidates(
        codeMap: CodeMap,
        links: List<TypeLink>,
        fetchSymbols: suspend (String) -> List<SymbolResponse>,
    ): List<Candidate> {
        // Counts distinct naming files per type id. Links without a target id, self-links and
        // links from test files are left out. If file A names X twice and file B names it once, X
        // gets 2.
        val users = links
            .mapNotNull { link ->
                link.toId
                    ?.takeIf { link.from != link.to && codeMap.files[link.from]?.category != "test" }
                    ?.let { it to link.from }
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.distinct().size }
        // The sort is stable and `groupBy` keeps first-seen order, so types with equal counts stay
        // in the order they first appear in `links`.
        val ranked = users.entries.sortedByDescending { it.value }
        // Each file's symbols are fetched once, by id.
        val symbolsByFile = HashMap<String, Map<String, SymbolResponse>>()
        val candidates = ArrayList<Candidate>()
        for ((id, count) in ranked) {
            // The cap is checked before the category filter, so types skipped as non-code never
            // use up one of the 60 places.
            if (candidates.size >= 60) break
            // The declaring file is read from the first link to this id. That link always exists
            // because every id came from `links`.
            val file = links.first { it.toId == id }.to
            if (codeMap.files[file]?.category != "code") continue
            // Symbols are keyed by id; if a file returns two symbols with one id, the last one
            // wins.
            val symbols = symbolsByFile.getOrPut(file) { fetchSymbols(file).associateBy { it.id } }
            // A type whose id is not among its file's symbols is skipped and takes no place.
            val symbol = symbols[id] ?: continue
            candidates.add(Candidate(symbol, count))
        }
        return candidates
    }

    /**
     * Asks the model for the concepts, rules and gotchas: through the briefer where it is ready,
     * else in one request that carries the facts.
     */
    suspend fun requestKnowledge(
        codeMap: CodeMap,
        candidates: List<Candidate>,
        parts: List<Part>,
        insights: Map<String, StoredInsight>,
        graph: CallGraphIndex,
        omitted: Int,
    ): List<KnowledgeEntry> {
        val briefer = CodebaseBriefer(models, root)
        // The briefer gets only the overview: the README's path, no README text and no insights.
        // The fallback request carries the full context instead.
        val text = if (briefer.isReady()) {
            briefer.generate(
                CodemapSkills.knowledge,
                buildOverview(codeMap, candidates, parts, omitted),
                key = "codebase-facts",
            )
        } else {
            // Without the briefer the model is handed the facts in one request.
            models.complete(
                "codemap-knowledge",
                ChatRequest.builder().messages(
                    SystemMessage.from(systemPrompt + "\n" + PromptTemplates.sharedRules()),
                    UserMessage.from(
                        "Read the codebase below.\n\n" + PromptTemplates.wrap(
                            "The codebase ${codeMap.displayName("")}.\n\n" +
                                buildDetailedContext(codeMap, candidates, parts, insights, omitted),
                            "codebase-facts",
                        ),
                    ),
                ).build(),
            ) {}.aiMessage().text().orEmpty()
        }
        // An answer that does not parse yields no entries rather than an error.
        val json = ModelJson.parse(text) ?: return emptyList()
        return parseConcepts(json, codeMap, candidates, graph, models.settings().model)
    }

    /** The README, the parts with what is known of them, and the candidate types with their file's insight. */
    suspend fun buildDetailedContext(
        codeMap: CodeMap,
        candidates: List<Candidate>,
        parts: List<Part>,
        insights: Map<String, StoredInsight>,
        omitted: Int,
    ): String = buildString {
        // Only a top-level file whose name starts with "readme" in any case qualifies. The first
        // match in the file map's order wins.
        val readme = codeMap.files.keys.firstOrNull { !it.contains('/') && it.lowercase().startsWith("readme") }
        readme?.let {
            append("Its README ($it):").append('\n')
            append(SummaryWriter.condenseReadme(read(it))).append("\n\n")
        }
        append("Its parts (path | files | lines | what is known of it):").append('\n')
        parts.forEach {
            val what = it.summary?.let { s -> " | $s" } ?: ""
            append("- ${it.path.ifEmpty { "(root)" }} | ${it.files} | ${it.lines}$what").append('\n')
        }
        append('\n').append("The types the most other files name (id | name | kind | where | named by how many files | what its file does), to cite by id or name:").append('\n')
        candidates.forEach {
            // Owner and name are joined with '.', and empty parts are dropped. Owner "Outer" with
            // name "Inner" gives "Outer.Inner"; an empty owner gives "Inner".
            val name = listOf(it.symbol.owner, it.symbol.name).filter { s -> s.isNotEmpty() }.joinToString(".")
            append("- ${it.symbol.id} | $name | ${it.symbol.kind} | ${it.symbol.file}:${it.symbol.startLine}-${it.symbol.endLine} | ${it.users}")
            insights[it.symbol.file]?.let { ins -> append(" | ").append(ins.summary) }
            append('\n')
        }
        if (omitted > 0) append("($omitted types named by fewer files are not listed.)").append('\n')
    }

    /** What the concepts are built on, part by part and type by type, with the README's path only. */
    fun buildOverview(
        codeMap: CodeMap,
        candidates: List<Candidate>,
        parts: List<Part>,
        omitted: Int,
    ): String = buildString {
        val readme = codeMap.files.keys.firstOrNull { !it.contains('/') && it.lowercase().startsWith("readme") }
        append("Codebase: ").append(codeMap.displayName("")).append('\n')
        readme?.let { append("README path: ").append(it).append(" (read directly if needed)").append('\n') }
        append('\n')
        append("Parts (path | files | lines):").append('\n')
        parts.forEach { append("- ${it.path.ifEmpty { "(root)" }} | ${it.files} | ${it.lines}").append('\n') }
        append('\n')
        append("Top candidate types (id | name | kind | where | named by files):").append('\n')
        candidates.forEach {
            val name = listOf(it.symbol.owner, it.symbol.name).filter { s -> s.isNotEmpty() }.joinToString(".")
            append("- ${it.symbol.id} | $name | ${it.symbol.kind} | ${it.symbol.file}:${it.symbol.startLine}-${it.symbol.endLine} | ${it.users}").append('\n')
        }
        if (omitted > 0) append("($omitted types named by fewer files are not listed.)").append('\n')
    }.trimEnd()

    /**
     * The concepts, linked to each other by title, and after them the rules and the gotchas as
     * their own entries. An entry is kept only with a title and statements whose evidence resolves;
     * a concept also needs aliases that resolve to known types.
     */
    fun parseConcepts(
        json: JsonNode,
        codeMap: CodeMap,
        candidates: List<Candidate>,
        graph: CallGraphIndex,
        model: String,
    ): List<KnowledgeEntry> {
        val statementIndex = buildFileIndex(codeMap, candidates)
        // Every entry from one run carries the same ISO date.
        val today = LocalDate.now().toString()
        // Duplicates are removed by id before the cap, so a repeated title never takes one of the
        // 12 places. The first entry with a given id is kept.
        val concepts = ModelJson.array(json, "concepts").mapNotNull { node ->
            val title = node.readTitle() ?: return@mapNotNull null
            val resolved = graph.filterKnown(
                ModelJson.strings(node, "aliases").map { it.removeSurrounding("`") }.distinct(),
            )
            // A concept is dropped when none of its aliases, with backticks stripped, resolve to a
            // known type.
            if (resolved.isEmpty()) return@mapNotNull null
            val statements = node.collectStatements(statementIndex)
            if (statements.isEmpty()) return@mapNotNull null
            KnowledgeEntry(
                id = "concept-${TextHasher.slugify(title)}",
                kind = "concept",
                title = title,
                origin = "ai",
                aliases = resolved,
                related = ModelJson.strings(node, "related"),
                anchors = AnchorResolver.toAnchors(codeMap, statements),
                footprint = graph.expandRelated(resolved),
                statements = statements,
                model = model,
                updated = today,
            )
        }.distinctBy { it.id }.take(12)

        // Links by title and resolved to ids, dropped on anything unresolved: a made-up
        // relation adds no edge.
        val byTitle = concepts.associateBy { it.title.lowercase() }
        // Only titles of concepts that survived can be linked. Matching ignores case, a concept
        // never lists itself, and a repeated link appears once.
        val linked = concepts.map { concept ->
            concept.copy(
                related = concept.related
                    .mapNotNull { byTitle[it.lowercase()]?.id }
                    .filter { it != concept.id }
                    .distinct(),
            )
        }
        // Concepts come first, then at most 6 rules, then at most 5 gotchas.
        return linked +
            parseSection(json, codeMap, model, today, statementIndex, "rules", "rule", limit = 6) +
            parseSection(json, codeMap, model, today, statementIndex, "gotchas", "gotcha", limit = 5)
    }

    /**
     * Ids are prefixed with the section name, so a rule and a gotcha with the same title do not
     * collide.
     */
    private fun parseSection(
        json: JsonNode,
        codeMap: CodeMap,
        model: String,
        today: String,
        statementIndex: SummaryBuilder,
        key: String,
        section: String,
        limit: Int,
    ): List<KnowledgeEntry> = ModelJson.array(json, key).mapNotNull { node ->
        val title = node.readTitle() ?: return@mapNotNull null
        val statements = node.collectStatements(statementIndex)
        if (statements.isEmpty()) return@mapNotNull null
        KnowledgeEntry(
            id = "$section-${TextHasher.slugify(title)}",
            kind = section,
            title = title,
            origin = "ai",
            anchors = AnchorResolver.toAnchors(codeMap, statements),
            statements = statements,
            model = model,
            updated = today,
        )
    }.distinctBy { it.id }.take(limit)

    /**
     * What evidence may cite: every file with its line count and the names declared in it, and
     * every flow node and candidate type by id, candidates by name as well.
     */
    private fun buildFileIndex(codeMap: CodeMap, candidates: List<Candidate>): SummaryBuilder {
        // A label is cut at its first '(', so "run(x)" adds "run".
        val namesByFile = HashMap<String, MutableSet<String>>()
        codeMap.functions.values.forEach { node ->
            namesByFile.getOrPut(node.file) { HashSet() }
                .addAll(listOf(node.owner, node.label.substringBefore('(')).filter { it.isNotEmpty() })
        }
        candidates.forEach { namesByFile.getOrPut(it.symbol.file) { HashSet() }.add(it.symbol.name) }

        // Every file is indexed, including files without nodes. Each also answers to its base
        // name: "src/app/Main.kt" adds "Main".
        val ranges = codeMap.files.values.associate { file ->
            file.path to RangeTagIndex(
                file.lines,
                null,
                defaultTags = namesByFile[file.path].orEmpty() + file.path.substringAfterLast('/').substringBefore('.'),
            )
        }
        val citable = HashMap<String, CitableSymbol>()
        codeMap.functions.values.forEach { node ->
            citable[node.id] = CitableSymbol(node.label.substringBefore('('), node.file, node.startLine, node.endLine)
        }
        // A candidate's id overwrites a flow node with the same id.
        candidates.forEach {
            val symbol = CitableSymbol(it.symbol.name, it.symbol.file, it.symbol.startLine, it.symbol.endLine)
            citable[it.symbol.id] = symbol
            // Lookup by name keeps the first entry for that name. Candidates arrive most-named
            // first, so the most-named type wins a shared name.
            citable.putIfAbsent(it.symbol.name, symbol)
        }
        return SummaryBuilder(ranges, citable, null)
    }

    private fun  JsonNode.collectStatements(statementIndex: SummaryBuilder) =
        statementIndex.buildStatements(ModelJson.array(this, "statements"), limit = 3)

    private fun JsonNode.readTitle(): String? {
        // Runs of whitespace become one space. A title that is blank or longer than 80 characters
        // returns null, and the entry is dropped.
        val title = ModelJson.text(this, "title")?.replace(Regex("\\s+"), " ")?.trim()
        return title?.takeIf { it.isNotEmpty() && it.length <= 80 }
    }

    /** A type that other files name: [symbol] is its declaration, [users] how many distinct files name it. */
    data class Candidate(val symbol: SymbolResponse, val users: Int)

    /** A part of the codebase: its path, its file and line counts, and what is known of it. */
    data class Part(val path: String, val files: Int, val lines: Int, val summary: String?)

    /**
     * The system prompt is used only when the briefer is not ready.
     */
    companion object {
        /**
         * The knowledge writer's instructions to the model.
         */
        private val systemPrompt = """
You write the first thing a developer new to this codebase reads: its vocabulary, its rules and its traps, so they
can find their way in a few minutes. You are shown its README, its parts, and the types the most files name.
Answer with JSON only:
{"concepts":[{"title":"<the word as this team says it>","aliases":["<type names from the list it goes by>"],
  "statements":[{"text":"…","evidence":[{"symbol":"<id or name from the list>"} or {"file":"<path>"}]}],
  "related":["<title of another concept>"]}],
 "rules":[{"title":"<a few words>","statements":[…the same…]}],
 "gotchas":[{"title":"<a few words>","statements":[…the same…]}]}
- concepts: 5 to 12 ideas a newcomer must know to read this code: the domain's nouns and the codebase's own
  mechanisms, the most central first. Name each as the code does. Its aliases are type names from the list (the
  index finds every file that uses them). One to three statements each: what it is here and what it is for,
  concretely, naming the types and functions involved in backticks.
- rules: 0 to 6 things this code relies on that a change must keep true (an invariant, an order, a contract
  between parts), each stated with its consequence.
- gotchas: 0 to 5 things that surprise newcomers here: a name that means something else, a surprising place,
  a hidden coupling.
Every statement is one sentence with its evidence. A statement is shown only if its evidence is real and its
words name something there (a type, a function), so write each about something you can point at. Return fewer
rather than pad: an empty list is a right answer. Backticks for code names; no other markup.
""".trim()
    }
}
