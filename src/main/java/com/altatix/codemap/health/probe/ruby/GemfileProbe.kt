/*
 * Searches the scope's Gemfile candidates in order and reports the first line whose declared gem
 * is in the configured set.
 */
package com.altatix.codemap.health.probe.ruby

import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import com.altatix.client.response.HealthEvidence

/** Found when the nearest `Gemfile` asks for one of the [names] (`gem "rubocop"`). */
data class GemfileProbe(val names: Set<String>, override val looksFor: String) : HealthFinder {

    override fun find(scope: ProjectScope): HealthEvidence? {
        for (path in scope.resolveCandidates(GEMFILE)) {
            // Each line is matched on its own, and the reported line number is the index plus one.
            for ((index, line) in scope.files.findFiles(path).withIndex()) {
                // Lines that do not start with a gem call, such as comments or `group` lines, are
                // skipped.
                val gem = GEM.find(line)?.groupValues?.get(1) ?: continue
                if (gem in names) return HealthEvidence(path, index + 1, "`gem \"$gem\"`")
            }
        }
        return null
    }

    object Default : HealthProbe {
        override val id = "gemfile"
        /**
         * Without `looksFor`, the text is built from the names: [rubocop, standard] gives
         * "`rubocop` in the Gemfile or `standard` in the Gemfile".
         */
        override fun probe(fields: JsonFields): HealthFinder = GemfileProbe(
            fields.requiredStringList("names").toSet(),
            fields.optionalString("looksFor") ?: fields.requiredStringList("names").joinToString(" or ") { "`$it` in the Gemfile" },
        )
    }

    private companion object {
        const val GEMFILE = "Gemfile"
        /**
         * Only the first quoted argument is captured, so `gem 'rubocop', require: false` yields
         * `rubocop`; single and double quotes are both accepted.
         */
        val GEM = Regex("""^\s*gem\s+["']([^"']+)["']""")
    }
}
