package app.overview

/**
 * File paths, plus the directories that contain them ("" standing for the root), so that path checks are answered
 * in memory.
 */
class FilePathIndex(paths: List<String>) {

    private val files = paths.toHashSet()
    /**
     * Every proper prefix of each path's folders counts as a directory: "a/b/c.kt" adds "a" and
     * "a/b". "" is added so the root matches even when the list is empty.
     */
    private val directories = paths.flatMap { path ->
        val parts = path.split('/').dropLast(1)
        parts.indices.map { parts.take(it + 1).joinToString("/") }
    }.toHashSet().also { it.add("") }

    fun containsFile(path: String): Boolean = path in files

    /**
     * A trailing slash is ignored, so "src/" matches "src" and "/" matches the root "".
     */
    fun containsDirectory(path: String): Boolean = path.trimEnd('/') in directories

    fun containsPath(path: String): Boolean = containsFile(path) || containsDirectory(path)

    /**
     * What a relative reference means from the folder [base]. Null when it climbs above the root, or is
     * not relative at all ("/etc/..", "~/..").
     */
    fun resolvePath(base: String, path: String): String? {
        if (path.startsWith("/") || path.startsWith("~")) return null
        val parts = mutableListOf<String>()
        "$base/$path".split('/').forEach {
            when (it) {
                "", "." -> {}
                ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.size - 1)
                else -> parts += it
            }
        }
        return parts.joinToString("/")
    }

    companion object {
        /** The directory part of a path, "" for a file at the root. */
        fun parentOf(path: String): String = path.substringBeforeLast('/', "")

        /** Whether the path contains '$', as the name of a nested class ("Outer$Inner") does. */
        fun isInnerClass(path: String): Boolean = '$' in path
    }
}
