package com.altatix.codemap.health.findings

/** One finding of an analyzer: which rule, where, the text it shows and how serious it is. */
data class CodeFinding(
    val analyzer: String,
    val rule: String,
    val title: String,
    val file: String,
    val line: Int,
    val message: String,
    val severity: String,
)

/** One pass of the analyzers: the findings, what ran, over how many files (and how many read again), what failed and notes. */
data class FindingsRun(
    val findings: List<CodeFinding>,
    val analyzers: List<String>,
    val files: Int,
    val read: Int,
    val failed: List<String>,
    val notes: List<String>,
)
