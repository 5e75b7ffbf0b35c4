package com.altatix.client.response

/** Lines of a file that back a statement. */
data class KnowledgeEvidence(val file: String, val startLine: Int, val endLine: Int, val name: String? = null)

/** A language of an app or folder, with its files and lines. */
data class StartLanguage(val language: String, val files: Int, val lines: Int)

/** The image an app is shipped in: its Dockerfile and line, base image, ports and start command. */
data class OverviewContainer(val file: String, val line: Int, val base: String?, val ports: List<String>, val start: String?)

/**
 * One app of the folder: where it lives, its kind and build file, languages, stack, the libraries
 * it owns, how many routes and sockets it serves, its archetype and what decided it, its container,
 * and what the model says of it.
 */
data class OverviewApp(
    val id: String,
    val name: String,
    val path: String,
    val kind: String,
    val group: String?,
    val buildFile: String,
    val languages: List<StartLanguage>,
    val stack: List<OverviewTech>,
    val libraries: List<String>,
    val routes: Int,
    val sockets: Int,
    val archetype: String,
    val decidedBy: KnowledgeEvidence?,
    val container: OverviewContainer? = null,
    val role: String? = null,
    val what: String? = null,
    val saidBy: KnowledgeEvidence? = null,
    val evidence: KnowledgeEvidence? = null,
    val icon: String? = null,
    val ogImage: String? = null,
)

/** One statement with the lines that back it. */
data class KnowledgeStatement(val text: String, val evidence: List<KnowledgeEvidence>)
