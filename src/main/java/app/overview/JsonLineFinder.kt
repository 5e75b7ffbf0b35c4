/*
 * Streams JSON tokens while tracking the key of each open container, and reports the line where
 * the open keys first equal the requested path; malformed JSON gives null.
 */
package app.overview

import com.altatix.client.Json
import tools.jackson.core.JsonParser
import tools.jackson.core.JsonToken

/** The line of a key path in a JSON text. */
object JsonLineFinder {
    /** The 1-based line where the value at [path] (object keys, outermost first) starts, or null. */
    fun findLine(text: String, path: List<String>): Int? =
        runCatching { Json.mapper.createParser(text).use { find(it, path) } }.getOrNull()

    private fun find(parser: JsonParser, path: List<String>): Int? {
        // The key each open object or array is at; null for an array's items.
        val keys = ArrayList<String?>()
        while (true) {
            when (parser.nextToken() ?: return null) {
                JsonToken.START_OBJECT, JsonToken.START_ARRAY -> keys.add(null)
                JsonToken.END_OBJECT, JsonToken.END_ARRAY -> keys.removeLast()
                JsonToken.PROPERTY_NAME -> {
                    keys[keys.lastIndex] = parser.currentName()
                    // Example: for path [a, b] in {"a":{"b":1}}, keys go [null], [a], [a, null],
                    // [a, b] and match at b's name. A level inside an array stays null, so a path
                    // through an array never matches.
                    if (keys == path) return parser.currentTokenLocation().lineNr
                }
                else -> {}
            }
        }
    }
}
