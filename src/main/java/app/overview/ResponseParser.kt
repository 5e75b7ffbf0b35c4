package app.overview

import com.altatix.ai.ModelJson
import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * Helpers for a model's answer: cutting it to whole lines and reading the JSON Lines in it.
 */
internal object ResponseParser {

    /**
     * The text up to and including its last newline; a trailing partial line is dropped.
     */
    fun trimToLastLine(text: CharSequence): String =
        text.substring(0, text.lastIndexOf('\n') + 1)

    /** The number of newlines in the text. */
    fun countLines(text: CharSequence): Int {
        var count = 0
        for (i in text.indices) if (text[i] == '\n') count++
        return count
    }

    /**
     * Group a model's JSON Lines into one object by their "in" field: names in [names] keep
     * the first line as a single field, all others collect into arrays under their names.
     *
     * A text that holds no such line is read as JSON as a whole.
     */
    fun parseLines(text: String, names: Set<String>): JsonNode? {
        // Lines that are not a JSON object with a string "in" field are skipped, prose or code
        // fences included.
        val lines = text.lineSequence().mapNotNull(::parseObjectLine).toList()
        // Without any such line, the answer is read as one JSON document.
        if (lines.isEmpty()) return ModelJson.parse(text)
        return Json.mapper.createObjectNode().also { root ->
            for (line in lines) {
                val name = line["in"].asString()
                val body = (line.deepCopy() as ObjectNode).apply { remove("in") }
                when {
                    name !in names -> root.withArray(name).add(body)
                    // Only the first line for a single-field name is kept; later lines under that
                    // name are dropped.
                    !root.has(name) -> root.set(name, body)
                }
            }
        }
    }

    /** The line as a JSON object with a string "in" field, or null when it is not one. */
    private fun parseObjectLine(line: String): JsonNode? {
        // A trailing comma is cut so a line written as an array element, like {"in":"a"}, still
        // parses.
        val s = line.trim().trimEnd(',')
        if (!s.startsWith("{") || !s.endsWith("}")) return null
        // Malformed JSON gives null here instead of throwing.
        val node = runCatching { Json.mapper.readTree(s) }.getOrNull()
        return node?.takeIf { it.isObject && it["in"]?.isString == true }
    }
}
