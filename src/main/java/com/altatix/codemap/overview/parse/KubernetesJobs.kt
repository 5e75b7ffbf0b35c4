/*
 * Turns manifest YAML text into CronJob records: each parsed document whose kind is CronJob and
 * which has metadata.name yields one Scheduled entry with its schedule, container images and the
 * document's line.
 */
package com.altatix.codemap.overview.parse

import app.overview.SyntaxTreeNode
import app.overview.YamlTreeParser

/** Extracts CronJobs (name, schedule, images) from Kubernetes manifests. */
object KubernetesJobs {
    data class Scheduled(val name: String, val schedule: String?, val images: List<String>, val line: Int)

    /** True when the text mentions CronJob at all. */
    fun mentionsCronJob(text: String): Boolean = text.contains("CronJob")

    fun parseCronJobs(content: String): List<Scheduled> {
        /**
         * Only documents whose kind scalar is exactly "CronJob" pass, so the match is
         * case-sensitive.
         */
        return YamlTreeParser.parseAll(content)
            .filter { it.findChild("kind")?.scalarValue() == "CronJob" }
            .mapNotNull { doc ->
                val name = doc.findDescendant("metadata", "name")?.scalarValue() ?: return@mapNotNull null
                // A missing containers path gives an empty image list instead of dropping the job,
                // and containers without an image key are left out.
                val containers = doc.findDescendant("spec", "jobTemplate", "spec", "template", "spec", "containers")?.children.orEmpty()
                Scheduled(
                    name = name,
                    schedule = doc.findDescendant("spec", "schedule")?.scalarValue(),
                    images = containers.mapNotNull { it.findChild("image")?.scalarValue() },
                    line = doc.line,
                )
            }
    }
}
