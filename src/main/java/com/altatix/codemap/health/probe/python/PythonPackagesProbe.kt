package com.altatix.codemap.health.probe.python

import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import com.altatix.client.response.HealthEvidence
import com.altatix.projectmodel.python.Requirements
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Looks for Python packages in the project's declared sources: the `pyproject.toml` dependency
 * tables (PEP 508 specs, poetry tables by name) and the `requirements*.txt` files. Found
 * means one of the names is there. Evidence is the declaration's line, when found, and the normalized name.
 */
data class PythonPackagesProbe(
    val names: List<String>,
    override val looksFor: String = names.joinToString(" or ") { "`$it`" } +
        " in the project's dependencies",
) : HealthFinder {

    override fun find(scope: ProjectScope): HealthEvidence? {
        // pyproject.toml files first, then the `requirements*.txt` files anywhere in the scope
        val sources = scope.resolveCandidates("pyproject.toml") +
            scope.findFilesWhere { it.startsWith("requirements") && it.endsWith(".txt") }
        for (rel in sources) {
            // Every source not ending in .toml is read as a pip requirements file.
            if (!rel.endsWith(".toml")) {
                // requirements (pip) file
                val requirement = Requirements.parseText(scope.files.readFile(rel))
                    .firstOrNull { it.name.normalizeName() in names } ?: continue
                return HealthEvidence(file = rel, line = requirement.line, text = "`${requirement.name.normalizeName()}`")
            }

            val lines = scope.files.findFiles(rel)
            val hit = parseDependencies(scope.files.readFile(rel)).firstOrNull { it in names } ?: continue
            // Finds the line by text, e.g. `  "Requests>=2.0",` strips to `Requests>=2.0`, which
            // parses to `requests`.
            val line = lines.indexOfFirst { raw ->
                val spec = raw.trim().trim(',').removeSurrounding("\"").removeSurrounding("'")
                Requirements.parseLine(spec)?.name?.normalizeName() == hit
            } + 1
            // indexOfFirst gives -1 when no line matches, so 0 here means no line.
            return HealthEvidence(file = rel, line = line.takeIf { it > 0 }, text = "`$hit`")
        }
        return null
    }

    private companion object {
        val TOML: TomlMapper = TomlMapper.builder().build()

        /** The requirement's name if the text parses as one, else the trimmed text; lowercased. */
        fun String.normalizeName(): String = (Requirements.parseLine(this)?.name ?: trim()).lowercase()

        fun parseDependencies(text: String): List<String> {
            // A pyproject.toml that fails to parse declares nothing, so its file is skipped.
            val root = runCatching { TOML.readTree(text) }.getOrNull() ?: return emptyList()

            // Lists of PEP 508 specs
            val pep508 = listOfNotNull(root.at("/project/dependencies")) +
                root.at("/project/optional-dependencies").values() +
                root.at("/dependency-groups").values() +
                listOfNotNull(root.at("/tool/uv/dev-dependencies"))
            // Poetry tables keyed by package name
            val poetry = listOf(
                root.at("/tool/poetry/dependencies"),
                root.at("/tool/poetry/dev-dependencies"),
            ) + root.at("/tool/poetry/group").values().map { it.get("dependencies") }
            // PEP 508 specs are reduced to their lowercased names. Poetry keys are already names
            // and are only lowercased.
            return pep508.flatMap { specs -> specs.values().mapNotNull { it.asString()?.normalizeName() } } +
                poetry.filterNotNull().flatMap { it.propertyNames().map(String::lowercase) }
        }
    }

    object Factory : HealthProbe {
        override val id = "python-packages"
        override fun probe(fields: JsonFields): HealthFinder {
            val base = PythonPackagesProbe(names = fields.requiredStringList("names").map(String::lowercase))
            // The default looksFor, e.g. names ["django", "flask"] gives "`django` or `flask` in
            // the project's dependencies", is replaced only when looksFor is set.
            return fields.optionalString("looksFor")?.let { base.copy(looksFor = it) } ?: base
        }
    }
}
