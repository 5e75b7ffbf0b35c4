/*
 * Builds deployment environments by grouping evidence under normalized environment names.
 * collectEnvironments fills one insertion-ordered map of EnvironmentBucket from three sources in
 * turn: environments declared on jobs, a deploy-stage workflow name when none of its jobs declares
 * one, and paths in the FileIndex. Buckets are then ranked with EnvironmentOrder and truncated
 * into Environment values.
 */
package app.overview

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.Environment

/**
 * Collects deployment environments from CI workflow jobs and from repository layout
 * (environment-named directories and values/.env files under infra directories).
 */
class WorkflowEnvironments(
    private val fileIndex: FileIndex,
    private val workflows: List<OverviewWorkflow>,
) {
    /**
     * Yields one Environment per bucket key, keeping at most four paths and six evidence entries
     * each.
     */
    fun collectEnvironments(): List<Environment> {
        val buckets = linkedMapOf<String, EnvironmentBucket>()

        fun bucketFor(key: String): EnvironmentBucket = buckets.getOrPut(key) { EnvironmentBucket() }

        // (a) Jobs that declare a runtime environment.
        for (workflow in workflows) {
            // The label is the backticked workflow name plus its triggers in parentheses, e.g.
            // `CI` (push, pull_request).
            val label = buildString {
                append('`').append(workflow.name).append('`')
                if (workflow.triggers.isNotEmpty()) {
                    append(" (").append(workflow.triggers.joinToString(", ")).append(')')
                }
            }
            for (job in workflow.jobs) {
                for (envName in listOfNotNull(job.environment) + job.environments) {
                    // Falls back to the lowercased raw name when the normalizer returns null, so
                    // an unrecognized environment still gets its own bucket.
                    val key = EnvNameNormalizer.normalizeEnvName(envName) ?: envName.lowercase()
                    val bucket = bucketFor(key)
                    bucket.labels.add(label)
                    bucket.evidence.add(KnowledgeEvidence(workflow.file, job.line, job.line, envName))
                }
            }
            // (b) Fallback: an obvious deploy workflow with no explicit environment jobs.
            if (workflow.stage == "deploy" && workflow.jobs.all { it.environment == null && it.environments.isEmpty() }) {
                // Only a name yielding exactly one environment is used; zero or several matches
                // add nothing.
                val single = EnvNameNormalizer.normalizedEnvNames(workflow.name).singleOrNull()
                if (single != null) {
                    val bucket = bucketFor(single)
                    bucket.labels.add(label)
                    bucket.evidence.add(KnowledgeEvidence(workflow.file, 1, 1, workflow.name))
                }
            }
        }

        // (c) Paths whose tail contains a normalized env name under an infra directory.
        for (file in fileIndex.files) {
            val parts = file.split('/')
            // A file under any ignored directory is skipped, matched case-sensitively against
            // whole path segments.
            if (parts.any { it in ignoredDirNames }) continue
            val dirParts = parts.dropLast(1)

            // c1: a directory (meaningfully below an infra dir) names an environment.
            val envDirHit = dirParts.withIndex().firstNotNullOfOrNull { (index, dir) ->
                EnvNameNormalizer.normalizeEnvName(dir)?.let { index to it }
            }
            // The first matching segment must not be at index 0 and needs an infra directory
            // before it; e.g. a hit at index 2 needs an infra name at index 0 or 1 and records
            // segments 0 through 2.
            if (envDirHit != null && envDirHit.first > 0 &&
                dirParts.take(envDirHit.first).any { it.lowercase() in infraDirNames }
            ) {
                val relative = dirParts.take(envDirHit.first + 1).joinToString("/")
                val bucket = bucketFor(envDirHit.second)
                // Evidence is added only the first time a directory is seen, so many files in one
                // environment directory give one entry.
                if (bucket.paths.add(relative)) {
                    bucket.evidence.add(KnowledgeEvidence(file, 1, 1, relative))
                }
                continue
            }

            // c2: a values* file under an infra dir, or a .env.* / application-* file, with an env-like token in the name.
            val filename = parts.last()
            val stem = filename.substringBeforeLast('.')
            val infraFile = (stem.startsWith("values") && dirParts.any { it.lowercase() in infraDirNames }) ||
                filename.startsWith(".env.") || stem.startsWith("application-")
            // Template-like and other .env names in envFileNames are excluded despite matching the
            // .env. prefix.
            if (!infraFile || filename in envFileNames) continue
            val token = when {
                filename.startsWith(".env.") -> filename.removePrefix(".env.")
                else -> stem.substringAfter('-', stem.substringAfter('.', ""))
            }
            val envName = EnvNameNormalizer.normalizedEnvNames(token).singleOrNull() ?: continue
            val bucket = bucketFor(envName)
            if (bucket.paths.add(file)) {
                bucket.evidence.add(KnowledgeEvidence(file, 1, 1, filename))
            }
        }

        return buckets.entries
            .sortedWith(EnvironmentOrder())
            .map { (name, bucket) ->
                Environment(
                    name,
                    bucket.labels.toList(),
                    bucket.paths.take(4),
                    bucket.evidence.take(6),
                )
            }
    }

    /**
     * Linked sets drop duplicates but keep first-seen order, which the later take(4) and take(6)
     * rely on.
     */
    internal class EnvironmentBucket {
        val labels = linkedSetOf<String>()
        val paths = linkedSetOf<String>()
        val evidence = linkedSetOf<KnowledgeEvidence>()
    }

    companion object {
        /**
         * EnvironmentOrder ranks buckets by index here, so adding or moving a name changes output
         * order.
         */
        val environmentOrder = listOf(
            "dev", "qa", "uat", "sandbox", "preview", "staging",
            "canary", "prod",
        )
        private val infraDirNames = setOf(
            "terraform", "infra", "infrastructure", "helm", "charts",
            "k8s", "kubernetes", "deploy", "deployment", "deployments", "environments",
            "envs", "overlays", "live", "ops", "argocd", "kustomize",
        )
        private val ignoredDirNames = setOf(
            "node_modules", "build", "dist", "out", "target", ".git", ".gradle", "vendor", "Pods",
            ".venv", "venv", ".terraform",
        )
        private val envFileNames = setOf(
            ".env.example", ".env.sample", ".env.template", ".env.dist", ".env.local", ".env.test"
        )
    }
}
