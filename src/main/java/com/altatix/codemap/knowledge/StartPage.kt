package com.altatix.codemap.knowledge

import app.overview.AnchorResolver
import app.overview.ReadingGuide
import com.altatix.client.response.KnowledgeEntryResponse
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.KnowledgeState
import com.altatix.client.response.KnowledgeStatement
import com.altatix.client.response.StartFacts
import com.altatix.client.response.StartHereResponse
import com.altatix.client.response.StartLanguage
import com.altatix.client.response.StartLayer
import com.altatix.client.response.StartLink
import com.altatix.client.response.StartPart
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.PathRules
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.SummaryStatement

/**
 * Builds the Start Here page: the codebase's parts, sorted into layers and linked through the file graph.
 */
object StartPage {
    // Layer order used to rank parts and layers; layers missing from it rank last.
    val layerOrder = listOf(
        "ui", "api", "middleware", "background", "service", "core",
        "external", "data", "utility", "config", "infra", "docs", "test"
    )

    // Layers skipped when picking a part's dominant layer, unless no other layer is left.
    private val excludedNames = setOf("test", "docs")

    /** Builds the Start Here response from the code map, its summary and the knowledge entries. */
    fun buildResponse(
        codeMap: CodeMap,
        summary: StoredSummary?,
        narrative: String,
        entries: List<KnowledgeEntry>,
        partSummary: (String) -> String?,
        fileLabel: (String) -> String?,
        state: KnowledgeState
    ): StartHereResponse {
        // Each non-docs file maps to exactly one part path; links and entry footprints resolve
        // files through this map.
        val groups = groupFiles(codeMap)
        val fileGroup = HashMap<String, String>()
        groups.forEach { g -> g.files.forEach { fileGroup[it.path] = g.path } }
        val links = buildLinks(codeMap, fileGroup)

        val partLayers = groups.associate { g ->
            val inferred = dominantLayerId(codeMap, g.files)
            // A "core" result, including the fallback for parts whose files give no layer, is
            // replaced by a layer read from the part's label when one matches; otherwise "core"
            // stays.
            val layer = if (inferred == "core") inferLayerId(g.label) ?: inferred else inferred
            g.path to layer
        }

        val parts = groups.map {
            StartPart(
                path = it.path,
                label = it.label,
                kind = it.kind,
                layer = partLayers.getValue(it.path),
                files = it.files.size,
                lines = codeFilesOrAll(it.files).sumOf { f -> f.lines },
                fan_in = links.count { l -> l.to == it.path },
                fan_out = links.count { l -> l.from == it.path },
                summary = partSummary(it.path)
            )
        }.sortedWith(
            compareBy<StartPart> {
                // Layers missing from layerOrder sort after all listed ones; the sort is stable,
                // so parts in the same layer keep their grouping order.
                val index = layerOrder.indexOf(it.layer)
                if (index < 0) layerOrder.size else index
            }
        )

        return StartHereResponse(
            codeMap.root,
            codeMap.displayName(""),
            codeMap.snapshot,
            computeFacts(codeMap),
            (summary?.let { it.what + it.how } ?: emptyList()).map { toStatement(it) },
            narrative,
            buildLayers(codeMap, parts, links),
            parts,
            links,
            ReadingGuide.buildGuide(codeMap, fileGroup, fileLabel),
            "structural",
            entries.filter { !it.hidden }.map { toEntryResponse(codeMap, it, fileGroup) },
            state
        )
    }

    /** Counts files, code files, code lines, parts and test files, plus code files and lines per language. */
    fun computeFacts(codeMap: CodeMap): StartFacts {
        val code = codeMap.files.values.filter { it.category == "code" }
        val files = codeMap.files.size
        val parts = codeMap.modules.size
        val tests = codeMap.files.values.count { it.category == "test" }
        // Code files without a language still count in the totals above but not in any
        // per-language row.
        val langs = code.filter { it.language != null }.groupBy { it.language!! }.map { (lang, fs) ->
            StartLanguage(lang, fs.size, fs.sumOf { it.lines })
        }.sortedWith(compareByDescending<StartLanguage> { it.lines })
        return StartFacts(files, code.size, code.sumOf { it.lines }, parts, tests, langs)
    }

