package app.overview

import com.altatix.client.response.OverviewAiGuide

/** Provides the AI assistant guides found among the repository files. */
class AiGuideProvider : RuleEvaluator<List<OverviewAiGuide>> {

  override val key: FactKey<List<OverviewAiGuide>> = OverviewKeys.aiGuidesKey

  /**
   * `settings` is unused; the guides depend only on the repository files.
   */
  override fun evaluate(files: FileIndex, settings: Facts): List<OverviewAiGuide> =
      AiGuideScanner(files).findGuides()
}
