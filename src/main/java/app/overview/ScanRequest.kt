/*
 * Serves queries over a fixed path list: files under an ignored folder are dropped once at
 * construction, exists and listChildren answer from a hash set and a lazily built parent-folder
 * index, and reads and parses are memoized per key in concurrent maps. A transform or parse
 * failure yields empty text or a null tree.
 */
package app.overview

import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers file queries over a fixed list of paths, caching file contents and parsed trees.
 */
class ScanRequest(
    paths: List<String>,
    ignoredDirs: List<String> = emptyList(),
    private val transform: (String) -> String,
) : FileIndex {

    override val folders: List<String> = ignoredDirs

    /**
     * The trailing slash makes ignoring "a/b" drop "a/b/c.kt" but keep "a/bc.kt".
     */
    override val files: List<String> = if (folders.isEmpty()) paths else paths.filter { path -> folders.none { path.startsWith("$it/") } }

    private val fileSet: Set<String> = files.toHashSet()

    private val directoryIndex: Map<String, List<String>> by lazy { buildDirectoryIndex() }

    private val contentCache = ConcurrentHashMap<String, String>()

    private val treeCache = ConcurrentHashMap<String, Optional<SyntaxTree>>()

    fun cachedPaths(): Set<String> = contentCache.keys.toSet()

    override fun exists(path: String): Boolean = path in fileSet

    override fun listChildren(path: String): List<String> = directoryIndex[path].orEmpty()

    override fun readFile(path: String): String = contentCache.computeIfAbsent(path) { transformSafely(it) }

    /**
     * The file's text is taken as one path per line.
     */
    override fun findFiles(path: String): List<String> = readFile(path).lines()

    /**
     * Optional lets a failed parse be cached, since ConcurrentHashMap rejects null values, so
     * failures are not retried.
     */
    override fun lookup(file: String, label: String): SyntaxTree? =
        treeCache.computeIfAbsent("$label:$file") { parseTreeSafely(label, file) }.orElse(null)

    private fun buildDirectoryIndex(): Map<String, List<String>> {
        val map = LinkedHashMap<String, MutableList<String>>()
        // A path with no slash, such as "README", is grouped under the key "".
        for (path in files) map.getOrPut(path.substringBeforeLast('/', "")) { ArrayList() } += path
        return map
    }

    /**
     * A throwing transform caches "" for that path.
     */
    private fun transformSafely(path: String): String = runCatching { transform(path) }.getOrDefault("")

    private fun parseTreeSafely(label: String, file: String): Optional<SyntaxTree> =
        Optional.ofNullable(runCatching { CommandFactory.parse(label, readFile(file)) }.getOrNull())
}