    /**
     * Splits the non-docs files into parts: one per module when there are at least four modules,
     * else folders split from the root down.
     */
    fun groupFiles(codeMap: CodeMap): List<Group> {
        val source = codeMap.files.values.filter { it.category != "doc" }
        val groups: List<Group> = run {
            val byMod = source.groupBy { it.module }
            if (byMod.size >= 4) {
                byMod.map { (mod, files) -> Group(mod, codeMap.displayName(mod), "module", files) }
            } else {
                var list = listOf(Group("", codeMap.displayName(""), "folder", source))
                // Up to six times, split the largest folder that has subfolders until there are four parts
                for (depth in 0 until 6) {
                    // A single split can produce many children, so the result may exceed four
                    // parts.
                    if (list.size >= 4) break
                    // A part can split only if one of its files sits in a subfolder below the
                    // part's path; the part with the most files is chosen.
                    val splittable = list.filter { p -> p.files.any { f -> f.path.removePrefix(prefixOf(p.path)).contains('/') } }
                        .maxByOrNull { p -> p.files.size } ?: break
                    val bySub = linkedMapOf<String, MutableList<MapFile>>()
                    splittable.files.forEach { f ->
                        val rel = f.path.removePrefix(prefixOf(splittable.path))
                        // Files directly in the folder stay under the folder's own path. Splitting
                        // "src" with "src/a.kt" and "src/ui/b.kt" gives "src" (top files) and
                        // "src/ui".
                        val seg = if (rel.contains('/')) prefixOf(splittable.path) + rel.substringBefore('/') else splittable.path
                        bySub.getOrPut(seg) { mutableListOf() }.add(f)
                    }
                    // All files in one subfolder means nothing to split, and this ends all further
                    // splitting, not just for this part.
                    if (bySub.size < 2) break
                    val others = list - splittable
                    val children = bySub.entries.map { (sub, files) ->
                        Group(sub, if (sub == splittable.path) "${splittable.label} (top files)" else sub.substringAfterLast('/'), "folder", files)
                    }
                    list = others + children
                }
                list
            }
        }
        return groups
    }

    // One link per pair of different parts, summing the calls and references between their files.
    private fun buildLinks(codeMap: CodeMap, fileGroup: Map<String, String>): List<StartLink> {
        data class Weight(var calls: Int, var refs: Int)
        val map = HashMap<Pair<String, String>, Weight>()
        codeMap.fileLinks.forEach { l ->
            val from = fileGroup[l.from] ?: return@forEach
            val to = fileGroup[l.to] ?: return@forEach
            if (from == to) return@forEach
            /**
             * The key is ordered, so A to B and B to A are separate links.
             */
            val key = from to to
            val w = map.getOrPut(key) { Weight(0, 0) }
            w.calls += l.calls
            w.refs += l.references
        }
        return map.map { (k, w) -> StartLink(k.first, k.second, w.calls, w.refs) }
            .sortedWith(compareByDescending<StartLink> { it.calls + it.references })
    }

    /**
     * Parts with no code files fall back to all their files, so lines and layer still have input.
     */
    private fun codeFilesOrAll(files: List<MapFile>): List<MapFile> {
        val code = files.filter { it.category == "code" }
        return if (code.isNotEmpty()) code else files
    }

    // Checks the words of the name from the last one back; the first word a layer rule knows gives the layer.
    private fun inferLayerId(name: String): String? {
        // "Payment_API" is checked as "api" first, then "payment"; a trailing "s" is also tried
        // removed, so "services" can match "service".
        val segs = name.lowercase().split('-', '_', '.', ' ').reversed()
        for (seg in segs) {
            val rule = PathRules.layerRules.firstOrNull { it.segments.contains(seg) || it.segments.contains(seg.removeSuffix("s")) }
            if (rule != null) return rule.id
        }
        return null
    }

