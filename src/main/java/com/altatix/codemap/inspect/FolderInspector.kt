package com.altatix.codemap.inspect

import com.altatix.client.response.InspectSummary
import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CalloutBlock
import com.altatix.client.response.block.Fact
import com.altatix.client.response.block.FactsBlock
import com.altatix.client.response.block.GraphBlock
import com.altatix.client.response.block.GraphBlockGroup
import com.altatix.client.response.block.GraphBlockNode
import com.altatix.client.response.block.HeadingBlock
import com.altatix.client.response.block.ListBlock
import com.altatix.client.response.block.ListRow
import com.altatix.client.response.block.TextBlock
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.inspect.references.KeptDescriptions
import com.altatix.codemap.inspect.references.ReferencesInspector
import com.altatix.sourceparser.Language
import com.altatix.client.response.block.GraphBlockEdge
import app.overview.ApiException
import app.overview.Workspace
import app.overview.TextHasher
import app.overview.FolderSummary
import app.overview.ProjectDetector
import app.overview.LayerPalette
import app.overview.BuiltInspector
import app.overview.Grammar
import app.overview.abbreviateCount
import app.overview.formatCountLabel

/**
 * The sections of a folder's node, and the folder's summary.
 *
 * | Section | What it shows | Drawn from |
 * | --- | --- | --- |
 * | **What** | What the folder is, in what, in which layer | the map files under it, its build file, its readme |
 * | **Parts** | Its parts and the links between them and to its neighbours | the links the index resolved |
 * | **Surface** | What outside calls into it | the file usages the index found |
 * | **Built** | What it builds | the built inspector |
 * | **References** | Its references | the references inspector |
 */
