package app.overview

import com.altatix.apidoc.ApiScan
import com.altatix.codemap.overview.parse.NativeScreens

/**
 * The full set of collectors in the Code Overview pipeline, wired with the specified scanners.
 *
 * The runner topologically sorts collectors by their declared dependencies, so the list order is
 * not significant — adding a new collector means appending it once here.
 */
internal object CollectorFactory {
    /**
     * Build the default collector list.
     *
     * Supply [scanApi] to control which [com.altatix.apidoc.ApiScan] extraction the
     * [CodeOverviewSection] collector uses.
     */
    fun createCollectors(
        scanApi: ((List<String>) -> ApiScan)?,
        screenScanner: (String, String) -> NativeScreens.FileScreens,
    ): List<RuleEvaluator<*>> = listOf(
        CodeOverviewSection(scanApi, screenScanner),
        SourcesCollector(),
        BrandOverviewSection(),
        AppMapProvider(),
        WorkflowCollector(),
        StepsCollector(),
        ConfigCollector(),
        EnvironmentCollector(),
        AiGuideProvider(),
    )

    /** Convenience: build a [CollectorRunner] from the default collectors. */
    fun createRunner(
        scanApi: ((List<String>) -> ApiScan)?,
        screenScanner: (String, String) -> NativeScreens.FileScreens,
    ): CollectorRunner =
        CollectorRunner(createCollectors(scanApi, screenScanner))
}
