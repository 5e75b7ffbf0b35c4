/*
 * Builds the "References" blocks for a mapped code file, a build file or a directory: the
 * libraries declared in nearby build files, how much code imports each one, and learn-more links.
 * inspectPath and inspectDirectory are the entry points, and inspectPath hands build-file paths to
 * inspectBuildFile. Every path parses build files through readBuildFiles, which first merges all
 * version catalogs in the workspace into one alias map. Imports are then matched to dependencies
 * with DependencyResolver, and buildSections wraps each body in a summary heading and a "Learn
 * more" section. Each call fetches the workspace tree again and keeps no state between calls.
 */
package com.altatix.codemap.inspect.references

import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CalloutBlock
import com.altatix.client.response.block.HeadingBlock
import com.altatix.client.response.block.ListBlock
import com.altatix.client.response.block.ListRow
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import app.overview.BackgroundDispatchers
import app.overview.BuildFileReader
import app.overview.BuiltInspector
import app.overview.DependencyResolver
import app.overview.DescriptionResolver
import app.overview.LearnLinkCatalog
import app.overview.ReferenceCatalog
import app.overview.Workspace

/**
 * Builds the references blocks (libraries and learn-more links) for a file, a build file
 * or a directory of the workspace.
 */
class ReferencesInspector(
    private val codeMap: CodeMap,
    private val workspace: Workspace,
    private val descriptions: KeptDescriptions? = null,
    private val findingsProvider: suspend (MapFile) -> BuiltInspector.SummaryResult? = { null },
) {
    // For a mapped file, resolves its imports against the dependencies of the candidate build
    // files for its directory. Matched imports become counted library rows, and unmatched imports
    // that look like external packages become "transitive" rows. A path missing from codeMap gets
    // only a heading and a callout, with no "Learn more" section.
    suspend fun inspectPath(path: String): List<Block> {
        if (BuildFileReader.isBuildFile(path)) return inspectBuildFile(path)
        val file = codeMap.files[path] ?: return listOf(
            HeadingBlock("References"),
            CalloutBlock("Not on the map yet."),
        )
        val tree = workspace.tree()
        // A root-level path such as "Main.kt" has no slash, so dir becomes "".
        val dir = path.substringBeforeLast('/', "")
        val files = readBuildFiles(BuildFileReader.candidateBuildFiles(dir, tree.files))
        val resolver = DependencyResolver(files.flatMap { it.dependencies })
        val source = readFileText(path)
        val imports = withContext(BackgroundDispatchers.dispatcher()) {
            BuildFileReader.importsOf(file, source)
        }
        val matched = imports.mapNotNull { resolver.resolve(file.language, it) }
        // This counts imports, not files: imports of a.b.X and a.b.Y that both resolve to key K
        // give K a count of 2.
        val counts = matched.groupingBy { it.key }.eachCount()
        val allDeps = files.flatMap { it.dependencies }
        // Later entries win for the same key.
        val byKey = mutableMapOf<String, Dependency>()
        // Versionless entries (false) sort first and versioned ones last, so a versioned
        // declaration overwrites a versionless one. If K is declared as "1.2" in one file and with
        // no version in another, byKey[K] carries 1.2.
        for (dependency in allDeps.sortedBy { it.version != null }) byKey[dependency.key] = dependency
        val libraryRows = mutableListOf<ListRow>()
        // Most-imported libraries come first, and ties are ordered by key.
        for ((key, count) in counts.entries.sortedWith(
            compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key },
        )) {
            // A counted key with no entry in byKey produces no row.
            val dependency = byKey[key] ?: continue
            libraryRows += buildDependencyRow(
                dependency,
                "${dependency.version ?: "no version"} · ${dependency.scope}",
                count,
            )
        }
        // Only imports the resolver cannot match are considered here. resolveModuleName returns
        // null for platform and workspace imports, and distinct merges many imports of one package
        // into a single row.
        val transitive = imports
            .filter { resolver.resolve(file.language, it) == null }
            .mapNotNull { resolveModuleName(file.language, it) }
            .distinct()
            .map { module ->
                ListRow(
                    label = module,
                    value = "not in the build file",
                    accessory = "library",
                    badge = "transitive",
                    id = "import:$module",
                )
            }
        // Only dependencies with at least one matched import are used to pick learn links.
        val usedDeps = counts.keys.mapNotNull { byKey[it] }
        val links = buildFileDetails(file, usedDeps)
        // The summary count includes the transitive rows, while the "Libraries" heading counts
        // only the matched library rows.
        return buildSections(
            count = libraryRows.size + transitive.size,
            links = links,
            body = listOf(
                HeadingBlock("Libraries", libraryRows.size),
                when {
                    libraryRows.isEmpty() && transitive.isEmpty() ->
                        CalloutBlock(
                            "No library from the build files is imported here.",
                            detail = "Imports matched to the nearest build files.",
                        )
                    else -> ListBlock(libraryRows + transitive)
                },
            ),
        )
    }

    // Prefers build files directly in dir, leaving out version catalogs. It then falls back to the
    // deepest candidate directory, and after that to every libs.versions.toml in the workspace.
    // Usage is counted over mapped files under dir.
    suspend fun inspectDirectory(dir: String): List<Block> {
        val tree = workspace.tree()
        // A root directory gives an empty prefix, so every path matches.
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        val direct = tree.files.filter {
            BuildFileReader.isBuildFile(it) &&
                it.substringBeforeLast('/', "") == dir &&
                !it.endsWith("libs.versions.toml")
        }
        // Without a build file in the directory itself, use the deepest directory that has one.
        val buildFiles = direct.ifEmpty {
            // Candidates are grouped by directory, and the longest directory string wins. With
            // candidates in "" and "app", "app" (length 3) is chosen. On a tie, maxByOrNull keeps
            // the first group.
            BuildFileReader.candidateBuildFiles(dir, tree.files)
                .filterNot { it.endsWith("libs.versions.toml") }
                .groupBy { it.substringBeforeLast('/', "") }
                .entries.maxByOrNull { it.key.length }?.value.orEmpty()
        }
        val scoped = buildFiles.ifEmpty { tree.files.filter { it.endsWith("libs.versions.toml") } }
        val files = readBuildFiles(scoped)
        val usage = computeUsage(
            dir,
            files.flatMap { it.dependencies },
            prefix,
        )
        return files.buildDependencyBlocks(usage)
    }

    // A build file that declares dependencies, or any version catalog, lists its own dependencies
    // with usage in its directory. Otherwise it looks for build files of the same kind below it
    // and shows their dependencies, with a callout naming them.
    private suspend fun inspectBuildFile(path: String): List<Block> {
        val file = readBuildFiles(listOf(path)).single()
        val dir = path.substringBeforeLast('/', "")
        if (file.dependencies.isNotEmpty() || path.endsWith("libs.versions.toml")) {
            val usage = computeUsage(dir, file.dependencies)
            return listOf(file).buildDependencyBlocks(usage)
        }
        val fileName = path.substringAfterLast('/')
        // All build.gradle* and settings.gradle* names become "build.gradle", so the prefix
        // checked below is "build". Other files use their own stem, e.g. "package.json" gives
        // "package".
        val name = fileName
                .let { if (it.startsWith("build.gradle") || it.startsWith("settings.gradle")) "build.gradle" else it }
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        val tree = workspace.tree()
        // Build files of subprojects below this one with the same kind of name.
        val siblings = tree.files.filter {
            // With an empty prefix, every matching build file in the workspace qualifies. Files in
            // the same directory also match, but the path itself never does.
            it != path &&
                it.startsWith(prefix) &&
                it.substringAfterLast('/').startsWith(name.substringBefore('.')) &&
                BuildFileReader.isBuildFile(it)
        }
        if (siblings.isEmpty()) {
            val usage = computeUsage(dir, file.dependencies)
            return listOf(file).buildDependencyBlocks(usage)
        }
        val in_ = readBuildFiles(siblings)
        val usage = computeUsage(dir, in_.flatMap { it.dependencies })
        // The file itself is appended after the subproject files. It declares no dependencies
        // here, but its unread lines still get their callout.
        val body = (in_ + file.copy(unread = file.unread)).buildDependencyBlocks(usage)
        // The callout goes right after the first block, which buildSections always makes the
        // summary heading.
        return listOf(
            body.first(),
            CalloutBlock(
                "Declared in ${siblings.size} ${if (siblings.size == 1) "subproject" else "subprojects"}, not in $fileName itself.",
                detail = siblings.joinToString("\n"),
            ),
        ) +
            body.drop(1)
    }

    // Any read failure yields "", which means no imports and no dependencies rather than an error.
    // Cancellation is rethrown so coroutine cancellation still propagates.
    private suspend fun readFileText(path: String): String = try {
        workspace.readBytes(path).toString(Charsets.UTF_8)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: Exception) { "" }

    // Every catalog is read again on each call, and catalogs merged later overwrite earlier ones
    // on the same alias.
    private suspend fun readBuildFiles(paths: List<String>): List<BuildFileRead> {
        val aliases = workspace.tree().files
            .filter { it.endsWith("libs.versions.toml") }
            .fold(mutableMapOf<String, String>()) { all, path ->
                all.putAll(BuildFileReader.readVersionCatalog(path, readFileText(path)))
                all
            }
        return paths.map { BuildFileReader.readBuildFile(it, readFileText(it), aliases) }
    }

    // Turns an import the resolver could not match into a package name for a transitive row, or
    // returns null when it should be ignored.
    private suspend fun resolveModuleName(language: String?, module: String): String? = when (language) {
        "kotlin", "java", "scala", "groovy" -> {
            if (module.startsWith("java.") ||
                module.startsWith("javax.") ||
                module.startsWith("kotlin.") ||
                module.startsWith("kotlinx.android") ||
                module.startsWith("jdk.") ||
                module.startsWith("sun.") ||
                module.startsWith("android.")
            ) {
                null
            } else if (workspace.findSymbols(listOf(module.substringAfterLast('.')), emptyList()).isNotEmpty()) {
                // Declared in the workspace itself.
                null
            } else {
                // Keeps three segments: "com.squareup.okhttp3.OkHttpClient" becomes
                // "com.squareup.okhttp3".
                module.split('.').take(3).joinToString(".")
            }
        }
        "typescript", "tsx", "javascript", "vue", "svelte" -> {
            if (module.startsWith("node:") || module in nodeBuiltins) {
                null
            } else if (module.startsWith("@")) {
                // Scoped packages keep the scope: "@scope/pkg/sub" becomes "@scope/pkg". Below,
                // "lodash/fp" becomes "lodash".
                module.split('/').take(2).joinToString("/")
            } else {
                module.substringBefore('/')
            }
        }
        "go" -> module.takeIf { it.substringBefore('/').contains('.') }
        else -> null
    }

    // Deduplicates by key and scope, so a key in two scopes appears in both sections. Sections are
    // ordered by the total files using their dependencies, and rows by file count, then label.
    private suspend fun List<BuildFileRead>.buildDependencyBlocks(usage: Usage): List<Block> {
        val uniqueDependencies = flatMap { it.dependencies }.distinctBy { "${it.key}|${it.scope}" }
        val blocks = mutableListOf<Block>()
        // An empty scope is shown under "dependencies".
        val byScope = uniqueDependencies.groupBy { it.scope.ifEmpty { "dependencies" } }
        for ((scope, deps) in byScope.entries.sortedByDescending { entry ->
            entry.value.sumOf { usage.files[it.key] ?: 0 }
        }) {
            blocks += HeadingBlock(scope, deps.size)
            val rows = deps.sortedWith(
                compareByDescending<Dependency> { usage.files[it.key] ?: 0 }.thenBy { it.label },
            ).map { dependency ->
                val n = usage.files[dependency.key] ?: 0
                buildDependencyRow(
                    dependency,
                    dependency.version ?: "no version",
                    n.takeIf { it > 0 } ?: 0,
                    if (n == 0 && usage.read > 0) "not imported in code" else null,
                )
            }
            blocks += ListBlock(rows)
        }
        if (uniqueDependencies.isEmpty()) {
            blocks += CalloutBlock(
                "No dependency declared in ${joinToString { it.path.substringAfterLast('/') }.ifEmpty { "a build file here" }}.",
            )
        }
        for (read in filter { it.unread.isNotEmpty() }) {
            blocks += CalloutBlock(
                "${read.unread.size} ${if (read.unread.size == 1) "line" else "lines"} of ${read.path.substringAfterLast('/')} not read as a library.",
                detail = read.unread.joinToString("\n"),
            )
        }
        // Set when more than 400 code files matched, so the counts cover only the first 400 by
        // path.
        if (usage.partial) {
            blocks += CalloutBlock("Imports counted in the first ${usage.read} code files, by path.")
        }
        // Links come from the dominant language and all declared dependencies, whether or not they
        // are imported.
        val links = LearnLinkCatalog.linksForLanguageAndDependencies(usage.language, uniqueDependencies)
        return buildSections(
            count = uniqueDependencies.distinctBy { it.key }.size,
            links = links.toLinkRows(),
            body = blocks,
            withLibraries = true,
        )
    }

    // Uses KeptDescriptions when given. Otherwise the lookup runs on IO inside runInterruptible,
    // so cancelling the coroutine interrupts the blocking lookup.
    private suspend fun buildDependencyRow(
        dependency: Dependency,
        value: String,
        usedByFiles: Int,
        extraSubtitle: String? = null,
    ): ListRow {
        val description = if (descriptions != null) {
            descriptions.describe(workspace.root(), dependency)
        } else {
            runInterruptible(Dispatchers.IO) { dependencyUrl(dependency) }
        }
        return ListRow(
            label = dependency.label,
            value = value,
            accessory = "library",
            countChip = usedByFiles.takeIf { it > 0 },
            badge = if (extraSubtitle != null) "unused" else dependency.registryName,
            id = "lib:${dependency.ecosystem}:${dependency.name}",
            href = dependency.registry,
            description = listOfNotNull(
                description,
                extraSubtitle,
            ).joinToString(" · ").ifEmpty { null },
        )
    }

    // Builds a new resolver on each call, rooted at the user home directory and the workspace
    // root.
    private fun dependencyUrl(dependency: Dependency): String? = DescriptionResolver(
        Path.of(System.getProperty("user.home")),
        workspace.root(),
    ).resolveDescription(dependency)

    // Gathers links from findings, plugin rules and imported dependencies, in that order.
    // distinctBy keeps the first row for each href, and an empty result falls back to the file
    // language's general links.
    private suspend fun buildFileDetails(
        file: MapFile,
        importedDeps: List<Dependency>,
    ): List<ListRow> {
        val result = findingsProvider(file)
        val findings = result?.findings.orEmpty()
        val findingLinks = findings.flatMap { finding ->
            BuiltInspector.LinkRows(finding, ReferenceCatalog.learnLinks[finding.topic.id] ?: emptyList())
        }
        // Plugin links need a findings result, and the default findingsProvider returns null.
        val gradleURLs = if (result != null) {
            ReferenceCatalog.gradleLinksForPlugins(result.ruleNames, result.symbolNames)
        } else {
            null
        } ?: emptyList()
        val gradleRows = gradleURLs.map { link ->
            ListRow(
                label = link.title,
                value = link.site,
                accessory = "link",
                id = "link:${link.url}",
                href = link.url,
                description = "for: what this file uses of the library",
            )
        }
        val inferred = importedDeps.mapNotNull { dep ->
            LearnLinkCatalog.linkForDependency(dep)?.let { link ->
                ListRow(
                    label = link.title,
                    value = link.site,
                    accessory = "link",
                    id = "link:${link.url}",
                    href = link.url,
                    description = "for: ${dep.label}",
                )
            }
        }
        val merged = (findingLinks + gradleRows + inferred).distinctBy { it.href }
        return merged.ifEmpty { LearnLinkCatalog.linksForLanguage(file.language).toLinkRows() }
    }

    private fun List<LearnLink>.toLinkRows(): List<ListRow> = map { link ->
        ListRow(
            label = link.title,
            value = link.site,
            accessory = "link",
            id = "link:${link.url}",
            href = link.url,
        )
    }

    private suspend fun computeUsage(
        dir: String,
        deps: List<Dependency>,
        dirPrefix: String = if (dir.isEmpty()) "" else "$dir/",
    ): Usage {
        // Sorting by path makes the 400-file cap pick the same files every time.
        val language = codeMap.files.values
            .filter {
                it.path.startsWith(dirPrefix) &&
                    it.language != null &&
                    (it.category == "code" || it.category == "test")
            }
            .sortedBy { it.path }
        val capped = language.take(400)
        val resolver = DependencyResolver(deps)
        // Files are read concurrently, and awaitAll keeps input order so the zip below lines up.
        val fileImports = coroutineScope {
            capped.map { file ->
                async { BuildFileReader.importsOf(file, readFileText(file.path)) }
            }.awaitAll()
        }
        // distinct per file means each file counts once per key, so Usage.files holds file counts.
        val keys = capped.zip(fileImports).flatMap { (file, names) ->
            names.mapNotNull { resolver.resolve(file.language, it)?.key }.distinct()
        }
        return Usage(
            files = keys.groupingBy { it }.eachCount(),
            read = capped.size,
            partial = language.size > capped.size,
            language = capped.groupBy { it.language }
                .maxByOrNull { (_, v) -> v.sumOf { it.lines } }?.key,
        )
    }

    // With count 2 and one link, the heading total is 3 and the subtitle "2 libraries · 1 link".
    // With both zero it reads "nothing found".
    private fun buildSections(
        count: Int,
        links: List<ListRow>,
        body: List<Block>,
        withLibraries: Boolean = false,
    ): List<Block> {
        val parts = listOfNotNull(
            if (count > 0) "$count ${if (count == 1) "library" else "libraries"}" else null,
            if (links.isNotEmpty()) "${links.size} ${if (links.size == 1) "link" else "links"}" else null,
        )
        return listOf(
            HeadingBlock("References", count + links.size, parts.joinToString(" · ").ifEmpty { "nothing found" }),
        ) +
            (if (withLibraries) listOf(HeadingBlock("Libraries", count)) else emptyList()) +
            body +
            listOf(
                HeadingBlock("Learn more", links.size),
                if (links.isEmpty()) {
                    CalloutBlock("No docs in the app's catalog for this.")
                } else {
                    ListBlock(links)
                },
            )
    }

    // files maps dependency key to the number of files importing it, read is how many files were
    // scanned, partial means the cap cut some off, and language is the dominant language or null.
    private data class Usage(
        val files: Map<String, Int>,
        val read: Int,
        val partial: Boolean,
        val language: String?,
    )

    // resolveModuleName checks nodeBuiltins together with the "node:" prefix.
    companion object {
        // Node's built-in modules, never a library of the build file.
        private val nodeBuiltins = setOf(
            "fs", "path", "os", "http", "https", "url", "crypto", "child_process",
            "util", "events", "stream", "zlib", "assert", "buffer", "process", "net",
            "tls", "readline", "worker_threads",
        )
    }
}
