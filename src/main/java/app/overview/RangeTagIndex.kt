package app.overview

/**
 * Lookup of the tags found on the lines of a given line range.
 */
class RangeTagIndex(
    val baseLine: Int,
    /** line -> tags on that line; null = lines unknown, every lookup returns [defaultTags]. */
    private val tagsByLine: Map<Int, Set<String>>?,
    private val defaultTags: Set<String>
) {
    /**
     * Both bounds are inclusive; a start after the end gives an empty set unless lines are
     * unknown.
     */
    fun tagsInRange(startLine: Int, endLine: Int): Set<String> {
        val lines = tagsByLine ?: return defaultTags
        val out = HashSet<String>()
        for (l in startLine..endLine) lines[l]?.let { out.addAll(it) }
        return out
    }
}
