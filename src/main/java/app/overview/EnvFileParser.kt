/*
 * Pulls variable names out of dotenv text by parsing it with CommandFactory and walking the
 * top-level nodes in order. Both real assignments and commented-out ones like `# FOO=bar` become
 * keys, and the latter are marked optional. Comment lines directly above a key are joined into
 * that key's note. If the text does not parse, the result is an empty list.
 */
package app.overview

import com.altatix.codemap.overview.parse.EnvKey

object EnvFileParser {

    fun parseEnvKeys(lines: List<String>): List<EnvKey> {
        val ast = runCatching {
            CommandFactory.parse("dotenv", lines.joinToString("\n"))
        }.getOrNull() ?: return emptyList()

        val keys = mutableListOf<EnvKey>()
        var pendingComments = mutableListOf<String>()
        var lastEndLine = 0

        for (node in ast.root.children) {
            if (node.startLine > lastEndLine + 1) pendingComments.clear() // blank line breaks adjacency
            lastEndLine = node.endLine
            when (node.type) {
                "comment" -> {
                    val body = ast.textOf(node).trim().trimStart('#').trim()
                    val assigned = singleAssignmentName(body)
                    // A commented-out assignment counts as an optional key. It takes the pending
                    // comments as its note and then starts a fresh group.
                    if (assigned != null) {
                        keys.add(EnvKey(assigned, node.startLine, pendingComments.joinToString(" ").ifEmpty { null }, optional = true))
                        pendingComments = mutableListOf()
                    } else if (body.isNotEmpty()) {
                        pendingComments.add(body)
                    }
                }
                "assignment" -> {
                    node.find("identifier")?.let { identifier ->
                        keys.add(
                            EnvKey(
                                name = ast.textOf(identifier),
                                line = node.startLine,
                                note = pendingComments.joinToString(" ").ifEmpty { null },
                            )
                        )
                    }
                    // Any assignment resets pending comments, even one without an identifier, so
                    // notes never carry past a key.
                    pendingComments = mutableListOf()
                }
                else -> pendingComments = mutableListOf()
            }
        }
        // Only the first entry for each name is kept. A commented `# FOO=` above a real `FOO=`
        // therefore wins, and FOO stays optional.
        return keys.distinctBy { it.name }
    }

    /** The key name if [comment] body is itself an assignment (`# FOO=bar`), else null. */
    private fun singleAssignmentName(comment: String): String? {
        // If the comment body fails to parse, null is returned, and the caller keeps the body as
        // note text.
        val ast = runCatching { CommandFactory.parse("dotenv", comment) }.getOrNull() ?: return null
        val only = ast.root.children.singleOrNull() ?: return null
        if (only.type != "assignment") return null
        return only.find("identifier")?.let(ast::textOf)
    }
}
