/*
 * Pulls shell commands out of Python and JavaScript/TypeScript source by parsing it with
 * CommandFactory and checking each descendant of the root for a process-launching call.
 * extractCommands picks the language from the file extension and hands every node to the Python or
 * JS matcher. Both matchers reduce the command argument through buildCommands, which either turns
 * an array of string literals into one ShellCommand or feeds a literal string to
 * BashCommandExtractor. An argument that is not a fully static literal yields no commands, and
 * each result carries the line where its call starts.
 */
package app.overview

import com.altatix.codemap.overview.parse.ShellCommand

object ShellCommandExtractor {
    private val pythonExtensions = setOf("py")
    private val scriptLanguages = mapOf(
        "js" to "javascript",
        "mjs" to "javascript",
        "cjs" to "javascript",
        "ts" to "typescript",
        "mts" to "typescript",
        "tsx" to "tsx",
    )
    private val pythonCallNames = setOf(
        "run", "call", "check_call", "check_output", "Popen", "system", "popen",
    )
    private val pythonModuleNames = setOf("subprocess", "os", "sp")
    private val jsExecNames = setOf(
        "exec", "execSync", "spawn", "spawnSync", "execFile", "execFileSync",
        "execa", "execaSync", "execaCommand", "execaCommandSync", "\$",
    )

    /**
     * This must agree with extractCommands, where each extension accepted here maps to a language.
     */
    fun isSupportedFile(path: String): Boolean {
        val extension = path.substringAfterLast('.', "")
        return extension in pythonExtensions || scriptLanguages.containsKey(extension)
    }

    fun extractCommands(path: String, content: String): List<ShellCommand> {
        val extension = path.substringAfterLast('.', "")
        val language = when {
            extension in pythonExtensions -> "python"
            else -> scriptLanguages[extension] ?: return emptyList()
        }

        // Parse failures are swallowed and produce an empty list instead of propagating.
        val tree = runCatching { CommandFactory.parse(language, content) }
            .getOrNull() ?: return emptyList()
        return tree.root.descendants()
            .flatMap { (if (language == "python") tree.extractPythonCall(it) else tree.extractJsCall(it)).asSequence() }
            .toList()
    }

    private fun SyntaxTree.extractPythonCall(node: SyntaxNode): List<ShellCommand> {
        if (node.type != "call") return emptyList()

        val function = node.child("function") ?: return emptyList()
        if (function.type != "attribute") return emptyList()
        // This matches calls like `subprocess.run(...)` or `os.system(...)`. A bare `run(...)` has
        // no attribute function, and a missing object or attribute counts as not in the set.
        if (function.child("object")?.let { textOf(it) } !in pythonModuleNames) return emptyList()
        if (function.child("attribute")?.let { textOf(it) } !in pythonCallNames) return emptyList()

        // The command is the first positional argument; keyword arguments such as `shell=True` are
        // passed over.
        val firstArgument = node.child("arguments")?.children
            ?.firstOrNull { it.type != "comment" && it.type != "keyword_argument" }
            ?: return emptyList()

        return buildCommands(firstArgument, args = emptyList(), line = node.startLine)
    }

    private fun SyntaxTree.extractJsCall(node: SyntaxNode): List<ShellCommand> {
        if (node.type != "call_expression") return emptyList()

        val function = node.child("function") ?: return emptyList()
        // For member calls the property name is compared, otherwise the whole function text is, so
        // both `cp.exec(...)` and `exec(...)` match.
        val name = textOf(function.child("property") ?: function)
        if (name !in jsExecNames) return emptyList()

        val arguments = node.child("arguments") ?: return emptyList()

        // execa`git checkout -b ${branch}` — a tagged template's command string is statically
        // extracted only when it has no interpolations, just like any other backtick command.
        if (arguments.type == "template_string") {
            val command = stringLiteralValue(arguments) ?: return emptyList()
            return BashCommandExtractor.parseBashCommands(command).withLine(node.startLine)
        }

        val argumentNodes = arguments.children.filter { it.type != "comment" }
        val firstArgument = argumentNodes.firstOrNull() ?: return emptyList()
        // Only a second argument that is an array of literal strings is appended, as in
        // `spawn('git', ['status'])` giving `git status`. A partly dynamic array adds nothing.
        val extraArguments = argumentNodes.getOrNull(1)?.takeIf { it.type == "array" }
            ?.let { collectStrings(it) }.orEmpty()

        return buildCommands(firstArgument, extraArguments, node.startLine)
    }

    private fun SyntaxTree.buildCommands(
        node: SyntaxNode,
        args: List<String>,
        line: Int,
    ): List<ShellCommand> {
        // In the array form the first token names the program. `['/usr/bin/git', 'pull']` gives
        // name `git`, program `/usr/bin/git` and arguments `[pull]`.
        if (node.type == "list" || node.type == "array") {
            val tokens = collectStrings(node)
            if (tokens.isEmpty()) return emptyList()
            return listOf(
                ShellCommand(
                    name = tokens.first().substringAfterLast('/'),
                    arguments = tokens.drop(1),
                    line = line,
                    program = tokens.first(),
                )
            )
        }

        val script = stringLiteralValue(node) ?: return emptyList()
        // Extra arguments are joined with single spaces onto the script, unquoted, before bash
        // parsing.
        val command = if (args.isEmpty()) script else "$script ${args.joinToString(" ")}"
        return BashCommandExtractor.parseBashCommands(command).withLine(line)
    }

    private fun SyntaxTree.collectStrings(node: SyntaxNode): List<String> {
        val values = node.children.filter { it.type != "comment" }.map { stringLiteralValue(it) }
        // This is all-or-nothing: one non-literal element empties the whole list, so the caller
        // produces no command.
        if (values.any { it == null }) return emptyList()
        return values.filterNotNull()
    }

    private fun SyntaxTree.stringLiteralValue(node: SyntaxNode): String? {
        // Only `string` and `template_string` nodes can carry a literal value; identifiers, calls
        // and other expressions return null.
        if (node.type !in setOf("string", "template_string")) return null

        val content = node.children
            .filter { it.type != "string_start" && it.type != "string_end" }

        // Only plain text parts are accepted; any other part or an interpolation rejects the literal.
        if (content.any { it.type != "string_content" && it.type != "string_fragment" }) return null
        // Interpolations nested one level inside a content part also reject the literal.
        if (content.any { parts -> parts.children.any { it.type == "interpolation" } }) return null

        // The parts are concatenated via textOf. An empty or whitespace-only result counts as no
        // literal, so `''` yields no command.
        return content.joinToString("") { textOf(it) }.takeIf { it.isNotBlank() }
    }

    /**
     * Each parsed command takes the start line of the enclosing call, overriding whatever line the
     * bash parser set.
     */
    private fun List<ShellCommand>.withLine(line: Int): List<ShellCommand> =
        map { it.copy(line = line) }
}
