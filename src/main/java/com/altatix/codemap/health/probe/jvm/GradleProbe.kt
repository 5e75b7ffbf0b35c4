package com.altatix.codemap.health.probe.jvm

import app.overview.FileClassifier
import app.overview.GradleParser
import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import app.overview.VersionCatalogParser
import com.altatix.client.response.HealthEvidence

/**
 * Requires one of Gradle `plugins` applied or one of Maven `libraries`
 * declared in a dependency, in any Gradle script of the scope or of a
 * `buildSrc`/convention plugin folder. Every script is checked for each criterion.
 */
internal data class GradleProbe(
    val plugins: Set<String> = emptySet(),
    val libraries: Set<String> = emptySet(),
    override val looksFor: String,
) : HealthFinder {
    override fun find(at: ProjectScope): HealthEvidence? {
        // The conventional `gradle/` location wins; otherwise the first catalog of that name
        // anywhere in the files is used.
        val catalog = "gradle/$CATALOG".takeIf { at.files.exists(it) }
            ?: at.files.files.firstOrNull { FileClassifier.fileName(it) == CATALOG }
        val catalogText = catalog?.let(at.files::readFile).orEmpty()
        // Without a catalog, alias references resolve to nothing and only literal ids and
        // coordinates can match.
        val pluginAliases = if (catalogText.isEmpty()) emptyMap() else VersionCatalogParser.pluginAliases(catalogText)
        val libraryModules = if (catalogText.isEmpty()) emptyMap() else aliasModules(catalogText)
        for (script in findScripts(at)) {
            // A script that fails to parse is skipped instead of failing the probe.
            val gradle = runCatching { GradleParser.parse(script, at.files.readFile(script)) }.getOrNull() ?: continue
            for (plugin in plugins) {
                gradle.plugin(plugin, pluginAliases)?.let { return HealthEvidence(script, it.line, "applies `$plugin`") }
            }
            (gradle.plugins + gradle.forChildren).firstOrNull { (if (it.alias) pluginAliases[it.id] else it.id) in plugins }?.let {
                return HealthEvidence(script, it.line, "applies `${if (it.alias) pluginAliases[it.id] else it.id}`")
            }
            for (dep in gradle.dependencies + gradle.childDependencies) {
                // Falls back to the catalog with the accessor's first segment dropped, so
                // `libs.ktor.client.core` is looked up as `ktor.client.core`; unresolved
                // dependencies are skipped.
                val coordinate = dep.coordinate
                    ?: (dep.accessor ?: dep.unread?.let(::normalizeAccessor))?.let { libraryModules[it.substringAfter('.')] }
                    ?: continue
                // Prefix match, so a wanted `g:a` also matches the coordinate `g:a-core`.
                if (libraries.any { coordinate.startsWith(it) }) return HealthEvidence(script, dep.line, "`${dep.configuration}` `$coordinate`")
            }
        }
        return null
    }

    /**
     * When no script exists, reports up to two ancestor paths instead, showing the root as `.`.
     */
    override fun looked(at: ProjectScope): List<String> = findScripts(at).ifEmpty { at.ancestorPaths.take(2).map { it.ifEmpty { "." } } }

    companion object {
        private const val CATALOG = "libs.versions.toml"
        private val CONVENTIONS = listOf("buildSrc/", "build-logic/", "gradle/plugins/", "conventions/")

        /** Gradle scripts of the scope, plus those in convention plugin folders outside `build/` output. */
        fun findScripts(at: ProjectScope): List<String> = at.findFilesWhere(::isGradleScript) +
            at.files.files.filter { path ->
                CONVENTIONS.any { path.startsWith(it) || path.contains("/$it") } &&
                    (path.endsWith(".gradle.kts") || path.endsWith(".gradle")) &&
                    !path.contains("/build/")
            }

        /**
         * Normalizes an unread dependency argument to a bare `accessor.chain` by stripping
         * nesting parentheses. Returns `null` for anything that still isn't a bare accessor.
         *
         * e.g. `implementation(((ktor.client.core)))` → `ktor.client.core`.
         */
        fun normalizeAccessor(unread: String): String? {
            var s = unread.trim()
            // Peels from the first `(` to the final `)`, so `implementation(((a.b)))` becomes
            // `((a.b))`, then `(a.b)`, then `a.b`.
            while (s.contains('(') && s.endsWith(")")) s = s.substring(s.indexOf('(') + 1, s.length - 1).trim()
            // Quoted coordinates and comma-separated arguments fail this check and yield null.
            return s.takeIf { '.' in it && it.all { c -> c.isLetterOrDigit() || c == '.' || c == '_' } }
        }

        /**
         * Maps the Gradle type-safe accessor segment (the part after `libs.`) to its Maven
         * `group:artifact` coordinate, for every catalog library.
         *
         * Gradle replaces `-` and `_` in the alias with `.` when generating accessors, so both are
         * folded to `.`.
         */
        fun aliasModules(catalogText: String): Map<String, String> = VersionCatalogParser.catalogLibraries(catalogText)
            .entries.associate { (alias, library) -> alias.replace('-', '.').replace('_', '.') to library.module }

        private fun isGradleScript(path: String): Boolean = path.endsWith(".gradle.kts") || path.endsWith(".gradle")
    }

    object GradleFactory : HealthProbe {
        override val id = "gradle"

        override fun probe(fields: JsonFields): HealthFinder = GradleProbe(
            plugins = fields.stringList("plugins").toSet(),
            libraries = fields.stringList("libraries").toSet(),
            looksFor = fields.requiredString("looksFor"),
        )
    }
}
