/*
 * Response types for checking a README: the claims it makes, and the report on which of them hold.
 */
package com.altatix.client.readme

/** What a README at [path] claims: commands, paths, links and names, each with its line. */
data class ReadmeClaims(
    val path: String,
    val commands: List<ReadmeClaim> = emptyList(),
    val paths: List<ReadmeClaim> = emptyList(),
    val links: List<ReadmeClaim> = emptyList(),
    val names: List<ReadmeClaim> = emptyList(),
)

/**
 * One claimed text and the line it is on.
 */
data class ReadmeClaim(val line: Int, val text: String)

/** The claims that don't hold, the claims of each kind, and those of each kind that held. */
data class ReadmeReport(val findings: List<ReadmeFinding>, val totals: Map<String, Int>, val checked: Map<String, Int>)

/** A claim that doesn't hold: [status] is missing or moved; [replacement] the text that would hold. */
data class ReadmeFinding(
    val line: Int,
    val kind: String,
    val claim: String,
    val status: String,
    val message: String,
    val replacement: String? = null,
)
