/*
 * Checks whether a Gradle Kotlin DSL build script sets a named setting, by scanning the parse tree
 * of each `.kts` script that `GradleProbe.findScripts` returns. Scripts are searched in that
 * order, and every descendant node is tested. A call matches as `name()` when there is no value,
 * or as `...name.set(value)` when there is one. An assignment matches as `name = value`. The first
 * match yields evidence with the script path, the node's start line and the text of that line.
 * `Factory` builds the probe from JSON fields.
 */
package com.altatix.codemap.health.probe.jvm

import com.altatix.client.response.HealthEvidence
import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope

data class GradleSettingProbe(val name: String, val value: String?, override val looksFor: String) : HealthFinder {

    override fun find(at: ProjectScope): HealthEvidence? {
        for (rel in GradleProbe.findScripts(at).filter { it.endsWith(".kts") }) {
            val tree = at.files.lookup(rel, "kotlin") ?: continue
            val hit = tree.root.descendants().firstOrNull { node ->
                when (node.type) {
                    "call_expression" -> {
                        val callee = node.children.firstOrNull()?.let(tree::textOf) ?: ""
                        // Argument text is joined with all whitespace removed, so `set( true )`
                        // still compares equal to `(true)`.
                        val args = node.children.drop(1).joinToString("") { tree.textOf(it) }.filterNot(Char::isWhitespace)
                        // Without a value the setting is a bare `name()` call, otherwise `name.set(value)`
                        if (value == null) {
                            callee.substringAfterLast('.') == name && args == "()"
                        } else {
                            callee.endsWith("$name.set") && args == "($value)"
                        }
                    }
                    "assignment" -> {
                        // Assignments can only match when a value is given, so a bare setting must
                        // appear in call form.
                        if (value == null) false else {
                            val assigned = node.children.firstOrNull { it.isNamed }
                            val rhs = node.children.lastOrNull { it.isNamed }
                            // Only the last dotted segment of the left side is compared, so
                            // `android.foo = v` matches name `foo`. The right side must equal the
                            // value exactly, including any whitespace.
                            assigned != null && tree.textOf(assigned).substringAfterLast('.') == name && rhs != null && tree.textOf(rhs) == value
                        }
                    }
                    else -> false
                }
            }
            if (hit != null) {
                val line = hit.startLine
                return HealthEvidence(rel, line, "`${at.readLine(rel, line)}`")
            }
        }
        return null
    }

    /**
     * When there are no `.kts` scripts, up to two ancestor paths are reported instead, with an
     * empty path shown as ".".
     */
    override fun looked(at: ProjectScope): List<String> =
        GradleProbe.findScripts(at).filter { it.endsWith(".kts") }
            .ifEmpty { at.ancestorPaths.take(2).map { it.ifEmpty { "." } } }

    object Factory : HealthProbe {
        override val id: String = "gradle-setting"
        override fun probe(json: JsonFields): HealthFinder = GradleSettingProbe(json.requiredString("name"), json.optionalString("value"), json.requiredString("looksFor"))
    }
}
