package com.altatix.codemap.inspect.built

import com.altatix.codemap.SummaryEvidence

/** A pattern or technique a reader should know by name: its [domain] ("pattern", "data", "web", ...) and why it matters. */
data class Topic(val id: String, val title: String, val domain: String, val why: String)

/**
 * When a file shows [topic]: it declares a name ending in one of [declared] or named one of
 * [declaredNames], a type of one of [kinds], uses one of [identifiers], or imports under one of
 * [imports]. A rule with no [languages] holds for every language.
 */
data class BuiltRule(
    val topic: String,
    val declared: List<String> = emptyList(),
    val declaredNames: Set<String> = emptySet(),
    val kinds: Set<String> = emptySet(),
    val identifiers: Set<String> = emptySet(),
    val imports: List<String> = emptyList(),
    val languages: Set<String> = emptySet(),
)

/** A topic found in a file or folder: what it means here, why, the lines that show it, and who found it ("structure" or "model"). */
data class Finding(
    val topic: Topic,
    val title: String,
    val here: String,
    val why: String,
    val evidence: List<SummaryEvidence>,
    val source: String,
)
