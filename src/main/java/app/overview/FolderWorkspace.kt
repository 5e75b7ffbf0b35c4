/*
 * Indexes a folder the first time any index-backed method runs, then answers Workspace queries
 * from that in-memory Index. build lists files through git or a directory walk and reads each text
 * file. It then parses symbols with SourceSymbols and derives call edges, type links and entry
 * points by name-matching rules. Each edge and link records the rule that matched as its
 * confidence. The status flow starts as indexing and turns ready, with a snapshot hash, once the
 * lazy index exists. history alone goes to git on every call.
 */
package app.overview

import com.altatix.client.response.FileTree
import com.altatix.client.response.FileUsage
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatus
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.Span
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TypeLink
import com.altatix.client.response.UsageSite
import com.altatix.codemap.PathRules
import com.altatix.git.history.CommitHistory
import com.altatix.git.history.Git
import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitRepositories
import com.altatix.sourceparser.Language
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The [Workspace] of a folder on disk, indexed once on first use. Its files are what git tracks
 * or leaves unignored (every file outside `.git` when the folder is no repository), less the
 * [skipped] folders.
 */
class FolderWorkspace(private val folder: Path, private val skipped: List<Path> = emptyList()) : Workspace {

    /**
     * Everything build derives, held together so one lazy value covers it. snapshot hashes each
     * path with its content hash, so it changes when a file is added, removed or has its text
     * edited.
     */
    private class Index(
        val files: List<IndexedFileResponse>,
        val texts: Map<String, String>,
        val symbols: Map<String, List<SymbolResponse>>,
        val graph: GraphResponse,
        val typeLinks: List<TypeLink>,
        val entries: List<FlowEntry>,
        val snapshot: String,
    )

    private val status = MutableStateFlow(IndexStatus("indexing", null, folder.toString()))

    /**
     * The default lazy mode is synchronized, so concurrent first callers wait for a single build.
     * If build throws, the next access tries again and the status stays indexing.
     */
    private val index: Index by lazy {
        build().also { status.value = IndexStatus("ready", it.snapshot, folder.toString()) }
    }

    override fun root(): Path = folder

    override fun indexStatus(): Flow<IndexStatus> = status

    override fun workspaceInfo(): IndexStatus {
        // Reading index forces the build, so the status returned afterwards is ready.
        index
        return status.value
    }

    override fun indexedFiles(): List<IndexedFileResponse> = index.files

    override fun tree(): FileTree = FileTree(index.files.map { it.path })

    override fun typeLinks(): List<TypeLink> = index.typeLinks

    override fun graph(): GraphResponse = index.graph

    override fun entries(): List<FlowEntry> = index.entries

    override fun listSymbols(path: String): List<SymbolResponse> = index.symbols[path].orEmpty()

    override fun readBytes(path: String): ByteArray = Files.readAllBytes(folder.resolve(path))

    override fun readSpan(path: String, startLine: Int, endLine: Int): Span {
        // Uses the indexed text when there is one, otherwise reads the file now, as for files the
        // index treated as binary.
        val lines = (index.texts[path] ?: String(readBytes(path), Charsets.UTF_8)).lines()
        val from = startLine.coerceAtLeast(1)
        val start = (from - 1).coerceAtMost(lines.size)
        return Span(path, from, lines.subList(start, endLine.coerceIn(start, lines.size)).joinToString("\n"))
    }

    override fun search(query: String, limit: Int): SearchResponse {
        if (query.isBlank()) return SearchResponse(emptyList())
        // Files are scanned in sorted path order, and the lazy sequence stops once limit hits are
        // found. Each hit is a single line matched case-insensitively as a substring.
        val hits = index.texts.asSequence().flatMap { (file, text) ->
            text.lineSequence().withIndex()
                .filter { it.value.contains(query, ignoreCase = true) }
                .map { SearchHit(file, it.index + 1, it.index + 1, it.value.trim(), innermostSymbol(file, it.index + 1)) }
        }.take(limit).toList()
        return SearchResponse(hits)
    }

    override fun findSymbols(names: List<String>, pathHints: List<String>): Map<String, SymbolResponse> {
        val all = index.symbols.values.flatten()
        return names.mapNotNull { name ->
            val owner = name.substringBeforeLast('.', "")
            // A dotted name like Repo.save matches a symbol save owned by Repo; a bare name
            // matches any owner. A match in a pathHints file wins, otherwise the first in index
            // order. Names with no match are absent from the map.
            val found = all.filter { it.name == name.substringAfterLast('.') && (owner.isEmpty() || it.owner == owner) }
            (found.firstOrNull { it.file in pathHints } ?: found.firstOrNull())?.let { name to it }
        }.toMap()
    }

