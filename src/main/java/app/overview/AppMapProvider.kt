package app.overview

import com.altatix.codemap.overview.OverviewBuilder

/**
 * Maps apps to their icon data, from the repository files and the `apps` section.
 *
 * Delegates to [BrandAssets].
 */
class AppMapProvider : RuleEvaluator<Map<String, Pair<String?, String?>>> {

  override val key: FactKey<Map<String, Pair<String?, String?>>> = OverviewKeys.appImagesKey

  /**
   * Declaring `appsKey` lets `evaluate` read its result through `settings.resultOf`.
   */
  override val dependencies: Set<FactKey<*>> = setOf(OverviewKeys.appsKey)

  override fun evaluate(files: FileIndex, settings: Facts): Map<String, Pair<String?, String?>> {
    val apps = settings.require(OverviewKeys.appsKey).apps
    // Passes the file reader itself, not file contents, to `BrandAssets`.
    return BrandAssets(files.files, apps, files::readFile).iconsByAppId()
  }
}
