package app.overview

import com.altatix.client.response.OverviewStep

internal class StepsCollector : RuleEvaluator<List<OverviewStep>> {
    override val key = OverviewKeys.startSteps
    /**
     * Needs the apps fact to build the start steps.
     */
    override val dependencies = setOf(OverviewKeys.apps)
    override fun evaluate(files: FileIndex, facts: Facts) =
        OverviewPlanner(files, facts.require(OverviewKeys.apps).apps).buildSteps()
}
