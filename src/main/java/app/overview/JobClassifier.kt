package app.overview

import com.altatix.client.response.OverviewJob

/**
 * Classifies workflow jobs into one of [jobTypes] from their name, trigger
 * events and jobs, and assigns an environment to untargeted jobs.
 */
object JobClassifier {
    val jobTypes: List<String> = listOf("checks", "deploy", "release", "other")

    private val checkToolNames = setOf("tests", "lint")

    fun classify(
        text: String,
        events: List<String>,
        jobs: List<OverviewJob>,
        strict: Boolean,
    ): String {
        val lowerText = text.lowercase()
        val hasPullRequest = events.any { EventTriggers.isPullRequestEvent(it) }
        val hasPush = events.any { EventTriggers.isPushEvent(it) }
        // Text naming a release, or any tag or published-release trigger, makes the job a release
        // before any other rule is checked.
        val isRelease = lowerText.contains("release") ||
            events.any { it.startsWith("tag") || it == "release published" }
        return when {
            isRelease -> "release"
            // Pull-request triggers alone mean checks; with a push-like trigger too, the job falls
            // through to the deploy rules.
            hasPullRequest && !hasPush -> "checks"
            strict || jobs.any { it.environment != null || it.environments.isNotEmpty() } -> "deploy"
            lowerText.contains("deploy") -> "deploy"
            // The leading space lets "ci" match at the start of the text, while matching only
            // where "ci" begins a word ("specific" does not match).
            hasPullRequest || lowerText.contains("test") || " $lowerText".contains(" ci") ||
                lowerText.contains("check") -> "checks"
            jobs.any { job -> job.does.any { it.id in checkToolNames } } -> "checks"
            else -> "other"
        }
    }

    /**
     * Assigns an environment to the untargeted [jobs] listed in [jobIds],
     * unless [type] is checks: the single environment named by the job's name
     * or id, else the single one named by [candidates], else the single one
     * named by [fallback].
     */
    fun assignEnvironments(
        jobs: List<OverviewJob>,
        jobIds: Set<String>,
        type: String,
        candidates: List<String>,
        fallback: List<String>,
    ): List<OverviewJob> {
        if (type == "checks") return jobs
        // Zero or several distinct normalized names give null, so only an unambiguous candidate is
        // used.
        val singleCandidate = candidates
            .flatMap(EnvNameNormalizer::normalizedEnvNames)
            .distinct()
            .singleOrNull()
        val fallbackEnvironment = singleCandidate ?: fallback
            .flatMap(EnvNameNormalizer::normalizedEnvNames)
            .distinct()
            .singleOrNull()
        return jobs.map { job ->
            if (job.environment != null || job.environments.isNotEmpty() || job.id !in jobIds) {
                return@map job
            }
            // If the name and id point to different environments, the shared fallback is used.
            val environment = listOf(job.name, job.id)
                .flatMap(EnvNameNormalizer::normalizedEnvNames)
                .distinct()
                .singleOrNull()
                ?: fallbackEnvironment
            environment?.let { job.copy(environment = it) } ?: job
        }
    }

    /**
     * Sets the environment on this job from the resolved [environments]: a
     * single environment goes to `environment`, several to `environments`,
     * and an empty list clears both.
     */
    fun OverviewJob.withEnvironments(
        environments: List<String>,
    ): OverviewJob {
        // Duplicates collapse first, so ["prod", "prod"] becomes a single `environment`.
        val names = environments.distinct()
        return copy(
            environment = names.singleOrNull(),
            environments = names.takeIf { it.size > 1 }.orEmpty(),
        )
    }
}
