/*
 * Parses Dockerfile text into a syntax tree and walks its top-level instruction nodes in order,
 * grouping them into stages that begin at each FROM. For each stage it records the base stage, the
 * stages it copies from, exposed values and the command. COPY/ADD sources are checked against the
 * repository and reported when absent. The stage being built (current) and the buffered
 * instruction lines are shared with flushStage, which must run at every FROM and once after the
 * walk.
 */
package app.overview

import com.altatix.client.fileview.DockerInstruction
import com.altatix.client.fileview.DockerStage
import com.altatix.client.fileview.DockerfilePicture
import com.altatix.client.fileview.FileFinding
import java.util.Locale

/**
 * Any path segment equal to one of these names skips the check, e.g. "app/build/libs/x.jar"
 * matches on "build".
 */
private val excludedDirs = setOf(
    "build", "dist", "target", "out", "bin", "node_modules", ".next"
)

class DockerfilePictureProvider(private val pathResolver: FilePathIndex) : Resolver<DockerfilePicture> {

    override fun resolve(path: String, content: String): DockerfilePicture {
        // A parse exception or a null tree gives an empty picture instead of failing resolve.
        val tree = runCatching { CommandFactory.parse("dockerfile", content) }
            .getOrNull() ?: return DockerfilePicture(emptyList(), emptyList(), false)
        val stages = mutableListOf<DockerStage>()
        val incoherences = mutableListOf<FileFinding>()
        val lines = mutableListOf<DockerInstruction>()
        // This is the base for COPY sources; for a root Dockerfile it is empty, which changes the
        // wording of the finding.
        val dir = FilePathIndex.parentOf(path)
        // Stays null until the first FROM, so instructions before it are dropped.
        var current: DockerStage? = null

        tree.root.children
            .filter { it.type.endsWith("_instruction") }
            .forEach { node ->
                val kind = node.type.removeSuffix("_instruction").uppercase(Locale.ROOT)
                val text = tree.textOf(node).trim()

                if (node.type == "from_instruction") {
                    // On the first FROM current is null, so only the line buffer is cleared.
                    flushStage(current, lines, stages)
                    val image = node.child("image_spec")?.let { tree.textOf(it).trim() }.orEmpty()
                    // The alias becomes the stage name that later FROM and --from match
                    // case-insensitively. The new stage's index equals the number of stages
                    // already flushed.
                    val alias = node.child("as")?.let { tree.textOf(it).trim() }
                    // A FROM may name an earlier stage: then that
                    // stage's filesystem, not an image to pull.
                    current = DockerStage(
                        index = stages.size,
                        line = node.startLine,
                        image = image,
                        name = alias,
                        baseStage = stages.indexOfFirst { it.name.equals(image, true) }.takeIf { it >= 0 }
                    )
                    // The FROM itself is never added to the stage's lines.
                    return@forEach
                }
                val stage = current ?: return@forEach
                // Only the first line is kept, so a RUN with continuation lines shows just its
                // opening line.
                lines += DockerInstruction(kind, node.startLine, text.lineSequence().first().trim())
                // Changes are made through copy, so current is reassigned while stage keeps the
                // value it had before this node.
                when (node.type) {
                    "copy_instruction", "add_instruction" -> {
                        // `--from` copies from an earlier stage; other
                        // sources are checked against the repository.
                        val copiesFrom = node.children
                            .firstOrNull { it.type == "param" && tree.textOf(it).startsWith("--from") }
                            ?.let { tree.textOf(it).substringAfter('=').trim() }
                        // For example, "--from=builder" yields "builder"; a param without '='
                        // keeps its whole text, since substringAfter returns the original string.
                        if (copiesFrom != null) {
                            // A named stage, or a numeric index.
                            val from = stages.indexOfFirst { it.name.equals(copiesFrom, true) }
                                .takeIf { it >= 0 }
                                ?: copiesFrom.toIntOrNull()?.takeIf { it < stages.size }
                            // Names that match no earlier stage, and numbers not below the stage
                            // count, are ignored; distinct keeps each source stage once.
                            if (from != null) current =
                                stage.copy(copiesFrom = (stage.copiesFrom + from).distinct())
                        } else {
                            sourcePaths(tree, node).forEach { source ->
                                findMissingCopySource(dir, source, node.startLine)?.let(incoherences::add)
                            }
                        }
                    }
                    "expose_instruction" ->
                        current = stage.copy(
                            exposes = stage.exposes +
                                node.children
                                    .map { tree.textOf(it).trim() }
                                    .filter { it.isNotEmpty() }
                        )
                    "entrypoint_instruction", "cmd_instruction" ->
                        current = stage.copy(command = text.substringAfter(' ').trim())
                }
            }
        // The last stage has no following FROM to close it.
        flushStage(current, lines, stages)
        return DockerfilePicture(stages, incoherences)
    }

    // Reports a COPY/ADD source that exists neither beside the Dockerfile
    // nor at the repository root.
    private fun findMissingCopySource(base: String, path: String, line: Int): FileFinding? {
        // URLs, and paths that isInnerClass flags, are not checked.
        if (FilePathIndex.isInnerClass(path) || "://" in path) return null
        // Glob patterns are not checked.
        if (path.any { it in "*?[" }) return null
        // A leading `./` and trailing slashes are dropped; paths under
        // build output directories are skipped.
        val clean = path.removePrefix("./").trimEnd('/')
        // "./" cleans to "" and "." stays as it is; both are skipped.
        if (clean.isEmpty() || clean == ".") return null
        if (clean.split('/').any { it in excludedDirs }) return null
        // The path is tried beside the Dockerfile first, then at the repository root; a null
        // resolution is dropped.
        val candidates = listOfNotNull(
            pathResolver.resolvePath(base, clean),
            pathResolver.resolvePath("", clean)
        )
        if (candidates.any(pathResolver::containsPath)) return null
        // For example, base "docker" and source "app.jar" give "There is no app.jar in docker or
        // the repository's root."
        return FileFinding(
            line, "copy", path,
            "There is no $path in ${
                if (base.isEmpty()) "the repository" else "$base or the repository's root"
            }."
        )
    }

    // For "COPY a b dest/" this returns a and b.
    private fun sourcePaths(tree: SyntaxTree, node: SyntaxNode): List<String> =
        node.children
            .filter { it.type == "path" }
            .map { tree.textOf(it).trim() }
            .dropLast(1) // the destination

    private companion object {
        fun flushStage(
            stage: DockerStage?,
            lines: MutableList<DockerInstruction>,
            stages: MutableList<DockerStage>
        ) {
            // toList copies the buffer before it is cleared, so the stored stage does not share
            // the mutable list.
            stage?.let { stages += it.copy(lines = lines.toList()) }
            lines.clear()
        }
    }
}