    override fun flowEdges(symbolId: String, incoming: Boolean): List<FlowEdge> =
        (if (incoming) edgesTo else edgesFrom)[symbolId].orEmpty()

    private val edgesTo by lazy { index.graph.edges.groupBy { it.to } }
    private val edgesFrom by lazy { index.graph.edges.groupBy { it.from } }

    override fun findSymbol(id: String): FlowNode? = index.graph.nodes.firstOrNull { it.id == id }

    override fun fileUsages(folder: String, outside: Boolean): FileUsagesResponse {
        val prefix = if (folder.isEmpty()) "" else "$folder/"
        val nodes = index.graph.nodes.associateBy { it.id }
        val sites = index.graph.edges.mapNotNull { edge ->
            val target = nodes[edge.to]?.takeIf { it.file.startsWith(prefix) } ?: return@mapNotNull null
            // With outside set, callers inside the folder are dropped, leaving usages from
            // elsewhere. An empty folder makes the prefix match every file.
            val caller = nodes[edge.from]?.takeIf { !outside || !it.file.startsWith(prefix) } ?: return@mapNotNull null
            caller.file to UsageSite(target.id, listOf(target.owner, target.label).filter { it.isNotEmpty() }.joinToString("."), edge.line)
        }
        // Only the first MAX_USAGES sites are grouped. The second value counts those left out and
        // the third the total, e.g. 2500 sites give 2000 listed, 500 left out and 2500 total.
        val counted = sites.take(MAX_USAGES)
        return FileUsagesResponse(
            counted.groupBy({ it.first }, { it.second }).map { (file, found) -> FileUsage(file, found) },
            sites.size - counted.size,
            sites.size,
        )
    }

    override fun history(path: String): List<GitCommit> {
        val repository = GitRepositories.git().find(folder) ?: return emptyList()
        // The repository root may lie above folder, so the path is made relative to it, with
        // forward slashes, before matching the files of each commit.
        val file = repository.relativize(folder.toRealPath().resolve(path)).toString().replace('\\', '/')
        return CommitHistory.git().commits(repository, 0).filter { file in it.files }.take(20)
    }

    /** The narrowest declaration of [file] around [line]. */
    private fun innermostSymbol(file: String, line: Int): String? =
        index.symbols[file].orEmpty().filter { line in it.startLine..it.endLine }.minByOrNull { it.endLine - it.startLine }?.id

    /** How many functions [id] reaches by calls, itself left out. */
    private fun reach(id: String, callees: Map<String, List<String>>): Int {
        // Breadth-first over callees. seen.add is false for ids already visited, so cycles and
        // shared callees count once. Example: a→b, a→c, b→c, c→a gives 2.
        val seen = hashSetOf(id)
        var frontier = listOf(id)
        while (frontier.isNotEmpty()) frontier = frontier.flatMap { callees[it].orEmpty() }.filter { seen.add(it) }
        return seen.size - 1
    }

