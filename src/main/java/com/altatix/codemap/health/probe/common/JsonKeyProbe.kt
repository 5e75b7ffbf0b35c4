package com.altatix.codemap.health.probe.common

import com.altatix.client.response.HealthEvidence
import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.resolvePath
import app.overview.ProjectScope
import app.overview.SchemaReader

/**
 * Health finder that looks for a `(file prefix, tree path, leaf value)` key in any `*.json` under its
 * scope, walking the `extends` chain as fallback.
 *
 * Looks for the [value] down nested [path] keys in a file whose name starts with [prefix]; if the file
 * doesn't carry it, an `extends` entry that starts with any of the [bases] counts as a hit, otherwise a
 * relative `extends` path (starting with `.`) is followed.
 *
 * Built from the `json-key` entry.
 */
internal data class JsonKeyProbe(
    val prefix: String,
    val path: List<String>,
    val value: String,
    override val looksFor: String,
    val bases: Set<String> = emptySet(),
) : HealthFinder {

    /**
     * Needs both the prefix and the suffix, so prefix "tsconfig" also matches
     * "tsconfig.base.json".
     */
    private fun named(name: String): Boolean = name.startsWith(prefix) && name.endsWith(".json")

    override fun find(at: ProjectScope): HealthEvidence? {
        val starts = at.findFilesWhere(::named)
        for (start in starts) {
            var current: String? = start
            // Guards against `extends` cycles.
            val seen = HashSet<String>()
            // `add` returns false on a path already visited, which ends an `extends` loop instead
            // of spinning.
            while (current != null && seen.add(current)) {
                // An unreadable file ends this chain, and the search moves on to the next start
                // file.
                val node = SchemaReader.readNode(at.files, current) ?: break
                val hit = node.findDescendant(*path.toTypedArray())
                // The leaf must equal [value] exactly as text.
                if (hit != null && hit.value == value)
                    return HealthEvidence(current, hit.line, "`${path.last()}: $value`")
                // Did not find in this file---continue search in extended file.
                val extends = node.findChild("extends")?.values.orEmpty()
                // With empty [bases] this never matches, and only relative paths are followed.
                val matchedBase = extends.firstOrNull { s -> bases.any { s.startsWith(it) } }
                if (matchedBase != null)
                    return HealthEvidence(current, node.findChild("extends")!!.line, "extends `$matchedBase`")

                // Doesn't point to base, try extending relative path.
                current = extends.firstOrNull { it.startsWith(".") }?.let { rel ->
                    resolvePath(current!!, rel)?.let { resolved ->
                        val resolvedJson = if (resolved.endsWith(".json")) resolved else "$resolved.json"
                        // Only the first relative entry is followed. "./base" is tried as
                        // "base.json", and a target that doesn't exist ends the chain.
                        if (at.files.exists(resolvedJson)) resolvedJson else null
                    }
                }
            }
        }
        return null
    }

    /**
     * With no matching file, it reports the first two ancestor paths instead, showing an empty one
     * as ".".
     */
    override fun looked(at: ProjectScope): List<String> =
        at.findFilesWhere(::named)
            .ifEmpty { at.ancestorPaths.take(2).map { it.ifEmpty { "." } } }

    object Factory : HealthProbe {
        override val id = "json-key"
        override fun probe(fields: JsonFields): HealthFinder = JsonKeyProbe(
            prefix = fields.requiredString("file"),
            path = fields.requiredStringList("path"),
            value = fields.requiredString("value"),
            looksFor = fields.requiredString("looksFor"),
            bases = fields.stringList("bases").toSet(),
        )
    }
}
