/*
 * A read-only view of a project's files and folders that RuleEvaluator.evaluate receives; lookup
 * returns a parsed tree or null.
 */
package app.overview

/**
 * Query methods only: paths, existence, contents, glob matches and parsed syntax trees.
 */
interface FileIndex {
    val files: List<String>

    val folders: List<String>

    fun exists(path: String): Boolean

    fun listChildren(path: String): List<String>

    fun readFile(path: String): String

    fun findFiles(glob: String): List<String>

    fun lookup(path: String, language: String): SyntaxTree?
}