    private fun build(): Index {
        val paths = listFiles()
        val modules = PathRules.topLevelDirs(paths)
        val texts = LinkedHashMap<String, String>()
        val reads = LinkedHashMap<String, Pair<Language, SourceSymbols.Read>>()
        val files = paths.map { path ->
            val bytes = runCatching { Files.readAllBytes(folder.resolve(path)) }.getOrDefault(ByteArray(0))
            // A zero byte in the first 8000 bytes marks the file as binary. It then gets no text,
            // no parse, 0 lines and a null hash. An unreadable file is read as empty bytes and is
            // still listed.
            val binary = bytes.take(8000).any { it == 0.toByte() }
            val text = if (binary) null else String(bytes, Charsets.UTF_8).also { texts[path] = it }
            val language = Language.forPath(path)
            // Files over MAX_PARSED bytes, which is 512 KiB, stay listed and searchable but yield
            // no symbols or edges.
            if (text != null && language != null && bytes.size <= MAX_PARSED) {
                SourceSymbols.read(language, text)?.let { reads[path] = language to it }
            }
            val category = PathRules.classifyPath(path, language != null && language != Language.MAKE)
            // lines leaves out the empty piece after a trailing newline, so "a\nb\n" counts 2.
            IndexedFileResponse(
                path = path,
                module = PathRules.findAncestorIn(path, modules),
                language = language?.id,
                category = category,
                pathLayer = PathRules.resolveLayer(path, category),
                lines = text?.lines()?.run { size - if (last().isEmpty()) 1 else 0 } ?: 0,
                symbols = reads[path]?.second?.declared?.size ?: 0,
                hash = text?.let(TextHasher::hashKey),
            )
        }
        // Nodes follow sorted path order and then declaration order, so where several candidates
        // fit, the resolvers' firstOrNull picks the earliest path.
        val nodes = reads.flatMap { (path, read) -> read.second.declared.map { it.toNode(path) } }
        val symbols = reads.mapValues { (path, read) ->
            val lines = texts.getValue(path).lines()
            read.second.declared.map {
                val node = it.toNode(path)
                // The signature is the declaration's first line up to any brace, e.g. "fun
                // load(id: String): Int {" becomes "fun load(id: String): Int".
                val signature = lines.getOrNull(it.startLine - 1).orEmpty().substringBefore('{').trim()
                SymbolResponse(node.id, it.name, it.kind, it.kind == "function", it.owner, path, it.startLine, it.endLine, signature)
            }
        }
        val calls = resolveCalls(reads, texts, nodes)
        val callees = calls.groupBy({ it.from }, { it.to })
        return Index(
            files = files,
            texts = texts,
            symbols = symbols,
            graph = GraphResponse(nodes, calls),
            typeLinks = resolveTypes(reads, texts, nodes),
            entries = nodes.filter { it.type == "function" && it.isEntry() }
                .map { FlowEntry(it.file, it.id, it.label, it.startLine, reach(it.id, callees), if (it.label == "main") "named main" else "a top-level function of an entry-point file") },
            snapshot = TextHasher.hashKey(files.joinToString("\n") { "${it.path}:${it.hash}" }),
        )
    }

    /** Each call to the function it names: by the receiver's type or the type its file declares it with, then the caller's own type, then a name found once. */
    private fun resolveCalls(reads: Map<String, Pair<Language, SourceSymbols.Read>>, texts: Map<String, String>, nodes: List<FlowNode>): List<FlowEdge> {
        val functions = nodes.filter { it.type == "function" }.groupBy { it.label }
        val classes = nodes.filter { it.type == "class" }.groupBy { it.label }
        // Per file, typedNames pairs variable names with capitalized type names from the raw text,
        // e.g. "repo: Repo" or "Repo repo;" maps repo to Repo.
        return reads.flatMap { (path, read) ->
            val typed = typedNames.flatMap { it.findAll(texts.getValue(path)).map { m -> m.groups["name"]!!.value to m.groups["type"]!!.value } }
                .groupBy({ it.first }, { it.second })
            read.second.calls.mapNotNull { call ->
                val caller = read.second.declared[call.caller].toNode(path)
                val named = functions[call.name].orEmpty()
                // A constructor-style receiver is cut down to its type name, e.g. "new a.Foo(x)"
                // becomes "Foo".
                val receiverType = call.receiver?.removePrefix("new ")?.substringBefore('(')?.substringAfterLast('.')?.trim()
                // The first rule that matches wins. First the receiver read as a type, then the
                // type the file gives the receiver variable, then a self receiver in the same file
                // and owner. Last is the only function with that name or, when no function has it,
                // the only class of that name. A name with several candidates and no earlier match
                // yields no edge.
                val (target, confidence) = named.firstOrNull { receiverType != null && it.owner == receiverType }?.let { it to "receiver-type" }
                    ?: named.firstOrNull { it.owner in typed[call.receiver].orEmpty() }?.let { it to "receiver-type" }
                    ?: named.firstOrNull { call.receiver in selfReceivers && it.file == path && it.owner == caller.owner }?.let { it to "same-owner" }
                    ?: (named.singleOrNull() ?: classes[call.name]?.singleOrNull().takeIf { named.isEmpty() })?.let { it to "unique-name" }
                    ?: return@mapNotNull null
                FlowEdge("call", caller.id, target.id, confidence, call.line)
            }
        }
    }

