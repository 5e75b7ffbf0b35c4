/*
 * Plain records of model output kept per workspace. Insights and summaries carry the hash of the
 * text they were written from, and documents carry a fingerprint of their inputs, so a stored
 * value can be matched against current content. Summaries nest statements, each backed by evidence
 * ranges, and findings reuse the same evidence type.
 */
package com.altatix.codemap

/** A model-written insight of one file, kept with the hash of the text it was written from. */
data class StoredInsight(
    val path: String,
    val hash: String,
    val summary: String,
    val tags: List<String>,
    val complexity: String?,
    val note: String?,
    val model: String,
    val promptVersion: Int,
)

/** A stored document of a workspace ("layers", "tour", "domains", ...), with the fingerprint of its inputs. */
data class StoredDocument(val kind: String, val fingerprint: String, val body: String, val model: String, val updatedAt: Long)

/** A model-written summary of a file or folder: what it is, how it works, what to be aware of, and findings. */
data class StoredSummary(
    val path: String,
    val folder: Boolean,
    val hash: String,
    val what: List<SummaryStatement>,
    val how: List<SummaryStatement>,
    val aware: List<SummaryStatement>,
    val model: String,
    val findings: List<StoredFinding> = emptyList(),
) {
    /** Nothing was said. */
    val empty: Boolean get() = what.isEmpty() && how.isEmpty() && aware.isEmpty()
}

/** One statement with the lines that back it. */
data class SummaryStatement(val text: String = "", val evidence: List<SummaryEvidence> = emptyList())

/**
 * A line range in a file that backs a statement or a finding; both bounds are kept as given, and
 * name and excerpt default to null.
 */
data class SummaryEvidence(val file: String, val startLine: Int, val endLine: Int, val name: String? = null, val excerpt: String? = null)

/** A "how it's built" finding of a summary. */
data class StoredFinding(
    val topic: String,
    val title: String,
    val statement: String,
    val why: String,
    val evidence: List<SummaryEvidence> = emptyList(),
)
