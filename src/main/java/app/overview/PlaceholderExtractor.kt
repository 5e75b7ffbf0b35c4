/*
 * Scans text lines for `${NAME}` and `${NAME:...` placeholders and returns one Placeholder per
 * distinct name, in order of first appearance, with a 1-based line number.
 */
package app.overview

import com.altatix.codemap.overview.parse.Placeholder

object PlaceholderExtractor {
    fun extractPlaceholders(lines: List<String>): List<Placeholder> {
        val candidates = lines.flatMapIndexed { index, line ->
            // Skip comment lines.
            if (line.trimStart().startsWith("#")) return@flatMapIndexed emptyList()
            val names = mutableListOf<Placeholder>()
            var cursor = line.indexOf("\${")
            while (cursor >= 0) {
                var end = cursor + 2
                // Only uppercase letters, digits and underscores extend the name, so `${a}` yields
                // an empty name and is rejected below.
                while (end < line.length && (line[end].isUpperCase() || line[end].isDigit() || line[end] == '_')) end++
                val name = line.substring(cursor + 2, end)
                val terminator = line.getOrNull(end)
                if (name.length >= 2 && name.first().isLetter() && (terminator == '}' || terminator == ':')) {
                    names += Placeholder(name, index + 1, optional = terminator == ':')
                }
                cursor = line.indexOf("\${", end)
            }
            names
        }
        // minBy keeps the first required occurrence of a name if one exists, otherwise the first
        // optional one, so `${DB:-d}` followed later by `${DB}` reports the later, required line.
        return candidates.groupBy { it.name }.values.map { dupes -> dupes.minBy { if (it.optional) 1 else 0 } }
    }
}
