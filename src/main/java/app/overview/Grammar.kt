/*
 * Turns a file's entry in the code map, the workspace's symbol index and any stored model insight
 * into a summary card and a set of section blocks. loadSection maps a section key to a private
 * builder, or hands it to BuiltInspector or ReferencesInspector, while summarizeFile builds the
 * card on its own. Each builder first looks the path up in codeMap.files and returns a "not on the
 * map" reply when it is missing. It then reads symbols through loadSymbols, which asks the
 * workspace only when the file has a language. The layer palette and the built inspector are
 * created once per instance and shared by every call.
 */
package app.overview

import com.altatix.client.response.FlowEntry
import com.altatix.client.response.InspectSummary
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CalloutBlock
import com.altatix.client.response.block.Fact
import com.altatix.client.response.block.FactsBlock
import com.altatix.client.response.block.GraphBlock
import com.altatix.client.response.block.GraphBlockEdge
import com.altatix.client.response.block.GraphBlockNode
import com.altatix.client.response.block.HeadingBlock
import com.altatix.client.response.block.ListBlock
import com.altatix.client.response.block.ListRow
import com.altatix.client.response.block.TextBlock
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.MapLink
import com.altatix.codemap.StoredInsight
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.inspect.references.KeptDescriptions
import com.altatix.codemap.inspect.references.ReferencesInspector
import com.altatix.sourceparser.Language
import java.util.concurrent.CancellationException

/**
 * Builds the summary card and the sections (what, where, inside, built, references) that
 * describe one file on the code map.
 */
