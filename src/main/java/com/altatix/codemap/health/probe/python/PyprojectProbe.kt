package com.altatix.codemap.health.probe.python

import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import com.altatix.client.response.HealthEvidence
import com.altatix.projectmodel.TomlTree
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Looks for a table header in `pyproject.toml` (like `[tool.poetry]` or `[project]`), or `key = value`
 * under it. Found means it's there. The evidence line comes from the structured TOML parser: the
 * table's header if it has one, else the first entry under the table.
 */
data class PyprojectProbe(
    val table: List<String>,
    val key: String? = null,
    val value: String? = null,
    override val looksFor: String,
) : HealthFinder {

    override fun find(scope: ProjectScope): HealthEvidence? {
        for (path in scope.resolveCandidates(PYPROJECT)) {
            val text = scope.files.readFile(path)
            // A pyproject.toml that fails to parse is skipped, and the next file named
            // pyproject.toml is tried.
            val project = runCatching { TOML.readTree(text) }.getOrNull() ?: continue
            // Walks nested tables one name at a time, so ["tool", "poetry"] reads
            // project.tool.poetry. A missing step gives null and skips the file.
            val section = table.fold<String, JsonNode?>(project) { node, part -> node?.get(part) } ?: continue
            // When a key is given, it must be present, and when a value is given too, the key's
            // string value must equal the value exactly.
            if (key != null && (if (value == null) !section.has(key) else section.get(key)?.asString() != value)) continue
            val shown = "[${table.joinToString(".")}]"
            // Line of the table's header, else of the first entry under the table
            val tree = TomlTree.parse(text)
            val header = tree?.findTable(table)
            val line = if (header != null) {
                header.line
            } else {
                // With no header of its own, the table may still be filled by dotted keys or
                // subtables. This takes the first entry whose path starts with the table's names,
                // and leaves the line null if there is none.
                tree?.entries?.firstOrNull { it.path.take(table.size) == table }?.line
            }
            return HealthEvidence(
                file = path,
                line = line,
                text = if (key != null) (if (value != null) "`$key = $value` in `$shown`" else "`$key` in `$shown`") else "`$shown`",
            )
        }
        // The first file that matches wins.
        return null
    }

    // With no pyproject.toml in scope, reports the first two ancestor paths instead, the root as "."
    override fun looked(scope: ProjectScope): List<String> =
        scope.resolveCandidates(PYPROJECT).ifEmpty { scope.ancestorPaths.take(2).map { it.ifEmpty { "." } } }

    private companion object {
        val TOML: TomlMapper = TomlMapper.builder().build()
        const val PYPROJECT = "pyproject.toml"
    }

    object Factory : HealthProbe {
        override val id = "pyproject"
        override fun probe(fields: JsonFields): HealthFinder = PyprojectProbe(
            table = fields.requiredStringList("table"),
            key = fields.optionalString("key"),
            value = fields.optionalString("value"),
            looksFor = fields.requiredString("looksFor"),
        )
    }
}
