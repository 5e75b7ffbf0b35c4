/*
 * Turns a .gitignore's content into a GitignorePicture. It gathers ignored paths from a
 * GitignoreMatcher on the root, passes them with the content to IgnoreReportBuilder and copies
 * each rule's fields. Without a root it returns empty lists.
 */
package app.overview

import com.altatix.client.fileview.GitignorePicture
import com.altatix.client.fileview.GitignoreRule
import java.nio.file.Path

class GitignorePictureBuilder(private val root: Path?) : Resolver<GitignorePicture> {
    override fun resolve(relativePath: String, content: String): GitignorePicture {
        val directory = root ?: return GitignorePicture(emptyList(), emptyList(), emptyList())
        // The matcher is closed after use, and a null matcher yields an empty list.
        val tracked = GitignoreMatcher.open(directory)?.use { it.ignoredPaths() }.orEmpty()
        val report = IgnoreReportBuilder(directory).build(relativePath, content, tracked)
        return GitignorePicture(
            report.rules.map {
                GitignoreRule(it.line, it.pattern, it.negation, it.files, it.folders, it.examples)
            },
            report.trackedIgnored,
            report.unignored,
            report.partial
        )
    }
}
