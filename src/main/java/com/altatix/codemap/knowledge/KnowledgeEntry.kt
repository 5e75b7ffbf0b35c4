package com.altatix.codemap.knowledge

import com.altatix.codemap.SummaryStatement

/**
 * One entry of the knowledge base: a concept, flow, rule or gotcha ([kind]), who wrote it
 * ([origin]: "ai", "read", "structural", "person", "edited"), the names it goes by, related
 * entries, its statements, the lines it is anchored to, the files it spans, the model and date
 * that wrote it, whether it is hidden, and what it was read from or is about ([source]).
 */
data class KnowledgeEntry(
    val id: String = "",
    val kind: String,
    val title: String,
    val origin: String,
    val aliases: List<String> = emptyList(),
    val related: List<String> = emptyList(),
    val statements: List<SummaryStatement> = emptyList(),
    val anchors: List<Anchor> = emptyList(),
    val footprint: List<String> = emptyList(),
    val model: String? = null,
    val updated: String? = null,
    val hidden: Boolean = false,
    val source: String? = null,
)

/** Lines of a file an entry rests on, with the file's hash when the entry was written. */
data class Anchor(val path: String, val start: Int, val end: Int, val name: String?, val hash: String?)
