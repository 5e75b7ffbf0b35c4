/*
 * Builds file and folder summaries by assembling a prompt from code-map facts and workspace reads,
 * sending it to the chat model through `LlmClient`, and parsing the JSON reply. Each reply
 * statement is then checked by `SummaryBuilder` against an index of citable symbols and line
 * ranges. For a file, the source is read, numbered and listed with its symbols; after the reply
 * arrives, the identifiers in the source become the tags statements can be grounded on. For a
 * folder, the model sees map facts, an optional condensed README and per-file digests, and
 * citations resolve to map functions. An unparseable reply returns null before any grounding work
 * is done.
 */
package app.overview

import com.altatix.ai.ModelJson
import com.altatix.client.response.SymbolResponse
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.StoredFinding
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.insight.CitableSymbol
import com.altatix.codemap.insight.SourceForModel

import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

import kotlinx.coroutines.withContext

import tools.jackson.databind.JsonNode

/**
 * Asks the model for file and folder summaries and turns its answers into [StoredSummary]s.
 */
internal class SummaryWriter(
    private val config: LlmClient,
    private val client: Workspace,
) {
    /** The per-file summary, or null when the model call comes back unparseable. */
    suspend fun summarizeFile(codeMap: CodeMap, file: MapFile): StoredSummary? {
        // The bytes are decoded as UTF-8. Symbols are sorted by start line so the symbol listing
        // and the numbered source both follow file order.
        val source = client.readBytes(file.path).decodeToString()
        val symbols = client.listSymbols(file.path).sortedBy { it.startLine }
        // Each callable symbol's id maps to the number of its flow edges typed "call".
        // Non-callable symbols get no entry, and each counted symbol costs one `flowEdges`
        // request.
        val symbolLines = symbols.filter { it.callable }
            .associate { it.id to client.flowEdges(it.id, false).count { edge -> edge.type == "call" } }
        val sourceWithNumbers = SourceForModel.show(source, symbols, symbolLines).text
        val context = "File: ${file.path}\n" + buildFileContext(codeMap, file, symbols, sourceWithNumbers)
        // The cache key "file:<path>" goes into `PromptTemplates.wrap`. When the reply is null,
        // the method returns at once, so the identifier scan never runs.
        val reply = callModel(fileSystemPrompt, "Summarize the file below.", context, "file:${file.path}") ?: return null
        // The symbol names join the scanned identifiers as tags that a statement's words may
        // match.
        val names = symbols.map { it.name }.toSet()
        // The identifier scan runs on the background dispatcher, not on
        // the caller's.
        val tags = withContext(BackgroundDispatchers.dispatcher()) { IdentifierIndex.collectIdentifiers(file.language, source) }
        // Each symbol can be cited by its id or by its name.
        val citable = symbols.flatMap {
            val cited = CitableSymbol(it.name, file.path, it.startLine, it.endLine)
            // `toMap` keeps the last pair for a repeated key. If two symbols share a name, as
            // overloads do, the name cites the later one in start-line order.
            listOf(it.id to cited, it.name to cited)
        }.toMap()
        // The index holds only this file. Its line count comes from `lines()`, so "a\nb\n" counts
        // 3 lines, the last one empty.
        val summary = SummaryBuilder(
            fileIndex = mapOf(file.path to RangeTagIndex(source.lines().size, tags, names)),
            symbolIndex = citable,
            file.path,
        )
        // A missing file hash is stored as an empty string. At most 4 "what", 4 "how" and 5
        // "aware" statements are kept.
        return StoredSummary(
            path = file.path,
            folder = false,
            hash = file.hash ?: "",
            what = summary.buildStatements(ModelJson.array(reply, "what"), limit = 4),
            how = summary.buildStatements(ModelJson.array(reply, "how"), limit = 4),
            aware = summary.buildStatements(ModelJson.array(reply, "aware"), limit = 5),
            model = lightModelName(),
            findings = collectFindings(reply, summary),
        )
    }

    /** The folder summary from the README with the facts. Null when the call comes back unparseable. */
    suspend fun summarizeFolder(codeMap: CodeMap, path: String, hash: String, digests: Map<String, String>): StoredSummary? {
        // The trailing slash keeps folder "app" from matching "apple/x.kt". The empty prefix for
        // the root matches every file.
        val prefix = if (path.isEmpty()) "" else "$path/"
        // Files in nested subfolders count as under this folder too.
        val under = codeMap.files.values.filter { it.path.startsWith(prefix) }
        // The root is labelled "(the whole project)" in the prompt and uses the cache key
        // "folder:(root)".
        val reply = callModel(
            folderSystemPrompt,
            "Summarize the folder below.",
            "Folder: ${path.ifEmpty { "(the whole project)" }}\n" +
                buildFolderContext(codeMap, path, under, digests),
            "folder:${path.ifEmpty { "(root)" }}",
        ) ?: return null
        // The model sees no source here, so what it may cite comes from the map.
        val ranges = codeMap.functions.values.filter { it.file.startsWith(prefix) }.groupBy { it.file }
            .mapValues { (_, nodes) ->
                nodes.flatMap { listOf(it.owner, it.label.substringBefore('(')) }.filter { it.isNotEmpty() }.toSet()
            }
        // Folder statements are grounded on tags by file rather than by line: each file's function
        // owners and labels (up to "("), plus its base name. For example, "src/Foo.test.kt" adds
        // "Foo", since the name is cut at its first dot.
        val rangeMap = under.associate { file ->
            file.path to RangeTagIndex(
                baseLine = file.lines,
                tagsByLine = null,
                defaultTags = ranges[file.path].orEmpty() + file.path.substringAfterLast('/').substringBefore('.'),
            )
        }
        // Functions are cited by map id. On a repeated id, `associate` keeps the last function.
        val citable = codeMap.functions.values.filter { it.file.startsWith(prefix) }.associate { range ->
            val name = range.label.substringBefore('(')
            range.id to CitableSymbol(name, range.file, range.startLine, range.endLine)
        }
        // The third argument is null here, where the file path would be for a file summary.
        val summary = SummaryBuilder(rangeMap, citable, null)
        // No findings are collected for folders, since their prompt has no findings slot.
        return StoredSummary(
            path = path,
            folder = true,
            hash = hash,
            what = summary.buildStatements(ModelJson.array(reply, "what"), limit = 4),
            how = summary.buildStatements(ModelJson.array(reply, "how"), limit = 4),
            aware = summary.buildStatements(ModelJson.array(reply, "aware"), limit = 5),
            model = lightModelName(),
        )
    }

    /** The techniques the model named, grounded like every other statement. */
    private fun collectFindings(reply: JsonNode, summary: SummaryBuilder): List<StoredFinding> {
        // Nodes come in reply order, and a node is skipped when its topic is missing, its topic is
        // unknown to `TopicResolver`, or its "here" statement fails grounding.
        val findings = mutableListOf<StoredFinding>()
        for (node in ModelJson.array(reply, "findings")) {
            val topicId = ModelJson.text(node, "topic") ?: continue
            val topic = TopicResolver.resolve(topicId) ?: continue
            val statement = summary.toStatement(node, key = "here") ?: continue
            // The model's explanation when it is short enough, else the topic's own.
            val why = ModelJson.text(node, "why")
                ?.split('\n')?.joinToString(" ") { it.trim() }?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 600 }
                ?: topic.why
            // Titles longer than 80 characters or blank fall back to the topic's own title.
            val title = ModelJson.text(node, "title")?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 80 }
                ?: topic.title
            findings += StoredFinding(
                topic = topic.id,
                title = title,
                statement = statement.text,
                why = why,
                evidence = statement.evidence,
            )
        }
        // Repeats are dropped before the cap, keeping the first finding per topic, so up to six
        // distinct topics survive.
        return findings.distinctBy { it.topic }.take(6)
    }

    /**
     * When no light model is configured, the main model name is recorded.
     */
    private fun lightModelName(): String = config.settings().lightModel ?: config.settings().model

    private suspend fun callModel(
        systemPrompt: String,
        task: String,
        context: String,
        cacheKey: String,
    ): JsonNode? {
        // The request holds two messages: the system prompt, then the task, a blank line and the
        // wrapped context.
        val call = ChatRequest.builder()
            .messages(
                SystemMessage.from(systemPrompt),
                UserMessage.from(
                    task + "\n\n" + PromptTemplates.wrap(context, cacheKey),
                ),
            )
            .build()
        // The completion is requested under the name "codemap-summary".
        val response = AwaitHelper.await { config.complete(name = "codemap-summary", request = call) }
        // A reply with no text is parsed as an empty string. A null result from `parse` is what
        // makes both summary methods return null.
        return ModelJson.parse(response.aiMessage().text() ?: "")
    }

    /** The context for a file: what its page already shows, its symbols and its numbered source. */
    private fun buildFileContext(
        codeMap: CodeMap,
        file: MapFile,
        symbols: List<SymbolResponse>,
        sourceWithNumbers: String,
    ): String = buildString {
        appendLine("What the page already shows above your words (do not restate it):")
        // When no layer's id matches, the raw value from `layerOf` is printed instead of a layer
        // name.
        val layer = codeMap.layers().firstOrNull { it.id == codeMap.layerOf(file) }
        appendLine("- layer: ${layer?.name ?: codeMap.layerOf(file)}; lines: ${file.lines}")
        // Dependents are listed with the heaviest caller first.
        appendList("files that depend on it", codeMap.inLinks[file.path].orEmpty()
            .sortedByDescending { it.calls }.map { it.from })
        appendList("files it depends on", codeMap.outLinks[file.path].orEmpty()
            .sortedByDescending { it.calls }.map { it.to })
        // Test callers are inbound files whose map category is "test". Files missing from the map
        // are left out, and this list is not sorted.
        appendList("tests that call it", codeMap.inLinks[file.path].orEmpty()
            .map { it.from }.filter { codeMap.files[it]?.category == "test" })
        appendList("entry points in it", codeMap.entries.filter { it.file == file.path }.map { it.label })
        if (symbols.isNotEmpty()) {
            appendLine()
            appendLine("Its types and functions (id | name | lines), to cite by id:")
            for (symbol in symbols) {
                appendLine("- ${symbol.id} | ${listOf(symbol.owner, symbol.name).filter { it.isNotEmpty() }.joinToString(".")} | ${symbol.startLine}-${symbol.endLine}")
            }
        }
        appendLine()
        appendLine("Source, each line with its number:")
        append(sourceWithNumbers)
    }

    /** What the folder page shows, and what it knows of each file it cannot show. */
    private suspend fun buildFolderContext(
        codeMap: CodeMap,
        folder: String,
        files: List<MapFile>,
        digests: Map<String, String>,
    ): String {
        val prefix = if (folder.isEmpty()) "" else "$folder/"
        val codeFiles = files.filter { it.category == "code" }
        // The README is the first tree path directly inside the folder whose name, lowercased,
        // starts with "readme". "docs/ReadMe.md" matches folder "docs", but "docs/sub/README.md"
        // does not.
        val readme = client.tree().files.firstOrNull { path ->
            path.startsWith(prefix) && !path.substring(prefix.length).contains('/') &&
                path.substring(prefix.length).lowercase().startsWith("readme")
        }
        return buildString {
            appendLine("What the page already shows above your words (do not restate it):")
            // The file count includes every file, but the line total counts only files of category
            // "code".
            appendLine("- ${files.size} files, ${codeFiles.sumOf { it.lines }} lines of code")
            // Files are grouped by their first path segment under the folder, so a direct file
            // forms its own group. Groups are printed largest first by total lines.
            val groups = files.groupBy { it.path.substring(prefix.length).substringBefore('/') }
            appendLine("- parts: ${groups.entries.sortedByDescending { it.value.sumOf { f -> f.lines } }.joinToString(", ") { (name, group) -> "$name (${group.size} files, ${group.sumOf { f -> f.lines }} lines)" }}")
            // Links crossing the folder boundary are reduced to distinct outside files. With the
            // root's empty prefix, every path is inside, so neither line is printed.
            val inbound = codeMap.fileLinks.filter { !it.from.startsWith(prefix) && it.to.startsWith(prefix) }.map { it.from }.distinct()
            if (inbound.isNotEmpty()) appendLine("- used from outside by: ${inbound.joinToString(", ")}")
            val outbound = codeMap.fileLinks.filter { it.from.startsWith(prefix) && !it.to.startsWith(prefix) }.map { it.to }.distinct()
            if (outbound.isNotEmpty()) appendLine("- uses outside: ${outbound.joinToString(", ")}")
            if (readme != null) {
                appendLine()
                appendLine("Its README ($readme):")
                appendLine(condenseReadme(client.readBytes(readme).decodeToString()))
            }
            // Biggest and most depended-on first; only the first 150 are listed.
            val ordered = codeFiles.sortedByDescending { it.lines.toLong() * (1 + it.fanIn) }
            val shown = ordered.take(150)
            appendLine()
            appendLine("Its code files (path | lines | what is known of it), to cite by path:")
            for (file in shown) {
                // A file with no digest is listed with only its path and line count.
                val known = digests[file.path]?.let { " | $it" } ?: ""
                appendLine("- ${file.path} | ${file.lines}$known")
            }
            // The note counts every code file cut by the 150 limit.
            if (ordered.size > shown.size) appendLine("(${ordered.size - shown.size} smaller files are not listed.)")
        }
    }

    private fun StringBuilder.appendList(label: String, values: List<String>) {
        // An empty list prints nothing, not even its label.
        if (values.isNotEmpty()) appendLine("- $label: ${values.joinToString(", ")}")
    }

    companion object {
        /** The file system prompt: the topic ids it may name, then the common suffix. */
        private val fileSystemPrompt = """
            You write the summary a developer reads at the top of a page about one file, before they read its code. Answer with JSON only:
            {"what":[{"text":"…","evidence":[{"symbol":"<id or name from the list>"} or {"lines":[first,last]}]}],"how":[…the same…],"aware":[…the same…],
             "findings":[{"topic":"<id>","title":"<a few words>","here":"<what it means in this code, one or two sentences>","why":"<what it costs or buys here>","evidence":[…]}]}
            Lines are the numbers at the start of each source line.
            The reader already sees the name, kind, layer and counts above your words: do not restate them.
            Every statement is one sentence with its evidence: the symbols or lines of the code it is about. A statement is shown only if its evidence
            is real and its words name something that is there (a function, a type, a key, a value), so write each one about something you can point
            at, and name it in backticks.
            - what: 2 or 3 statements on what this code does: the concrete mechanism, the specific types, functions, keys and values involved, the order
              of steps, the condition that switches behaviour. Something a reader could only learn from THIS code.
            - how: the key idea or mechanism a reader would have to dig for, as 0 to 2 statements. Leave it empty when there is none worth saying.
            - aware: 0 to 5 things to be aware of: side effects, ordering or threading assumptions, swallowed errors, surprising defaults, invariants,
              tight coupling, "change X and Y breaks". Each states the concrete fact and its consequence.
            Return nothing for a part rather than pad it: empty lists are right answers, and trivial code (a DTO, constants) gets one statement or none.
            Backticks for code names; no other markup, no links.
            - findings: 0 to 6 things about how this code is built that a reader should know by name: a design pattern, an algorithm, or a technique of a
              domain (AI, data, systems, web, security, infra, UI, testing). The topic is one of these ids and no other; `here` is grounded like any
              statement (evidence that is real, words that name what is there). No finding is a right answer.
        """.trimIndent() + "\n" + TopicResolver.topics().joinToString("\n") { "        ${it.id}: ${it.title} (${it.domain})" } +
            "\n" + PromptTemplates.sharedRules()

        /** The folder system prompt. The folder shape has no findings slot to fill. */
        private val folderSystemPrompt = """
            You write the summary a developer reads at the top of a page about one folder of a codebase, from its README, its facts and what is known of
            its files (you are not shown their sources: say nothing you cannot ground in what you are shown). Answer with JSON only:
            {"what":[{"text":"…","evidence":[{"file":"<path from the list>"}]}],"how":[…the same…],"aware":[…the same…]}
            The reader already sees the name, kind, layer and counts above your words: do not restate them.
            Every statement is one sentence with its evidence: the symbols or lines of the code it is about. A statement is shown only if its evidence
            is real and its words name something that is there (a function, a type, a key, a value), so write each one about something you can point
            at, and name it in backticks.
            - what: 2 or 3 statements on what this code does: the concrete mechanism, the specific types, functions, keys and values involved, the order
              of steps, the condition that switches behaviour. Something a reader could only learn from THIS code.
            - how: the key idea or mechanism a reader would have to dig for, as 0 to 2 statements. Leave it empty when there is none worth saying.
            - aware: 0 to 5 things to be aware of: side effects, ordering or threading assumptions, swallowed errors, surprising defaults, invariants,
              tight coupling, "change X and Y breaks". Each states the concrete fact and its consequence.
            Return nothing for a part rather than pad it: empty lists are right answers, and trivial code (a DTO, constants) gets one statement or none.
            Backticks for code names; no other markup, no links.
        """.trimIndent() + "\n" + PromptTemplates.sharedRules()

        /**
         * A README of more than 300 lines cut down to its headings and the first paragraph
         * under each; a shorter one is kept whole.
         */
        fun condenseReadme(text: String): String {
            val lines = text.lines()
            // Length is counted in lines, so a README of up to 300 lines is kept whole apart from
            // trailing whitespace.
            if (lines.size <= 300) return text.trimEnd()
            val kept = mutableListOf<String>()
            // This starts true so the text before the first heading keeps its opening paragraph.
            var takingBody = true
            for (line in lines) {
                when {
                    // Any line starting with "#" counts as a heading and starts a new section.
                    line.startsWith("#") -> { kept += line; takingBody = true }
                    line.isBlank() -> {
                        // A blank line ends the first paragraph of a section.
                        if (!kept.lastOrNull().orEmpty().startsWith("#") && takingBody && kept.isNotEmpty()) {
                            kept += ""
                            takingBody = false
                        }
                    }
                    // Lines after a section's first paragraph are dropped until the next heading.
                    takingBody -> kept += line
                }
            }
            // The note gives the original line count, so the model knows the README was cut.
            return kept.joinToString("\n").trimEnd() +
                "\n(The README is ${lines.size} lines: its headings and the first paragraph under each are shown, the rest left out.)"
        }
    }
}
