/*
 * Builds four overview health cards for the code layer of a code map: module cycles, file cycles,
 * calls against layer order, and hub files. buildCards keeps only files in the "code" category and
 * hands the map to one card builder per measure. Each builder turns counts from the map into a
 * ratio-based score and a list of evidence entries, then passes them to makeCard. makeCard clamps
 * the score and attaches advice only when the measure found something.
 */
package app.overview

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapLink
import com.altatix.codemap.health.HealthLayerKind

/**
 * Overview health cards for the code layer, each scored over the whole
 * code map.
 */
object CodeHealthCards {

    /** Layer-name suffixes per layer, index = depth (0 = handler-most). */
    private val layerSuffixes = listOf(
        listOf("Controller", "Route", "Routes", "Router", "Endpoint", "Resource"), // 0 handler
        listOf("Service", "UseCase", "Interactor"),                                 // 1 service
        listOf("Repository", "Dao"),                                                // 2 repository
    )
    /**
     * Read in parallel with layerSuffixes, so an index returned by layerIndexOf names its layer
     * here.
     */
    private val layerNames = listOf("handler", "service", "repository")

    /**
     * Returns no cards at all when the map has no code files; otherwise always the same four
     * cards, in this order.
     */
    fun buildCards(codeMap: CodeMap): List<HealthCard> {
        val code = codeMap.files.values.filter { it.category == "code" }
        if (code.isEmpty()) return emptyList()
        // Counts distinct modules among code files only, which becomes the module-cycle
        // denominator.
        val modules = code.map { it.module }.toSet().size
        return listOf(
            moduleCycleCard(codeMap, modules),
            fileCycleCard(codeMap, code.size),
            layerOrderCard(codeMap),
            hubFilesCard(codeMap),
        )
    }

    /** Scores the share of modules caught in a cycle; evidence is the calls
     *  that close those cycles. */
    private fun moduleCycleCard(codeMap: CodeMap, modules: Int): HealthCard {
        // A module in several cycles counts once. For example, 3 of 10 modules in cycles gives a
        // score of 1.0 - 3/10 = 0.7.
        val inCycle = codeMap.moduleCycles.flatten().toSet()
        // Edges inside a cycle only.
        val edges = codeMap.moduleLinks.filter { it.calls > 0 && it.from in inCycle && it.to in inCycle }
            .filter { e -> codeMap.moduleCycles.any { e.from in it && e.to in it } }
        // The second filter keeps only links whose two ends share a single cycle, not links
        // between two modules that sit in different cycles.
        return makeCard(
            id = "module-cycles",
            title = "Cycles between modules",
            body = "Two modules that call each other can't be changed, tested or understood apart, " +
                "and every agent change in one ripples into the other.",
            count = codeMap.moduleCycles.size,
            score = 1.0 - inCycle.size.toDouble() / maxOf(modules, 1),
            evidence = edges.map { e ->
                linkEvidence(e, "${codeMap.displayName(e.from)} → ${codeMap.displayName(e.to)}")
            },
            advice = "Move what both sides need into a module both depend on, then add a boundary rule so the cycle can't come back.",
        )
    }

    /** Scores the share of code files caught in a file cycle, weighted tenfold. */
    private fun fileCycleCard(codeMap: CodeMap, files: Int): HealthCard {
        // Division binds before "* 10", so 5% of files in cycles scores 0.5, and 10% or more is
        // clamped to 0 by makeCard.
        val inCycle = codeMap.fileCycles.flatten().toSet()
        // Each evidence line names the first file and repeats it at the end to close the loop, as
        // in "A.kt → B.kt → A.kt".
        return makeCard(
            id = "file-cycles",
            title = "Cycles between files",
            body = "Files that call each other in a circle are one unit in disguise: " +
                "an agent changing one has to read them all.",
            count = codeMap.fileCycles.size,
            score = 1.0 - inCycle.size.toDouble() / maxOf(files, 1) * 10,
            evidence = codeMap.fileCycles.map { cycle ->
                HealthEvidence(
                    file = cycle.first(),
                    line = null,
                    text = cycle.joinToString(" → ") { it.baseName() } + " → ${cycle.first().substringAfterLast('/')}",
                )
            },
            advice = "Break each circle: the one call that goes back up is usually a callback or an event in disguise.",
        )
    }

