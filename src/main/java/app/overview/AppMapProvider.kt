package app.overview

import com.altatix.codemap.overview.OverviewBuilder

/**
 * Maps apps to their icon data, from the repository files and the `apps` section.
 *
 * Delegates to [BrandAssets].
 */
class AppMapProvider : RuleEvaluator<Map<String, Pair<String, String>>> {

  override val key: PromptTemplate<Map<String, Pair<String, String>>> = OverviewKeys.appImagesKey

  /**
   * Declaring `appsKey` lets `evaluate` read its result through `settings.resultOf`.
   */
  override val dependencies: Set<PromptTemplate<OverviewBuilder.Built>> = setOf(OverviewKeys.appsKey)

  override fun evaluate(files: FileIndex, settings: OverviewSettings): Map<String, Pair<String, String>> {
    val apps = settings.resultOf(OverviewKeys.appsKey).apps
    // Passes the file reader itself, not file contents, to `BrandAssets`.
    return BrandAssets(files.files, apps, files::readFile).iconsByAppId()
  }
}
