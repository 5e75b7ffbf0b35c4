package com.altatix.codemap.overview

import app.overview.AiGuideScanner
import app.overview.FileClassifier
import app.overview.SummaryWriter
import app.overview.TemplateTextExtractor
import com.altatix.client.response.OverviewApp

/**
 * Picks the files behind an overview from a file listing and turns each into a [Source],
 * reading their contents through [readFile].
 */
class OverviewSources(
    private val files: List<String>,
    private val apps: List<OverviewApp>,
    private val readFile: (String) -> String,
) {
    /** The sources found for each part of the overview; the catalogs name the files left out. */
    data class Found(
        val product: List<Source>,
        val docs: List<Source>,
        val catalog: List<String>,
        val guides: List<Source>,
        val architecture: List<Source>,
        val operations: List<Source> = emptyList(),
        val operationsCatalog: List<String> = emptyList(),
        val guidesCatalog: List<String> = emptyList(),
    ) {
        /** Every distinct source from any part, in part order. */
        val all: List<Source>
            get() = (product + docs + guides + architecture + operations).distinctBy { it.path }

        /** The sources filed under part [part]. */
        fun of(part: String): List<Source> = when (part) {
            "product" -> product
            "guides" -> guides
            "docs" -> docs
            "operations" -> operations
            "architecture" -> architecture
            else -> emptyList()
        }

        /** The part's catalog (docs/operations/guides - product and architecture have none). */
        fun catalogOf(part: String): List<String> = when (part) {
            "docs" -> catalog
            "operations" -> operationsCatalog
            "guides" -> guidesCatalog
            else -> emptyList()
        }

        /** The paths named in the part's catalog, without their titles. */
        fun unshown(part: String): Set<String> =
            catalogOf(part).mapTo(mutableSetOf()) { it.substringBefore(" — ") }
    }

    /** A file's path and its lines, each numbered "n: .."; lines matching no line of the file are indented instead. */
    data class Source(val path: String, val lines: List<String>)

    /** The overview's sources, sorted into their parts. */
    fun collect(): Found {
        /**
         * Only a README at the top level counts, the first one in listing order.
         */
        val readme = files.firstOrNull { !it.contains('/') && it.fileNameLower().startsWith("readme") }

        // Conventions files, matched by file name, at most two folders deep.
        val instructions = files.filter { file ->
            file.count { it == '/' } <= 2 && (
                file.fileNameLower() in instructionFiles ||
                    (file.isMarkdown() && ruleWords.any { it in file.fileNameLower() })
                )
        }
            // The shallowest first - the file listing runs alphabetical, not by importance.
            .sortedBy { it.count { c -> c == '/' } }

        // Rule files of the AI guides that the conventions above did not take.
        val ruleFiles = files.filter { file ->
            file !in instructions && AiGuideScanner.classify(file)?.second == "rules"
        }
            .sortedWith(compareBy({ it.count { c -> c == '/' } }, { it.fileNameLower() }))

        // Architecture, deployment and infrastructure docs, at most two folders deep.
        val architecture = files.filter { file ->
            file.isMarkdown() && file.count { it == '/' } <= 2 &&
                architectureWords.any { it in file.fileNameLower() }
        }

        // An app's own README, in the app's folder.
        val appReadmes = apps.mapNotNull { app ->
            files.firstOrNull { file ->
                file.substringBeforeLast('/', "") == app.path &&
                    app.path.isNotEmpty() && file.fileNameLower().startsWith("readme")
            }
        }
        /**
         * An app README can also match an architecture word; distinct() (128) keeps it to one
         * read.
         */
        val architectureFiles = architecture + appReadmes

        // Markdown under the docs folders that no other part took.
        val docRoots = findDocRoots()
        /**
         * Leaves out conventions and architecture files so they are not read again as docs.
         */
        val docFiles = files.filter { file ->
            file.isMarkdown() && docRoots.any { file.startsWith("$it/") } &&
                file !in instructions && file !in architectureFiles
        }
        // Best product terms first; the top eight are read, the rest listed by title.
        val docsRanked = docFiles.sortedWith(
            compareByDescending<String> { score(it, productScores) }
                .thenBy { it.count { c -> c == '/' } }
                .thenBy { it },
        )
        /**
         * docsRanked is split into the first eight and the rest (125), so every doc file is either
         * read or catalogued, never both.
         */
        val docs = docsRanked.take(8)

        val (operationFiles, operationsCatalog) = splitCatalogs()

        // Without a README, or with a thin one, the docs that best describe the product stand in for it.
        val topDocs: List<String> = if (readme != null && !isThin(readSafe(readme))) emptyList() else {
            // Only docs with a positive score stand in, so a doc matching no term, or an archived
            // one, is never promoted. A promoted doc can also be among the read docs; Found.all
            // drops the repeat by path.
            docFiles.filter { score(it, overviewScores) > 0 }
                .sortedWith(
                    compareByDescending<String> { score(it, overviewScores) }
                        .thenBy { it.count { c -> c == '/' } }
                        .thenBy { it },
                )
                .take(3)
        }

        val operations = operationFiles.map { configSource(it) }
        val product = listOfNotNull(readme?.let { sourceFor(it) }) + webAppFiles() + topDocs.map { sourceFor(it) }
        val docSources = docs.map { sourceFor(it) }
        val docsCatalog = docsRanked.drop(8).map { "$it — ${titleLine(it)}" }
        /**
         * The README is read for guides as well as for product. Distinct paths are taken in order:
         * README, conventions, then up to eight rule files.
         */
        val guides = (listOfNotNull(readme) + instructions + ruleFiles.take(8)).distinct().map { sourceFor(it) }
        val guidesCatalog = ruleFiles.drop(8).map { "$it — ${titleLine(it)}" }
        val architectureSources = architectureFiles.distinct().map { sourceFor(it) }
        return Found(
            product, docSources, docsCatalog, guides, architectureSources,
            operations, operationsCatalog, guidesCatalog,
        )
    }

    private fun String.isMarkdown(): Boolean =
        endsWith(".md", ignoreCase = true) || endsWith(".mdx", ignoreCase = true)

    private fun String.fileNameLower(): String = substringAfterLast('/').lowercase()

    /**
     * Any read failure becomes empty text, so an unreadable README counts as thin (isThin("") is
     * true) and unreadable files show no lines.
     */
    private fun readSafe(path: String): String =
        try { readFile(path) } catch (_: Throwable) { "" }

    /** The docs folders: those named like docs/ or wiki/, and any folder of the first two levels
     *  with at least five Markdown files that make up at least half of its files. */
    private fun findDocRoots(): List<String> {
        val roots = mutableSetOf<String>()
        // shallow parent dirs -> [all files, Markdown files]
        val stats = HashMap<String, IntArray>()
        for (file in files) {
            val parents = file.split('/').dropLast(1)
            // Folders under build output, dependencies or a dot-folder add neither a named root
            // nor any counts.
            if (parents.any { it in skipDirNames || it.startsWith(".") }) continue
            // The first docs-named folder at any depth becomes a root, case-insensitively:
            // "packages/api/Docs/x.md" gives "packages/api/Docs".
            val named = parents.indexOfFirst { it.lowercase() in docDirNames }
            if (named >= 0) roots.add(parents.take(named + 1).joinToString("/"))
            // Counts each file toward its first and second folder only: "a/b/c/x.md" adds to "a"
            // and "a/b", never to "a/b/c".
            for (depth in 1..minOf(parents.size, 2)) {
                val stat = stats.getOrPut(parents.take(depth).joinToString("/")) { IntArray(2) }
                stat[0]++
                if (file.isMarkdown()) stat[1]++
            }
        }
        for ((dir, stat) in stats) {
            // At least five Markdown files making up at least half: 6 of 10 qualifies, 5 of 11
            // does not (10 < 11).
            if (stat[1] >= 5 && stat[1] * 2 >= stat[0]) roots.add(dir)
        }
        // a root inside a root adds nothing
        return roots.filter { root -> roots.none { it != root && root.startsWith("$it/") } }.sorted()
    }

    /** A nearly empty README: fewer than 30 words before its second heading, or before a heading that follows words. */
    private fun isThin(text: String): Boolean {
        var words = 0
        var inFence = false
        var headings = 0
        for (line in text.lines()) {
            val trimmed = line.trim()
            // A fence line toggles the fence state and is never counted, so words inside code
            // blocks are skipped.
            if (trimmed.startsWith("```")) {
                inFence = !inFence
                continue
            }
            if (inFence || trimmed.isEmpty()) continue
            when {
                // Stops at the second heading, or at the first heading that comes after counted
                // words. "# Name", then 20 words, then "## Install" is thin.
                trimmed.startsWith("#") -> if (++headings > 1 || words > 0) break
                trimmed.startsWith("[!") || trimmed.startsWith("![") || trimmed.startsWith("<") -> Unit
                // badge lines and markup do not count; a word is a chunk with a letter in it
                else -> words += trimmed.split(' ').count { chunk -> chunk.any { it.isLetter() } }
            }
        }
        return words < 30
    }

    /** The operations files, rule by rule: the best of each rule are read, the rest only named. */
    private fun splitCatalogs(): Pair<List<String>, List<String>> {
        // Drops a path when any segment, the file name included, is a build-output or test folder
        // name.
        val atRoot = files.filter { file ->
            file.split('/').none { it in skipDirNames || it in testDirNames }
        }
        // Each rule ranks and caps its own hits. The number is how many of that rule are read; the
        // rest go to the catalog.
        val parts = listOf(
            splitRanked(atRoot, 10, FileClassifier::isCiConfig, ::termRank),
            splitRanked(atRoot, 6, FileClassifier::isDockerfile),
            splitRanked(atRoot, 3, FileClassifier::isComposeFile),
            splitRanked(atRoot, 6, ::isHelmValues, ::prodScore),
            splitRanked(atRoot, 4, ::isK8sManifest),
            splitRanked(atRoot, 6, ::isTerraformMain, ::envRank),
            splitRanked(atRoot, 6, ::isAppMain),
        )
        // Read files and catalog entries both keep rule order: CI first, app config last.
        return parts.flatMap { it.first } to parts.flatMap { it.second }
    }

    // deploy/release/CI files first
    private fun termRank(path: String): Int = noMatchScore(path.fileNameLower(), deployWords)

    private fun prodScore(path: String): Int = noMatchScore(path.fileNameLower(), listOf("prod"))

    /**
     * Application config under a "/main/" folder, such as src/main/resources/application.yml, or
     * an env example file at any depth.
     */
    private fun isAppMain(path: String): Boolean =
        (isEnvConfig(path) && path.contains("/main/")) || path.fileNameLower() in envExampleFiles

    /** An application.yml, application-<profile>.properties and the like. */
    private fun isEnvConfig(path: String): Boolean {
        val name = path.fileNameLower()
        val base = name.substringBeforeLast('.')
        // A file name with no dot has an empty extension and never matches.
        return name.substringAfterLast('.', "") in configExtensions &&
            (base == "application" || base.startsWith("application-"))
    }

    /** A config file, numbered; past 160 lines only its keys two levels deep are kept. */
    private fun configSource(path: String): Source {
        val lines = readSafe(path).lines()
        // The original line numbers are kept, so gaps in the numbering show where lines were
        // dropped.
        if (lines.size <= 160) return Source(path, lines.mapIndexed { at, line -> "${at + 1}: $line" })
        // Keeps non-blank, non-comment lines indented by at most four characters. A tab counts as
        // one.
        val kept = lines.withIndex()
            .filter { (_, line) ->
                line.isNotBlank() && line.length - line.trimStart().length <= 4 &&
                    !line.trimStart().startsWith("#")
            }
            .map { (at, line) -> "${at + 1}: $line" }
        return Source(
            path,
            kept + "(The file is ${lines.size} lines: its keys two levels deep are shown, the deeper ones left out.)",
        )
    }

    private fun sourceFor(path: String): Source = build(path, readSafe(path))

    /** The files of the landing site's web app, if there is one: Markdown read like docs, other
     *  files as the texts they show; files with fewer than two lines are left out. */
    private fun webAppFiles(): List<Source> {
        // Takes the first web app whose lowercase name contains a landing word; "site" also
        // matches "website".
        val app = apps.firstOrNull { candidate ->
            val name = candidate.name.lowercase()
            candidate.kind == "web" && landingWords.any { it in name }
        } ?: return emptyList()
        return files.filter { file ->
            file.startsWith("${app.path}/") &&
                (TemplateTextExtractor.isSupportedExtension(file) || file.isMarkdown()) &&
                !file.contains(".test.") && !file.contains("/node_modules/")
        }.map { path ->
            if (path.isMarkdown()) sourceFor(path)
            else Source(
                path,
                TemplateTextExtractor.extractTexts(path, readSafe(path))
                    .map { (line, text) -> "$line: $text" },
            )
        }.filter { source -> source.lines.size >= 2 }
            // shallower pages first
            .sortedBy { source -> source.path.count { it == '/' } }
            .take(12)
    }

    /**
     * Terms match anywhere in the lowercase path and add up, so "workflow" also matches "flow" (5
     * + 3 = 8). "docs/product-overview.md" scores 6 + 6 = 12 in productScores, and
     * "docs/archive/product.md" scores 6 - 10 = -4.
     */
    private fun score(path: String, terms: List<Pair<String, Int>>): Int {
        val lower = path.lowercase()
        val s = terms.sumOf { (t, w) -> if (t in lower) w else 0 }
        // superseded docs sink below live ones
        return s - if ("obsolete" in lower || "old-" in lower || "archive" in lower) 10 else 0
    }

    /**
     * The " — " separator must match the one unshown() splits on, or catalog paths come back with
     * their titles.
     */
    private fun titleLine(path: String): String =
        readSafe(path).lines().firstOrNull { it.startsWith("# ") }?.removePrefix("# ")?.trim()
            ?: path.substringAfterLast('/')

    companion object {
        /** A file condensed the way a README is, each kept line numbered by its line in the file. */
        fun build(path: String, text: String): Source =
            Source(path, annotate(SummaryWriter.condenseReadme(text), text))

        /** The whole file, numbered; past 1500 lines the condensed form and a note to ask for a section. */
        fun numbered(path: String, text: String): Source {
            val lines = text.lines()
            // Files of up to 1500 lines are shown whole.
            if (lines.size <= 1500) return Source(path, lines.mapIndexed { at, line -> "${at + 1}: $line" })
            return Source(
                path,
                build(path, text).lines +
                    "(The file is ${lines.size} lines, too long to show whole: ask for one section of it by its heading.)",
            )
        }

        /** One section in full, with its line numbers, up to the next heading of its level or
         *  shallower; null when the file has no such heading. */
        fun section(path: String, text: String, heading: String): Source? {
            val lines = text.lines()
            // "## Setup", "Setup" and " setup " all ask for the same heading. Only the first
            // matching heading is used.
            val wanted = heading.trim().trimStart('#').trim().lowercase()
            val start = lines.withIndex().firstNotNullOfOrNull { (at, line) ->
                headingLevel(line)?.let { level ->
                    if (line.trimStart('#').trim().lowercase() == wanted) at to level else null
                }
            } ?: return null
            // Deeper subheadings stay inside the section; the section ends at the next heading of
            // the same or a shallower level, or at the end of the file.
            val end = ((start.first + 1) until lines.size)
                .firstOrNull { headingLevel(lines[it])?.let { level -> level <= start.second } ?: false }
                ?: lines.size
            return Source(path, (start.first until end).map { "${it + 1}: ${lines[it]}" })
        }

        /** Each condensed line gets the number of the original line it matches, in order;
         *  lines matching none are indented instead. */
        fun annotate(condensed: String, original: String): List<String> {
            val originalLines = original.lines()
            var next = 0
            return condensed.lines().map { line ->
                val at = (next until originalLines.size).firstOrNull { originalLines[it] == line }
                // An unmatched line leaves the search position where it was.
                if (at != null) {
                    next = at + 1
                    "${at + 1}: $line"
                } else {
                    "   $line"
                }
            }
        }

        /** The level of a Markdown heading line, or null when the line is no heading. */
        private fun headingLevel(line: String): Int? {
            val level = line.takeWhile { it == '#' }.length
            // Needs one to six '#' at the start followed by a space, so "#tag" and "####### x" are
            // not headings.
            return if (level in 1..6 && line.getOrNull(level) == ' ') level else null
        }

        // Conventions files, matched on the file name.
        private val instructionFiles = setOf(
            "agents.md", "claude.md", "contributing.md", "development.md", "setup.md",
            "makefile", "justfile", "pull_request_template.md",
        )
        private val ruleWords = listOf("rules", "conventions", "guidelines", "style-guide", "styleguide", "coding")

        // Architecture docs, matched on the file name.
        private val architectureWords = listOf(
            "architecture", "deployment", "deploy.md", "infrastructure", "app-modules", "modules.md", "overview",
        )

        // Folder names that carry documentation.
        private val docDirNames = setOf("docs", "doc", "documentation", "design", "wiki")

        // Build output and dependencies, skipped by path.
        private val skipDirNames = setOf("node_modules", "build", "dist", "out", "target", "vendor", "Pods", "coverage")

        // Test folders, left out of the operations files.
        private val testDirNames = setOf("test-fixtures", "test-data", "fixtures", "test", "tests", "integrationTest")

        // CI files ranked by name words
        private val deployWords = listOf("deploy", "release", "ci", "test")

        // Terraform roots ranked by path words
        private val envWords = listOf("live", "env", "prod", "dev", "stag")
        private val envExampleFiles = setOf(".env.example", ".env.sample", ".env.template")
        private val configExtensions = setOf("yml", "yaml", "conf", "properties")

        // Name words of a landing-site app.
        private val landingWords = listOf("landing", "marketing", "website", "www", "homepage", "site")

        // Path terms that rank the docs files.
        private val productScores = listOf(
            "context-map" to 9, "context map" to 9, "glossary" to 9, "domain" to 8, "ubiquitous" to 8,
            "product" to 6, "overview" to 6, "concept" to 5, "workflow" to 5, "flow" to 3,
            "use-case" to 6, "usecase" to 6, "feature" to 4, "persona" to 5, "user" to 2,
            "prd" to 5, "spec" to 2, "readme" to 3, "model" to 2, "lifecycle" to 4, "journey" to 5,
        )

        // Path terms of the docs that stand in for a missing or thin README.
        private val overviewScores = listOf(
            "product" to 9, "vision" to 8, "prd" to 8, "overview" to 7, "introduction" to 7, "what-is" to 7,
            "about" to 5, "persona" to 5, "use-case" to 5, "usecase" to 5, "feature" to 4, "journey" to 4,
            "readme" to 3, "pitch" to 3,
        )

        private fun envRank(path: String): Int = noMatchScore(path, envWords)

        /** 0 on a match, 1 otherwise - ranks matches ahead of the rest within a rule's cap. */
        private fun noMatchScore(text: String, words: List<String>): Int {
            val lower = text.lowercase()
            return if (words.any { it in lower }) 0 else 1
        }

        private fun zeroRank(path: String): Int = 0 // no naming order - depth and name decide

        private fun isHelmValues(path: String): Boolean {
            // The leading slash lets a top-level "helm/" or "k8s/" folder match the same way a
            // nested one does.
            val full = "/$path"
            return (full.contains("/helm/") || full.contains("/charts/")) && FileClassifier.isYamlFile(path) &&
                (FileClassifier.fileName(path).substringBeforeLast('.').let { it.startsWith("values") || it == "Chart" })
        }

        private fun isK8sManifest(path: String): Boolean =
            ("/$path".contains("/k8s/") || "/$path".contains("/kubernetes/")) && FileClassifier.isYamlFile(path)

        private fun isTerraformMain(path: String): Boolean = FileClassifier.fileName(path) == "main.tf"

        /** The matching paths ordered by rank, depth and path: the first [cap] to read, the rest to list. */
        private fun splitRanked(
            paths: List<String>,
            cap: Int,
            matches: (String) -> Boolean,
            rank: (String) -> Int = ::zeroRank,
        ): Pair<List<String>, List<String>> {
            // Rank is ascending, so a rank of 0 (a matching word) comes first; ties go to the
            // shallower path, then alphabetical.
            val order = compareBy<String> { rank(it) }
                .thenBy { p -> p.count { it == '/' } }
                .thenBy { it }
            val hits = paths.filter(matches).sortedWith(order)
            return hits.take(cap) to hits.drop(cap)
        }
    }
}
