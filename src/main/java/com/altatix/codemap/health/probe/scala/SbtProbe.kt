/*
 * Scans sbt build files line by line for a quoted string equal to one of the wanted names, and
 * reports the first such line as evidence. Default requires both the names and the looked-for text
 * in its JSON fields.
 */
package com.altatix.codemap.health.probe.scala

import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import com.altatix.client.response.HealthEvidence

/**
 * Found when `build.sbt` or `project/plugins.sbt` names one of the [names] as a quoted artifact
 * (`addSbtPlugin("org.scalameta" % "sbt-scalafmt" % "2.5.2")`, `"org.scalatest" %% "scalatest"`).
 */
data class SbtProbe(val names: Set<String>, override val looksFor: String) : HealthFinder {

    override fun find(scope: ProjectScope): HealthEvidence? {
        // The build.sbt candidates are searched before the project/plugins.sbt ones, so a name
        // found in both is reported from build.sbt.
        val files = scope.resolveCandidates("build.sbt") + scope.resolveCandidates("project/plugins.sbt")
        for (path in files) {
            for ((index, line) in scope.files.findFiles(path).withIndex()) {
                // Text after `//` is dropped, and only whole quoted strings count:
                // `"org.scalameta" % "sbt-scalafmt"` offers org.scalameta and sbt-scalafmt.
                // Reported lines are 1-based.
                val name = QUOTED.findAll(line.substringBefore("//")).map { it.groupValues[1] }.firstOrNull { it in names } ?: continue
                return HealthEvidence(path, index + 1, "`$name`")
            }
        }
        return null
    }

    object Default : HealthProbe {
        override val id = "sbt"
        override fun probe(fields: JsonFields): HealthFinder =
            SbtProbe(fields.requiredStringList("names").toSet(), fields.requiredString("looksFor"))
    }

    private companion object {
        val QUOTED = Regex(""""([^"]+)"""")
    }
}
