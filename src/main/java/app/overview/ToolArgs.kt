package app.overview

import tools.jackson.databind.JsonNode

/**
 * Reads a string argument as the model sends it.
 */
internal object ToolArgs {

    /** The string at [key], or `null` when it is absent, JSON `null`, or blank after trimming. */
    fun readStringArg(node: JsonNode, key: String): String? =
        node.get(key)?.takeUnless { it.isNull }?.asString()?.trim()?.takeIf { it.isNotEmpty() }
}
