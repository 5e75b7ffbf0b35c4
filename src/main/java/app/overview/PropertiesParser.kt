/*
 * Lists a properties file's keys in file order, each with its line number.
 */
package app.overview

/** Reads the keys of a .properties file, each with its 1-based line. */
object PropertiesParser {
    fun parse(content: String): List<Pair<String, Int>> =
        content.lines().withIndex().mapNotNull { (index, line) ->
            val text = line.trim()
            if (text.isEmpty() || text.startsWith("#") || text.startsWith("!")) return@mapNotNull null
            // A key ends at the first `=`, `:` or whitespace, so both `port = 80` and `port 80`
            // give `port`.
            val key = text.split(Regex("""\s*[=:]\s*|\s+"""), limit = 2).first()
            key.takeIf { it.isNotEmpty() }?.let { it to index + 1 }
        }
}
