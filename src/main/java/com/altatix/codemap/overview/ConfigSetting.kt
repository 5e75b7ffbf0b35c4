package com.altatix.codemap.overview

import com.altatix.client.response.KnowledgeEvidence

/** A setting the code reads: where it is named, the comment on it, whether it must be set, and whether it comes from an example env file. */
data class ConfigSetting(
    val name: String,
    val file: String,
    val line: Int,
    val note: String? = null,
    val required: Boolean,
    val fromEnvFile: Boolean = false,
)

/** A deployment environment: the workflows that deploy to it, the files that set it up, and the lines that show it. */
data class Environment(val name: String, val labels: List<String>, val paths: List<String>, val evidence: List<KnowledgeEvidence>) {
    /** What the folder shows of it, in words. */
    val sentence: String
        get() = listOfNotNull(
            labels.takeIf { it.isNotEmpty() }?.let { "Deployed by ${it.joinToString(", ")}" },
            paths.takeIf { it.isNotEmpty() }?.let { "set up in ${it.joinToString(", ")}" },
        ).joinToString("; ").ifEmpty { name } + "."
}

/** An HTTP endpoint of an app. */
data class OverviewEndpoint(val app: String, val method: String, val path: String, val framework: String?, val file: String, val line: Int)
