package com.altatix.codemap

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.MapCallSite
import com.altatix.client.response.MapLayer
import com.altatix.client.response.TypeLink
import java.util.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.jgrapht.alg.clustering.LabelPropagationClustering
import org.jgrapht.alg.connectivity.KosarajuStrongConnectivityInspector
import org.jgrapht.alg.shortestpath.BFSShortestPath
import org.jgrapht.graph.DefaultDirectedGraph
import org.jgrapht.graph.DefaultEdge
import org.jgrapht.graph.SimpleGraph

/**
 * File-level map of a workspace: files, call and reference links between files and modules,
 * entry points, reading order, clusters and cycles.
 *
 * Call links carry one of the tiers in `confidenceOrder`, strongest first.
 */
class CodeMap(
    val root: String,
    val snapshot: String?,
    val files: Map<String, MapFile>,
    val modules: List<String>,
    val fileLinks: List<MapLink>,
    val moduleLinks: List<MapLink>,
    /** Function nodes by id. */
    val functions: Map<String, FlowNode>,
    val entries: List<FlowEntry>,
    val readingOrder: List<String>,
    val clusters: List<List<String>>,
    val fileCycles: List<List<String>>,
    val moduleCycles: List<List<String>>,
    val namedLayers: List<NamedLayer>,
    val leftOut: Int,
    val moduleDirs: Set<String>,
) {
    /** Cache key: the snapshot plus a hash of the named layers. */
    val cacheKey: String = snapshot + "/" + namedLayers.hashCode()

    /** File links grouped by source file and by target file. */
    val outLinks = fileLinks.groupBy { it.from }
    val inLinks = fileLinks.groupBy { it.to }

    /** File links that carry at least one call. */
    val callLinks: List<MapLink> get() = fileLinks.filter { it.calls > 0 }

    /** Named layers, then path-rule layers, that hold at least one file, with their file counts. */
    fun layers(): List<MapLayer> {
        // Layers that hold no file are dropped from the result below.
        val counts = files.values.groupingBy { layerOf(it) }.eachCount()
        return namedLayers.filter { (counts[it.id] ?: 0) > 0 }
            .map { MapLayer(it.id, it.name, it.description, "ai", counts[it.id] ?: 0, it.prefixes) } +
            PathRules.layerRules
                .filter { (counts[it.id] ?: 0) > 0 }
                .map { MapLayer(it.id, it.name, it.description, "path", counts[it.id] ?: 0) }
    }

    /** Layer of one file: for code files the named layer with the longest matching prefix,
     *  otherwise the file's path layer. */
    fun layerOf(file: MapFile): String {
        // The longest matching prefix wins across all layers. For prefixes "src" and "src/api",
        // the file "src/api/X.kt" goes to the second. On equal lengths, the earlier layer wins.
        val tagged = namedLayers.flatMap { layer ->
            layer.prefixes.filter { prefix -> matchesPrefix(file, prefix) }.map { prefix -> prefix to layer.id }
        }.maxByOrNull { it.first.length }?.second
        // Non-code files always take their path layer, even when a prefix matches.
        return tagged.takeIf { file.category == "code" } ?: file.pathLayer
    }

    /** Path-prefix membership at directory boundaries. */
    private fun matchesPrefix(file: MapFile, prefix: String): Boolean =
        file.path == prefix || file.path.startsWith(if (prefix.endsWith("/")) prefix else "$prefix/")

    /** Short display name: last path segment, or the root folder name (or "(root)") for an empty path. */
    fun displayName(path: String): String =
        if (path.isEmpty()) root.substringAfterLast('/').ifEmpty { "(root)" } else path.substringAfterLast('/')

    // --- Paths between two files (call links) ---
    /** Shortest path from one file to another over the call links, or null when either file is
     *  unknown or no path exists. The graph is built on first use. */
    private val graph by lazy { buildGraph() }

    fun pathBetween(from: String, to: String): List<String>? {
        // Unknown ids return null here, so only keys of files reach the graph, which holds exactly
        // one vertex per file.
        if (from !in files || to !in files) return null
        // A file reaches itself without a graph lookup, even when it has no call links.
        if (from == to) return listOf(from)
        // The graph uses call links only, so files joined only by type references have no path.
        // getPath gives null when the target is unreachable.
        return BFSShortestPath(graph).getPath(from, to)?.vertexList
    }

    // --- Construction ---
    private fun buildGraph(): DefaultDirectedGraph<String, DefaultEdge> {
        val g = DefaultDirectedGraph<String, DefaultEdge>(DefaultEdge::class.java)
        files.keys.forEach { g.addVertex(it) }
        // Every link endpoint is a key of files because links() keeps only nodeFiles, so addEdge
        // always finds both vertices.
        for (link in callLinks) g.addEdge(link.from, link.to)
        return g
    }

    companion object {
        /** Confidence tiers, highest first. */
        private val confidenceOrder = listOf("receiver-type", "same-owner", "direct-arguments", "unique-name")

        /** Common member names whose unique-name call matches are too ambiguous to keep. */
        private val commonNames = setOf(
            "let",
            "run",
            "apply",
            "also",
            "with",
            "use",
            "take",
            "drop",
            "map",
            "filter",
            "first",
            "last",
            "get",
            "set",
            "put",
            "add",
            "remove",
            "contains",
            "size",
            "next",
            "close",
            "open",
            "read",
            "write",
            "toString",
            "equals",
            "hashCode",
            "format",
            "round",
            "block",
            "exec",
            "submit",
            "current",
            "builder",
            "build",
            "create",
            "of",
            "from",
            "parse",
            "join",
            "split",
            "trim",
            "length",
            "push",
            "pop",
            "then",
            "catch",
            "resolve",
            "reject",
            "emit",
            "log",
            "print",
            "println",
            "init",
            "start",
            "stop",
            "call",
            "invoke",
            "update",
            "delete",
            "clear",
            "copy",
            "load",
            "save",
            "send",
            "flush",
            "reset",
            "keys",
            "values",
            "entries",
            "forEach",
            "reduce",
            "find",
            "sort",
            "toList",
            "await",
        )

        /** Reference confidence tiers, highest first. */
        private val referenceConfidenceOrder = listOf("import", "qualified", "same-package", "unique-name")

        /**
         * Unknown tiers rank after all four known ones.
         */
        private fun confidenceRank(confidence: String): Int =
            confidenceOrder.indexOf(confidence).let { if (it < 0) confidenceOrder.size else it }

        /** The more trustworthy of two confidence tiers (used when folding edges per file pair). */
        fun higherConfidence(a: String, b: String): String = if (confidenceRank(a) <= confidenceRank(b)) a else b

        suspend fun build(
            root: String,
            snapshot: String?,
            files: List<IndexedFileResponse>,
            modules: List<String>,
            response: GraphResponse,
            entries: List<FlowEntry>,
            namedLayers: List<NamedLayer>,
            typeLinks: List<TypeLink>,
            codemap: CodeMap?,
        ): CodeMap = coroutineScope {
            // Only function, class and type nodes are kept. Edges touching any other node type
            // drop out in links(), because the node lookup fails.
            val functions = response.nodes.filter { it.type == "function" || it.type == "class" || it.type == "type" }
                .associateBy { it.id }

            val fileMap = files.associate { file ->
                file.path to MapFile(
                    path = file.path,
                    module = file.module,
                    language = file.language,
                    category = file.category,
                    lines = file.lines,
                    symbols = file.symbols,
                    pathLayer = file.pathLayer,
                    hash = file.hash,
                )
            }

            val nodeFiles = fileMap.keys
            // Maps a file path to its module. It is passed as fileOf to the filters below, so the
            // ambiguity checks compare module pairs, not file pairs.
            val moduleOf = fileMap.mapValues { it.value.module }

            // Call edges and type references, with ambiguous unique-name guesses dropped.
            val edges = callEdges(response, functions, moduleOf)
            val references = filterTypeLinks(typeLinks, edges, functions, moduleOf)
            // The identity rename keeps one link per ordered file pair.
            val fileLinks = mergeLinks(
                links(edges, functions, nodeFiles) { it },
                referenceLinks(references, nodeFiles) { it },
            )
            // Renaming to modules folds links into module pairs, and links inside one module are
            // skipped.
            val moduleLinks = mergeLinks(
                links(edges, functions, nodeFiles, moduleOf::get),
                referenceLinks(references, nodeFiles, moduleOf::get),
            )

            // Fan-in and fan-out count the files linking in and out, before the scores rank on them.
            val fanIn = fileLinks.groupingBy { it.to }.eachCount()
            val fanOut = fileLinks.groupingBy { it.from }.eachCount()
            val enriched = fileMap.mapValuesTo(LinkedHashMap()) { (path, file) ->
                file.copy(fanIn = fanIn[path] ?: 0, fanOut = fanOut[path] ?: 0)
            }
            for ((path, score) in fileScores(enriched.values, entries)) {
                // fileScores returns a key for every path in enriched, so the non-null assertion
                // holds.
                enriched[path] = enriched[path]!!.copy(entryScore = score)
            }
            // Depth is known only for files reached from the first seed. Other files keep the
            // depth MapFile already had.
            val (order, depth) = readingOrderWithDepth(enriched, fileLinks, entries)
            for ((path, pos) in depth) enriched[path] = enriched[path]!!.copy(depth = pos)

            // Keeps modules with a non-empty part before the last '/': "libs/core" is kept, while
            // "core" and "/core" are dropped.
            val moduleDirs = modules.filterTo(HashSet()) { it.isNotEmpty() && it.substringBeforeLast('/', "").isNotEmpty() }

            // These three run as children of this scope and only read their inputs. A failure in
            // one fails the whole build.
            val clusters = async { buildFileClusters(enriched, fileLinks) }
            val fileCycles = async { buildStronglyConnected(enriched.keys, fileLinks) }
            val moduleCycles = async { buildStronglyConnected(modules, moduleLinks) }

            val fileClusters = clusters.await()
            val cycles = fileCycles.await()
            // Each file in a cluster carries the cluster's index.
            fileClusters.forEachIndexed { index, members -> members.forEach { enriched[it] = enriched[it]!!.copy(cluster = index) } }

            return@coroutineScope CodeMap(
                root = root, snapshot = snapshot, files = enriched, modules = modules,
                fileLinks = fileLinks, moduleLinks = moduleLinks, functions = functions,
                entries = entries, readingOrder = order,
                clusters = fileClusters,
                fileCycles = cycles,
                moduleCycles = moduleCycles.await(),
                // The calls callEdges left out as too unsure to keep.
                namedLayers = namedLayers, leftOut = response.edges.count { it.type == "call" } - edges.size, moduleDirs = moduleDirs,
            )
        }

        /**
         * Null when the node is unknown or its file has no entry in the map.
         */
        private fun fileOfNode(functions: Map<String, FlowNode>, fileOf: Map<String, String>, id: String): String? =
            functions[id]?.file?.let(fileOf::get)

        /** Call edges, dropping unique-name guesses that target a common name or join two groups
         *  not already joined by a resolved call. */
        fun callEdges(
            response: GraphResponse,
            functions: Map<String, FlowNode>,
            fileOf: Map<String, String>,
        ): List<FlowEdge> {
            val callEdges = response.edges.filter { it.type == "call" }
            // Group pairs already connected by a resolved call.
            val resolvedPairs = callEdges.filter { it.confidence != "unique-name" }.mapNotNullTo(HashSet()) {
                val fromFile = fileOfNode(functions, fileOf, it.from) ?: return@mapNotNullTo null
                val toFile = fileOfNode(functions, fileOf, it.to) ?: return@mapNotNullTo null
                fromFile to toFile
            }
            // Edges that are not unique-name are always kept.
            return callEdges.filter { edge ->
                edge.confidence != "unique-name" || run {
                    // "parse(String)" yields "parse", which is a common name, so the edge is
                    // dropped. An edge whose target node is missing is also dropped.
                    val name = functions[edge.to]?.label?.substringBefore('(') ?: return@run false
                    if (name in commonNames) return@run false
                    val fromFile = fileOfNode(functions, fileOf, edge.from)
                    val toFile = fileOfNode(functions, fileOf, edge.to)
                    // With no resolved pairs at all, every non-common unique-name guess survives.
                    // Two unmapped endpoints compare equal (null == null), so such an edge is
                    // kept.
                    resolvedPairs.isEmpty() || fromFile == toFile || (fromFile to toFile) in resolvedPairs
                }
            }
        }

        /** Drop unique-name type references between two groups that no resolved call or
         *  reference already connects. */
        fun filterTypeLinks(
            links: List<TypeLink>,
            edges: List<FlowEdge>,
            functions: Map<String, FlowNode>,
            fileOf: Map<String, String>,
        ): List<TypeLink> {
            // Resolved pairs come from non-unique-name calls plus non-unique-name type links.
            // Endpoints that cannot be mapped add nothing.
            val resolvedPairs = edges.filter { it.confidence != "unique-name" }.mapNotNullTo(HashSet()) {
                val fromFile = fileOfNode(functions, fileOf, it.from) ?: return@mapNotNullTo null
                val toFile = fileOfNode(functions, fileOf, it.to) ?: return@mapNotNullTo null
                fromFile to toFile
            } + links.filter { it.confidence != "unique-name" }.mapNotNullTo(HashSet()) {
                val fromFile = fileOf[it.from] ?: return@mapNotNullTo null
                val toFile = fileOf[it.to] ?: return@mapNotNullTo null
                fromFile to toFile
            }
            // As with calls, a pair in the same group, or with both endpoints unmapped, keeps its
            // unique-name link.
            return links.filter { link ->
                link.confidence != "unique-name" ||
                        (fileOf[link.from] to fileOf[link.to]).let { it.first == it.second || it in resolvedPairs }
            }
        }

        /** Call links between groups of files, calls counted, the strongest tier winning and up
         *  to three sample call sites kept. */
        private fun links(edges: List<FlowEdge>, functions: Map<String, FlowNode>, nodeFiles: Set<String>, rename: (String) -> String?): List<MapLink> {
            class Acc(var calls: Int = 0, var confidence: String, val examples: MutableList<MapCallSite> = mutableListOf())

            // Insertion order keeps pairs in first-seen edge order, so the output order follows
            // the input.
            val accumulators = LinkedHashMap<Pair<String, String>, Acc>()
            for (edge in edges) {
                val from = functions[edge.from] ?: continue
                val to = functions[edge.to] ?: continue
                val fromFile = from.file
                val toFile = to.file
                if (fromFile !in nodeFiles || toFile !in nodeFiles) continue
                val fromPath = rename(fromFile) ?: continue
                val toPath = rename(toFile) ?: continue
                /**
                 * A self pair can only come from the rename, since module links inside one module
                 * are skipped here.
                 */
                if (fromPath == toPath) continue
                val accumulator = accumulators.getOrPut(fromPath to toPath) { Acc(confidence = edge.confidence) }
                accumulator.calls++
                accumulator.confidence = higherConfidence(accumulator.confidence, edge.confidence)
                /**
                 * Examples are the first three edges for the pair, in input order.
                 */
                if (accumulator.examples.size < 3) {
                    // Owner "Repo" with label "save" gives "Repo.save"; an empty owner gives
                    // "save".
                    val consumer = listOf(from.owner, from.label).filter { it.isNotEmpty() }.joinToString(".")
                    accumulator.examples += MapCallSite(fromFile, edge.line, consumer, to.label, toFile, to.startLine)
                }
            }
            return accumulators.map { (key, acc) -> MapLink(key.first, key.second, acc.calls, acc.confidence, acc.examples) }
        }

        /** Static type references between groups of files. */
        private fun referenceLinks(links: List<TypeLink>, nodeFiles: Set<String>, rename: (String) -> String?): List<MapLink> {
            class Acc(var count: Int = 0, var confidence: String, val examples: MutableList<MapCallSite> = mutableListOf())

            val accumulators = LinkedHashMap<Pair<String, String>, Acc>()
            for (link in links) {
                if (link.from !in nodeFiles || link.to !in nodeFiles) continue
                val fromPath = rename(link.from) ?: continue
                val toPath = rename(link.to) ?: continue
                if (fromPath == toPath) continue
                val accumulator = accumulators.getOrPut(fromPath to toPath) { Acc(confidence = link.confidence) }
                accumulator.count++
                accumulator.confidence = higherReferenceConfidence(accumulator.confidence, link.confidence)
                if (accumulator.examples.size < 3)
                    accumulator.examples += MapCallSite(link.from, link.line, link.kind, link.name, link.to)
            }
            // Reference links carry zero calls and no call examples. Their count and samples go in
            // the reference fields.
            return accumulators.map { (key, acc) -> MapLink(key.first, key.second, 0, acc.confidence, emptyList(), acc.count, acc.examples) }
        }

        /** Attach reference evidence to an existing call link for the same direction, or add one. */
        private fun mergeLinks(base: List<MapLink>, extra: List<MapLink>): List<MapLink> {
            // referenceLinks emits at most one link per direction, so associateBy loses nothing.
            val byDirection = extra.associateBy { it.from to it.to }
            return base.map {
                // A call link keeps its own calls and confidence. Only the reference count and
                // examples are copied, not the reference confidence.
                val ref = byDirection[it.from to it.to] ?: return@map it
                it.copy(references = ref.references, referenceExamples = ref.referenceExamples)
            } + extra.filter { it.from to it.to !in base.mapTo(HashSet()) { l -> l.from to l.to } }
        }

        /** The more trustworthy of two reference confidence tiers; unknown tiers rank last. */
        private fun higherReferenceConfidence(a: String, b: String): String {
            // Unknown tiers get 99, so they rank after every known tier. On a tie the first
            // argument wins.
            val aRank = referenceConfidenceOrder.indexOf(a).let { if (it < 0) 99 else it }
            val bRank = referenceConfidenceOrder.indexOf(b).let { if (it < 0) 99 else it }
            return if (aRank <= bRank) a else b
        }

        /** Entry score per file: top-level docs (README highest), and for code files points for
         *  being one of the first ten declared entries, having an entry-point name, sitting near
         *  the shallowest depth of its module, high fan-out (top tenth) and low fan-in (bottom quarter). */
        private fun fileScores(files: Collection<MapFile>, entries: List<FlowEntry>): Map<String, Int> {
            val code = files.filter { it.category == "code" }
            val entryFiles = entries.take(10).map { it.file }.toSet()
            val fanOuts = code.map { it.fanOut }.sortedDescending()
            // Fan-outs are sorted descending, so with 25 code files index 2 is the third-highest
            // value, and ties with it also score. The floor of 1 means zero fan-out never scores.
            val fanOutCutoff = fanOuts.getOrElse(fanOuts.size / 10) { Int.MAX_VALUE }.coerceAtLeast(1)
            // Fan-ins are sorted ascending, so with 8 code files index 2 is the third-lowest
            // value. With no code files the cutoff is 0.
            val lowFanInCutoff = code.map { it.fanIn }.sorted().let { it.getOrElse(it.size / 4) { 0 } }
            val shallowestByModule = code.groupBy { it.module }
                .mapValues { (_, m) -> m.minOf { it.path.count { ch -> ch == '/' } } }
            return files.associate { file ->
                val name = file.path.substringAfterLast('/').substringBefore('.').lowercase()
                var score = 0
                // Only docs at the top level score: README gets 5 and any other doc gets 2.
                if (file.category == "doc" && '/' !in file.path) score += if (name == "readme") 5 else 2
                if (file.category == "code") {
                    if (file.path in entryFiles) score += 3
                    if (name in PathRules.entryPointNames) score += 3
                    // If a module's shallowest code file has 1 slash, files with up to 2 slashes
                    // get the point. A code file can score at most 9.
                    if (file.path.count { it == '/' } <= (shallowestByModule[file.module] ?: 0) + 1) score++
                    if (file.fanOut >= fanOutCutoff) score++
                    if (file.fanIn <= lowFanInCutoff) score++
                }
                file.path to score
            }
        }

        /** Files in reading order, with the breadth-first depth of files reached from the first seed.
         *  Seeds are the scored code files (highest first) and the declared entry points, at most
         *  eight; each walks outgoing links breadth-first, heavier links first. */
        private fun readingOrderWithDepth(
            files: Map<String, MapFile>,
            links: List<MapLink>,
            entries: List<FlowEntry>,
        ): Pair<List<String>, Map<String, Int>> {
            // "Heavier" means calls plus references.
            val outTargets = links.groupBy { it.from }.mapValues { (_, targets) ->
                targets.sortedByDescending { it.calls + it.references }.map { it.to }
            }
            // distinct and the files filter run before take(8), so duplicate or unknown entries do
            // not use up seed slots.
            val seeds = (files.values.filter { it.category == "code" && it.entryScore > 0 }
                .sortedWith(compareByDescending<MapFile> { it.entryScore }.thenBy { it.path })
                .map { it.path } + entries.map { it.file })
                .distinct().filter { it in files }.take(8)
            val order = ArrayList<String>()
            val seen = LinkedHashSet<String>()
            val depth = LinkedHashMap<String, Int>()
            for ((index, seed) in seeds.withIndex()) {
                // A seed already reached from an earlier seed starts no walk of its own.
                if (!seen.add(seed)) continue
                order += seed
                if (index == 0) depth[seed] = 0
                var frontier = listOf(seed)
                var level = 0
                while (frontier.isNotEmpty()) {
                    level++
                    val next = frontier.flatMap { outTargets[it].orEmpty() }.filter { seen.add(it) }
                    order += next
                    // level counts breadth-first hops from the first seed.
                    if (index == 0) next.forEach { depth[it] = level }
                    frontier = next
                }
            }
            return order to depth
        }

        /** Label-propagation clusters of the undirected code graph - the files that work together. */
        private fun buildFileClusters(files: Map<String, MapFile>, links: List<MapLink>): List<List<String>> {
            // SimpleGraph is undirected. A link in the reverse direction of an existing pair adds
            // no second edge.
            val graph = SimpleGraph<String, DefaultEdge>(DefaultEdge::class.java)
            for (link in links) {
                // Only code-to-code links count, so a file becomes a vertex only through such a
                // link.
                if (files[link.from]?.category != "code" || files[link.to]?.category != "code") continue
                graph.addVertex(link.from)
                graph.addVertex(link.to)
                // SimpleGraph does not allow loops.
                if (link.from != link.to) graph.addEdge(link.from, link.to)
            }
            if (graph.vertexSet().size < 2) return emptyList()
            // The fixed seed makes the same graph give the same clusters. Any failure yields no
            // clusters.
            val clusters = runCatching { LabelPropagationClustering(graph, Random(7L)).clustering.clusters }
                .getOrDefault(emptyList())
            // Keeps sizes 2 to 12, largest first, with ties broken by first path, and at most 12
            // clusters.
            return clusters.map { it.sorted() }.filter { it.size in 2..12 }
                .sortedWith(compareByDescending<List<String>> { it.size }.thenBy { it.first() })
                .take(12)
        }

        /** Multi-member strongly connected components - the static-analysis cycles. */
        private fun buildStronglyConnected(files: Collection<String>, links: List<MapLink>): List<List<String>> {
            val graph = DefaultDirectedGraph<String, DefaultEdge>(DefaultEdge::class.java)
            files.forEach { graph.addVertex(it) }
            // enriched.keys is already a Set. The module list is hashed once for the membership
            // checks.
            val nodes = files as? Set<String> ?: files.toHashSet()
            for (link in links) if (link.from in nodes && link.to in nodes) graph.addEdge(link.from, link.to)
            // Only components of two or more members count, so a file linking to itself is not a
            // cycle. At most 20 are kept, largest first.
            return KosarajuStrongConnectivityInspector(graph).stronglyConnectedSets()
                .filter { it.size > 1 }
                .map { it.sorted() }
                .sortedByDescending { it.size }
                .take(20)
        }
    }
}
