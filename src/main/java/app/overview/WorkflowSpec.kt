/*
 * Holds an OverviewWorkflow with optional collectors, names, nested sections and labels, each
 * defaulting to empty.
 */
package app.overview

import com.altatix.client.response.OverviewWorkflow

/**
 * With the default empty rules map, hasEnabledRule is false, since any() over no collectors
 * returns false.
 */
class WorkflowSpec(
    val workflow: OverviewWorkflow,
    val rules: Map<String, TechCollector> = emptyMap(),
    val names: List<String> = emptyList(),
    val sections: Map<String, Map<String, List<String>>> = emptyMap(),
    val labels: Map<String, String> = emptyMap(),
) {
    /** True when any collector in [rules] has deploys. */
    val hasEnabledRule: Boolean get() = rules.values.any { it.hasDeploys }
}
