/*
 * Groups a code map's language-tagged code files under their nearest listed directory, skipping
 * files under any root, and reports per-language file and line totals for chosen directories. The
 * grouping is built lazily on the first query.
 */
package app.overview

import com.altatix.client.response.StartLanguage
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.overview.TechCatalog

class CodeIndex(
    private val codeMap: CodeMap,
    private val roots: List<String>,
    private val dirs: Set<String>,
) {
    private val nearestDirCache = HashMap<String, String?>()
    private val filesByDirectory: Map<String, List<MapFile>> by lazy { groupFilesByDirectory() }

    // Walks up from a directory to the nearest one listed in [dirs]; null when no ancestor is listed.
    private fun nearestKnownDir(directoryPath: String): String? = nearestDirCache.getOrPut(directoryPath) {
        // For "a/b/c" with dirs {"a"}, this checks "a/b/c", then "a/b", then "a"; reaching "" with
        // no match gives null, which getOrPut does not keep.
        when {
            directoryPath in dirs -> directoryPath
            directoryPath.isEmpty() -> null
            else -> nearestKnownDir(directoryPath.substringBeforeLast('/', ""))
        }
    }

    fun filesIn(paths: List<String>): List<MapFile> = paths.distinct()
        .flatMap { filesByDirectory[it].orEmpty() }

    /**
     * Two Kotlin files of 10 and 30 lines yield one entry with count 2 and 40 lines; languages
     * listed as text extensions are dropped, matched case-insensitively.
     */
    fun languageStats(paths: List<String>): List<StartLanguage> = filesIn(paths)
        .mapNotNull { file -> file.language?.takeUnless { it.lowercase() in TechCatalog.textExtensions }?.let { it to file } }
        .groupBy({ it.first }) { it.second }
        .map { (language, entries) -> StartLanguage(language, entries.size, entries.sumOf(MapFile::lines)) }
        .sortedByDescending { it.lines }

    private fun groupFilesByDirectory(): Map<String, List<MapFile>> = codeMap.files.values
        .filter { it.category == "code" && it.language != null && roots.none { root -> it.path.startsWith("$root/") } }
        .groupBy { nearestKnownDir(it.path.substringBeforeLast('/', "")) ?: "" }
}
