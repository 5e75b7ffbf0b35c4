/*
 * Looks in Cargo manifests for a health signal: a named table, or a wanted crate listed in a table
 * whose name ends in dependencies. The probe walks the manifests the scope resolves and parses
 * each with TomlTree. It returns evidence for the first hit. Default builds a finder from JSON
 * fields and rejects one that has neither a table nor names.
 */
package com.altatix.codemap.health.probe.rust

import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import com.altatix.client.response.HealthEvidence
import com.altatix.projectmodel.TomlTree

/**
 * Found when the nearest `Cargo.toml` has the [table] (like `lints.clippy` or `workspace.lints`),
 * or lists one of the [names] in any of its dependency tables.
 */
data class CargoProbe(
    val table: List<String> = emptyList(),
    val names: Set<String> = emptySet(),
    override val looksFor: String,
) : HealthFinder {

    /**
     * Manifests that fail to parse are skipped. In each manifest the table test runs before the
     * dependency test, so a table hit wins over a dependency in the same file.
     */
    override fun find(scope: ProjectScope): HealthEvidence? {
        for (path in scope.resolveCandidates(CARGO)) {
            val tree = TomlTree.parse(scope.files.readFile(path)) ?: continue
            if (table.isNotEmpty()) {
                // A table without its own header still counts when an entry's path starts with it:
                // `clippy.all = "warn"` under `[lints]` has the path lints, clippy, all, which
                // matches lints.clippy.
                val line = tree.findTable(table)?.line ?: tree.entries.firstOrNull { it.path.take(table.size) == table }?.line
                if (line != null) return HealthEvidence(path, line, "`[${table.joinToString(".")}]`")
            }
            // The second-last path part must end in dependencies and the last part is the crate
            // name, so `serde = "1"` under `[dev-dependencies]` or `[target.x.dependencies]` both
            // match serde.
            val dependency = tree.entries.firstOrNull { entry ->
                entry.path.size >= 2 && entry.path[entry.path.size - 2].endsWith("dependencies") && entry.path.last() in names
            }
            if (dependency != null) return HealthEvidence(path, dependency.line, "`${dependency.path.last()}`")
        }
        return null
    }

    /**
     * When no manifest resolves, the one reported is Cargo.toml in the first ancestor path, and an
     * empty path is shown as the current folder.
     */
    override fun looked(scope: ProjectScope): List<String> =
        scope.resolveCandidates(CARGO).ifEmpty { listOf("${scope.ancestorPaths.first().ifEmpty { "." }}/$CARGO") }

    object Default : HealthProbe {
        override val id = "cargo"
        override fun probe(fields: JsonFields): HealthFinder {
            val finder = CargoProbe(fields.stringList("table"), fields.stringList("names").toSet(), fields.requiredString("looksFor"))
            require(finder.table.isNotEmpty() || finder.names.isNotEmpty()) { "${fields.path()}: give `table` or `names`" }
            return finder
        }
    }

    private companion object {
        const val CARGO = "Cargo.toml"
    }
}
