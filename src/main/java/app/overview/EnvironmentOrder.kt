/*
 * Sorts environment buckets by each key's position in WorkflowEnvironments.environmentOrder.
 */
package app.overview

import kotlin.comparisons.compareValues

internal class EnvironmentOrder : Comparator<Map.Entry<String, WorkflowEnvironments.EnvironmentBucket>> {
    override fun compare(
        a: Map.Entry<String, WorkflowEnvironments.EnvironmentBucket>,
        b: Map.Entry<String, WorkflowEnvironments.EnvironmentBucket>,
    ): Int {
        // An unlisted key gets index 8, the list size, so unlisted keys tie after all listed ones
        // and keep insertion order.
        val aIndex = WorkflowEnvironments.environmentOrder.indexOf(a.key).let { if (it < 0) WorkflowEnvironments.environmentOrder.size else it }
        val bIndex = WorkflowEnvironments.environmentOrder.indexOf(b.key).let { if (it < 0) WorkflowEnvironments.environmentOrder.size else it }
        return compareValues(aIndex, bIndex)
    }
}
