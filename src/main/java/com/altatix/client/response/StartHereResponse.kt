package com.altatix.client.response

/**
 * The Start here page: the folder, its facts, what its summary says and in which state it is
 * ([summaryState]: ready, stale, none, off), its layers and parts with the links between them,
 * where to start reading, the knowledge entries and what a knowledge build could add.
 */
data class StartHereResponse(
    val root: String,
    val name: String,
    val snapshot: String?,
    val facts: StartFacts,
    val summary: List<KnowledgeStatement>,
    val summaryState: String,
    val layers: List<StartLayer>,
    val parts: List<StartPart>,
    val links: List<StartLink>,
    val guide: List<StartStop>,
    val source: String,
    val entries: List<KnowledgeEntryResponse>,
    val knowledge: KnowledgeState,
)

/** Files, code files and their lines, parts, test files, and code per language. */
data class StartFacts(
    val files: Int,
    val codeFiles: Int,
    val codeLines: Int,
    val parts: Int,
    val tests: Int,
    val languages: List<StartLanguage>,
)

/** A part of the codebase (a module or a folder), its layer, size, links in and out, and what is known of it. */
data class StartPart(
    val path: String,
    val label: String,
    val kind: String,
    val layer: String,
    val files: Int,
    val lines: Int,
    val fan_in: Int,
    val fan_out: Int,
    val summary: String?,
)

/** Calls and type references from one part to another. */
data class StartLink(val from: String, val to: String, val calls: Int, val references: Int)

/** A layer of the page, with how many parts it holds. */
data class StartLayer(val id: String, val name: String, val description: String, val evidence: String, val files: Int)

/**
 * One stop of the reading guide: the file and line to open, why, its part, what is known of it,
 * its size and minutes to read, and the earlier stop that calls into it [hops] calls away.
 */
data class StartStop(
    val key: String,
    val name: String,
    val role: String,
    val file: String,
    val startLine: Int,
    val group: String?,
    val filesToRead: List<String>,
    val kind: String,
    val content: String?,
    val lines: Int,
    val estMinutes: Int,
    val viaFile: String?,
    val hops: Int,
)

/**
 * A knowledge entry as the page shows it: its statements with their evidence, the anchored lines,
 * the files it spans with their count per part, and whether an anchored file changed since.
 */
data class KnowledgeEntryResponse(
    val id: String,
    val kind: String,
    val title: String,
    val origin: String,
    val aliases: List<String>,
    val related: List<String>,
    val statements: List<KnowledgeStatement>,
    val anchors: List<KnowledgeEvidence>,
    val footprint: List<String>,
    val parts: Map<String, Int>,
    val stale: Boolean,
    val model: String?,
    val updated: String?,
)

/**
 * What a knowledge build could add: whether one can run and with which model, whether the
 * entries came from the model, one running, how many entries are stale, the last build, what a
 * build is estimated at, where the entries are kept and why the last build kept nothing.
 */
data class KnowledgeState(
    val available: Boolean,
    val model: String?,
    val fromAi: Boolean,
    val building: Boolean,
    val stale: Int,
    val updated: String?,
    val inTokens: Long,
    val outTokens: Long,
    val estimated: Double?,
    val folder: String?,
    val error: String?,
)
