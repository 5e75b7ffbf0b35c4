/*
 * Scans the text line by line, keeping a brace depth, and records a block each time a top-level
 * header's braces close again. Each line first loses its comment through stripComment. Only one
 * block is open at a time, and only `key = "value"` lines at depth 1 become its attributes.
 */
package app.overview

/** Reads the top-level blocks of a Terraform file: `resource "type" "name" {`, `data`, `module`, with their one-line attributes. */
object TerraformParser {

    /** One block: its [kind] (resource, data, module, ...), its first label as [type], its line and `key = "value"` attributes. */
    data class Block(val kind: String, val type: String, val line: Int, val attributes: Map<String, String>)

    /**
     * Group 1 is the block kind and group 2 is all the quoted labels; a header must open its brace
     * on the same line.
     */
    private val header = Regex("""^([A-Za-z_][\w-]*)((?:\s+"[^"]*")*)\s*\{""")
    private val label = Regex(""""([^"]*)"""")
    private val attribute = Regex("""^([A-Za-z_][\w-]*)\s*=\s*"([^"]*)"""")

    private fun stripComment(raw: String): String {
        var quoted = false
        for (i in raw.indices) {
            val c = raw[i]
            // A quote after a backslash does not switch the quoted state, so in `"a\"#b"` the #
            // stays inside the string.
            if (c == '"' && (i == 0 || raw[i - 1] != '\\')) quoted = !quoted
            else if (!quoted && (c == '#' || (c == '/' && raw.getOrNull(i + 1) == '/'))) return raw.substring(0, i)
        }
        return raw
    }

    fun parseBlocks(file: String, text: String): List<Block> {
        val blocks = mutableListOf<Block>()
        var depth = 0
        var open: Triple<String, String, Int>? = null
        val attributes = LinkedHashMap<String, String>()
        for ((index, raw) in text.lines().withIndex()) {
            val line = stripComment(raw).trim()
            if (depth == 0) {
                // Headers are only looked for at depth 0; `resource "aws_s3_bucket" "logs" {`
                // gives kind resource and type aws_s3_bucket, while `locals {` gives an empty
                // type.
                header.find(line)?.let { match ->
                    open = Triple(match.groupValues[1], label.find(match.groupValues[2])?.groupValues?.get(1).orEmpty(), index + 1)
                    attributes.clear()
                }
            } else if (depth == 1) {
                attribute.find(line)?.let { attributes[it.groupValues[1]] = it.groupValues[2] }
            }
            // The depth is taken from the cleaned line, so `x {}` opens and closes on the same
            // line and is recorded at once.
            depth += line.count { it == '{' } - line.count { it == '}' }
            val current = open
            if (depth <= 0 && current != null) {
                // The attributes are copied because the map is cleared and reused for the next
                // block.
                blocks += Block(current.first, current.second, current.third, LinkedHashMap(attributes))
                open = null
                // Setting depth back to 0 keeps extra closing braces from carrying a negative
                // depth into the next header.
                depth = 0
            }
        }
        return blocks
    }
}
