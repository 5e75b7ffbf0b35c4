/*
 * Wraps a parsed source as a tree of SyntaxNodes, backed by either a tree-sitter TSTree or a
 * StandInNode tree, so callers query both the same way. The tree keeps the source bytes and slices
 * each node's text out of them by byte offset. Each SyntaxNode builds its child wrappers, linked
 * to it as parent, on first access and caches them. Walking the same subtree twice therefore
 * reuses the same objects, which the index lookup in prevNamed relies on.
 */
package app.overview

import app.overview.grammars.StandInNode
import org.treesitter.TSNode
import org.treesitter.TSTree

/**
 * A parsed source file: a tree-sitter tree, or a stand-in grammar's (`stubs/grammars`), and the
 * UTF-8 text it was parsed from, which node text is sliced out of.
 */
class SyntaxTree private constructor(val root: SyntaxNode, val sourceBytes: ByteArray) {
    /**
     * The tree's byte offsets index into sourceBytes, so these must be the exact bytes that were
     * parsed.
     */
    constructor(tree: TSTree, sourceBytes: ByteArray) : this(SyntaxNode(tree.rootNode, null), sourceBytes)

    /**
     * A StandInNode root has no TSNode, so every property falls back to the StandInNode.
     */
    constructor(root: StandInNode, sourceBytes: ByteArray) : this(SyntaxNode(null, null, root), sourceBytes)

    /**
     * Offsets are bytes, not characters: `é` takes two bytes in UTF-8, so text is decoded from the
     * byte slice.
     */
    fun textOf(node: SyntaxNode): String =
        String(sourceBytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

    /**
     * Uses tree-sitter's own error flag when there is a TSNode; otherwise looks for any node typed
     * ERROR.
     */
    fun hasErrors(): Boolean = root.node?.hasError() ?: root.descendants().any { it.type == "ERROR" }
}

/**
 * One node of a [SyntaxTree]. Lines are 1-based; [type] is the grammar's node kind, "ERROR" for a
 * piece the grammar could not place.
 */
class SyntaxNode internal constructor(internal val node: TSNode?, val parent: SyntaxNode?, private val standIn: StandInNode? = null) {
    /**
     * Read once, at construction; the line and byte properties are read on each access.
     */
    val type: String = node?.type ?: standIn!!.type
    val startLine: Int get() = node?.let { it.startPoint.row + 1 } ?: standIn!!.startLine
    val endLine: Int get() = node?.let { it.endPoint.row + 1 } ?: standIn!!.endLine
    val startByte: Int get() = node?.startByte ?: standIn!!.startByte
    val endByte: Int get() = node?.endByte ?: standIn!!.endByte
    /**
     * Every StandInNode counts as named and never as missing, so none is filtered out of children.
     */
    val isNamed: Boolean get() = node?.isNamed ?: true
    val isMissing: Boolean get() = node?.isMissing ?: false

    /** Every child, punctuation and keywords too, with the field name it stands under in its parent, or null. */
    private val fielded: List<Pair<String?, SyntaxNode>> by lazy {
        // Each child carries its field name, or null when it has none. StandInNode children have
        // no field names, so children(name) finds nothing for them.
        node?.let { node -> (0 until node.childCount).map { node.getFieldNameForChild(it) to SyntaxNode(node.getChild(it), this) } }
            ?: standIn!!.children.map { null to SyntaxNode(null, this, it) }
    }

    /** The named children: what the grammar names, without punctuation and keyword tokens. */
    val children: List<SyntaxNode> by lazy { fielded.map { it.second }.filter { it.isNamed } }

    /** The named sibling before this node, or null. */
    val prevNamed: SyntaxNode? get() = parent?.children?.let { siblings -> siblings.getOrNull(siblings.indexOf(this) - 1) }

    /** The children under field [name]. */
    fun children(name: String): List<SyntaxNode> = fielded.filter { it.first == name }.map { it.second }

    /** The first direct child under one of the field [names], else the first named child of one of those types. */
    fun child(vararg names: String): SyntaxNode? =
        fielded.firstOrNull { it.first in names }?.second ?: children.firstOrNull { it.type in names }

    /** This node and every node below it, tokens and missing nodes too, depth first in source order. */
    fun descendants(): Sequence<SyntaxNode> = sequence {
        // An explicit stack instead of recursion keeps deep trees off the call stack. The sequence
        // is lazy, so find stops at the first match.
        val stack = ArrayDeque(listOf(this@SyntaxNode))
        while (stack.isNotEmpty()) {
            val next = stack.removeLast()
            yield(next)
            // Children are pushed last to first so the first child is popped next, giving
            // pre-order in source order. The walk goes over fielded, not children, so anonymous
            // tokens are yielded too.
            for (i in next.fielded.indices.reversed()) stack.addLast(next.fielded[i].second)
        }
    }

    /** The first node of one of [types] at or below this one. */
    fun find(vararg types: String): SyntaxNode? = descendants().firstOrNull { it.type in types }

    /**
     * For example `call_expression@12`.
     */
    override fun toString(): String = "$type@$startLine"
}
