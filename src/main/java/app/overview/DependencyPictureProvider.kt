/*
 * Picks a dependency scanner for a file. The list order sets priority, so when several scanners
 * accept the same path, the one listed earliest handles it.
 */
package app.overview

import com.altatix.client.fileview.DependencyPicture

// Delegates to the first scanner that accepts the path.
class DependencyPictureProvider(
    repository: FileIndex,
    index: CodeSearch
) : Resolver<DependencyPicture> {
    private val providers = listOf(
        NpmDependencies(repository, index),
        VersionCatalogDependencies(repository),
        ManifestDependencyScanner(repository, index)
    )

    /**
     * Throws NoSuchElementException when no scanner accepts the path, because first has no
     * fallback.
     */
    override fun resolve(path: String, content: String): DependencyPicture =
        providers.first { it.accepts(path) }.scan(path, content)
}
