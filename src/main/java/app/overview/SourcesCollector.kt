package app.overview

import com.altatix.codemap.overview.OverviewSources

internal class SourcesCollector : RuleEvaluator<OverviewSources.Found> {
    override val key = OverviewKeys.sources
    /**
     * Needs the apps fact; require throws IllegalStateException when no collector provided it.
     */
    override val dependencies = setOf(OverviewKeys.apps)
    override fun evaluate(files: FileIndex, facts: Facts) =
        OverviewSources(
            analysisFiles = files.files,
            apps = facts.require(OverviewKeys.apps).apps,
            readSourceFile = files::readFile,
        ).collect()
}
