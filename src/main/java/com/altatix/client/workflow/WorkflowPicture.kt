/*
 * Holds what the workflow view takes in and gives back. The raw text of one CI file goes in as
 * WorkflowText. A WorkflowPicture comes back with an overview entry that may be null, the steps
 * keyed by job, the secrets and variables named, and any broken references found.
 */
package com.altatix.client.workflow

import com.altatix.client.response.OverviewWorkflow

/** A CI workflow file to picture: its path in the folder and its text. */
data class WorkflowText(val path: String, val text: String)

/** One CI workflow: its overview entry, the steps of each job, the secrets and variables it names, what is wrong in it, and how many references were checked. */
data class WorkflowPicture(
    val workflow: OverviewWorkflow?,
    val steps: Map<String, List<WorkflowStep>> = emptyMap(),
    val references: List<WorkflowName> = emptyList(),
    val findings: List<WorkflowFinding> = emptyList(),
    val checked: Int = 0,
)

/**
 * One step of a job: its label and line, and the action it uses or the command it runs, each of
 * which may be absent.
 */
data class WorkflowStep(val label: String, val line: Int, val uses: String?, val run: String?)

/** A secret or variable a workflow names: [kind] is "secret" or "variable". */
data class WorkflowName(val name: String, val kind: String, val line: Int)

/** A reference that doesn't hold: a `needs` naming no job, a local action or script that isn't there. */
data class WorkflowFinding(val line: Int, val kind: String, val subject: String, val message: String, val replacement: String? = null)
