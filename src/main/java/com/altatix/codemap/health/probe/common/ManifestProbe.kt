package com.altatix.codemap.health.probe.common

import com.altatix.client.response.HealthEvidence
import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import app.overview.YamlTreeParser

/**
 * Health signal: one of [names] is in one of [sections] in a [file] manifest. Resolves [file] against
 * the candidate paths of the scope and parses each with [YamlTreeParser]. Built from the `manifest`
 * entry.
 */
internal data class ManifestProbe(
    val file: String,
    val sections: List<String>,
    val names: List<String>,
    override val looksFor: String = names.joinToString(" or ") { "`$it`" } + " in $file",
) : HealthFinder {

    override fun find(at: ProjectScope): HealthEvidence? {
        // Candidates are tried in order, and the first hit wins. A file that doesn't parse is
        // skipped.
        for (path in at.resolveCandidates(file)) {
            val root = YamlTreeParser.parse(at.files.readFile(path)) ?: continue
            // Sections are checked in the listed order, so a name in an earlier section is cited
            // first.
            for (section in sections) {
                val node = root.findChild(section) ?: continue
                // Array entries are a plain string or a table with a `name`; other sections are named by
                // their keys.
                val deps = if (node.isList)
                    // An entry with neither text nor a `name` maps to null, which never matches.
                    node.children.map { (it.value ?: it.findChild("name")?.value) to it.line }
                else
                    node.children.map { it.name to it.line }
                val hit = deps.firstOrNull { (name, _) -> name in names }
                if (hit != null) {
                    val (name, line) = hit
                    return HealthEvidence(path, line, "`$name` in $section")
                }
            }
        }
        return null
    }

    override fun looked(at: ProjectScope): List<String> =
        at.resolveCandidates(file)
            .ifEmpty { listOf("${at.ancestorPaths.first().ifEmpty { "." }}/$file") }

    object Factory : HealthProbe {
        override val id = "manifest"
        override fun probe(fields: JsonFields): HealthFinder {
            val probe = ManifestProbe(
                file = fields.requiredString("file"),
                sections = fields.requiredStringList("sections"),
                names = fields.requiredStringList("names"),
            )
            // An explicit `looksFor` replaces the default built from the names.
            return fields.optionalString("looksFor")?.let { probe.copy(looksFor = it) } ?: probe
        }
    }
}
