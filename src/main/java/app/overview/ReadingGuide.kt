package app.overview

import com.altatix.client.response.StartStop
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile

/**
 * CodeMap's "start here" reading guide, in order: the README first (intent), then the #1 entry
 * point (behavior), then hub files (structure), at most two from any one group.
 */
object ReadingGuide {

    /** File roles that are config/utility/docs rather than core code — excluded from the hubs. */
    private val LOW_VALUE_DIRS = setOf("utility", "config", "test", "docs", "infra")

    /**
     * Build the reading guide in the order it will be read: the README first (intent), then the #1
     * entry point (behavior), then hubs (structure) until the guide holds eight stops.
     * [path2group] maps a file to its group; [path2summary] gives a file's prose description.
     */
    fun buildGuide(
        m: CodeMap,
        path2group: Map<String, String>,
        path2summary: (String) -> String?
    ): List<StartStop> {
        // Stops are appended in reading order, and each addStop call looks back at earlier stops,
        // so the README, entry and hub steps must run in this sequence.
        val guide = mutableListOf<StartStop>()

        // The link is found before this stop is added, so a stop never points at itself. Only a
        // one-hop link is named in the role text.
        fun addStop(f: MapFile, kind: String, role: String, startLine: Int = earliestStartLine(m, f.path)) {
            // How this stop connects to the guide: the earlier non-README stop whose file reaches
            // this one over the shortest call chain, paired with the number of hops.
            val via = guide.filter { it.kind != "readme" }
                .mapNotNull { prev ->
                    m.pathBetween(prev.file, f.path)
                        ?.takeIf { it.size >= 2 }
                        ?.let { chain -> prev.file to chain.size - 1 }
                }
                .minByOrNull { it.second }
            // estMinutes is lines / 150 in integer division, clamped to 1..10: 450 lines gives 3,
            // 60 gives 1, 3000 gives 10.
            guide.add(
                StartStop(
                    key = "$kind:${f.path}",
                    name = f.path.substringAfterLast('/'),
                    role = if (via != null && via.second == 1) "$role · called from ${via.first.substringAfterLast('/')}" else role,
                    file = f.path,
                    startLine = startLine,
                    group = path2group[f.path],
                    filesToRead = listOf(f.path),
                    kind = kind,
                    content = path2summary(f.path),
                    lines = f.lines,
                    estMinutes = (f.lines / 150).coerceIn(1, 10),
                    viaFile = via?.first,
                    hops = via?.second ?: 0
                )
            )
        }

        // 1) README: a top-level file the reviewer opens first, the project's own statement of
        //    intent. It is listed ahead of the entry point so it frames what follows.
        m.files.values.firstOrNull { '/' !in it.path && it.path.lowercase().startsWith("readme") }
            ?.let { addStop(it, "readme", "what the project says about itself", 1) }

        // 2) Entry point: the best-scored entry point, ties broken by fan-out — where execution
        //    starts, from which the rest of the behavior is reached by following calls.
        val entryFile = m.files.values
            .filter { it.category == "code" && it.entryScore > 0 }
            .sortedWith(compareByDescending<MapFile> { it.entryScore }.thenByDescending { it.fanOut })
            .firstOrNull()
        if (entryFile != null) {
            // If no entry point matches this file, the stop falls back to the file's earliest
            // declaration line.
            val ep = m.entries.firstOrNull { it.file == entryFile.path }
            addStop(
                entryFile, kind = "entry",
                role = if (ep != null) "where it starts · reaches ${ep.reach} functions"
                else "where it starts",
                startLine = ep?.line ?: earliestStartLine(m, entryFile.path)
            )
        }

        // Position of each path in the CodeMap's file order, used to order the hubs.
        val mods = m.readingOrder
        val modIdx = mods.withIndex().associate { (i, name) -> name to i }

        // 3) Hubs: the most-depended-on files that aren't config/utility/docs and aren't already
        //    in the guide. fanIn = how many files import them. Taken by fanIn until the guide is
        //    full, with at most two per group so a single dense group doesn't monopolize it.
        val hubCandidates = m.files.values
            .filter {
                // Checking the guide here keeps the README and the entry file from reappearing as
                // hubs.
                it.category == "code" && it.fanIn >= 2 &&
                        m.layerOf(it) !in LOW_VALUE_DIRS && guide.none { s -> s.file == it.path }
            }
            .sortedByDescending { it.fanIn }
        // The limit counts every stop, so with a README and an entry point at most six hubs are
        // taken.
        val hubLimit = 8
        val perGroup = HashMap<String, Int>()
        val hubs = mutableListOf<MapFile>()
        for (f in hubCandidates) {
            if (guide.size + hubs.size >= hubLimit) break
            // Files without a group share the empty key, so together they are also capped at two.
            val g = path2group[f.path] ?: ""
            if ((perGroup[g] ?: 0) < 2) {
                perGroup.merge(g, 1, Int::plus)
                hubs.add(f)
            }
        }
        // Hubs are chosen by fanIn but listed in file order, and files missing from that order go
        // last. Adding them in this order lets a later hub name an earlier one as its caller.
        for (f in hubs.sortedWith(
            compareBy<MapFile> { modIdx[it.path] ?: Int.MAX_VALUE }
                .thenByDescending { it.fanIn }
        )) {
            addStop(f, kind = "hub", role = "used by ${f.fanIn} files")
        }

        return guide
    }

    /** Earliest function / type start line in [path], else 1. */
    private fun earliestStartLine(m: CodeMap, path: String): Int =
        m.functions.values.filter { it.file == path }.minOfOrNull { it.startLine } ?: 1
}
