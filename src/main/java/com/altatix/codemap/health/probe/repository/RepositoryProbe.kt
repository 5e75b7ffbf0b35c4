/*
 * Binds a catalog entry to one of the repository-wide checks. Default reads the `check` and
 * `looksFor` fields, rejects unknown check names, and builds a probe. That probe's find calls the
 * chosen check function with the scope.
 */
package com.altatix.codemap.health.probe.repository

import app.overview.HealthChecks
import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import com.altatix.client.response.HealthEvidence

/**
 * One of the repository-wide checks of [HealthChecks], named by [check]: `rule-files`,
 * `rule-coverage`, `named-commands`, `codeowners`, `pull-requests` or `ci-before-merge`.
 */
data class RepositoryProbe(val check: String, override val looksFor: String) : HealthFinder {

    /**
     * getValue throws when `check` is not a key; the require in Default ensures this cannot happen
     * for the probes it builds.
     */
    override fun find(scope: ProjectScope): HealthEvidence? = checks.getValue(check)(scope)

    object Default : HealthProbe {
        override val id = "repository"
        override fun probe(fields: JsonFields): HealthFinder {
            val check = fields.requiredString("check")
            // The message gives the field path and lists the valid names, so a misspelt
            // `codeowner` fails when the catalog loads rather than during find.
            require(check in checks) { "${fields.path()}: no repository check `$check` (one of ${checks.keys.joinToString()})" }
            return RepositoryProbe(check, fields.requiredString("looksFor"))
        }
    }

    private companion object {
        /**
         * The keys of this map are the only accepted check names, so a new check needs an entry
         * here.
         */
        val checks: Map<String, (ProjectScope) -> HealthEvidence?> = mapOf(
            "rule-files" to HealthChecks::ruleFileEvidence,
            "rule-coverage" to HealthChecks::ruleCoverageEvidence,
            "named-commands" to HealthChecks::namedShellCommandEvidence,
            "codeowners" to HealthChecks::codeownersEvidence,
            "pull-requests" to HealthChecks::pullRequestEvidence,
            "ci-before-merge" to HealthChecks::ciRunBeforeMerge,
        )
    }
}
