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
    val mapKey = FactKey<CodeMap>("map")
    /** The cross-app model. */
    val appsKey = FactKey<OverviewBuilder.Built>("apps")
    /** Source facts. */
    val sourcesKey = FactKey<OverviewSources.Found>("sources")
    /** Brand settings. */
    val brandKey = FactKey<OverviewBrand>("brand")
    /** App images, a pair of strings per key. */
    val appImagesKey = FactKey<Map<String, Pair<String?, String?>>>("app-images")
    /** Pipeline workflows. */
    val pipelineKey = FactKey<List<OverviewWorkflow>>("pipeline")
    /** Contribute steps. */
    val startStepsKey = FactKey<List<OverviewStep>>("start-steps")
    /** Config settings. */
    val configKey = FactKey<List<ConfigSetting>>("config")
    /** Environment rows. */
    val environmentsKey = FactKey<List<Environment>>("environments")
    /** The promised listing. */
    val promisedKey = FactKey<List<String>>("promised")
    /** Orientation guides (the `aiGuides` listing). */
    val aiGuidesKey = FactKey<List<OverviewAiGuide>>("ai-guides")
}