    // Layer holding the most lines of the files (each file counts at least one line).
    private fun dominantLayerId(codeMap: CodeMap, files: List<MapFile>): String {
        val byLayer = codeFilesOrAll(files).groupingBy { codeMap.layerOf(it) }
            // Empty files count as one line so they still weigh in.
            .fold(0) { sum, f -> sum + f.lines.coerceAtLeast(1) }
        val filtered = byLayer.filterKeys { it !in excludedNames }
        // Test and docs layers win only when nothing else is present; no files at all give "core".
        return filtered.maxByOrNull { it.value }?.key ?: byLayer.maxByOrNull { it.value }?.key ?: "core"
    }

    private fun buildLayers(
        codeMap: CodeMap,
        parts: List<StartPart>,
        links: List<StartLink>
    ): List<StartLayer> {
        val definitions = codeMap.layers().associateBy { it.id }
        val byId = parts.groupingBy { it.layer }.eachCount()

        val partLayer = parts.associate { it.path to it.layer }
        // Net link weight per layer: added where a link starts, subtracted where it ends
        val flow = HashMap<String, Int>()
        links.forEach { l ->
            val from = partLayer[l.from] ?: return@forEach
            val to = partLayer[l.to] ?: return@forEach
            if (from == to) return@forEach
            val value = l.calls + l.references
            flow.merge(from, value) { a, b -> a + b }
            flow.merge(to, -value) { a, b -> a + b }
        }
        // Any "ai:" layer id switches ranking from layerOrder to net link weight.
        val llm = byId.keys.any { it.startsWith("ai:") }

        // Each wrapper consults its base first: rank, then link weight, then the id itself.
        val comparator = LinkWeightComparator(
            LayerRankComparator(Comparator<String> { _, _ -> 0 }, llm, flow),
            llm, flow
        ).thenBy { it }

        return byId.keys.sortedWith(comparator).map { id ->
            val def = definitions[id]
            // Ids without a definition are named from the id, so "ai:billing" becomes "Billing".
            val name = def?.name ?: id.removePrefix("ai:").replaceFirstChar { it.uppercase() }
            val desc = def?.description ?: ""
            val evidence = def?.evidence ?: "path"
            val files = byId[id] ?: 0
            StartLayer(id, name, desc, evidence, files)
        }
    }

    private fun toEntryResponse(
        codeMap: CodeMap,
        entry: KnowledgeEntry,
        fileGroup: Map<String, String>
    ): KnowledgeEntryResponse {
        // Concept entries with a footprint use it; other entries use their anchor paths, once
        // each.
        val footprint = if (entry.kind == "concept" && entry.footprint.isNotEmpty()) {
            entry.footprint
        } else {
            entry.anchors.map { it.path }.distinct()
        }
        // Footprint files outside every part are skipped; the rest are counted per part.
        val groups = footprint.mapNotNull { fileGroup[it] }
        return KnowledgeEntryResponse(
            entry.id,
            entry.kind,
            entry.title,
            entry.origin,
            entry.aliases,
            entry.related,
            entry.statements.map { toStatement(it) },
            entry.anchors.map { KnowledgeEvidence(it.path, it.start, it.end, it.name) },
            entry.footprint,
            groups.groupingBy { it }.eachCount(),
            AnchorResolver.isStale(codeMap, entry),
            entry.model,
            entry.updated
        )
    }

    private fun toStatement(s: SummaryStatement): KnowledgeStatement =
        KnowledgeStatement(s.text, s.evidence.map { KnowledgeEvidence(it.file, it.startLine, it.endLine, it.name) })

    /**
     * The root path gives an empty prefix, so root-level paths are not given a leading "/".
     */
    private fun prefixOf(dir: String): String = if (dir.isEmpty()) "" else "$dir/"

    /** A part of the code map: a module or folder with its files. */
    data class Group(
        val path: String,
        val label: String,
        val kind: String,
        val files: List<MapFile>
    )
}
