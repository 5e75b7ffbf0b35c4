package app.overview

import com.altatix.client.response.OverviewAiGuide
import com.altatix.client.response.OverviewBrand
import com.altatix.client.response.OverviewStep
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.CodeMap
import com.altatix.codemap.overview.ConfigSetting
import com.altatix.codemap.overview.Environment
import com.altatix.codemap.overview.OverviewBuilder
import com.altatix.codemap.overview.OverviewSources

/**
 * Declares the typed keys under which overview data is stored.
 */
object OverviewKeys {
    /** The code map. */
    val mapKey = ContextKey<CodeMap>("map")
    /** The cross-app model. */
    val appsKey = ContextKey<OverviewBuilder.Built>("apps")
    /** Source facts. */
    val sourcesKey = ContextKey<OverviewSources.Found>("sources")
    /** Brand settings. */
    val brandKey = ContextKey<OverviewBrand>("brand")
    /** App images, a pair of strings per key. */
    val appImagesKey = ContextKey<Map<String, Pair<String?, String?>>>("app-images")
    /** Pipeline workflows. */
    val pipelineKey = ContextKey<List<OverviewWorkflow>>("pipeline")
    /** Contribute steps. */
    val startStepsKey = ContextKey<List<OverviewStep>>("start-steps")
    /** Config settings. */
    val configKey = ContextKey<List<ConfigSetting>>("config")
    /** Environment rows. */
    val environmentsKey = ContextKey<List<Environment>>("environments")
    /** The promised listing. */
    val promisedKey = ContextKey<List<String>>("promised")
    /** Orientation guides (the `aiGuides` listing). */
    val aiGuidesKey = ContextKey<List<OverviewAiGuide>>("ai-guides")
}
