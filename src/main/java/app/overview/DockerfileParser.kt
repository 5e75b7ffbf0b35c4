package app.overview

import com.altatix.codemap.overview.parse.DockerImage

object DockerfileParser {

    /** Source paths (left of the destination) for COPY/ADD instructions, sans `--from=` copies. */
    fun copySourcePaths(text: String): List<String> {
        // An unparseable Dockerfile yields an empty list rather than an exception.
        val ast = runCatching { CommandFactory.parse("dockerfile", text) }.getOrNull() ?: return emptyList()
        return ast.root.descendants()
            .filter { it.isCopyOrAdd() }
            .flatMap { it.sourcePaths(ast) }
            .toList()
    }

    /**
     * The Docker image a Dockerfile produces: the image spec of the last `FROM` (followed back through
     * stage aliases), plus the exposed ports and the runtime command of the last stage.
     */
    fun parseDockerImage(text: String): DockerImage? {
        val ast = runCatching { CommandFactory.parse("dockerfile", text) }.getOrNull() ?: return null
        val root = ast.root
        val children = root.children
        val froms = children.filter { it.type == "from_instruction" }
        val last = froms.lastOrNull() ?: return null

        // Follow `FROM <alias>` back to the earlier stage that declared `AS <alias>`.
        val aliases = froms.mapNotNull { from -> from.child("as")?.let { ast.textOf(it).trim() to from } }.toMap()
        var target = last
        // Each accepted step moves to a strictly earlier FROM, and the walk is capped at one pass
        // per FROM, so alias cycles cannot loop.
        repeat(froms.size) {
            val next = aliases[target.imageSpec(ast)] ?: return@repeat
            if (next === target || next.startLine >= target.startLine) return@repeat // no forward/self step
            target = next
        }

        // Top-level instructions after the last FROM make up the final stage.
        val finalStage = children.filter { it.startLine > last.startLine }
        val ports = finalStage
            .filter { it.type == "expose_instruction" }
            .flatMap { instruction -> instruction.children.map { ast.textOf(it).trim() } }
            .distinct()
        // ENTRYPOINT comes before CMD, so the joined command reads as entrypoint followed by its
        // CMD arguments. commandLine points at the ENTRYPOINT when there is one.
        val runtime = listOfNotNull(
            finalStage.lastOrNull { it.type == "entrypoint_instruction" },
            finalStage.lastOrNull { it.type == "cmd_instruction" },
        )
        return DockerImage(
            name = target.imageSpec(ast),
            line = target.startLine,
            exposedPorts = ports,
            command = runtime.joinToString(" ") { it.command(ast) }.trim().ifEmpty { null },
            commandLine = runtime.firstOrNull()?.startLine,
        )
    }

    private fun SyntaxNode.isCopyOrAdd(): Boolean =
        type == "copy_instruction" || type == "add_instruction"

    private fun SyntaxNode.sourcePaths(ast: SyntaxTree): Sequence<String> {
        // A `--from=` copy reads from another stage or image, not the build context, so none of
        // its paths are listed.
        if (children.any { it.type == "param" && ast.textOf(it).startsWith("--from") }) return emptySequence()
        val paths = children.filter { it.type == "path" }.map { ast.textOf(it).trim() }
        // The last path is the destination. For example, `COPY ./src ./lib /app/` gives ["src",
        // "lib"].
        return paths.dropLast(1).map { it.removePrefix("./") }.asSequence()
    }

    /** The command text — the JSON-array form rebuilt from its quoted args, shell forms as written. */
    private fun SyntaxNode.command(ast: SyntaxTree): String =
        find("json_string_array")?.children
            ?.joinToString(" ") { ast.textOf(it).trim().removeSurrounding("\"") }
            ?: find("shell_command")?.let { ast.textOf(it).trim() }
            .orEmpty()

    private fun SyntaxNode.imageSpec(ast: SyntaxTree): String? =
        find("image_spec")?.let { ast.textOf(it).trim() }
}
