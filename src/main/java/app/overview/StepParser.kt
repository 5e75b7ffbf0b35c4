package app.overview

import com.altatix.client.workflow.WorkflowStep

/**
 * Builds [WorkflowStep] values out of a job's `steps:` subtree.
 */
internal object StepParser {

    /**
     * Every mapping step of [job] as a [WorkflowStep]: its `name:` value, else
     * its `uses:` action, else the first non-blank line of its `run:`, else
     * "step"; its 1-based starting line; its `uses:` action and its `run:` script.
     */
    fun parseSteps(job: SyntaxTreeNode): List<WorkflowStep> {
        // Only mapping items become steps; scalar items under `steps:` are skipped.
        val steps = job.findChild("steps")?.children.orEmpty().filter { it.isMapping }
        return steps.map { step ->
            val uses = step.findChild("uses")?.scalarValue()?.substringBefore('@')
            val run = step.findChild("run")?.scalarValue()
            // The label falls back in order; `uses` has already lost its `@ref`, so
            // "actions/checkout@v4" labels as "actions/checkout".
            val label = step.findChild("name")?.scalarValue()
                ?: uses
                ?: run?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()
                ?: "step"
            WorkflowStep(label, step.line, uses, run)
        }
    }
}
