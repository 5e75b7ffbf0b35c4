/*
 * Finds the first pin in a Swift Package.resolved file whose identity matches a wanted name.
 * Candidates from resolved() are walked in order and the first hit wins, and looked lists the same
 * files or a default path. The factory lowercases names, and matching depends on that.
 */
package com.altatix.codemap.health.probe.swift

import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import app.overview.SchemaReader
import com.altatix.client.response.HealthEvidence

internal data class SwiftPackagesProbe(
    val names: List<String>,
    override val looksFor: String =
        names.joinToString(" or ") { "`$it`" } + " in Package.resolved",
) : HealthFinder {

    override fun find(at: ProjectScope): HealthEvidence? {
        for (file in resolved(at)) {
            val pins = SchemaReader.readNode(at.files, file)?.findChild("pins")?.children.orEmpty()
            // A pin without identity falls back to its package entry. Only the pin's value is
            // lowercased, so names must already be lowercase.
            val pin = pins.firstOrNull {
                val identity = it.findChild("identity")?.scalarValue() ?: it.findChild("package")?.scalarValue()
                identity?.lowercase() in names
            } ?: continue
            // Identity is read again from the matched pin so the evidence keeps the file's own
            // casing.
            val identity = pin.findChild("identity")?.scalarValue() ?: pin.findChild("package")?.scalarValue()
            return HealthEvidence(file, pin.line, "`$identity`")
        }
        return null
    }

    override fun looked(at: ProjectScope): List<String> = resolved(at).ifEmpty {
        // An empty first ancestor path becomes ".", giving ./Package.resolved as the reported
        // path.
        val root = at.ancestorPaths.first().ifEmpty { "." }
        listOf("$root/$RESOLVED")
    }

    /** Scoped `Package.resolved` files, followed by the candidates the scope resolves for that name. */
    private fun resolved(at: ProjectScope): List<String> {
        val scoped = at.scopedFiles.filter { it.endsWith("/$RESOLVED") || it == RESOLVED }
        return scoped + at.resolveCandidates(RESOLVED)
    }

    private companion object {
        const val RESOLVED = "Package.resolved"
    }

    /** Factory for the Swift-packages probe. */
    object SwiftPackagesFactory : HealthProbe {
        override val id = "swift-packages"
        override fun probe(fields: JsonFields): HealthFinder = SwiftPackagesProbe(
            names = fields.requiredStringList("names").map { it.lowercase() },
        ).let { probe -> fields.optionalString("looksFor")?.let { probe.copy(looksFor = it) } ?: probe }
    }
}
