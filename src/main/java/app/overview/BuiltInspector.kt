/*
 * Explains how a file or folder is built by matching catalog rules against a file's symbols,
 * identifier lines and imports, then merging the matches with the findings of a stored summary
 * whose hash still matches the map. summarizeFile produces the sorted findings for one file, and
 * fileBlocks turns them into a heading plus one FindingBlock each. folderBlocks instead rolls up,
 * per topic, the files whose imports, declared names, symbol kinds or stored findings match. It
 * reads at most 400 files. Both views share toFindingBlock and LinkRows for rendering, and they
 * order topics by DOMAIN_ORDER.
 */
package app.overview

import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CalloutBlock
import com.altatix.client.response.block.FindingBlock
import com.altatix.client.response.block.FindingPlace
import com.altatix.client.response.block.HeadingBlock
import com.altatix.client.response.block.ListRow
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.inspect.built.BuiltRule
import com.altatix.codemap.inspect.built.Finding
import com.altatix.codemap.inspect.references.LearnLink
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Explains *how a file or folder is built*: identify the patterns and techniques it uses and
 * link where to learn each one. Two grounding layers: static rules over the file's imports,
 * names and declarations, and [StoredSummary] findings.
 */
class BuiltInspector(
    private val codeMap: CodeMap,
    private val fileReader: Workspace,
    private val summaryLookup: (String) -> StoredSummary?,
) {
    /**
     * Renders one file. A path missing from the code map gets a fixed callout, and an empty result
     * gets an explanatory callout instead of finding blocks.
     */
    suspend fun fileBlocks(path: String): List<Block> {
        val file = codeMap.files[path]
            ?: return listOf(HeadingBlock("How it's built"), CalloutBlock("Not on the map yet."))
        val result = summarizeFile(file)
        val findings = result.findings
        // The findings are already sorted by domain, so the distinct domains in the subtitle
        // appear in DOMAIN_ORDER order, joined by " · ".
        val subtitle = findings.map { it.topic.domain }.distinct()
            .joinToString(" · ").ifEmpty { "nothing recognised" }
        val heading = HeadingBlock("How it's built", findings.size, subtitle)
        if (findings.isEmpty()) {
            return listOf(
                heading,
                CalloutBlock(
                    "No pattern or technique recognised here.",
                    detail = "Found from imports, names and declarations; the AI summary adds what it sees in the code.",
                ),
            )
        }
        return listOf(heading) + findings.map { toFindingBlock(it) }
    }

    /**
     * Builds one rule's finding from three kinds of evidence: declared symbols, identifier uses
     * and imports. It returns null when the rule's topic does not resolve or when none of the
     * three kinds produced evidence.
     */
    private fun matchRule(
        rule: BuiltRule,
        file: MapFile,
        text: String,
        imports: List<String>,
        identifierLines: Map<Int, Set<String>>,
        symbols: List<SymbolResponse>,
    ): Finding? {
        val topic = TopicResolver.resolve(rule.topic) ?: return null

        val evidence = mutableListOf<SummaryEvidence>()

        // A symbol counts if its name ends with a declared suffix, equals a declared name, or is a
        // non-callable symbol of a listed kind. Callable symbols never match by kind.
        val matchedSymbols = symbols.filter { symbol ->
            rule.declared.any { suffix -> symbol.name.endsWith(suffix) } ||
                symbol.name in rule.declaredNames ||
                (!symbol.callable && symbol.kind in rule.kinds)
        }
        matchedSymbols.forEach { symbol ->
            evidence += SummaryEvidence(file.path, symbol.startLine, symbol.endLine, symbol.name)
        }

        // Each identifier is placed at the lowest line it occurs on.
        val refHits = LinkedHashMap<String, Int>()
        if (rule.identifiers.isNotEmpty()) {
            // Keys are sorted first because the map's iteration order is not relied on, and
            // putIfAbsent then keeps the first, lowest line.
            for (line in identifierLines.keys.sorted()) {
                for (name in identifierLines.getValue(line)) {
                    if (name in rule.identifiers) refHits.putIfAbsent(name, line)
                }
            }
        }
        refHits.forEach { (name, line) ->
            evidence += SummaryEvidence(file.path, line, line, name)
        }

        // Imports are matched by rule prefix through ReferenceCatalog.matches, not by exact
        // equality.
        val matchedImports = imports.filter { import ->
            rule.imports.any { prefix -> ReferenceCatalog.matches(import, prefix) }
        }
        val lines = text.lines()
        matchedImports.forEach { import ->
            val index = lines.indexOfFirst {
                // The first source line containing the import or its parent path counts. For
                // "a.b.C", a line containing "a.b" also matches. An import with no such line adds
                // no evidence but is still named in the summary text.
                it.contains(import) || it.contains(import.substringBeforeLast('.'))
            }
            if (index >= 0) evidence += SummaryEvidence(file.path, index + 1, index + 1, import)
        }

        if (evidence.isEmpty()) return null

        val parts = listOfNotNull(
            matchedSymbols.takeIf { it.isNotEmpty() }
                ?.let { "declares " + joinNames(it.map { s -> s.name }) },
            refHits.keys.takeIf { it.isNotEmpty() }
                ?.let { "uses " + joinNames(it.toList()) },
            matchedImports.takeIf { it.isNotEmpty() }
                ?.let { "imports " + joinNames(it) },
        )
        // Example: one declared symbol `FooRepo` and one identifier `flow` give "Declares
        // `FooRepo`, uses `flow`." The phrases come in the fixed order declares, uses, imports.
        val here = parts.joinToString(", ").replaceFirstChar { it.uppercase() } + "."

        val seen = HashSet<Pair<Int, String?>>()
        // Evidence entries are deduplicated by start line and name, keeping the first. Symbol
        // evidence therefore wins over an identifier hit with the same name on the same line.
        val deduped = evidence.filter { seen.add(it.startLine to it.name) }

        return Finding(
            topic = topic,
            title = topic.title,
            here = here,
            why = topic.why,
            evidence = deduped,
            source = "structure",
        )
    }

    /**
     * Returns an empty result when the file has no language or cannot be read. Cancellation is
     * rethrown so that coroutine cancellation still propagates instead of being swallowed as a
     * read failure.
     */
    suspend fun summarizeFile(file: MapFile): SummaryResult {
        val language = file.language
            ?: return SummaryResult(emptyList(), emptyList(), emptySet())
        val text = try {
            String(fileReader.readBytes(file.path), Charsets.UTF_8)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SummaryResult(emptyList(), emptyList(), emptySet())
        }
        val symbols = fileReader.listSymbols(file.path)
        // Import and identifier extraction run on the background dispatcher. A null identifier
        // index becomes an empty map, so identifier rules simply find nothing.
        val (imports, identifierLines) = withContext(BackgroundDispatchers.dispatcher()) {
            ImportFilter.extractImports(language, text) to
                (IdentifierIndex.collectIdentifiers(language, text) ?: emptyMap())
        }
        // A rule with an empty language list applies to every language.
        val rules = RuleCatalog.rules().filter { it.languages.isEmpty() || language in it.languages }
        val ruleMatches = rules.mapNotNull { rule ->
            matchRule(rule, file, text, imports, identifierLines, symbols)
        }
        // Stored findings are used only while the summary's hash equals the file's current hash. A
        // stale summary contributes nothing.
        val stored = summaryLookup(file.path)?.takeIf { it.hash == file.hash }?.findings ?: emptyList()
        val storedMatches = stored.mapNotNull { storedFinding ->
            val topic = TopicResolver.resolve(storedFinding.topic) ?: return@mapNotNull null
            Finding(
                topic = topic,
                title = storedFinding.title,
                here = storedFinding.statement,
                why = storedFinding.why,
                evidence = storedFinding.evidence,
                source = "model",
            )
        }
        // Stored findings win over rule findings on the same topic.
        val storedIds = storedMatches.map { it.topic.id }.toSet()
        val merged = storedMatches + ruleMatches.filter { it.topic.id !in storedIds }
        // distinctBy also drops repeated topics within the stored findings themselves. A domain
        // missing from DOMAIN_ORDER gets index -1, so it sorts ahead of all listed domains, with
        // ties broken by title.
        val findings = merged.distinctBy { it.topic.id }
            .sortedWith(compareBy({ DOMAIN_ORDER.indexOf(it.topic.domain) }, { it.topic.title }))
        // The set holds every identifier seen on any line. The imports go into the second field,
        // ruleNames.
        val names = identifierLines.values.flatMapTo(HashSet<String>()) { it }
        return SummaryResult(findings, imports, names)
    }

    private fun joinNames(names: List<String>): String =
        names.distinct().joinToString(", ") { "`$it`" }

    /**
     * Each block shows at most six evidence places. count is passed only by the folder view.
     */
    private fun toFindingBlock(finding: Finding, count: Int? = null): FindingBlock =
        FindingBlock(
            key = finding.topic.id,
            domain = finding.topic.domain,
            title = finding.title,
            here = finding.here,
            why = finding.why,
            evidence = finding.evidence.take(6).map {
                FindingPlace(it.file, it.startLine, it.endLine, it.name)
            },
            source = finding.source,
            learn = LinkRows(finding, ReferenceCatalog.learnLinks[finding.topic.id].orEmpty()),
            count = count,
        )

    suspend fun folderBlocks(path: String): List<Block> {
        val groups = collectFolder(path)
        val files = groups.files
        val testFiles = groups.testFiles
        val fileRefs = groups.fileRefs
        // Example: a topic matched in 8 files shows 6 base names followed by " and 2 more", under
        // "In 8 files: …".
        val findings = fileRefs.mapNotNull { (id, paths) ->
            val topic = TopicResolver.resolve(id) ?: return@mapNotNull null
            val shown = paths.take(6)
            val where = shown.joinToString(", ") { "`${it.substringAfterLast('/')}`" } +
                if (paths.size > shown.size) " and ${paths.size - shown.size} more" else ""
            val here = "In ${paths.size} ${if (paths.size == 1) "file" else "files"}: $where."
            val evidence = shown.map { SummaryEvidence(it, 1, 1, it.substringAfterLast('/')) }
            Finding(topic, topic.title, here, topic.why, evidence, source = "structure") to paths.size
        }.sortedWith(compareByDescending<Pair<Finding, Int>> { it.second }
            .thenBy { DOMAIN_ORDER.indexOf(it.first.topic.domain) })
        val subtitle = findings.map { it.first.topic.domain }.distinct().joinToString(" · ").ifEmpty { "nothing recognised" }
        val heading = HeadingBlock("How it's built", findings.size, subtitle)
        if (findings.isEmpty()) {
            return listOf(
                heading,
                CalloutBlock("No pattern or technique recognised here.", detail = "Rolled up from its files' imports and names."),
            )
        }
        return listOf(heading) +
            findings.map { (finding, count) -> toFindingBlock(finding, count) } +
            listOfNotNull(
                if (files.size > testFiles.size) CalloutBlock("Read the first ${testFiles.size} of ${files.size} code files, by path.") else null,
            )
    }

    private suspend fun collectFolder(prefix: String): FileGroups {
        // An empty prefix selects the whole map. Otherwise a trailing '/' is appended so that
        // "src/a" does not also match "src/ab/…".
        val bang = if (prefix.isEmpty()) "" else "$prefix/"
        val files = codeMap.files.values
            .filter { it.path.startsWith(bang) && it.language != null && (it.category == "code" || it.category == "test") }
            .sortedBy { it.path }
        // Only the first 400 files by path are read.
        val testFiles = files.take(400)
        // For each file, collects the function owners and function labels cut at '(' to serve as
        // candidate declared names.
        val flowByFile = codeMap.functions.values
            .filter { it.file.startsWith(bang) }
            .groupBy { it.file }
            .mapValues { (_, f) -> f.flatMap { listOf(it.owner, it.label.substringBefore('(')) }.toSet() }
        val fileRefs = mutableMapOf<String, MutableList<String>>()

        // Files are read in parallel. A read failure yields empty text, so that file matches no
        // imports. awaitAll keeps the input order, which the zip below relies on.
        val importsList = coroutineScope {
            testFiles.map { f ->
                async(BackgroundDispatchers.dispatcher()) {
                    val t = try {
                        String(fileReader.readBytes(f.path), Charsets.UTF_8)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ""
                    }
                    ImportFilter.extractImports(f.language, t)
                }
            }.awaitAll()
        }
        testFiles.zip(importsList).forEach { (f, imports) ->
            val nameRefs = flowByFile[f.path].orEmpty() + f.path.substringAfterLast('/').substringBefore('.')
            val stored = summaryLookup(f.path)?.takeIf { it.hash == f.hash }?.findings ?: emptyList()
            val storedTopics = stored.map { it.topic }

            val relevant = RuleCatalog.rules().filter { it.languages.isEmpty() || f.language in it.languages }
            val hasKindRule = relevant.any { it.kinds.isNotEmpty() }
            // Symbols are listed only when some relevant rule has kinds, which avoids a
            // listSymbols call per file otherwise.
            val symbolKinds =
                if (hasKindRule) fileReader.listSymbols(f.path).filter { !it.callable }.map { it.kind }.toSet()
                else emptySet()
            // A rule counts for the file on any single hit among imports, names or symbol kinds.
            // Unlike matchRule, this check does not look at identifier lines.
            val ruleTopics = relevant.filter {
                imports.any { i -> it.imports.any { p -> ReferenceCatalog.matches(i, p) } } ||
                    nameRefs.any { n -> it.declared.any { s -> n.endsWith(s) } || n in it.declaredNames } ||
                    it.kinds.any { k -> k in symbolKinds }
            }.map { it.topic }

            (storedTopics + ruleTopics).distinct().forEach { id ->
                fileRefs.getOrPut(id) { mutableListOf() }.add(f.path)
            }
        }
        // fileRefs maps a topic id to the paths that matched it, in path order, with each path
        // listed once per topic.
        return FileGroups(files, testFiles, fileRefs)
    }

    private class FileGroups(
        val files: List<MapFile>,
        val testFiles: List<MapFile>,
        val fileRefs: Map<String, List<String>>,
    )

    class SummaryResult(
        val findings: List<Finding>,
        val ruleNames: List<String>,
        val symbolNames: Set<String>,
    )

    companion object {
        /**
         * Fixes the display order of domains in both views.
         */
        private val DOMAIN_ORDER = listOf(
            "pattern", "algorithm", "ai", "data", "systems", "web", "security", "infra", "ui", "testing",
        )

        fun LinkRows(finding: Finding, links: List<LearnLink>): List<ListRow> {
            val at = finding.evidence.firstOrNull()
                ?.let { if (it.endLine > it.startLine) ", L${it.startLine}–${it.endLine}" else ", L${it.startLine}" }
                .orEmpty()
            val title = finding.title.lowercase()
            return links.map {
                ListRow(
                    label = it.title,
                    value = it.site,
                    accessory = "link",
                    id = "link:${it.url}",
                    href = it.url,
                    description = "for: $title$at",
                )
            }
        }
    }
}
