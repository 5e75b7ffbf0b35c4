/*
 * Evaluates the apps fact from the map fact. It hands the code map, the repository's files and
 * folders, and a file-reading callback to OverviewBuilder, and returns what build makes.
 */
package app.overview

import com.altatix.apidoc.ApiScan
import com.altatix.codemap.overview.OverviewBuilder
import com.altatix.codemap.overview.parse.NativeScreens

/**
 * Every app in the repository and its screens, built from the code map and the
 * repository's files.
 */
class CodeOverviewSection(
    private val apiScanner: ((List<String>) -> ApiScan)? = null,
    private val screenParser: (file: String, text: String) -> NativeScreens.FileScreens = NativeScreens::fileScreens,
) : RuleEvaluator<OverviewBuilder.Built> {
    override val key = OverviewKeys.appsKey

    /**
     * The map fact read in evaluate is the one dependency listed here.
     */
    override val dependencies = setOf(OverviewKeys.mapKey)

    override fun evaluate(
        files: FileIndex,
        settings: Facts,
    ): OverviewBuilder.Built {
        val codeMap = settings.require(OverviewKeys.mapKey)
        // apiScanner defaults to null, and the builder then gets no scanner. screenParser defaults
        // to NativeScreens.fileScreens.
        val builder =
            OverviewBuilder(
                codeMap,
                files.files,
                files.folders,
                apiScanner,
                screenParser,
            ) { path -> files.readFile(path) }
        return builder.build()
    }
}
