package app.overview

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

internal object EvidenceRewriter {

    // Gives each file a short alias (F1, F2, ...) that the model can cite.
    internal fun fileKeys(keys: List<String>): Map<String, String> =
        keys.withIndex().associate { (index, key) -> "F${index + 1}" to key }

    // Copies the tree, turning every "evidence" value into resolved citations.
    internal fun remapEvidence(
        node: JsonNode,
        files: Map<String, String>,
        known: Set<String>,
    ): JsonNode = when {
        // A new tree is built, so the input node is left untouched. Keys keep their order.
        node.isObject -> Json.mapper.createObjectNode().also { renamed ->
            for ((key, value) in node.properties()) {
                renamed.set(
                    key,
                    if (key == "evidence") evidenceArray(value, files, known)
                    else remapEvidence(value, files, known),
                )
            }
        }

        node.isArray -> Json.mapper.createArrayNode().also { kept ->
            for (child in node) kept.add(remapEvidence(child, files, known))
        }

        else -> node
    }

    // Keeps the usable citations of an "evidence" value, as an array.
    private fun evidenceArray(node: JsonNode, files: Map<String, String>, known: Set<String>): JsonNode {
        val out = Json.mapper.createArrayNode()
        // A single value is taken as a one-item list, so "evidence":"F2:3-4" works like
        // ["F2:3-4"].
        val items = if (node.isArray) node.toList() else listOf(node)
        for (item in items) {
            when {
                // A text reference such as "F2:10-14", resolved to its file and lines.
                item.isString ->
                    parseEvidenceRef(item.asString(), files, known)?.let(out::add)

                // Already a citation with lines: kept as it is.
                item.isObject && item.get("lines")?.isNull == false -> out.add(item)

                // A cited symbol.
                item.isObject && item.has("symbol") -> out.add(item)

                // Anything else is dropped.
            }
        }
        // The result is always an array, possibly empty, even when every item was dropped.
        return out
    }

    // Reads "<alias or path>:<line>[-<line>]" into {"file", "lines"}; null when the file or the lines can't be resolved.
    private fun parseEvidenceRef(ref: String, files: Map<String, String>, known: Set<String>): JsonNode? {
        // The last colon is used, so the file part may itself hold colons. A colon at index 0 or
        // no colon at all leaves no file part.
        val colon = ref.lastIndexOf(':')
        if (colon <= 0) return null
        val raw = ref.substring(0, colon).trim()
        // The alias is tried first, then the path without a leading "./", then the path as given.
        // A path must be in known.
        val file = files[raw]
            ?: raw.removePrefix("./").takeIf { it in known }
            ?: raw.takeIf { it in known }
            ?: return null
        val lines = ref.substring(colon + 1).trim()
            .split('-')
            .map { it.trim().toIntOrNull() ?: return null }
        if (lines.isEmpty() || lines.size > 2) return null
        return Json.mapper.createObjectNode().also { obj ->
            obj.put("file", file)
            // A single line repeats, so "F2:7" becomes [7, 7]. The order of a range is not
            // checked.
            obj.putArray("lines").add(lines.first()).add(lines.last())
        }
    }
}
