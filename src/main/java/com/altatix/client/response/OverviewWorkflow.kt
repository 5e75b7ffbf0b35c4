package com.altatix.client.response

/**
 * A CI/CD workflow: its file and name, what triggers it, its jobs, its [stage] (checks, deploy,
 * release, other), the apps it builds, the [system] it runs on (github, gitlab, circleci,
 * buildkite, jenkins, argocd, ...), its id and the workflows it starts after.
 */
data class OverviewWorkflow(
    val file: String,
    val name: String,
    val triggers: List<String>,
    val jobs: List<OverviewJob>,
    val stage: String,
    val apps: List<String> = emptyList(),
    val system: String,
    val id: String = file,
    val dependsOn: List<String> = emptyList(),
)

/** A job of a workflow: the jobs it needs, its environment, what it does, its line, the workflow it calls, the environments it deploys to. */
data class OverviewJob(
    val id: String,
    val name: String,
    val needs: List<String>,
    val environment: String?,
    val does: List<OverviewTech>,
    val line: Int,
    val calls: String? = null,
    val environments: List<String> = emptyList(),
)

/** A technology an app or job uses: [role] such as "language", "framework", "infra", with where it shows. */
data class OverviewTech(
    val id: String,
    val name: String,
    val role: String,
    val icon: String?,
    val file: String,
    val line: Int,
    val share: Double? = null,
)
