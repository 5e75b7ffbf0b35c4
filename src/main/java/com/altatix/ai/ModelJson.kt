/*
 * Pulls JSON out of free-form model text and reads fields without throwing. parse returns null on
 * anything unreadable. Every helper accepts a null node, so calls chained off a failed parse give
 * null or empty results.
 */
package com.altatix.ai

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/** Lenient reading of the JSON a model answers with. */
object ModelJson {
    /** The JSON object or array in [text], prose and code fences around it ignored; null when there is none. */
    fun parse(text: String): JsonNode? {
        // The first `{` or `[` decides whether an object or an array is expected.
        val start = text.indexOfFirst { it == '{' || it == '[' }
        if (start < 0) return null
        // Takes the last matching closer, so `Here: {"a":1} done` is cut to `{"a":1}`.
        val end = text.lastIndexOf(if (text[start] == '{') '}' else ']')
        // This is true when no matching closer follows the opener, because lastIndexOf then gives
        // -1 or an earlier index.
        if (end < start) return null
        // Text that is still not valid JSON gives null instead of an exception.
        return runCatching { Json.mapper.readTree(text.substring(start, end + 1)) }.getOrNull()
    }

    /** The elements of the array [field] of [node]; empty when it is missing or not an array. */
    fun array(node: JsonNode?, field: String): List<JsonNode> =
        node?.get(field)?.takeIf { it.isArray }?.toList().orEmpty()

    /** The value of [field], trimmed and cut to [max] characters; null when missing, not a value or blank. */
    fun text(node: JsonNode?, field: String, max: Int = Int.MAX_VALUE): String? =
        node?.get(field)?.takeIf { it.isValueNode && !it.isNull }?.asString()?.trim()?.ifEmpty { null }?.take(max)

    /** The non-blank values of the array [field], trimmed. */
    fun strings(node: JsonNode?, field: String): List<String> =
        array(node, field).filter { it.isValueNode && !it.isNull }.map { it.asString().trim() }.filter { it.isNotEmpty() }
}
