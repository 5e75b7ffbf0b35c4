package com.altatix.codemap.health.probe.typescript

import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import app.overview.SchemaReader
import app.overview.BashCommandExtractor
import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.catalog.CiMatch

/**
 * Found when some script in `package.json` runs one of the [programs], and — if [with] is
 * non-empty — with one of those arguments.
 *
 * Each script body is split into shell commands by [ShellCommandExtractor] before matching, so a
 * check that sits behind an operator (`a | b`, `a && b`, a group) is still read.
 */
data class PackageScriptProbe(
    val programs: Set<String>,
    val with: Set<String> = emptySet(),
    override val looksFor: String
) : HealthFinder {

    override fun find(at: ProjectScope): HealthEvidence? {
        // Returns on the first hit. Candidates are tried in resolved order, then scripts in file
        // order, so the earliest match is the one reported.
        for (path in at.resolveCandidates(PACKAGE)) {
            val root = SchemaReader.readNode(at.files, path) ?: continue
            val scripts = root.findChild("scripts")?.children.orEmpty()
            for (script in scripts) {
                // Script values that are not strings are skipped instead of ending the search.
                val body = script.scalarValue() ?: continue
                // An empty `with` accepts any arguments. Otherwise at least one argument must
                // equal an entry exactly. Names are compared after CiMatch normalizes each
                // command.
                val match = BashCommandExtractor.parseBashCommands(body)
                    .map(CiMatch::normalize)
                    .firstOrNull { it.name in programs && (with.isEmpty() || it.arguments.any { a -> a in with }) }
                if (match != null) {
                    return HealthEvidence(path, script.line, "`${script.name}` runs `${match.written}`")
                }
            }
        }
        return null
    }

    /**
     * With no candidate files, this reports where package.json would sit under the first ancestor
     * path, using "." when that path is empty.
     */
    override fun looked(at: ProjectScope): List<String> =
        at.resolveCandidates(PACKAGE).ifEmpty { listOf("${at.ancestorPaths.first().ifEmpty { "." }}/$PACKAGE") }

    private companion object {
        @Deprecated("Will be folded into a generic manifest probe")
        const val PACKAGE = "package.json"
    }

    object PackageScriptProbeFactory : HealthProbe {
        private const val ID = "package-script"
        override val id: String = ID
        override fun probe(fields: JsonFields): HealthFinder = PackageScriptProbe(
            programs = fields.requiredStringList("programs").toSet(),
            with = fields.stringList("with").toSet(),
            looksFor = fields.requiredString("looksFor"),
        )
    }
}
