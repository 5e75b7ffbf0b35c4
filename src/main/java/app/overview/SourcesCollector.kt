/*
 * Builds the sources fact from every indexed path and the apps list, with the index's readFile
 * supplying file contents.
 */
package app.overview

import com.altatix.codemap.overview.OverviewSources

internal class SourcesCollector : RuleEvaluator<OverviewSources.Found> {
    override val key = OverviewKeys.sourcesKey
    /**
     * Without a provider of the apps fact, require throws IllegalStateException during evaluate.
     */
    override val dependencies = setOf(OverviewKeys.appsKey)
    override fun evaluate(files: FileIndex, facts: Facts) =
        OverviewSources(
            files = files.files,
            apps = facts.require(OverviewKeys.appsKey).apps,
            readFile = files::readFile,
        ).collect()
}
