package app.overview

import java.io.StringReader
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag

/**
 * Parses a YAML document into a structural tree via SnakeYAML's composer,
 * keeping values and line numbers. A new [Yaml] is created for every call.
 * Any parse failure yields null (or an empty list for [parseAll]).
 */
object YamlTreeParser {

    fun parse(input: String): SyntaxTreeNode? =
        runCatching {
            // SnakeYAML marks are zero-based, so +1 gives 1-based lines. Empty input composes to
            // null, so parse returns null.
            createYaml().compose(StringReader(input))?.let { buildNode(it, null, it.startMark.line + 1, 0) }
        }.getOrNull()

    fun parseAll(input: String): List<SyntaxTreeNode> =
        runCatching {
            // The lazy iterable is consumed inside runCatching, so an error in any document
            // discards every document, including earlier ones.
            createYaml().composeAll(StringReader(input)).mapNotNull { root ->
                root?.let { buildNode(it, null, it.startMark.line + 1, 0) }
            }
        }.getOrDefault(emptyList())

    private fun createYaml() = Yaml(LoaderOptions())

    private const val MAX_DEPTH = 64

    // `depth` counts nesting levels so a deeply nested input cannot recurse without
    // bound. Past the cap we keep the node's name/line but drop its descendants.
    private fun buildNode(node: Node, name: String?, line: Int, depth: Int): SyntaxTreeNode {
        // Depths 0 through 64 are built in full, so at most 65 levels appear.
        if (depth > MAX_DEPTH) {
            return SyntaxTreeNode(name = name, line = line, value = null, children = emptyList())
        }
        return when (node) {
            is ScalarNode -> SyntaxTreeNode(
                name = name,
                line = line,
                value = if (node.tag != Tag.NULL) node.value else null,
                children = emptyList(),
                type = typeName(node.tag),
            )
            is SequenceNode -> SyntaxTreeNode(
                name = name,
                line = line,
                value = null,
                children = node.value.map { buildNode(it, null, it.startMark.line + 1, depth + 1) },
                isList = true,
            )
            is MappingNode -> SyntaxTreeNode(
                name = name,
                line = line,
                value = null,
                children = buildMapping(node, depth),
            )
            else -> SyntaxTreeNode(name = name, line = line, value = null, children = emptyList())
        }
    }

    private fun typeName(tag: Tag): String = when (tag) {
        Tag.INT, Tag.FLOAT -> "number"
        Tag.BOOL -> "boolean"
        Tag.NULL -> "null"
        else -> "string"
    }

    /**
     * Builds a mapping's children, honoring the YAML merge key (`<<`). A key defined
     * directly in the mapping overrides one inherited from a merge, so merged entries
     * only fill in names not already present.
     */
    private fun buildMapping(mapping: MappingNode, depth: Int): List<SyntaxTreeNode> {
        val direct = mutableListOf<SyntaxTreeNode>()
        val merged = mutableListOf<SyntaxTreeNode>()
        mapping.value.forEach { tuple ->
            val key = (tuple.keyNode as? ScalarNode)?.value ?: return@forEach
            val value = tuple.valueNode
            // At the cap, a merge key is kept as an ordinary entry named "<<" instead of being
            // expanded.
            if (key == "<<" && depth < MAX_DEPTH) {
                // A merge value may be one mapping or a sequence of them. Other node kinds are
                // ignored.
                val sources = if (value is SequenceNode) value.value else listOf(value)
                sources.filterIsInstance<MappingNode>().forEach { merged += buildMapping(it, depth + 1) }
            } else {
                direct += buildNode(value, key, tuple.keyNode.startMark.line + 1, depth + 1)
            }
        }
        // seen.add is false for a repeated name, so a merged entry shadowed by a direct key or an
        // earlier merge is dropped. Example: direct [a] with merged [a, b, b] gives [a, b].
        val seen = direct.mapTo(HashSet()) { it.name }
        return direct + merged.filter { seen.add(it.name) }
    }
}
