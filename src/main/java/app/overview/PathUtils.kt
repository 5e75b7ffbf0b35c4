package app.overview

/**
 * Resolve [relative] against [base] (both repo-root-relative, '/'-separated file paths). Applies each `..`
 * against the directory part and drops `.` and empty segments, so the result is itself repo-root-relative.
 */
fun resolvePath(base: String, relative: String): String {
    // The base's file name is dropped: "a/b/c.yml" with "../d.yml" gives "a/d.yml".
    val segments = base.substringBeforeLast('/', missingDelimiterValue = "")
        .split('/').filter { it.isNotEmpty() }.toMutableList()
    // A `..` past the root is ignored, so the result never climbs above it.
    relative.split('/').forEach { part ->
        when (part) {
            "", "." -> Unit
            ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.size - 1)
            else -> segments.add(part)
        }
    }
    return segments.joinToString("/")
}
