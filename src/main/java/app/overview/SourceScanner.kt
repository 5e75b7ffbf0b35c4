/*
 * Parses source through CommandFactory and walks every descendant node of the resulting tree.
 * String literals whose text begins with quote or prefix characters followed by a slash yield a
 * path and the node's start line. Swift import declarations match when a leaf's text equals the
 * module name. Parse failures give an empty list or null.
 */
package app.overview

/** Structural source scans (parsed string literals, import statements). */
object SourceScanner {

    private val stringNodeKinds = setOf(
        "string", "string_literal", "line_string_literal", "multiline_string_literal",
        "template_string", "interpreted_string_literal", "raw_string_literal",
    )

    /** String-literal nodes whose content reads as `prefix/...`, paired with a clean path and offset. */
    fun findStringLiterals(language: String, code: String): List<Pair<String, Int>> {
        val tree = runCatching { CommandFactory.parse(language, code) }.getOrNull() ?: return emptyList()
        return tree.root.descendants()
            .filter { it.isStringNode() }
            .mapNotNull { it.importPathOf(tree) }
            .toList()
    }

    /**
     * The added slash keeps "app/foobar" from counting as under "app/foo".
     */
    fun isSameOrUnder(path: String, prefix: String): Boolean = path == prefix || path.startsWith("$prefix/")

    /** Offset of the Swift `import <module>` declaration, or null if not imported. */
    fun findImportOffset(source: String, module: String): Int? {
        // A substring check skips parsing when the module name appears nowhere.
        if (module !in source) return null
        val tree = runCatching { CommandFactory.parse("swift", source) }.getOrNull() ?: return null
        return tree.root.descendants()
            .firstOrNull { node -> node.type == "import_declaration" && node.descendants().any { it.children.isEmpty() && tree.textOf(it) == module } }
            ?.startLine
    }

    private fun SyntaxNode.isStringNode(): Boolean = type in stringNodeKinds

    private fun SyntaxNode.importPathOf(tree: SyntaxTree): Pair<String, Int>? {
        val text = tree.textOf(this)
        val slash = text.indexOf('/')
        if (slash < 0) return null
        val prefix = text.substring(0, slash)
        // Only quotes, the letters f, r, b, u and @ may precede the slash, so "a/b" is rejected.
        if (!prefix.all { it in "\"'`fFrRbBuU@" }) return null
        // For text "/api/v1" in quotes, this keeps /api/v1 and drops the closing quote.
        val path = text.substring(slash).takeWhile { it.isLetterOrDigit() || it in "/_.-{}:" }
        // A lone slash is discarded.
        return if (path.length > 1) Pair(path, startLine) else null
    }
}
