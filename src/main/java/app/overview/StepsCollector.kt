/*
 * Builds the start steps fact by handing the file index and the apps list from the apps fact to
 * OverviewPlanner.
 */
package app.overview

import com.altatix.client.response.OverviewStep

internal class StepsCollector : RuleEvaluator<List<OverviewStep>> {
    override val key = OverviewKeys.startStepsKey
    override val dependencies = setOf(OverviewKeys.appsKey)
    override fun evaluate(files: FileIndex, facts: Facts) =
        OverviewPlanner(files, facts.require(OverviewKeys.appsKey).apps).buildSteps()
}
