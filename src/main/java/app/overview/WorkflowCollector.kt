/*
 * Provides the pipeline fact that EnvironmentCollector reads: the workflows WorkflowCatalog builds
 * from all indexed paths and the apps list.
 */
package app.overview

import com.altatix.client.response.OverviewWorkflow

internal class WorkflowCollector : RuleEvaluator<List<OverviewWorkflow>> {
    override val key = OverviewKeys.pipelineKey
    override val dependencies = setOf(OverviewKeys.appsKey)
    /**
     * The index's readFile is passed as nameOf.
     */
    override fun evaluate(files: FileIndex, facts: Facts) =
        WorkflowCatalog(
            paths = files.files,
            apps = facts.require(OverviewKeys.appsKey).apps,
            nameOf = files::readFile,
        ).buildWorkflows()
}
