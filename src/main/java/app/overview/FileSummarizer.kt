/*
 * Turns a batch of code map files into one chat prompt, sends it as a single request and parses
 * the JSON reply into StoredInsight records. summarizeFiles renders each file through
 * describeFile, which lists header lines, declarations and the three strongest links each way,
 * adding any cached summaries of neighbours through describeLink. The wrapped blocks are joined
 * and sent with the system prompt. parseInsights in the companion keeps only replies whose path
 * matches a requested file, slugs tags with toTag and maps complexity words through an alias
 * table.
 */
package app.overview

import com.altatix.ai.ModelJson
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.StoredInsight
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/** Asks the chat model for summaries, tags and complexity of code map files. */
internal class FileSummarizer(
    private val chat: LlmClient,
    private val code: Workspace
) {
    /**
     * Every file goes into one request, so the prompt and the reply grow with the batch. The
     * cached map only supplies neighbour summaries and does not skip any file.
     */
    suspend fun summarizeFiles(
        map: CodeMap,
        files: List<MapFile>,
        cached: Map<String, StoredInsight>,
        model: String
    ): List<StoredInsight> {
        val blocks = buildList(files.size) {
            for (file in files) {
                val body = describeFile(map, file, cached)
                add(PromptTemplates.wrap(body, "file:${file.path}"))
            }
        }
        val request = ChatRequest.builder()
            .messages(SystemMessage.from(systemPrompt), UserMessage.from(blocks.joinToString("\n\n")))
            .build()
        val raw = AwaitHelper.await { chat.complete("codemap-summaries", request) }.aiMessage().text().orEmpty()
        // This map also acts as the allowlist for parseInsights. A reply for a path not in files
        // is dropped, and a file without a hash is stored with an empty hash.
        val hashes = files.associate { it.path to it.hash.orEmpty() }
        return parseInsights(raw, hashes, model)
    }

    private suspend fun describeFile(
        map: CodeMap,
        file: MapFile,
        cached: Map<String, StoredInsight>
    ): String {
        val symbols = code.listSymbols(file.path)
        // Int.MAX_VALUE is reached only when symbols is empty, and that case takes the fixed 40
        // below.
        val firstDeclaration = symbols.minOfOrNull { it.startLine } ?: Int.MAX_VALUE
        // Header lines: everything above the first declaration, 1 to 25 lines; 40 when there are no declarations.
        val headerCount = if (symbols.isEmpty()) 40 else (firstDeclaration - 1).coerceIn(1, 25)
        val header = code.readSpan(file.path, 1, headerCount).text

        // Keeps the first 40 symbols in listSymbols order. Whitespace runs collapse to single
        // spaces so a multi-line signature fits on one line, and a blank signature falls back to
        // the name.
        val declarations = symbols.take(40).map { symbol ->
            val detail = symbol.signature.ifBlank { symbol.name }.replace(Regex("\\s+"), " ")
            "  ${symbol.kind} $detail"
        }
        val hiddenDeclarations = symbols.size - declarations.size
        // Links are ranked by call count and only the top three are kept. The sort is stable, so
        // ties keep the map's order.
        val dependencies = map.outLinks[file.path].orEmpty()
            .sortedByDescending { it.calls }
            .take(3)
            .map { link -> describeLink(cached, link.to) }
        val callers = map.inLinks[file.path].orEmpty()
            .sortedByDescending { it.calls }
            .take(3)
            .map { link -> describeLink(cached, link.from) }

        // The full description, header included, is passed to PromptBudget.trimText with a max of
        // 12_000 before it is wrapped.
        return buildString {
            append("### ").append(file.path).append(" (")
                .append(file.language ?: "?").append(", ").append(file.lines).append(" lines, layer by path: ")
                .append(map.layerOf(file)).append(")\n")
            if (header.isNotBlank()) append("Header:\n").append(header.trimEnd()).append('\n')
            if (declarations.isNotEmpty()) {
                append("Declarations:\n").append(declarations.joinToString("\n")).append('\n')
                if (hiddenDeclarations > 0) {
                    append("  (").append(hiddenDeclarations).append(" more declarations not shown)\n")
                }
            }
            if (dependencies.isNotEmpty()) append("Calls into: ").append(dependencies.joinToString("; ")).append('\n')
            if (callers.isNotEmpty()) append("Called from: ").append(callers.joinToString("; ")).append('\n')
        }.let { PromptBudget.trimText(it, max = 12_000, instruction = "Judge the file from the lines shown.") }
    }

    private fun describeLink(cached: Map<String, StoredInsight>, path: String): String {
        val insight = cached[path]
        // Gives "a/B.kt — Parses config" when a cached summary exists, otherwise just the bare
        // path.
        return path + (insight?.summary?.let { " — $it" } ?: "")
    }

    companion object InsightParser {
        fun parseInsights(
            raw: String,
            hashes: Map<String, String>,
            model: String
        ): List<StoredInsight> {
            val root = ModelJson.parse(raw)
            // mapNotNull drops entries with no path, no summary or an unrequested path. distinctBy
            // keeps the first entry for each repeated path.
            return ModelJson.array(root, "files").mapNotNull { node ->
                val path = ModelJson.text(node, "path", 1024)?.removePrefix("./") ?: return@mapNotNull null
                val hash = hashes[path] ?: return@mapNotNull null
                val summary = ModelJson.text(node, "summary", 400) ?: return@mapNotNull null
                StoredInsight(
                    path = path,
                    hash = hash,
                    summary = summary,
                    tags = ModelJson.strings(node, "tags").map { tag ->
                        tag.toTag()
                    }.filter { it.length in 2..30 }.distinct().take(5),
                    complexity = ModelJson.text(node, "complexity", 20)?.lowercase()?.let(complexityAliases::get),
                    note = ModelJson.text(node, "note", 240),
                    model = model,
                    promptVersion = 1
                )
            }.distinctBy { it.path }
        }

        /**
         * Each canonical value maps to itself, so every accepted answer ends as simple, moderate
         * or complex.
         */
        private val complexityAliases = mapOf(
            "simple" to "simple", "low" to "simple", "easy" to "simple", "trivial" to "simple",
            "moderate" to "moderate", "medium" to "moderate", "intermediate" to "moderate",
            "complex" to "complex", "high" to "complex", "hard" to "complex", "difficult" to "complex"
        )

        /**
         * The field names in this JSON example must match the keys that parseInsights reads.
         */
        private val systemPrompt = """
      You explain the files of a codebase to a developer who is new to it. For each file below write:
      - summary: one or two sentences on what the file is for and the part it plays in the project. Name concrete
        things it handles or calls. Do not start with "This file".
      - tags: 3 to 5 lowercase hyphenated keywords, such as entry-point, http-handler, persistence, parsing, test-fixture.
      - complexity: simple, moderate or complex, judged from its declarations and size.
      - note: only when the file shows a language or framework pattern worth learning, one sentence; otherwise leave it out.
      Base everything on what is shown. Do not guess what is not there.
      Answer with JSON only: {"files":[{"path":"...","summary":"...","tags":["..."],"complexity":"...","note":"..."}]}.
      Use each path exactly as given and describe only the files listed.
      ${PromptTemplates.sharedRules()}
    """.trimIndent()

        /**
         * "C++" becomes "c-", then "c" after trimming, and its length of 1 later removes it from
         * the tags.
         */
        fun String.toTag(): String = lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    }
}
