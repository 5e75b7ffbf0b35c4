package app.overview

/**
 * A node of a YAML or JSON document: its [name] (the key in its parent mapping), its 1-based
 * [line], an optional scalar [value] and its [children] (mapping entries or list items). [type]
 * names a scalar's kind: "string", "number", "boolean" or "null".
 */
data class SyntaxTreeNode(
    val name: String?,
    val line: Int,
    val value: String?,
    val children: List<SyntaxTreeNode>,
    val isList: Boolean = false,
    val type: String? = null,
) {
    /** The first child whose name is [name], or null. */
    fun findChild(name: String): SyntaxTreeNode? = children.firstOrNull { it.name == name }

    /** Walks [names] down the tree by child name. `root.findDescendant("a", "b")` -> first `a`'s first `b`. */
    fun findDescendant(vararg names: String): SyntaxTreeNode? = names.fold(this as SyntaxTreeNode?) { node, n -> node?.findChild(n) }

    /**
     * A node's own text wins; otherwise only direct children's texts are collected, skipping
     * children without text.
     */
    val values: List<String>
        get() = value?.let { listOf(it) } ?: children.mapNotNull { it.value }

    val isMapping: Boolean
        get() = !isList && value == null && children.isNotEmpty()

    /**
     * Empty or whitespace-only text reads as null.
     */
    fun scalarValue(): String? = value?.takeIf { it.isNotBlank() }
}
