/*
 * Finds the scope's first go.mod and returns evidence for the first require directive whose module
 * equals a configured module or lies beneath it. The factory builds the probe from JSON fields and
 * replaces the default description only when looksFor is given.
 */
package com.altatix.codemap.health.probe.go

import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import com.altatix.client.response.HealthEvidence
import com.altatix.projectmodel.go.GoMod

/** Requires one of Go `modules` (or a subpackage) in go.mod. */
internal data class GoModulesProbe(val modules: List<String>, override val looksFor: String = modules.joinToString(" or ") { "`$it`" } + " in go.mod") :
    HealthFinder {
    override fun find(at: ProjectScope): HealthEvidence? {
        val gomod = at.findFirstFile("go.mod") ?: return null
        for (dep in GoMod(at.files.readFile(gomod)).directives("require")) {
            val module = dep.words.firstOrNull() ?: continue
            // With "github.com/x/y" configured, "github.com/x/y/v2" matches through the "/"
            // prefix, but "github.com/x/yz" does not.
            if (modules.any { module == it || module.startsWith("$it/") }) return HealthEvidence(gomod, dep.line, "requires `$module`")
        }
        return null
    }

    // Without a go.mod, up to two ancestor paths are reported, with an empty path shown as ".".
    override fun looked(at: ProjectScope): List<String> = listOfNotNull(at.findFirstFile("go.mod")).ifEmpty { at.ancestorPaths.take(2).map { it.ifEmpty { "." } } }

    object GoModulesFactory : HealthProbe {
        override val id = "go-modules"

        override fun probe(fields: JsonFields): HealthFinder = GoModulesProbe(fields.requiredStringList("modules")).let {
            fields.optionalString("looksFor")?.let { looksFor -> it.copy(looksFor = looksFor) } ?: it
        }
    }
}
