package app.overview

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Finds and reads the instruction files of agentic tool configurations — Claude Code, Codex,
 * Cursor, and similar.
 */
internal object ToolConfigScanner {
    /** Directories holding tool setup. */
    private val toolDirs = setOf(
        ".claude",
        ".codex",
        ".agents",
        ".agent",
        ".cursor",
        ".gemini",
        ".grok",
        ".windsurf",
        ".junie",
        ".clinerules",
    )

    /** A file is "instructions" only with one of these extensions. */
    private val instructionExtensions = setOf("md", "mdc", "mdx")

    /** Directories inside a tool directory whose files are never listed. */
    private val skippedDirs = setOf(
        "worktrees",
        "node_modules",
        "projects",
        "todos",
        "shell-snapshots",
        "statsig",
    )

    /**
     * True only for paths inside a tool directory: ".claude/a.md" passes, but ".claude" alone has
     * no '/' and fails.
     */
    fun isToolPath(path: String): Boolean =
        path.substringBefore('/') in toolDirs && '/' in path

    /** The instruction files the configuration contains, relative to [root]. */
    fun listInstructionFiles(root: Path?): List<String> {
        if (root == null) return emptyList()
        return buildList {
            for (name in toolDirs.sorted()) {
                val tool = root.resolve(name)
                if (!Files.isDirectory(tool)) continue
                // Walks at most six levels deep and keeps up to 2,000 files per tool directory.
                runCatching {
                    // Any failure while walking is swallowed. Files added before it stay listed,
                    // and the other tool directories are still scanned.
                    Files.walk(tool, 6).use { stream ->
                        stream.filter { isInstructionFile(root, it) }
                            .limit(2_000L)
                            .forEach { file -> add(root.relativize(file).joinToString("/") { it.name }) }
                    }
                }
            }
        }.sorted()
    }

    /**
     * One file's text from inside a tool directory, up to 2,000,000 bytes. Refuses anything
     * outside a tool directory, including symlinks that lead out of [root].
     */
    fun readInstructionFile(root: Path, relativePath: String): String {
        // Normalizing folds "..", so an escape such as ".claude/../../x" fails the root check.
        val path = root.resolve(relativePath).normalize()
        // The && order matters: toRealPath runs only once the file exists. Comparing real paths
        // catches symlinks that lead out of root.
        val allowed = isToolPath(relativePath) &&
            path.startsWith(root) &&
            Files.isRegularFile(path) &&
            path.toRealPath().startsWith(root.toRealPath())
        require(allowed) { "Not a tool's file: $relativePath" }
        // The size is checked before reading, so an oversized file is never loaded.
        require(Files.size(path) <= 2_000_000L) {
            "$relativePath is too large to be instructions."
        }
        return Files.readString(path)
    }

    private fun isInstructionFile(root: Path, file: Path): Boolean {
        if (!Files.isRegularFile(file)) return false
        // The extension match ignores case. A name with no dot yields "" and is rejected.
        if (file.name.substringAfterLast('.', "").lowercase() !in instructionExtensions) return false
        // Checks every segment below root, so a skipped directory name anywhere on the path
        // excludes the file.
        return root.relativize(file).none { it.name in skippedDirs }
    }
}
