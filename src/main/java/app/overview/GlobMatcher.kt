package app.overview

/**
 * Lightweight glob-style string matching.
 *
 * Supports the `*` wildcard which matches any sequence of characters (including none).
 * Multiple wildcards are allowed. All other characters are matched literally.
 *
 * Match semantics:
 * - The pattern is split on `*` into segments.
 * - Each segment must appear in order in the target string.
 * - The first segment must anchor at the start; the last segment must anchor at the end.
 * - Patterns without `*` require an exact match.
 *
 * Examples:
 * ```
 * *.kt            → matches any string ending in .kt
 * test*           → matches any string starting with "test"
 * *test*          → matches any string containing "test"
 * foo*bar*baz     → matches "foo" anchored at start, "baz" anchored at end, "bar" in the middle
 * ```
 *
 * When `ignoreCase` is true, all segments are compared case-insensitively via [String.startsWith],
 * [String.endsWith], and [String.indexOf].
 */
class GlobMatcher private constructor(private val patterns: List<String>, private val ignoreCase: Boolean) {

    /**
     * With no patterns this always returns false.
     */
    fun matches(text: String): Boolean {
        return patterns.any { matchesGlob(it, text) }
    }

    private fun matchesGlob(pattern: String, text: String): Boolean {
        val segments = pattern.split('*')
        if (segments.size == 1) {
            return text.equals(pattern, ignoreCase)
        }
        // The first segment must be a prefix and the last a suffix. Empty end segments, from a
        // leading or trailing '*', always pass.
        if (!text.startsWith(segments.first(), ignoreCase) || !text.endsWith(segments.last(), ignoreCase)) {
            return false
        }
        var position = segments.first().length
        // Middle segments must end before the suffix starts, so they cannot reuse its characters.
        val searchEnd = text.length - segments.last().length
        for (segment in segments.subList(1, segments.size - 1)) {
            // An empty segment from "**" matches at position and consumes nothing.
            val next = text.indexOf(segment, position, ignoreCase)
            if (next < 0 || next + segment.length > searchEnd) return false
            position = next + segment.length
        }
        // This rejects a prefix and suffix that overlap. "ab*ba" against "aba" passes both anchor
        // checks, but position 2 > searchEnd 1.
        return position <= searchEnd
    }

    companion object Factory {

        /**
         * Creates a matcher from glob-style patterns (e.g., `"*.kt"`, `"test*"`).
         */
        fun create(vararg patterns: String, ignoreCase: Boolean = false): GlobMatcher {
            return GlobMatcher(patterns.toList(), ignoreCase)
        }

        /**
         * Creates a matcher that treats each pattern as a substring search
         * (wrapped with `*pattern*`).
         */
        fun ofContaining(vararg patterns: String, ignoreCase: Boolean = false): GlobMatcher {
            // An empty pattern becomes "**", which matches every string.
            return GlobMatcher(patterns.map { "*$it*" }, ignoreCase)
        }

        /**
         * Creates a case-sensitive matcher for suffix patterns (e.g., `"*.kt"`, `"lock"`).
         */
        fun ofSuffixes(vararg suffixes: String): GlobMatcher {
            // A suffix without '*', such as "lock", matches any text ending in it, including
            // "lock" itself.
            return GlobMatcher(suffixes.map { "*$it" }, false)
        }
    }
}
