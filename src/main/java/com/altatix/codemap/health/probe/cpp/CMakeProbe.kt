/*
 * Searches a project's CMake scripts for the first call to a configured command and reports where
 * that call is. The candidate scripts come from scripts, which both find and looked use. find
 * parses each script with the cmake grammar, scans its syntax tree, and stops at the first file
 * that yields a match. looked reports the scanned paths, or a default root CMakeLists.txt path
 * when there are none.
 */
package com.altatix.codemap.health.probe.cpp

import com.altatix.client.response.HealthEvidence
import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import java.util.Locale

/** Finds a CMake script that issues one of [commands] (case-insensitive), optionally with one of [arguments]. */
data class CMakeProbe(
    val commands: Set<String>,
    val arguments: Set<String> = emptySet(),
    override val looksFor: String,
) : HealthFinder {

    override fun find(at: ProjectScope): HealthEvidence? =
        scripts(at).firstNotNullOfOrNull { file ->
            val tree = at.files.lookup(file, GRAMMAR) ?: return@firstNotNullOfOrNull null
            // Command names are compared after lowercasing, so this check is case-insensitive only
            // because Factory lowercases commands; argument values are compared exactly after
            // surrounding double quotes are removed.
            val command = tree.root.descendants().firstOrNull { node ->
                node.type == "normal_command" &&
                    node.children.firstOrNull { it.type == "identifier" }
                        ?.let { tree.textOf(it).lowercase(Locale.ROOT) in commands } == true &&
                    (arguments.isEmpty() || node.descendants().any { arg ->
                        arg.type == "argument" && tree.textOf(arg).trim('"') in arguments
                    })
            } ?: return@firstNotNullOfOrNull null
            HealthEvidence(
                file = file,
                line = command.startLine,
                text = "`${at.readLine(file, command.startLine)}`",
            )
        }

    override fun looked(at: ProjectScope): List<String> = scripts(at).ifEmpty {
        listOf("${at.ancestorPaths.first().ifEmpty { "." }}/CMakeLists.txt")
    }

    /**
     * distinct keeps the first occurrence, so resolved candidates are scanned before other scoped
     * scripts; paths under build or _deps directories are dropped.
     */
    private fun scripts(at: ProjectScope): List<String> =
        (at.resolveCandidates("CMakeLists.txt") +
            at.scopedFiles.filter { it.endsWith("/CMakeLists.txt") || it.endsWith(".cmake") })
            .distinct()
            .filterNot { it.contains("/build/") || it.contains("/_deps/") }

    object Factory : HealthProbe {
        override val id = "cmake"
        override fun probe(json: JsonFields): HealthFinder = CMakeProbe(
            commands = json.requiredStringList("commands").map { it.lowercase(Locale.ROOT) }.toSet(),
            arguments = json.stringList("arguments").toSet(),
            looksFor = json.requiredString("looksFor"),
        )
    }

    private companion object {
        const val GRAMMAR = "cmake"
    }
}
