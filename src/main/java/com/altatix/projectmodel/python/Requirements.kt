/*
 * Extracts package names from pip requirement lines; versions, extras, markers and URLs are
 * matched but not kept.
 */
package com.altatix.projectmodel.python

/** One requirement: the package [name] as written and its [line] (0 when read from a lone spec). */
data class Requirement(val name: String, val line: Int)

/** Reads pip requirement specs (PEP 508 names): `requests>=2.0`, `uvicorn[standard]==0.30 ; python_version > "3.8"`. */
object Requirements {
    /**
     * `uvicorn[standard]==0.30 ; python_version > "3.8"` gives uvicorn: the extras and a tail
     * starting with a comparison, `;` or `@` are allowed but dropped. `requests 2.0` does not
     * match.
     */
    private val spec = Regex("""^([A-Za-z0-9][A-Za-z0-9._\-]*)\s*(\[[^]]*])?\s*([=<>!~].*|;.*|@.*)?$""")

    /** The requirement a spec names, or null for a blank line, a comment or an option such as `-r base.txt`. */
    fun parseLine(text: String, line: Int = 0): Requirement? {
        // Only ` #` with a space before it ends the spec. Lines starting with `#` or `-` return
        // null before the pattern is tried.
        val trimmed = text.substringBefore(" #").trim()
        if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")) return null
        return spec.find(trimmed)?.let { Requirement(it.groupValues[1], line) }
    }

    /** Every requirement of a requirements file, with its line. */
    fun parseText(text: String): List<Requirement> =
        text.lines().mapIndexedNotNull { index, line -> parseLine(line, index + 1) }
}
