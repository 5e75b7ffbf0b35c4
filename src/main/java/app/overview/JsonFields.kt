package app.overview

import tools.jackson.databind.JsonNode

/**
 * Typed reads of one JSON object: scalar keys return a non-blank value or null; list keys return the non-blank
 * entries of an array, or a scalar as a one-element list. The required reads throw, naming [context] and the key,
 * when nothing is found.
 */
class JsonFields(
    private val root: JsonNode,
    private val context: String,
) {
    /** The label this reader puts in its error messages. */
    fun path(): String = context

    /**
     * Objects and arrays count as absent; only value nodes are read.
     */
    fun optionalString(key: String): String? =
        root.get(key)?.takeIf { it.isValueNode }?.asString()?.takeIf { it.isNotBlank() }

    fun requiredString(key: String): String =
        optionalString(key) ?: throw IllegalArgumentException("$context: `$key` is missing")

    fun stringList(key: String): List<String> {
        val node = root.get(key) ?: return emptyList()
        return if (node.isArray) {
            // Blank entries are dropped in order, so ["a", ""] yields [a].
            node.values().mapNotNull { it.asString()?.takeIf(String::isNotBlank) }
        } else {
            // A scalar becomes a one-element list; a blank scalar yields an empty list.
            listOfNotNull(node.asString()?.takeIf(String::isNotBlank))
        }
    }

    /** Like [stringList], but throws when the key is missing or yields no values. */
    fun requiredStringList(key: String): List<String> {
        val values = stringList(key)
        // An array holding only blank strings also counts as missing.
        if (values.isEmpty()) throw IllegalArgumentException("$context: `$key` is missing")
        return values
    }
}
