package com.altatix.codemap.health.probe.jvm

import com.altatix.client.response.HealthEvidence
import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.MavenPomLoader
import app.overview.ProjectScope

data class MavenProbe(val artifacts: Set<String>, override val looksFor: String) : HealthFinder {

    override fun find(at: ProjectScope): HealthEvidence? {
        // A read failure becomes null instead of throwing, so a pom that cannot be read is
        // skipped.
        val loader = MavenPomLoader { path -> runCatching { at.files.readFile(path) }.getOrNull() }
        for (rel in at.resolveCandidates(POM)) {
            val hit = loader.load(rel)?.mentioned.orEmpty().firstOrNull { dep -> artifacts.any { dep.artifactId.startsWith(it) } }
            if (hit != null) return HealthEvidence(rel, hit.line ?: 1, "`${hit.artifactId}`")
        }
        return null
    }

    override fun looked(at: ProjectScope): List<String> =
        at.resolveCandidates(POM).ifEmpty { listOf("${at.ancestorPaths.first().ifEmpty { "." }}/$POM") }

    object Factory : HealthProbe {
        override val id: String = "maven"
        override fun probe(json: JsonFields): HealthFinder = MavenProbe(json.stringList("artifacts").toSet(), json.requiredString("looksFor"))
    }

    private companion object {
        const val POM = "pom.xml"
    }
}
