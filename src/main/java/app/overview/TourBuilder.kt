package app.overview

import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.MapTourStep
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile

/**
 * Build a starter tour from the structural index itself.
 *
 * Stops, in order: the README, the entry point, the layers, the clusters and the first
 * module cycle, the supporting code (utilities, configuration), and finally the tests.
 * Each stop carries footprints (files to open) and a mark (a file and line to jump to).
 */
object TourBuilder {
    /** Layers of helper code, shown together in one supporting stop. */
    private val supportLayers = setOf("utility", "config", "infra")
    private val skippedLayers = setOf("test", "docs") // tests get their own stop

    fun buildTour(codeMap: CodeMap): MapTourResponse {
        val steps = mutableListOf<MapTourStep>()
        val seenFiles = linkedSetOf<String>()

        fun addStep(
            id: String,
            title: String,
            summary: String,
            files: List<String>,
            line: Int?,
            symbolId: String?,
        ) {
            // Empty lists are skipped so files.first() cannot throw; the tour never grows past 15
            // stops, and later stops are dropped silently once it is full.
            if (files.isEmpty() || steps.size >= 15) return
            steps += MapTourStep(
                id = id,
                title = title,
                description = summary,
                files = files,
                focus = files.first(),
                line = line ?: 1,
                symbolId = symbolId,
            )
            // Cluster selection reads this set, so every stop added before it counts as already
            // covered.
            seenFiles += files
        }

        // 1. Orient: the README, if there is one at the root.
        val readme = codeMap.files.keys.firstOrNull {
            '/' !in it && it.substringBefore('.').equals("readme", ignoreCase = true)
        }
        if (readme != null) {
            addStep(
                "overview", "Start with the README",
                "What the project says about itself, before any code.",
                listOf(readme), null, null,
            )
        }

        // 2. Where it starts: the highest-confidence entry point and what it reaches.
        val top = codeMap.files.values
            .filter { it.category == "code" && it.entryScore > 0 }
            .sortedWith(compareByDescending<MapFile> { it.entryScore }.thenByDescending { it.fanOut })
            .firstOrNull()
        if (top != null) {
            val flowEntry = codeMap.entries.find { it.file == top.path }
            val callers = codeMap.outLinks[top.path].orEmpty()
            val callCount = callers.count { it.calls > 0 }
            val lead = if (flowEntry != null)
                "${flowEntry.label} is called by nothing in the folder and reaches ${flowEntry.reach} functions. "
            else ""
            addStep(
                "entry", "Where it starts: ${top.path.substringAfterLast('/')}",
                "${lead}This file calls into $callCount other file${if (callCount == 1) "" else "s"}; follow those calls to see the program take shape.",
                listOf(top.path), flowEntry?.line, flowEntry?.symbolId,
            )
        }

        // 3. The layers, ordered by their earliest file in the path order; larger layers first on ties.
        val fileOrder = codeMap.readingOrder.withIndex().associate { it.value to it.index }
        val layerIds = codeMap.files.values
            .filter { it.category == "code" || it.category == "data" }
            .groupBy { codeMap.layerOf(it) }
        val layersById = codeMap.layers().associateBy { it.id }
        val layerOrder = layerIds.keys.sortedWith(
            compareBy<String> { id ->
                layerIds[id].orEmpty().minOfOrNull { f -> fileOrder[f.path] ?: Int.MAX_VALUE } ?: Int.MAX_VALUE
            }.thenByDescending { id -> layerIds[id]?.size ?: 0 }
        )
        for (id in layerOrder) {
            if (id in supportLayers || id in skippedLayers) continue
            val files = layerIds[id].orEmpty()
            val topFive = files
                .sortedWith(compareByDescending<MapFile> { it.fanIn }.thenBy { f ->
                    fileOrder[f.path] ?: Int.MAX_VALUE
                }).take(5)
            // A layer id with no matching entry in codeMap.layers gets no stop, even though its
            // files were ranked.
            val layer = layersById[id] ?: continue
            addStep(
                "layer:$id", "${layer.name} layer",
                "${layer.description} ${files.size} file${if (files.size == 1) "" else "s"} here; the most depended on: ${topFive.take(3).joinToString(", ") { "${it.path.substringAfterLast('/')} (${it.fanIn} dependent${if (it.fanIn == 1) "" else "s"})" }}.",
                topFive.map { it.path }, null, null,
            )
            // Layer stops end at 11, which leaves room for the two clusters, the cycle, supporting
            // code and tests within the cap of 15.
            if (steps.size >= 11) break
        }

        // 4. Clusters mostly not covered by earlier stops, then the first module cycle.
        val newClusters = codeMap.clusters.filter { c ->
            c.count { it in seenFiles } * 2 < c.size
        }
        // A cluster is kept only while fewer than half its files are already seen: with 6 files, 2
        // seen passes (4 < 6) but 3 seen fails (6 < 6).
        newClusters.take(2).forEachIndexed { i, c ->
            val common = commonFolder(c)
            addStep(
                "cluster:$i", "Files that work together" + (if (common.isNotEmpty()) " in $common" else ""),
                "These ${c.size} files call each other more than they call the rest; read them as one piece.",
                c.take(5), null, null,
            )
        }
        if (codeMap.moduleCycles.isNotEmpty()) {
            val cycle = codeMap.moduleCycles.first()
            // Modules with no code file add nothing, so a cycle among such modules yields an empty
            // list and no stop.
            val file = cycle.mapNotNull { mod -> codeMap.files.values
                .filter { it.module == mod && it.category == "code" }
                .maxByOrNull { it.fanIn }?.path }
            addStep(
                "cycles", "Modules that depend on each other",
                "${cycle.joinToString(", ") { codeMap.displayName(it) }} call into each other in a circle. A change in one can reach the others both ways.",
                file, null, null,
            )
        }

        // 5. Support: utilities and configuration, most-used first.
        val supporting = codeMap.files.values
            .filter { codeMap.layerOf(it) in supportLayers && it.category == "code" }
            .sortedByDescending { it.fanIn }
            .take(5)
        addStep(
            "supporting", "Supporting code",
            "Helpers and configuration the rest leans on, most used first.",
            supporting.map { it.path }, null, null,
        )

        // 6. Verification: the tests that reach the most.
        val tests = codeMap.files.values
            .filter { it.category == "test" }
            .sortedByDescending { it.fanOut }
            .take(3)
        addStep(
            "tests", "How it is tested",
            "The tests that reach into the most files. Each shows how the code is meant to be called.",
            tests.map { it.path }, null, null,
        )

        // The note is added only when no stop was built at all.
        return MapTourResponse(
            steps, "structural",
            notes = if (steps.isEmpty()) listOf("Nothing to tour yet: the index has no files with call links.") else emptyList(),
        )
    }

    /** Longest common folder prefix of a set of paths, e.g. "src/app/ui/nav". */
    fun commonFolder(paths: List<String>): String {
        if (paths.isEmpty()) return ""
        // A path with no folder starts the prefix as "", so the result is "".
        var prefix = paths.first().substringBeforeLast('/', "")
        for (p in paths) {
            // The trailing slash keeps "src/app" from matching "src/apple/x"; for "src/a/b.kt" and
            // "src/a/c/d.kt" the result is "src/a".
            while (prefix.isNotEmpty() && !p.startsWith("$prefix/")) {
                prefix = prefix.substringBeforeLast('/', "")
            }
        }
        return prefix
    }
}
