/*
 * Describes what a change reaches. The changed files sit at level 0, and the files calling into
 * them sit at higher levels. Alongside these come the test files and per-layer counts, so a client
 * can show how far a change spreads.
 */
package com.altatix.client.response

/**
 * What a change reaches: the [changed] files, the files that call into them up to three calls
 * away ([affected]), the test files among both, and counts per layer.
 */
data class ImpactResponse(
    val label: String,
    val base: String?,
    val head: String?,
    val changed: List<ImpactFile>,
    val affected: List<ImpactFile>,
    val tests: List<String>,
    val layers: List<ImpactCount>,
    val notes: List<String>,
)

/**
 * A changed file ([level] 0) or one that calls into the change [level] calls away, with the
 * functions concerned, and for a caller the first call that reached it ([via], [line]).
 */
data class ImpactFile(
    val path: String,
    val level: Int,
    val layer: String,
    val functions: List<String>,
    val via: String? = null,
    val line: Int? = null,
    val startLine: Int? = null,
)

/**
 * How many changed files and how many affected files fall in one layer.
 */
data class ImpactCount(val layer: String, val changed: Int, val affected: Int)
