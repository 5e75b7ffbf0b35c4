package app.overview

/**
 * Parses a schema file (YAML or JSON) into a [SyntaxTreeNode]. YAML is tried first and kept when its root is an object
 * or an array; otherwise the file is parsed as JSON through [FileIndex]. Returns null when the file is absent or
 * carries no parseable root.
 */
object SchemaReader {
    fun readNode(fileIndex: FileIndex, path: String): SyntaxTreeNode? {
        if (!fileIndex.exists(path)) return null

        // A scalar YAML root falls through to the JSON parse instead of being returned.
        YamlTreeParser.parse(fileIndex.readFile(path))?.takeIf { it.isMapping || it.isList }?.let { yaml ->
            return yaml
        }

        val json = fileIndex.lookup(path, "json") ?: return null
        // The first entry under the document root, skipping nodes flagged missing.
        val root = json.root.children.firstOrNull { it.isNamed && !it.isMissing } ?: return null
        return parseNode(json, root, key = null)
    }

    private fun parseNode(tree: SyntaxTree, node: SyntaxNode, key: String?): SyntaxTreeNode = when (node.type) {
        "object" -> {
            // Pairs lacking a key or a value are dropped instead of failing the whole object.
            val children = node.children.filter { it.type == "pair" }.mapNotNull { pair ->
                val k = pair.child("key")?.let { unquote(tree, it) } ?: return@mapNotNull null
                val value = pair.child("value") ?: return@mapNotNull null
                // Each member takes the pair's line, so a key is reported where it is written.
                parseNode(tree, value, k).copy(line = pair.startLine)
            }
            SyntaxTreeNode(name = key, line = node.startLine, value = null, children = children)
        }
        "array" -> {
            val children = node.children.filter { it.isNamed && !it.isMissing }
                .map { parseNode(tree, it, key = null) }
            SyntaxTreeNode(name = key, line = node.startLine, value = null, children = children, isList = true)
        }
        "string" -> SyntaxTreeNode(name = key, line = node.startLine, value = unquote(tree, node), children = emptyList(), type = "string")
        "true", "false" -> SyntaxTreeNode(name = key, line = node.startLine, value = node.type, children = emptyList(), type = "boolean")
        "number" -> SyntaxTreeNode(name = key, line = node.startLine, value = tree.textOf(node), children = emptyList(), type = "number")
        else -> SyntaxTreeNode(name = key, line = node.startLine, value = null, children = emptyList(), type = "null")
    }

    /**
     * Only one surrounding quote pair is removed; escapes inside stay as written.
     */
    private fun unquote(tree: SyntaxTree, node: SyntaxNode): String = tree.textOf(node).removeSurrounding("\"")
}
