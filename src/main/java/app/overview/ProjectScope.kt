package app.overview

import com.altatix.client.response.OverviewApp
import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.overview.pipeline.CiRun
import com.altatix.git.history.GitHistory

/**
 * A directory slice of the repository: one project, or one subsystem inside
 * a monorepo. For a single whole-repository project, [path] is empty.
 */
class ProjectScope(
    val label: String,
    val slug: String,
    val path: String,
    val ecosystem: Ecosystem,
    val depth: Int,
    val toolchain: String,
    val stackIds: Set<String>,
    val roles: Set<String>,
    val files: FileIndex,
    val ciRuns: List<CiRun>,
    val apps: List<OverviewApp> = emptyList(),
    val history: GitHistory? = null,
    /** Further roots that count as part of this scope alongside [path]. */
    private val extraRoots: List<String> = emptyList(),
) {
    /** This directory's path and each strict ancestor, deepest first. */
    val ancestorPaths: List<String> =
        generateSequence(path) { if (it.isEmpty()) null else it.substringBeforeLast('/', "") }.toList()

    /** Files under this scope's path, computed once. */
    val scopedFiles: List<String> by lazy {
        // An empty path means the whole repository, so every file is in scope; a "/" prefix test
        // would drop top-level files here.
        if (path.isEmpty()) {
            files.files
        } else {
            // The trailing slash keeps a sibling such as "app2/x" out of scope "app", and excludes
            // a file named exactly like the path.
            files.files.filter { it.startsWith("$path/") }
        }
    }

    /** The nearest [fileName] on this scope's path, falling back toward the root. */
    fun findFirstFile(fileName: String): String? =
        ancestorPaths
            .map { directory -> if (directory.isEmpty()) fileName else "$directory/$fileName" }
            .firstOrNull(files::exists)

    /** Every existing [fileName] on this scope's path, nearest first. */
    fun resolveCandidates(fileName: String): List<String> =
        ancestorPaths
            .map { directory -> if (directory.isEmpty()) fileName else "$directory/$fileName" }
            .filter(files::exists)

    /** Files satisfying [predicate] anywhere on this scope's ancestor path. */
    fun findFilesWhere(predicate: (String) -> Boolean): List<String> =
        ancestorPaths.flatMap { directory ->
            files.listChildren(directory).filter { name -> predicate(FileClassifier.fileName(name)) }
        }

    /** Whether [filePath] lives under this scope's path or an extra root (an empty root covers the whole repo). */
    fun isUnderRoot(filePath: String): Boolean =
        (listOf(path) + extraRoots).any { it.isEmpty() || filePath.startsWith("$it/") }

    /** The length of the longest root [filePath] lives under, or -1 if none. */
    fun matchingRootLength(filePath: String): Int =
        (listOf(path) + extraRoots)
            .filter { it.isEmpty() || filePath.startsWith("$it/") }
            .maxOfOrNull { it.length } ?: -1

    /** Line [lineNumber] (1-based) of [fileName], trimmed, or empty if there is none. */
    fun readLine(fileName: String, lineNumber: Int): String =
        files.findFiles(fileName)
            .getOrNull(lineNumber - 1)
            ?.trim()
            .orEmpty()

    companion object
}
