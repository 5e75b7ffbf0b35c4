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
        YamlTreeParser.parse(fileIndex.readFile(path))?.takeIf { it.isObject || it.isArray }?.let { yaml ->
            return yaml
        }

        val json = fileIndex.lookup(path, "json") ?: return null
        // The first entry under the document root, skipping nodes flagged missing.
        val root = json.root.children.firstOrNull { it.isEntry && !it.isMissing } ?: return null
        return parseNode(json, root, key = null)
    }

    private fun parseNode(tree: SyntaxTree, node: SyntaxNode, key: String?): SyntaxTreeNode = when (node.kind) {
        "object" -> {
            // Pairs lacking a key or a value are dropped instead of failing the whole object.
            val children = node.children.filter { it.kind == "pair" }.mapNotNull { pair ->
                val k = pair.findChild("key")?.let { unquote(tree, it) } ?: return@mapNotNull null
                val value = pair.findChild("value") ?: return@mapNotNull null
                // Each member takes the pair's line, so a key is reported where it is written.
                parseNode(tree, value, k).copy(lineNumber = pair.line)
            }
            SyntaxTreeNode(key = key, lineNumber = node.line, value = null, children = children)
        }
        "array" -> {
            val children = node.children.filter { it.isEntry && !it.isMissing }
                .map { parseNode(tree, it, key = null) }
            SyntaxTreeNode(key = key, lineNumber = node.line, value = null, children = children, isArray = true)
        }
        "string" -> SyntaxTreeNode(key = key, lineNumber = node.line, value = unquote(tree, node), children = emptyList(), kind = "string")
        "true", "false" -> SyntaxTreeNode(key = key, lineNumber = node.line, value = node.kind, children = emptyList(), kind = "boolean")
        "number" -> SyntaxTreeNode(key = key, lineNumber = node.line, value = tree.textOf(node), children = emptyList(), kind = "number")
        else -> SyntaxTreeNode(key = key, lineNumber = node.line, value = null, children = emptyList(), kind = "null")
    }

    /**
     * Only one surrounding quote pair is removed; escapes inside stay as written.
     */
    private fun unquote(tree: SyntaxTree, node: SyntaxNode): String = tree.textOf(node).removeSurrounding("\"")
}