class FolderInspector(
    private val codeMap: CodeMap,
    private val workspace: Workspace,
    /** Whether a model is wired in. */
    private val aiAvailable: Boolean = false,
    private val summaryOf: (String) -> StoredSummary? = { null },
    /** File summaries, handed to the built section. */
    private val fileSummaryOf: (String) -> StoredSummary? = { null },
    private val descriptions: KeptDescriptions? = null,
) {

    companion object {
        /**
         * The whole name must match, in any case: "README", "readme.md" or "Readme.TXT", but not
         * "readme.html".
         */
        private val readmePattern = Regex("(?i)^readme(\\.(md|markdown|rst|txt))?\$")

        /**
         * Every section a folder carries, in the order the reader reads it. The error for an
         * unknown section lists them.
         */
        val sections: List<String> = listOf(
            "what", "parts", "surface", "built", "references",
        )

        /**
         * A hash over the path and hash of every hashed file under the folder, in path order.
         */
        fun fingerprintFolder(
            codeMap: CodeMap,
            folder: String,
        ): String {
            // The trailing slash keeps folder "app" from matching "apple/x.kt". The root's empty
            // prefix matches every file.
            val prefix = if (folder.isEmpty()) "" else "$folder/"
            val files =
                codeMap
                    .files
                    .values
                    .filter { it.path.startsWith(prefix) && it.hash != null }
                    .sortedBy { it.path }
            // Sorting by path makes the key independent of map order. Files without a hash take no
            // part, so they never change the fingerprint.
            return TextHasher.hashKey(files.joinToString("\n") { "${it.path}:${it.hash}" })
        }

        /**
         * The first prose paragraph of a readme, to stand in for a summary.
         *
         * Fenced code is skipped. A paragraph that opens as a heading, html, a table, a rule,
         * an image, a badge or a quote is passed over, and so is one with fewer than six
         * letters.
         */
        fun firstProseParagraph(text: String): String? {
            val paragraphs = mutableListOf<MutableList<String>>()
            var current = mutableListOf<String>()
            var inFence = false
            for (line in text.lines()) {
                val trimmed = line.trim()
                // A fence line toggles the state and throws away the lines gathered so far. Text
                // running straight into a fence without a blank line is therefore lost, and an
                // unclosed fence skips the rest of the text.
                if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
                    inFence = !inFence
                    current = mutableListOf()
                    continue
                }
                if (inFence) continue
                // Runs of blank lines close at most one paragraph.
                if (trimmed.isEmpty()) {
                    if (current.isNotEmpty()) {
                        paragraphs.add(current)
                        current = mutableListOf()
                    }
                    continue
                }
                current.add(trimmed)
            }
            // The last paragraph needs no trailing blank line.
            if (current.isNotEmpty()) paragraphs.add(current)
            return paragraphs
                .firstOrNull { block ->
                    val head = block.first()
                    // Only the paragraph's first line is tested for these openings, but letters
                    // are counted over the whole paragraph. "Build" has five letters and is
                    // skipped.
                    !head.startsWith("#") &&
                        !head.startsWith("<") &&
                        !head.startsWith("|") &&
                        !head.startsWith("---") &&
                        !head.startsWith("===") &&
                        !head.startsWith("![") &&
                        !head.startsWith("[![") &&
                        !head.startsWith(">") &&
                        block.joinToString(" ").count { it.isLetter() } >= 6
                }?.joinToString(" ")
        }
    }

    /** Colours by layer. */
    private val layerPalette = LayerPalette(codeMap.layers())

    private fun folderPrefix(folder: String): String = if (folder.isEmpty()) "" else "$folder/"

    private fun mapFilesIn(folder: String): List<MapFile> {
        val prefix = folderPrefix(folder)
        return codeMap
            .files
            .values
            .filter { it.path.startsWith(prefix) }
    }

    /**
     * The blocks for one section of a folder.
     */
    suspend fun inspectSection(
        folder: String,
        section: String,
    ): List<Block> =
        when (section) {
            "surface" -> buildSurfaceSection(folder)
            "what" -> buildWhatSection(folder)
            "built" -> BuiltInspector(codeMap, workspace, fileSummaryOf).folderBlocks(folder)
            "parts" -> buildPartsSection(folder)
            "references" ->
                ReferencesInspector(
                    codeMap,
                    workspace,
                    descriptions,
                ).inspectDirectory(folder)
            else ->
                throw ApiException(400, "A folder has the sections ${(listOf("summary") + sections).joinToString()}")
        }

    /**
     * The summary of a folder: a line saying what it is, the facts behind that line, the
     * stored summary, and the first prose paragraph of its readme.
     */
    suspend fun summarize(folder: String): InspectSummary {
        val prefix = folderPrefix(folder)
        val workingSet = workspace.tree()
        // Files are counted from the workspace tree, not the code map. A folder whose files are
        // all unmapped still gets a title.
        val fileCount = workingSet.files.count { path -> path.startsWith(prefix) }
        // The root has no last segment, so it takes the map's display name.
        val name = if (folder.isEmpty()) codeMap.displayName("") else folder.substringAfterLast('/')
        if (fileCount == 0) {
            return InspectSummary(
                "$name/ has no files.",
                "Worked out from the index and the code map: the folder's files, its " +
                    "build file, the calls the index resolved across its edge, and path " +
                    "rules for layers. No model took part.",
                emptyList(),
                emptyList(),
            )
        }
        val mapFiles = mapFilesIn(folder)
        val codeFiles = mapFiles.filter { it.category == "code" }
        val kind = ProjectDetector.detectProjectKind(folder, workingSet.files)

        // The language with the most lines of code.
        val byLanguage =
            codeFiles
                .mapNotNull { file -> file.language?.let { it to file.lines } }
                .groupBy({ it.first }, { it.second })
        // An id with no known language is shown raw.
        val topLanguage =
            byLanguage.maxByOrNull { it.value.sum() }?.key
                ?.let { Language.of(it)?.label ?: it }
        // The result is a layer id, which the next line looks up by name and falls back to as is.
        val dominant = dominantLanguage(codeFiles)
        val layerName = dominant?.let { id -> codeMap.layers().firstOrNull { it.id == id }?.name ?: id }

        // Parts are the first path segments under the folder; callers are the places outside that call in.
        val parts = mapFiles.map { firstSegment(prefix, it.path) }.toSet().size
        // Distinct places, not links: two files in "a/c" calling in count as one caller. For the
        // root no link starts outside, so this is zero.
        val callers =
            codeMap
                .fileLinks
                .filter { !it.from.startsWith(prefix) && it.to.startsWith(prefix) }
                .map { relativeTarget(folder, it.from) }
                .toSet()
                .size

        val phrase =
            buildString {
                append(
                    if (kind != null) {
                        "${Grammar.articleFor(kind.label)} ${kind.label} project"
                    } else {
                        "a folder"
                    },
                ).append(" of ")
                append(formatCountLabel(fileCount, "file"))
                val tone = listOfNotNull(topLanguage?.let { "mostly $it" }, layerName?.let { "in the $it layer" })
                // For example, "a folder of 12 files, mostly Kotlin, in the X layer". Each present
                // tone piece brings its own leading comma.
                if (tone.isNotEmpty()) append(tone.joinToString("") { withCommaPrefix(it) })
            }
        val title =
            buildString {
                append(name).append("/: ").append(phrase)
                // The root never reads "called from outside", since nothing lies outside it.
                if (prefix.isNotEmpty() && callers > 0) {
                    append(", called from ").append(formatCountLabel(callers, "place")).append(" outside.")
                } else {
                    append(".")
                }
            }
        val testFiles = mapFiles.count { it.category == "test" }

        // A readme right in the folder lends its first prose paragraph.
        val readme =
            workingSet.files
                .firstOrNull { it.startsWith(prefix) && !it.substring(prefix.length).contains('/') && it.substring(prefix.length).matches(readmePattern) }
        val fallback =
            readme?.let { path ->
                runCatching { String(workspace.readBytes(path), Charsets.UTF_8) }.getOrNull()?.let { firstProseParagraph(it) }
            }

        val stored = summaryOf(folder)
        val fingerprint = fingerprintFolder(codeMap, folder)
        // A model summary is offered only when one is wired in and the folder has code to
        // summarize.
        val folderSummary = FolderSummary(stored, fingerprint, aiAvailable && codeFiles.isNotEmpty())
        val cellar = mutableListOf<Fact>()
        cellar.add(Fact("files", abbreviateCount(fileCount)))
        cellar.add(Fact("lines", abbreviateCount(codeFiles.sumOf { it.lines })))
        return InspectSummary(
            title,
            "Worked out from the index and the code map: the folder's files, its " +
                "build file, the calls the index resolved across its edge, and path " +
                "rules for layers. No model took part.",
            cellar,
            listOf(
                Fact("Parts", abbreviateCount(parts), "folder"),
                Fact("Code files", abbreviateCount(codeFiles.size), "files"),
                Fact("Callers", abbreviateCount(callers), "in"),
                Fact("Tests", abbreviateCount(testFiles), "tests", if (testFiles == 0 && codeFiles.isNotEmpty()) "orange" else null),
            ),
            fallback,
            fallback?.let { "readme" },
            folderSummary.blocks,
            folderSummary.model,
            folderSummary.status,
        )
    }

    /**
     * One line a reader can choose by: what the folder is, in what, and in which layer;
     * then the facts behind it and the first prose paragraph of its readme.
     */
    private suspend fun buildWhatSection(folder: String): List<Block> {
        val prefix = folderPrefix(folder)
        val tree = workspace.tree().files
        val files = tree.filter { it.startsWith(prefix) }
        if (files.isEmpty()) {
            return listOf(
                HeadingBlock("What"),
                CalloutBlock("No files in this folder."),
            )
        }

        val mapFiles = mapFilesIn(folder)
        val codeFiles = mapFiles.filter { it.category == "code" }
        val kind = ProjectDetector.detectProjectKind(folder, tree)

        // The two languages with the most lines of code.
        val linesByLanguage =
            codeFiles
                .mapNotNull { file -> file.language?.let { it to file.lines } }
                .groupBy({ it.first }, { it.second })
                .mapValues { (_, lines) -> lines.sum() }
        val languages =
            linesByLanguage.entries
                .sortedByDescending { it.value }
                .take(2)
                .map { Language.of(it.key)?.label ?: it.key }

        // Layers come from code files, falling back to every mapped file when the folder has no
        // code.
        val layer = dominantLanguage(codeFiles.ifEmpty { mapFiles })
        val layerLabel =
            layer?.let { id ->
                codeMap.layers().firstOrNull { it.id == id }?.name
            }

        val labels = mutableListOf<Fact>()
        if (kind != null) {
            labels.add(Fact("Project", kind.label, "project"))
            labels.add(Fact("Build", kind.buildFile.substringAfterLast('/'), "build"))
        }
        labels.add(Fact("Files", abbreviateCount(files.size), "files"))
        if (codeFiles.isNotEmpty()) {
            labels.add(Fact("Code", "${abbreviateCount(codeFiles.sumOf { it.lines })} lines", "lines"))
        }
        if (languages.isNotEmpty()) labels.add(Fact("Language", languages.joinToString(" · "), "language"))
        if (layer != null) {
            // An unknown layer id is shown as is, coloured by the id.
            labels.add(Fact("Layer", layerLabel ?: layer, "layer", layerPalette.colorOf(layer)))
        }
        val tests = mapFiles.count { it.category == "test" }
        if (tests > 0) labels.add(Fact("Tests", abbreviateCount(tests), "tests"))

        // A readme right in the folder lends its first prose paragraph.
        val readme = files.firstOrNull { it.substring(prefix.length).let { rest -> !rest.contains('/') && rest.matches(readmePattern) } }
        val description =
            readme?.let {
                runCatching { String(workspace.readBytes(it), Charsets.UTF_8) }.getOrNull()?.let { text -> firstProseParagraph(text) }
            }

        return listOfNotNull(
            HeadingBlock(
                title = "What",
                subtitle =
                    listOfNotNull(
                        kind?.label,
                        languages.firstOrNull(),
                        layerLabel?.let { "$it layer" },
                    ).joinToString(" · ").ifEmpty { null },
            ),
            FactsBlock(labels),
            description?.let { TextBlock(it, source = "doc", file = readme) },
        )
    }

    /**
     * The folder as parts joined by the links the index resolved between them, with the
     * places outside that it calls or that call into it. The first 24 parts and the eight
     * busiest neighbours get nodes of their own; the rest fold into one node each.
     */
    private fun buildPartsSection(folder: String): List<Block> {
        val prefix = folderPrefix(folder)
        val mapFiles = mapFilesIn(folder)
        if (mapFiles.isEmpty()) {
            return listOf(
                HeadingBlock("Parts", count = 0),
                CalloutBlock(
                    text = "Nothing here is on the map.",
                    detail = "The map holds code, tests, docs and build files the index read.",
                ),
            )
        }
        val byPart = mapFiles.groupBy { firstSegment(prefix, it.path) }
        val ordered =
            byPart.entries
                .sortedWith(compareByDescending<Map.Entry<String, List<MapFile>>> { it.value.size }.thenBy { it.key })
        val shown = ordered.take(24)
        val partIds = shown.map { it.key }.toSet()
        val nodes = LinkedHashMap<String, GraphBlockNode>()
        for ((part, files) in shown) {
            // A part is a folder when it holds anything but a file at its own path.
            val isFolder = files.any { it.path != prefix + part }
            val lines = files.sumOf { it.lines }
            val statLabel =
                if (isFolder) {
                    "${formatCountLabel(files.size, "file")} · ${abbreviateCount(lines)} lines"
                } else {
                    "${abbreviateCount(lines)} lines"
                }
            val language =
                dominantLanguage(files.filter { it.category == "code" }.ifEmpty { files })
            nodes["part:$part"] =
                GraphBlockNode(
                    id = "part:$part",
                    label = if (isFolder) "$part/" else part,
                    detail = statLabel,
                    color = language?.let { layerPalette.colorOf(it) } ?: "neutral",
                    path = prefix + part,
                    open = isFolder,
                    weight = maxOf(lines, files.size),
                    role = "part",
                    level = "self",
                )
        }
        val collapsed = ordered.drop(24)
        if (collapsed.isNotEmpty()) {
            val files = collapsed.flatMap { it.value }
            nodes["more:parts"] =
                GraphBlockNode(
                    id = "more:parts",
                    label = "+${collapsed.size} more",
                    detail = formatCountLabel(files.size, "file"),
                    weight = files.sumOf { it.lines },
                    role = "more",
                    level = "self",
                )
        }

        val intra = mutableMapOf<Pair<String, String>, Weight>()
        val exit = mutableMapOf<Pair<String, String>, Weight>()
        val outside = mutableMapOf<String, Int>() // key: relative target

        for (link in codeMap.fileLinks) {
            val fromInside = link.from.startsWith(prefix)
            val toInside = link.to.startsWith(prefix)
            when {
                // For the root the prefix is empty, so every link lands in this branch and the
                // graph gets no neighbours.
                fromInside && toInside -> {
                    val from = partKeyOf(prefix, partIds, link.from)
                    val to = partKeyOf(prefix, partIds, link.to)
                    // Links inside one part, or between two folded parts, are dropped so the graph
                    // has no self loops.
                    if (from != to) {
                        intra.merge(from to to, Weight(link.calls, link.references), Weight::plus)
                    }
                }
                fromInside -> {
                    val target = relativeTarget(folder, link.to)
                    exit.merge(partKeyOf(prefix, partIds, link.from) to target, Weight(link.calls, link.references), Weight::plus)
                    // A neighbour is ranked by calls plus references in both directions together.
                    outside[target] = (outside[target] ?: 0) + link.calls + link.references
                }
                toInside -> {
                    val source = relativeTarget(folder, link.from)
                    exit.merge(source to partKeyOf(prefix, partIds, link.to), Weight(link.calls, link.references), Weight::plus)
                    outside[source] = (outside[source] ?: 0) + link.calls + link.references
                }
            }
        }
        // Only the eight busiest neighbours get a node of their own.
        val kept = outside.entries.sortedByDescending { it.value }.take(8).map { it.key }.toSet()
        for (target in kept) {
            // A neighbour that is not a mapped file is a folder.
            val mapped = target in codeMap.files
            val name = target.substringAfterLast('/').ifEmpty { codeMap.displayName("") }
            nodes["outside:$target"] =
                GraphBlockNode(
                    id = "outside:$target",
                    label = if (mapped) name else "$name/",
                    detail = null,
                    color = "neutral",
                    path = target,
                    open = !mapped,
                    role = "outside",
                )
        }
        // The folded node counts only the neighbours left out, so "+3 more" means three beyond the
        // eight drawn.
        if (outside.size > kept.size) {
            nodes["outside:more"] =
                GraphBlockNode(
                    id = "outside:more",
                    label = "+${outside.size - kept.size} more",
                    detail = "outside",
                    role = "more",
                )
        }

        val edges = intra.map { (key, weight) -> weight.edge(key) }.toMutableList()
        // Links across the edge end on a neighbour's node, or on the folded one.
        val toNeighbours = LinkedHashMap<Pair<String, String>, Weight>()
        for ((key, weight) in exit) {
            val (from, to) = key
            val pair =
                if (!from.startsWith("part:") && from != "more:parts") {
                    outsideKeyOf(kept, from) to to
                } else {
                    from to outsideKeyOf(kept, to)
                }
            // Merging here joins every link to an undrawn neighbour into one edge per part and
            // direction, ending on "outside:more".
            toNeighbours.merge(pair, weight, Weight::plus)
        }
        for ((key, weight) in toNeighbours) {
            edges.add(weight.edge(key))
        }

        return listOf(
            HeadingBlock(
                title = "Parts",
                count = byPart.size,
                subtitle =
                    buildString {
                        append(formatCountLabel(byPart.size, "part"))
                        // This counts distinct directed pairs of part nodes, not individual links.
                        // The neighbour count includes the folded ones.
                        append(" · ").append(formatCountLabel(intra.size, "link")).append(" inside")
                        append(" · ").append(formatCountLabel(outside.size, "neighbour"))
                    },
            ),
            GraphBlock(
                nodes = nodes.values.toList(),
                edges = edges,
                groups =
                    listOf(
                        GraphBlockGroup(
                            id = "self",
                            label = if (prefix.isEmpty()) codeMap.displayName("") else folder.substringAfterLast('/'),
                            color = toneOf(mapFiles),
                        ),
                    ),
                orientation = "DOWN",
                compact = true,
            ),
        )
    }

    /** The first path segment of [path] below [prefix]. */
    private fun firstSegment(
        prefix: String,
        path: String,
    ): String = path.substring(prefix.length).substringBefore('/')

    /** The node of the part [path] lies in, else the folded parts node. [parts] are the drawn part names. */
    private fun partKeyOf(
        prefix: String,
        parts: Set<String>,
        path: String,
    ): String {
        val part = firstSegment(prefix, path)
        return if (parts.contains(part)) "part:$part" else "more:parts"
    }

    /** The node of a neighbour, else the folded neighbours node. [neighbours] are the drawn ones. */
    private fun outsideKeyOf(
        neighbours: Set<String>,
        target: String,
    ): String = if (neighbours.contains(target)) "outside:$target" else "outside:more"

    private fun withCommaPrefix(text: String): CharSequence = ", $text"

    /**
     * The folder a cross-folder call breaks on, noted from this one: the part of [path]
     * it shares with [folder], and one segment more.
     */
    private fun relativeTarget(
        folder: String,
        path: String,
    ): String {
        // Empty segments are dropped, so the root folder "" splits to an empty list rather than to
        // one empty segment.
        val from = folder.split('/').filter { it.isNotEmpty() }
        val to = path.split('/')
        var shared = 0
        // The loop stops one short of the last segment of the path, so `take(shared + 1)` never
        // runs past it and the result is always at least one segment. For folder "a/b" and path
        // "a/c/d.kt" it matches "a", stops at "b" against "c", and returns "a/c". For the root
        // folder, or a path with no slash, it returns the path's first segment.
        while (shared < from.size && shared < to.size - 1 && from[shared] == to[shared]) shared++
        return to.take(shared + 1).joinToString("/")
    }

    /**
     * Who calls in from outside this folder.
     *
     * Calls the index resolved, not names a file happens to write down: a type that appears
     * only in a signature is not a call and is not listed.
     */
    private suspend fun buildSurfaceSection(folder: String): List<Block> {
        // One entry into the folder: how often it is used and from which files.
        class Target(
            val id: String,
            val label: String,
            var uses: Int = 0,
            val files: MutableSet<String> = mutableSetOf(),
        )

        // A null response means the index has not finished, so an indexing notice is shown in
        // place of an empty result.
        val response =
            workspace.fileUsages(folder, true)
                ?: return listOf(
                    HeadingBlock("Surface"),
                    CalloutBlock(
                        text = "Still indexing.",
                        detail = "What calls into a folder is read from the index once the scan ends.",
                    ),
                )

        val targets = linkedMapOf<String, Target>()
        response.files.forEach { group ->
            group.sites.forEach { site ->
                val target = targets.getOrPut(site.targetId) { Target(site.targetId, site.target) }
                // Uses count every call site, while files count each calling file once.
                target.uses += 1
                target.files.add(group.file)
            }
        }

        val heading =
            HeadingBlock(
                title = "Surface",
                count = targets.size,
                subtitle =
                    buildString {
                        append(formatCountLabel(targets.size, "entry", "entries"))
                        // This counts the files the response grouped sites under, not the targets.
                        append(" · used from ").append(formatCountLabel(response.files.size, "file"))
                    },
            )
        if (targets.isEmpty()) {
            return listOf(
                heading,
                CalloutBlock(
                    text = "Nothing outside this folder calls into it.",
                    detail = "Calls the index resolved; a type named only in a signature is not a call.",
                ),
            )
        }

        // The busiest entry gets weight 1.0. With 10 and 4 uses the weights are 1.0 and 0.4.
        val maxUses = targets.values.maxOf { it.uses }.coerceAtLeast(1)
        val rows =
            targets.values.sortedWith(compareByDescending<Target> { it.uses }.thenBy { it.label }).map { target ->
                // Functions and types alike are nodes of the call graph; the type says which.
                val node = codeMap.functions[target.id] ?: workspace.findSymbol(target.id)
                ListRow(
                    label = target.label,
                    detail = formatCountLabel(target.files.size, "file"),
                    path = node?.file,
                    line = node?.startLine,
                    endLine = node?.endLine,
                    target = target.id,
                    kind = node?.type ?: "function",
                    score = target.uses,
                    weight = target.uses.toDouble() / maxUses,
                    id = target.id,
                )
            }
        // At most 40 rows are shown, and `truncated` carries how many were cut.
        val shown = rows.take(40)
        return listOfNotNull(
            heading,
            ListBlock(
                rows = shown,
                truncated = rows.size - shown.size,
                hint = if (rows.size > shown.size) "Find usages in the folder's menu lists every use." else null,
            ),
            // The usages counted only part of the sites.
            if (response.moreSites > 0) {
                // With 500 uses and 200 beyond the counted sites, this reads "first 300 of 500
                // uses".
                CalloutBlock(
                    text =
                        "Counted from the first ${abbreviateCount(response.total - response.moreSites)} " +
                            "of ${abbreviateCount(response.total)} uses.",
                    detail = "Find usages in the folder's menu lists them all.",
                )
            } else {
                null
            },
        )
    }

    /** The layer most of the files fall in, tests and docs aside; else the first file's layer. */
    private fun dominantLanguage(files: List<MapFile>): String? {
        // Test and docs layers are left out of the majority, but if every file is in one of them
        // the first file's layer is still returned. An empty list gives null. On a tie the layer
        // seen first wins.
        return files.groupingBy { codeMap.layerOf(it) }
            .eachCount()
            .filterKeys { it != "test" && it != "docs" }
            .maxByOrNull { it.value }
            ?.key
            ?: files.firstOrNull()?.let { codeMap.layerOf(it) }
    }

    /** The colour of the layer most of the code falls in. */
    private fun toneOf(files: List<MapFile>): String =
        dominantLanguage(files.filter { it.category == "code" })?.let { layerPalette.colorOf(it) } ?: "neutral"
}

/** The calls and type references along one edge of the parts graph. */
private data class Weight(val calls: Int, val references: Int) {
    operator fun plus(other: Weight) = Weight(calls + other.calls, references + other.references)

    /** The edge for [key] (from, to): weighted by its calls when it has any, else by its references, like a map link. */
    fun edge(key: Pair<String, String>) =
        if (calls > 0) GraphBlockEdge(key.first, key.second, calls, "calls") else GraphBlockEdge(key.first, key.second, references, "references")
}
