package app.overview

import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile

/**
 * Picks code files (with a language and a hash) in this order:
 *
 *   1. Flow entries and entry-scored files first
 *   2. Higher fan-in + fan-out
 *   3. More lines
 *   4. Path ascending (deterministic fallback)
 *
 * Files with no fan-in + fan-out, no entry score and no flow entry are dropped,
 * unless that would leave nothing.
 */
object FileRanker {

    fun rankFiles(codeMap: CodeMap, limit: Int = 60): List<MapFile> {
        // A zero or negative limit returns nothing before the code map is read.
        if (limit <= 0) return emptyList()

        val candidates = codeMap.files
            .values
            .filter { it.language != null && it.category == "code" && it.hash != null }
        if (candidates.isEmpty()) return emptyList()

        val flowFiles = codeMap.entries.map { it.file }.toHashSet()

        // Drop files with no structural signal (no fan, not a flow entry, not entry-scored).
        val structured = candidates.filter { file ->
            file.fanIn + file.fanOut > 0 ||
                file.entryScore > 0 ||
                file.path in flowFiles
        }
        // If every candidate lacks signal, all candidates are kept, so a non-empty candidate list
        // never yields an empty result.
        val pool = structured.ifEmpty { candidates }

        // Flow files and entry-scored files share tier 0. The other keys only order files within a
        // tier, and path makes the order fully deterministic.
        val comparator = compareBy<MapFile> { if (it.path in flowFiles || it.entryScore > 0) 0 else 1 }
            .thenByDescending { it.fanIn + it.fanOut }
            .thenByDescending { it.lines }
            .thenBy { it.path }

        return pool.sortedWith(comparator).take(limit)
    }
}
