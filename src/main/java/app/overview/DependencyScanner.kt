package app.overview

import com.altatix.client.fileview.DependencyPicture

/**
 * Reads a dependency manifest and counts where each dependency is used in code.
 */
interface DependencyScanner {
    /** Whether this scanner handles the given (repo-relative) file. */
    fun accepts(path: String): Boolean

    /** Reads [path]'s [content] and returns dependencies grouped by scope, each with its code-use count. */
    fun scan(path: String, content: String): DependencyPicture

    /**
     * An empty companion lets extension members be declared on DependencyScanner itself.
     */
    companion object
}
