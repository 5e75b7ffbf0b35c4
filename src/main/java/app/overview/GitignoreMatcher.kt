/*
 * Wraps git for one repository root. open checks with rev-parse that the folder lies in a
 * repository, and ignoredPaths asks ls-files for files that are tracked yet matched by the
 * standard ignore rules.
 */
package app.overview

import com.altatix.git.history.Git
import java.nio.file.Path

/** Asks git which files of a repository it tracks although its ignore rules match them. */
class GitignoreMatcher private constructor(private val root: Path) : AutoCloseable {
    /**
     * Splits git's NUL-separated output and drops empty pieces; when Git.run gives null, the list
     * is empty.
     */
    fun ignoredPaths(): List<String> =
        Git.run(root, "ls-files", "-z", "--cached", "--ignored", "--exclude-standard")?.split('\u0000')?.filter { it.isNotEmpty() }.orEmpty()

    override fun close() {}

    companion object {
        /** Null when [dir] is in no git repository. */
        fun open(dir: Path): GitignoreMatcher? = Git.run(dir, "rev-parse", "--git-dir")?.let { GitignoreMatcher(dir) }
    }
}
