/*
 * Parses a bash script into a syntax tree and walks it for command nodes, turning each into a
 * ShellCommand with the tool name, its arguments, the start line and the raw first word. Wrapper
 * words such as sudo or env are peeled off first, so the recorded tool is the one actually run.
 */
package app.overview

import com.altatix.codemap.overview.parse.ShellCommand

/** Extracts the command calls of a bash script as [ShellCommand]s. */
object BashCommandExtractor {
    /** Wrappers stripped so the real tool is what gets recorded (`sudo X` -> `X`). */
    private val shellWrappers = setOf("sudo", "env", "time", "exec", "nohup", "npx", "pnpx", "bunx", "command")

    fun parseBashCommands(input: String): List<ShellCommand> {
        // A source that fails to parse yields no commands instead of an error.
        val tree = runCatching { CommandFactory.parse("bash", input) }.getOrNull() ?: return emptyList()
        return extractCommands(tree)
    }

    /**
     * Walks every descendant of the root, so commands nested at any depth are found, in the order
     * descendants yields them.
     */
    fun extractCommands(tree: SyntaxTree): List<ShellCommand> =
        tree.root.descendants()
            .filter { it.isCommandNode() }
            .mapNotNull { it.toShellCommand(tree) }
            .toList()

    /**
     * Convert a `command` node into a [ShellCommand]. The command name is the `name` field; its args are the
     * `argument` fields. Returns null for command nodes with no or a blank name, or wrapper nodes that unwrap to nothing.
     */
    private fun SyntaxNode.toShellCommand(tree: SyntaxTree): ShellCommand? {
        val nameNode = child("name") ?: return null
        val nameText = tree.textOf(nameNode)?.takeIf { it.isNotBlank() } ?: return null

        val args = children("argument").map { tree.textOf(it).unquote() }
        var words = listOf(nameText) + args

        // Strip shell wrappers so the wrapped tool is recorded: `sudo git status` -> `git status`.
        while (words.size > 1 && words.first().basename() in shellWrappers) {
            // The loop runs only while more than one word is left, so a bare sudo is recorded as
            // sudo itself, and the basename test also strips /usr/bin/sudo. For example, "sudo env
            // FOO=1 node app.js" drops sudo, then env and FOO=1, leaving node with the argument
            // app.js.
            val rest = words.drop(1)
            // Skips wrapper flags and VAR=value assignments, so `env FOO=1 node app.js` leaves
            // `node app.js`; the loop then repeats for nested wrappers.
            val nextTool = rest.indexOfFirst { !it.startsWith("-") && '=' !in it }
            if (nextTool < 0) return null // pure wrapper like `sudo -i` — nothing to record
            words = rest.drop(nextTool)
        }

        val binary = words.first()
        // The recorded name drops any directory (`/usr/bin/git` becomes `git`), while the raw word
        // is kept as given.
        return ShellCommand(binary.basename(), words.drop(1), startLine, binary)
    }

    /**
     * Strips one matching pair of outer quotes only; `"a'` and a lone `"` stay unchanged.
     */
    private fun String.unquote(): String =
        if (length >= 2 && (first() == '"' || first() == '\'') && last() == first()) substring(1, length - 1) else this

    /**
     * A word without a slash is returned whole.
     */
    private fun String.basename(): String = substringAfterLast('/')

    private fun SyntaxNode.isCommandNode(): Boolean = type == "command"
}
