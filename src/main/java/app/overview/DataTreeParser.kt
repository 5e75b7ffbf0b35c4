package app.overview

import com.altatix.client.datatree.DataNode
import com.altatix.client.datatree.DataText
import com.altatix.client.datatree.DataTree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Parses structured text documents into a tree of nodes. */
internal object DataTreeParser {
    /** Parse off the main thread; empty when the text yields no nodes. */
    suspend fun loadTree(text: DataText): DataTree =
        runInterruptible(Dispatchers.IO) { toTree(text) }

    /** A blank document is a valid empty tree; one that yields no nodes never is. */
    fun parse(input: String): DataTree {
        // Checked before parsing, so an empty or whitespace-only document counts as a valid empty
        // tree.
        if (input.isBlank()) return DataTree(emptyList(), ok = true)
        val nodes = YamlTreeParser.parseAll(input).map(::toNode)
        // Non-blank input that yields no nodes is marked not ok.
        return DataTree(nodes, ok = nodes.isNotEmpty())
    }

    private fun toTree(text: DataText): DataTree = parse(text.text)

    private fun toNode(node: SyntaxTreeNode): DataNode {
        return when {
            // A scalar value is checked first, so such a node becomes a leaf with its tag.
            node.type != null ->
                DataNode(node.name, node.line, node.value ?: "null", node.type)
            // Arrays and objects differ only in the "array" or "object" label; children convert
            // recursively to any depth.
            node.isList ->
                DataNode(node.name, node.line, "array", children = node.children.map(::toNode))
            else ->
                DataNode(node.name, node.line, "object", children = node.children.map(::toNode))
        }
    }
}
