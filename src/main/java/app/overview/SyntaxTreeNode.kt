package app.overview

/**
 * A tree node with a name, a start offset, an optional [text] and its [children].
 */
class SyntaxTreeNode(
    val name: String?,
    val start: Int,
    val text: String?,
    val children: List<SyntaxTreeNode>,
    val hidden: Boolean = false,
    val field: String? = null,
) {
    /** The first child whose name is [name], or null. */
    fun findChild(name: String): SyntaxTreeNode? = children.firstOrNull { it.name == name }

    /** Walks [names] down the tree by child name. `root.findDescendant("a", "b")` -> first `a`'s first `b`. */
    fun findDescendant(vararg names: String): SyntaxTreeNode? = names.fold(this as SyntaxTreeNode?) { node, n -> node?.findChild(n) }

    /**
     * A node's own text wins; otherwise only direct children's texts are collected, skipping
     * children without text.
     */
    val texts: List<String>
        get() = text?.let { listOf(it) } ?: children.mapNotNull { it.text }

    val isContainer: Boolean
        get() = !hidden && text == null && children.isNotEmpty()

    /**
     * Empty or whitespace-only text reads as null.
     */
    val nonBlankText: String?
        get() = text?.takeIf { it.isNotBlank() }
}
