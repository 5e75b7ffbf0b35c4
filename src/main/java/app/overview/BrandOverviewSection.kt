/*
 * Evaluates the brand fact after the apps fact: it builds a brand from the file list, the apps and
 * a file reader, then sets its website with a search that uses the brand's name.
 */
package app.overview

import com.altatix.client.response.OverviewBrand
import com.altatix.codemap.overview.OverviewBuilder

/**
 * The app's own name and its website, found in the repository's files.
 */
class BrandOverviewSection : RuleEvaluator<OverviewBrand> {
    override val key = OverviewKeys.brandKey

    override val dependencies = setOf(OverviewKeys.appsKey)

    override fun evaluate(
        files: FileIndex,
        settings: Facts,
    ): OverviewBrand {
        val brand =
            BrandAssets(
                files.files,
                settings.require(OverviewKeys.appsKey).apps,
            ) { path: String -> files.readFile(path) }.buildBrand()
        // The website found here replaces whatever one buildBrand set.
        return brand.copy(
            website = WebsiteFinder.findBestWebsite(files.files, files::readFile, brand.name),
        )
    }
}
