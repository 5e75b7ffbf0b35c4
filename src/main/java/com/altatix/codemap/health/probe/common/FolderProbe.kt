package com.altatix.codemap.health.probe.common

import com.altatix.client.response.HealthEvidence
import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope

/**
 * Health signal: a directory with [name] exists as a path component of some file in scope. This matches
 * the directory itself, not a file by name. Cited by the path that contains it. Built from the `folder`
 * entry.
 */
internal data class FolderProbe(
    val name: String,
    override val looksFor: String = "a `$name/` folder",
) : HealthFinder {

    override fun find(at: ProjectScope): HealthEvidence? {
        // The last path component is the file name, so only the directories before it count.
        val file = at.scopedFiles
            .firstOrNull { it.split('/').dropLast(1).contains(name) }
            ?: return null
        return HealthEvidence(file, 1, "`${file.substringBefore("/$name/")}/$name/`")
    }

    object Factory : HealthProbe {
        override val id = "folder"
        override fun probe(fields: JsonFields): HealthFinder {
            val probe = FolderProbe(name = fields.requiredString("name"))
            // An explicit `looksFor` replaces the default built from the name.
            return fields.optionalString("looksFor")?.let { probe.copy(looksFor = it) } ?: probe
        }
    }
}
