package app.overview

import com.altatix.client.response.OverviewWorkflow

internal class WorkflowCollector : RuleEvaluator<List<OverviewWorkflow>> {
    override val key = OverviewKeys.pipeline
    /**
     * Needs the apps fact. The pipeline fact it provides is read later by EnvironmentCollector.
     */
    override val dependencies = setOf(OverviewKeys.apps)
    override fun evaluate(files: FileIndex, facts: Facts) =
        WorkflowCatalog(
            analysisFiles = files.files,
            apps = facts.require(OverviewKeys.apps).apps,
            readSourceFile = files::readFile,
        ).buildWorkflows()
}