    private fun layerOrderCard(codeMap: CodeMap): HealthCard {
        // Only links whose two files both carry a layer suffix are judged. Same-layer links are
        // dropped, so neither kind enters the denominator.
        val checked = codeMap.fileLinks.mapNotNull { e ->
            val from = layerIndexOf(e.from)
            val to = layerIndexOf(e.to)
            if (from == null || to == null || from == to) null else Triple(e, from, to)
        }
        // A larger index is deeper, so a repository (2) calling a handler (0) counts as wrong.
        val wrong = checked.filter { it.second > it.third } // deeper layer calls a higher one
        // Weighted tenfold like file cycles: 2 wrong calls out of 40 checked scores 1.0 - 0.05 *
        // 10 = 0.5.
        return makeCard(
            id = "layer-order",
            title = "Calls against the layers' order",
            body = "When a repository calls a controller, the layers stop meaning anything, " +
                "and an agent learns there are no rules.",
            count = wrong.size,
            score = 1.0 - wrong.size.toDouble() / maxOf(checked.size, 1) * 10,
            evidence = wrong.map { (e, from, to) ->
                linkEvidence(e, "${layerNames[from]} → ${layerNames[to]}: " +
                    "${e.from.substringAfterLast('/')} calls ${e.to.substringAfterLast('/')}")
            },
            advice = "Turn each call around (the higher layer passes what is needed down), then add an architecture test for the order.",
        )
    }

    /** Layer (0 = handler) a path's file name puts it in, or null
     *  when its name carries no layer suffix. */
    private fun layerIndexOf(path: String): Int? {
        // Cuts at the first dot, so "UserService.kt" yields "UserService", which matches layer 1.
        val name = path.substringAfterLast('/').substringBefore('.')
        // Lists are tried from handler to repository, and the first match wins. A name equal to a
        // bare suffix, such as "Service", matches no layer.
        val hit = layerSuffixes.indexOfFirst { suffixes ->
            suffixes.any { name.endsWith(it) && name != it }
        }
        return if (hit >= 0) hit else null
    }

    /** A hub is a code file with at least 15 dependants and at least 400
     *  lines; up to one per hundred code files is tolerated. */
    private fun hubFilesCard(codeMap: CodeMap): HealthCard {
        val code = codeMap.files.values.filter { it.category == "code" }
        // Sorted by fan-in times lines, descending, so the heaviest hub is listed first.
        val caller = code.filter { it.fanIn >= 15 && it.lines >= 400 }
            .sortedWith(HubComparator())
        // The ceiling is at least 1, so a map with fewer than 200 code files tolerates exactly one
        // hub.
        val ceiling = maxOf(code.size / 100, 1) // ~1% of code files may be hubs
        // The score drops only above the ceiling. With 250 code files the ceiling is 2, so 3 hubs
        // score 1.0 - (1.5 - 1.0) = 0.5.
        return makeCard(
            id = "hub-files",
            title = "Hub files",
            body = "A long file everything depends on is where agents add one more " +
                "thing, and every change there ripples furthest.",
            count = caller.size,
            score = 1.0 - maxOf(caller.size.toDouble() / ceiling - 1.0, 0.0),
            evidence = caller.map { f ->
                HealthEvidence(f.path, null, "${f.fanIn} files depend on it · ${f.lines} lines")
            },
            advice = "Split each hub by what its callers use it for.",
        )
    }

    /**
     * Points evidence at the first recorded example of the call when there is one. Otherwise it
     * falls back to the link's source path with no line.
     */
    private fun linkEvidence(link: MapLink, text: String): HealthEvidence {
        val at = link.examples.firstOrNull()
        return if (at != null) HealthEvidence(at.file, at.line, text)
        else HealthEvidence(link.from, null, text)
    }

    /**
     * Every card id gets the "measure:" prefix. The value is clamped into 0..1, so the tenfold
     * weights can drive a score to 0 but never below it.
     */
    private fun makeCard(
        id: String,
        title: String,
        body: String,
        count: Int,
        score: Double,
        evidence: List<HealthEvidence>,
        advice: String,
    ) = HealthCard(
        id = "measure:$id",
        kind = "measure",
        layer = HealthLayerKind.CODEBASE.id,
        project = ".",
        title = title,
        prevents = body,
        value = score.coerceIn(0.0, 1.0),
        count = count,
        evidence = evidence,
        add = if (count > 0) advice else null,
    )

    private fun String.baseName() = substringAfterLast('/')
}
