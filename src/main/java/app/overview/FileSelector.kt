package app.overview

import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds nested git repositories inside a checked-out root.
 */
object FileSelector {

    /**
     * Folders that are git repositories — a directory counts only if it actually has a `.git`.
     * Candidates are the parent folders of [paths], up to four levels deep; a folder inside an
     * already kept one is skipped. Returns nothing unless [root] itself has a `.git`.
     */
    fun findRepos(root: Path?, paths: List<String>): List<String> {
        // Without a `.git` at the root itself, no nested folder is checked.
        if (root == null || !Files.exists(root.resolve(".git"))) return emptyList()
        // For "a/b/c/d/e/f.kt" the candidates are "a", "a/b", "a/b/c" and "a/b/c/d". Sorting puts
        // a parent before its children.
        val candidates = paths.asSequence()
            .map { it.substringBeforeLast('/', "") }
            .filter { it.isNotEmpty() }
            .flatMap { dir -> (1..minOf(dir.split('/').size, 4)).asSequence().map { d -> dir.split('/').take(d).joinToString("/") } }
            .toSortedSet()
        val kept = mutableListOf<String>()
        for (directory in candidates) {
            // The trailing slash keeps "ab" from counting as inside "a".
            if (kept.any { directory.startsWith("$it/") }) continue
            // A path that cannot be resolved or checked counts as not a repository.
            if (runCatching { Files.exists(root.resolve(directory).resolve(".git")) }.getOrDefault(false)) kept += directory
        }
        return kept
    }
}
