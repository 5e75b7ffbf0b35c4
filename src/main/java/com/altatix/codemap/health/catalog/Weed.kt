package com.altatix.codemap.health.catalog

import com.altatix.codemap.health.Ecosystem

/**
 * A weed of the catalog: a kind of code that spreads once agents copy it, found by analyzer
 * [rules] or by ast-grep [patterns] in files of its [languages] that hold one of its [hints].
 */
data class Weed(
    val id: String,
    val ecosystem: Ecosystem,
    val kind: String,
    val title: String,
    val prevents: String,
    val languages: Set<String>,
    val rules: List<String>,
    val patterns: List<String>,
    val hints: List<String>,
    val add: String,
) {
    /** The rule id stamped on what this weed's patterns find. */
    val patternRule: String get() = "weed:$id"
}