    /** Each type a file names to the file declaring it: by an import, a qualified name, the same folder, or a name found once. */
    private fun resolveTypes(
        reads: Map<String, Pair<Language, SourceSymbols.Read>>,
        texts: Map<String, String>,
        nodes: List<FlowNode>,
    ): List<TypeLink> {
        // Only classes are targets, and a reference never links to a class in its own file.
        val declaring = nodes.filter { it.type == "class" }.groupBy { it.label }
        return reads.flatMap { (path, read) ->
            val imports by lazy {
                runCatching { ImportReader.imports(read.first, texts.getValue(path)) }.getOrDefault(emptyList())
            }
            // Each referenced name links once per file, at the line of its first reference.
            read.second.references.distinctBy { it.name }.mapNotNull { reference ->
                val candidates = declaring[reference.name].orEmpty().filter { it.file != path }
                if (candidates.isEmpty()) return@mapNotNull null
                // An import matches when its last segment, split on dot, slash, colon or
                // backslash, equals the name, e.g. "com.x.Repo" or "./repo/Repo".
                val imported = imports.filter { it.split('.', '/', ':', '\\').last() == reference.name }
                val (target, confidence) = when {
                    // A candidate wins when its path without the extension ends with the import
                    // turned into a path, e.g. import a.b.Repo and src/a/b/Repo.kt. Otherwise a
                    // sole candidate wins, and failing both, resolution falls through to
                    // same-package.
                    imported.isNotEmpty() -> (candidates.firstOrNull { c -> imported.any { c.file.substringBeforeLast('.').endsWith(it.replace('.', '/')) } }
                        ?: candidates.singleOrNull())?.let { it to "import" }
                    reference.qualified && candidates.size == 1 -> candidates.single() to "qualified"
                    else -> null
                } ?: candidates.firstOrNull { it.file.substringBeforeLast('/', "") == path.substringBeforeLast('/', "") }?.let { it to "same-package" }
                    ?: candidates.singleOrNull()?.let { it to "unique-name" }
                    ?: return@mapNotNull null
                TypeLink(path, target.file, confidence, reference.line, "type", reference.name, target.id)
            }
        }
    }

    /**
     * Ids look like src/a/Repo.kt#Repo.save:12; the line number keeps same-named overloads apart.
     */
    private fun SourceSymbols.Declared.toNode(path: String) = FlowNode(
        id = "$path#${if (owner.isEmpty()) name else "$owner.$name"}:$startLine",
        type = kind,
        file = path,
        owner = owner,
        label = name,
        startLine = startLine,
        endLine = endLine,
    )

    /** `main`, or a top-level function of a file named like an entry point (`index`, `server`, `cli`, ...). */
    private fun FlowNode.isEntry(): Boolean =
        label == "main" || (owner.isEmpty() && file.substringAfterLast('/').substringBefore('.').lowercase() in PathRules.entryPointNames)

    private fun listFiles(): List<String> {
        // The ls-files flags list tracked files plus untracked, unignored ones. NUL separation
        // keeps names with spaces or newlines whole. When Git.run gives null, every regular file
        // under the folder is walked instead.
        val listed = Git.run(folder, "ls-files", "-z", "--cached", "--others", "--exclude-standard")
            ?.split('\u0000')?.filter { it.isNotEmpty() } ?: Files.walk(folder).use { walk ->
            walk.filter { Files.isRegularFile(it) }.map { folder.relativize(it).toString().replace('\\', '/') }.toList()
        }
        // Skipped folders are made relative to folder, and any outside it or that fail to
        // relativize are dropped. .git is always added, so the walk fallback leaves it out too.
        val skippedPrefixes = skipped.mapNotNull { dir ->
            runCatching { folder.relativize(dir.toAbsolutePath().normalize()).toString() }.getOrNull()?.takeIf { !it.startsWith("..") }
        } + ".git"
        // The regular-file check drops paths git lists that no longer exist on disk, such as
        // deleted tracked files. Sorting fixes the order that the index and search follow.
        return listed.filter { path ->
            skippedPrefixes.none { path == it || path.startsWith("$it/") } && Files.isRegularFile(folder.resolve(path))
        }.sorted()
    }

    private companion object {
        const val MAX_PARSED = 512 * 1024
        const val MAX_USAGES = 2000
        /**
         * null counts as a self receiver, so a call without a receiver is matched against the
         * caller's own owner in the same file.
         */
        val selfReceivers = setOf(null, "this", "self", "@")

        /** A name declared with a type: `name: Type`, `name = Type(…)`, Java's `Type name`. */
        val typedNames = listOf(
            Regex("""(?<name>\w+)\s*(?::|=\s*(?:new\s+)?(?=\w+\s*\())\s*(?<type>[A-Z]\w*)"""),
            Regex("""\b(?<type>[A-Z]\w*)(?:<[^<>]*>)?\s+(?<name>\w+)\s*[;=,)]"""),
        )
    }
}
