package app.overview

import com.altatix.sourceparser.Language

object IdentifierIndex {

    /**
     * Maps each tag id to the identifier names of the leaf nodes that carry it.
     * Returns null when the language is unknown or the source can't be parsed.
     */
    fun collectIdentifiers(language: String?, source: String): Map<Int, Set<String>>? {
        val code = Language.of(language ?: return null)?.id ?: return null
        // Any exception thrown while parsing is swallowed and reported as null, the same as an
        // unknown language.
        val tree = runCatching { CommandFactory.parse(code, source) }.getOrNull() ?: return null
        val names = HashMap<Int, MutableSet<String>>()
        for (node in tree.root.descendants()) {
            // Only leaf nodes count, and any type name that contains "identifier" qualifies.
            if (node.children.isEmpty() && "identifier" in node.type) {
                names.getOrPut(node.startLine) { hashSetOf() }.add(tree.textOf(node))
            }
        }
        return names
    }
}
