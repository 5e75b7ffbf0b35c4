/*
 * Builds the environments fact from the workflow pipeline fact, so the runner orders it after
 * whichever collector provides the pipeline.
 */
package app.overview

import com.altatix.codemap.overview.Environment

internal class EnvironmentCollector : RuleEvaluator<List<Environment>> {
    override val key = OverviewKeys.environmentsKey
    override val dependencies = setOf(OverviewKeys.pipelineKey)
    override fun evaluate(files: FileIndex, facts: Facts) =
        WorkflowEnvironments(files, facts.require(OverviewKeys.pipelineKey)).collectEnvironments()
}