class Grammar(
    private val codeMap: CodeMap,
    private val insights: Map<String, StoredInsight>,
    private val symbolSource: Workspace,
    private val aiEnabled: Boolean = false,
    private val summaryLookup: (String) -> StoredSummary? = { null },
    private val descriptions: KeptDescriptions? = null,
) {

    // Built from the map's layers when this instance is created; What and Where use it to color
    // the layer fact and the graph nodes.
    private val layerRules = LayerPalette(codeMap.layers())
    // Serves the built section directly, and its summarizeFile is passed to ReferencesInspector as
    // a callback.
    private val builtSections = BuiltInspector(codeMap, symbolSource, summaryLookup)

    /** Returns the named section of the file at [path]. */
    suspend fun loadSection(path: String, section: String): List<Block> =
        when (section) {
            "what" -> whatSection(path)
            "where" -> whereSection(path)
            "inside" -> insideSection(path)
            "built" -> builtSections.fileBlocks(path)
            "references" ->
                ReferencesInspector(codeMap, symbolSource, descriptions, builtSections::summarizeFile)
                    .inspectPath(path)
            else -> throw ApiException(
                400,
                "A file has the sections ${(listOf("summary") + sectionNames).joinToString()}",
            )
        }

    // -- Summary ---------------------------------------------------------------------------

    /** The summary card for the file at [path]. */
    suspend fun summarizeFile(path: String): InspectSummary {
        // The last path segment. The about line keeps only the part before its first dot, so
        // "Foo.test.kt" reads as "Foo".
        val name = path.substringAfterLast('/')
        // A path missing from the map still gets a card, with empty facts and graph rather than an
        // error.
        val file = codeMap.files[path]
            ?: return InspectSummary(
                "$name is not on the map yet.",
                "Worked out from the index and the code map: the calls the index resolved between files, the file's declarations, and path rules for its layer. No model took part.",
                emptyList(),
                emptyList(),
                // Build files still offer their references section.
                openSections = if (BuildFileReader.isBuildFile(path)) listOf("references") else emptyList(),
            )
        // For a file without a language this is empty, so functionCount is 0 and describeKind
        // falls back to the file's category.
        val symbols = loadSymbols(file)
        val functionCount = symbols.count { it.callable }
        val layerId = codeMap.layerOf(file)
        // Falls back to the raw layer id when that id is not in the map's layer list.
        val layerName = codeMap.layers().firstOrNull { it.id == layerId }?.name ?: layerId
        val kind = describeKind(file, symbols)
        // Counts linking files, not calls: each incoming link whose source file has the category
        // "test" adds one.
        val testCallers = codeMap.inLinks[path].orEmpty().count {
            codeMap.files[it.from]?.category == "test"
        }
        // Only the nonzero parts appear, comma-joined, and with fanIn and fanOut both 0 the phrase
        // is "on its own".
        val reach = listOf(
            if (file.fanIn > 0) "used by ${formatCountLabel(file.fanIn, "file")}" else null,
            if (file.fanOut > 0) "uses ${abbreviateCount(file.fanOut)}" else null,
        ).filterNotNull().ifEmpty { listOf("on its own") }.joinToString(", ")
        // For example, a "class" kind in a layer named "Core" gives "Grammar: a class in the Core
        // layer, " followed by the reach phrase.
        val about = "${name.substringBefore('.')}: ${articleFor(kind)} $kind in the $layerName layer, $reach."
        // The sentence about the model's summary is added only when a stored insight exists for
        // this exact path.
        val builtFrom = "Worked out from the index and the code map: the calls the index resolved " +
            "between files, the file's declarations, and path rules for its layer. No model took part." +
            if (insights.containsKey(path)) " The AI summary in What was written by the model when you explained this codebase." else ""
        val kept = summaryLookup(path)
        // The kept summary and the file hash feed FolderSummary. Model use is offered only when AI
        // is enabled and the file has a language, and its blocks, model and status go straight
        // into the card.
        val folder = FolderSummary(kept, file.hash.orEmpty(), aiEnabled && file.language != null)
        // The function count is shown only for files with a language, because symbols are read
        // only for those.
        val facts = listOfNotNull(
            Fact("lines", abbreviateCount(file.lines)),
            if (file.language != null) Fact("functions", abbreviateCount(functionCount)) else null,
        )
        // The Tests fact turns orange only for a "code" file that no test file links to.
        val graph = listOf(
            Fact("Callers", abbreviateCount(file.fanIn), direction = "in"),
            Fact("Callees", abbreviateCount(file.fanOut), direction = "out"),
            Fact("Functions", abbreviateCount(functionCount), direction = "functions"),
            Fact(
                "Tests", abbreviateCount(testCallers), direction = "tests",
                color = "orange".takeIf { testCallers == 0 && file.category == "code" },
            ),
        )
        // The card passes "code" as the snippet language, and the copy below clears it again when
        // no snippet was found.
        val snippet = findSymbolSnippet(file, symbols)
        // Without a snippet there is no language to show it in.
        return InspectSummary(
            about, builtFrom, facts, graph,
            snippet, "code",
            folder.blocks, folder.model,
            folder.status,
        ).let { if (it.snippet == null) it.copy(snippetLanguage = null) else it }
    }

    /**
     * The file's own words about itself: the doc comment above its named declaration (or its
     * first type, or its first function), else the file's header comment, else null.
     * References in it are turned into `open:` links.
     */
    private suspend fun findSymbolSnippet(file: MapFile, symbols: List<SymbolResponse>): String? {
        // Without a language there is no comment syntax to search, so there is no snippet.
        val language = file.language ?: return null
        // Cancellation is rethrown so coroutine cancellation still propagates; any other read
        // failure only means the card has no snippet.
        val content = try { String(symbolSource.readBytes(file.path), Charsets.UTF_8) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { return null }
        // The file name up to its first dot, matched against declaration names to find the file's
        // own type.
        val stem = file.path.substringAfterLast('/').substringBefore('.')
        // Callable symbols are excluded here so that types come first, in source order.
        val named = symbols.filterNot { it.callable }
            .sortedBy { it.startLine }
        // The type named like the file wins, such as class Grammar in Grammar.kt. Otherwise the
        // earliest type is used, and only a file with no types falls back to its earliest
        // function.
        val target = named.firstOrNull { it.name == stem } ?: named.firstOrNull()
            ?: symbols.filter { it.callable }.minByOrNull { it.startLine }
        // A target with no doc comment falls through to the file's header comment; with neither,
        // the card has no snippet.
        val picked = target?.let { DocComments.extractDocBefore(content, it.startLine, language) }
            ?: DocComments.extractFileHeader(content, language)
            ?: return null
        // The current path is passed so name lookups can be narrowed to this file.
        return linkReferences(picked, file.path)
    }

    /**
     * Rewrites each `ref:` link in [text] to an `open:` link at the symbol's file and line when
     * the name resolves, and to plain backticked code when it does not. One batched lookup.
     */
    private suspend fun linkReferences(text: String, filePath: String): String {
        // Duplicates are removed so each name is resolved once, and the current file is passed as
        // a hint when a name is ambiguous.
        val references = backtickCode.findAll(text).map { it.groupValues[1] }.distinct().toList()
        // Prose without ref links is returned as is, with no index lookup.
        if (references.isEmpty()) return text
        val resolved = symbolSource.findSymbols(references, pathHints = listOf(filePath))
        return backtickCode.replace(text) { match ->
            val code = match.groupValues[1]
            // An unresolved name keeps its backticks but loses the link: [`Foo`](ref:x) becomes
            // `Foo`.
            resolved[code]
                ?.let { "[`$code`](open:${it.file}:${it.startLine})" }
                ?: "`$code`"
        }
    }

    // -- What is this? ---------------------------------------------------------------------

    private suspend fun whatSection(path: String): List<Block> {
        // Each section builds its own heading, so a missing file still shows a titled callout.
        val file = codeMap.files[path] ?: return notOnMapBlocks("What")
        val symbols = loadSymbols(file)
        val layerId = codeMap.layerOf(file)
        val layer = codeMap.layers().find { it.id == layerId }
        // Prefers the Language label and falls back to the stored language id when Language.of
        // does not know it.
        val language = file.language?.let { Language.of(it)?.label ?: it }
        val kind = describeKind(file, symbols)

        val facts = buildList {
            language?.let { add(Fact("Language", it, "language")) }
            add(Fact("Kind", kind, "kind"))
            // The layer fact falls back to the raw id and still gets the palette color for that
            // id.
            add(Fact("Layer", layer?.name ?: layerId, "layer", layerRules.colorOf(layerId)))
            // A file with zero lines shows no line fact.
            if (file.lines > 0) add(Fact("Lines", abbreviateCount(file.lines), "lines"))
        }

        val insight = insights[path]
        // The model's summary is marked stale when the file changed since it was written.
        val prose = insight?.let {
            // Whichever of summary and note are non-null are joined with a blank line. With no
            // hash on the file, the text is never marked stale.
            TextBlock(
                text = listOfNotNull(it.summary, it.note).joinToString("\n\n"),
                source = "model",
                model = it.model,
                stale = file.hash != null && it.hash != file.hash,
            )
        }

        // listOfNotNull drops the prose block when there is no insight, and the subtitle skips a
        // missing language or layer.
        return listOfNotNull(
            HeadingBlock(
                title = "What",
                subtitle = listOf(language, kind, layer?.name?.plus(" layer"))
                    .filterNotNull().joinToString(" · "),
            ),
            FactsBlock(facts),
            prose,
        )
    }

    // -- Where it sits ---------------------------------------------------------------------

    private fun whereSection(path: String): List<Block> {
        val file = codeMap.files[path] ?: return notOnMapBlocks("Where it sits")
        // Sorted by call count, highest first, so the eight kept on each side are the busiest
        // links.
        val callers = codeMap.inLinks[path].orEmpty().sortedByDescending(MapLink::calls)
        val callees = codeMap.outLinks[path].orEmpty().sortedByDescending(MapLink::calls)
        // A file that both calls and is called by this one counts once in the heading's count.
        val neighbors = (callers.map(MapLink::from) + callees.map(MapLink::to)).toSet()
        val subtitle = "${formatCountLabel(callers.size, "caller")} · ${formatCountLabel(callees.size, "callee")}"
        val heading = HeadingBlock(title = "Where it sits", count = neighbors.size, subtitle = subtitle)
        if (neighbors.isEmpty()) {
            return listOf(
                heading,
                CalloutBlock(
                    text = "No other file calls into this one, and it calls none.",
                    detail = "The map links files by the calls the index resolved between them.",
                ),
            )
        }

        // Each side shows at most eight files; the rest fold into one "more" node.
        val centerId = "file:$path"
        // An insertion-ordered map puts the center node first, then callers, then callees. Because
        // getOrPut keeps the first node, a file on both sides keeps its caller node but still gets
        // both edges.
        val nodes = linkedMapOf(
            centerId to GraphBlockNode(
                id = centerId, label = path.fileName(),
                detail = "${abbreviateCount(file.lines)} lines", color = layerRules.colorOf(codeMap.layerOf(file)),
                path = path, weight = file.lines, role = "self",
            ),
        )
        val edges = mutableListOf<GraphBlockEdge>()

        fun addLinkNodes(links: List<MapLink>, callerSide: Boolean) {
            for (link in links.take(8)) {
                val otherPath = if (callerSide) link.from else link.to
                val otherId = "file:$otherPath"
                val otherFile = codeMap.files[otherPath]
                // Call examples are preferred, and reference examples are used for links that have
                // none.
                val example = link.examples.firstOrNull() ?: link.referenceExamples.firstOrNull()
                // Callers point at the call site; callees at the called symbol's line.
                val edgeLine = if (callerSide) example?.line
                else example?.calleeLine?.takeIf { it > 0 }
                // The node detail is the parent folder name: "src/app/Foo.kt" gives "app", and a
                // top-level "Foo.kt" gives null.
                nodes.getOrPut(otherId) {
                    GraphBlockNode(
                        id = otherId, label = otherPath.fileName(),
                        detail = otherPath.substringBeforeLast('/', "").substringAfterLast('/').ifEmpty { null },
                        color = otherFile?.let { layerRules.colorOf(codeMap.layerOf(it)) } ?: "neutral",
                        path = otherPath,
                        role = if (callerSide) "caller" else "callee",
                        weight = otherFile?.lines ?: 0,
                        line = edgeLine,
                    )
                }
                // Edge weight follows the link kind: "calls" links use their call count, other
                // kinds use their reference count.
                val count = if (link.kind == "calls") link.calls else link.references
                edges += if (callerSide) GraphBlockEdge(otherId, centerId, count, link.kind)
                else GraphBlockEdge(centerId, otherId, count, link.kind)
            }
            val hidden = links.drop(8)
            if (hidden.isNotEmpty()) {
                val hiddenId = if (callerSide) "more:callers" else "more:callees"
                // The folded node sums calls and references of every hidden link, whatever its
                // kind. For example, ten caller links leave two hidden; if those have 3 calls, and
                // 2 calls plus 1 reference, the node reads 6.
                val hiddenCount = hidden.sumOf { it.calls + it.references }
                // The ids are fixed per side, so the caller fold and the callee fold never
                // collide.
                nodes[hiddenId] = GraphBlockNode(
                    id = hiddenId, label = "+${hidden.size} files",
                    detail = formatCountLabel(hiddenCount, "call"), role = "more",
                )
                edges += if (callerSide) GraphBlockEdge(hiddenId, centerId, hiddenCount)
                else GraphBlockEdge(centerId, hiddenId, hiddenCount)
            }
        }
        // Callers go first so that a file on both sides is drawn as a caller.
        addLinkNodes(callers, callerSide = true)
        addLinkNodes(callees, callerSide = false)

        return listOf(
            heading,
            GraphBlock(nodes = nodes.values.toList(), edges = edges, orientation = "RIGHT", focus = listOf(centerId)),
        )
    }

    // -- Inside ----------------------------------------------------------------------------

    private suspend fun insideSection(path: String): List<Block> {
        val file = codeMap.files[path] ?: return notOnMapBlocks("Inside")
        val symbols = loadSymbols(file)
        // By start line; on a tie the longer (enclosing) declaration comes first.
        val sorted = symbols.sortedWith(
            compareBy<SymbolResponse> { it.startLine }.thenByDescending { it.endLine },
        )
        // A set, so each row's entry check is a hash lookup.
        val entryIds = codeMap.entries.mapTo(HashSet(), FlowEntry::symbolId)
        val types = sorted.filterNot { it.callable }
        val entryCount = sorted.count { it.id in entryIds }

        // The function count is always shown, even when it is zero; types and entry points appear
        // only when there are any.
        val subtitle = buildList {
            if (types.isNotEmpty()) add(formatCountLabel(types.size, "type"))
            add(formatCountLabel(sorted.size - types.size, "function"))
            if (entryCount > 0) add(formatCountLabel(entryCount, "entry point"))
        }.joinToString(" · ")

        val heading = HeadingBlock(title = "Inside", count = sorted.size, subtitle = subtitle)
        // The heading still carries count 0 above the callout.
        if (sorted.isEmpty()) {
            return listOf(
                heading,
                CalloutBlock(text = "Nothing declared here that the index reads as a type or a function."),
            )
        }

        // Outgoing call edges per function.
        val callCounts: Map<String, Int> = sorted
            .filter { it.callable }
            .associate { symbol ->
                symbol.id to symbolSource.flowEdges(symbol.id, false).count { it.type == "call" }
            }
        // The floor of 1 avoids dividing by zero when no function makes a call. For example,
        // counts 4 and 2 give weights 1.0 and 0.5.
        val maxCalls = callCounts.values.maxOrNull()?.coerceAtLeast(1) ?: 1
        val rows = sorted.map { symbol ->
            // Nesting depth: the number of types that enclose this symbol.
            val enclosing = types.count {
                it.id != symbol.id && it.startLine <= symbol.startLine &&
                    symbol.endLine <= it.endLine &&
                    (it.startLine != symbol.startLine || it.endLine != symbol.endLine)
            }
            // Zero counts become null, so functions without calls, and all types, show no score or
            // weight.
            val outgoing = callCounts[symbol.id]?.takeIf { it > 0 }
            ListRow(
                label = symbol.name,
                detail = null,
                path = symbol.file,
                line = symbol.startLine,
                endLine = symbol.endLine,
                id = symbol.id,
                kind = symbol.displayKind,
                score = outgoing,
                weight = outgoing?.let { it.toDouble() / maxCalls },
                badge = "entry".takeIf { symbol.id in entryIds },
                // Indent is capped at three levels.
                indent = enclosing.coerceAtMost(3),
                target = symbol.id,
            )
        }
        // Only the first 200 rows in source order are shown; truncated reports how many were left
        // out.
        val shown = rows.take(200)
        return listOf(
            heading,
            ListBlock(
                rows = shown, truncated = rows.size - shown.size,
                hint = "Go to symbol (⌘⇧O) lists every one.".takeIf { rows.size > shown.size },
            ),
        )
    }

    // -- shared ----------------------------------------------------------------------------

    private suspend fun loadSymbols(file: MapFile): List<SymbolResponse> =
        if (file.language != null) symbolSource.listSymbols(file.path) else emptyList()

    /**
     * The kind of thing the file is: "test" for tests, else the kind of its named (or first)
     * declaration, else "file of functions", else its category followed by "file".
     */
    private fun describeKind(file: MapFile, symbols: List<SymbolResponse>): String {
        // The same stem rule as findSymbolSnippet: the file name up to its first dot.
        val stem = file.path.substringAfterLast('/').substringBefore('.')
        val state = symbols.filterNot(SymbolResponse::callable)
        val match = state.firstOrNull { it.name == stem } ?: state.firstOrNull()
        return when {
            // The test category is checked before any declaration, so a test file reads "test"
            // even when it declares a class.
            file.category == "test" -> "test"
            // The named declaration wins over the file's category.
            match != null -> match.kind
            // A file with functions but no types, such as one holding only top-level functions.
            symbols.any(SymbolResponse::callable) -> "file of functions"
            else -> "${file.category} file"
        }
    }

    // Rows show "function" for every callable symbol and the index's own kind for everything else.
    private val SymbolResponse.displayKind get() = if (callable) "function" else kind

    /** The blocks a section shows when the file is not on the map. */
    private fun notOnMapBlocks(title: String): List<Block> = listOf(
        HeadingBlock(title),
        CalloutBlock(
            text = "Not on the map yet.",
            detail = "The index has not read this file: it is not code the app parses, or the scan " +
                "has not reached it.",
        ),
    )

    // The last path segment, or the whole string when it has no slash.
    private fun String.fileName(): String = substringAfterLast('/')

    companion object {
        /** The section keys a file offers besides the summary. */
        private val sectionNames: List<String> = listOf("what", "where", "inside", "built", "references")

        /** A ``[`name`](ref:...)`` link in prose; group 1 is the name. */
        private val backtickCode = Regex("""\[`([^`]+)`]\(ref:[^)]*\)""")

        // The summary is not in this list, which is why the error message in loadSection adds
        // "summary" in front. articleFor returns "a" for an empty phrase, because firstOrNull
        // gives null and null is not a vowel.
        fun sections(): List<String> = sectionNames

        /** "an" when [phrase] opens with a vowel, else "a". */
        fun articleFor(phrase: String): String =
            if (phrase.firstOrNull()?.lowercaseChar() in setOf('a', 'e', 'i', 'o', 'u')) "an" else "a"
    }
}
