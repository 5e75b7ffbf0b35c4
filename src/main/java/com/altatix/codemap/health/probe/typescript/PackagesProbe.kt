/*
 * Searches each candidate package.json in the project scope for any listed package name across
 * four dependency sections and returns evidence for the first hit. find walks candidate paths in
 * resolver order and sections in SECTIONS order, so an entry in devDependencies is reported before
 * one in dependencies. looked reports the paths searched, and the nested factory builds the probe
 * from JSON fields.
 */
package com.altatix.codemap.health.probe.typescript

import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import app.overview.SchemaReader
import com.altatix.client.response.HealthEvidence

/**
 * Found when `package.json` lists any of the given packages as a dependency of any kind:
 * devDependencies, dependencies, peerDependencies, or optionalDependencies.
 */
data class PackagesProbe(
    val names: List<String>,
    override val looksFor: String = names.joinToString(" or ") { "`$it`" } + " in package.json",
) : HealthFinder {

    override fun find(at: ProjectScope): HealthEvidence? {
        for (path in at.resolveCandidates(PACKAGE)) {
            val root = SchemaReader.readNode(at.files, path) ?: continue
            for (section in SECTIONS) {
                // A missing section gives an empty list, so the loop moves on to the next section.
                val conclusion = root.findChild(section)?.children.orEmpty().firstOrNull { it.name in names }
                if (conclusion != null) {
                    return HealthEvidence(path, conclusion.line, "`${conclusion.name}` in $section")
                }
            }
        }
        // Reached when no candidate file parses or no section lists any name.
        return null
    }

    // With no resolved candidates, this falls back to package.json under the first ancestor path,
    // using "." when that path is empty.
    override fun looked(at: ProjectScope): List<String> =
        at.resolveCandidates(PACKAGE).ifEmpty { listOf("${at.ancestorPaths.first().ifEmpty { "." }}/$PACKAGE") }

    private companion object {
        @Deprecated("Will be folded into a generic manifest probe")
        const val PACKAGE = "package.json"
        val SECTIONS = listOf(
            "devDependencies",
            "dependencies",
            "peerDependencies",
            "optionalDependencies"
        )
    }

    object PackagesProbeFactory : HealthProbe {
        private const val ID = "packages"
        override val id: String = ID
        /**
         * The default looksFor is built from names, so names ["jest", "vitest"] give "`jest` or
         * `vitest` in package.json"; copy replaces it only when a looksFor field is present.
         */
        override fun probe(fields: JsonFields): HealthFinder =
            PackagesProbe(
                names = fields.requiredStringList("names"),
            ).let { probe ->
                fields.optionalString("looksFor")?.let { probe.copy(looksFor = it) } ?: probe
            }
    }
}
