package com.altatix.client.response

import com.altatix.client.response.block.Block
import com.altatix.client.response.block.Fact

/** A file's or folder's page: its summary card ([section] "summary"), or the blocks of one section. */
data class InspectResponse(
    val path: String,
    val folder: Boolean,
    val section: String,
    val summary: InspectSummary?,
    val blocks: List<Block>,
)

/**
 * The summary card: a line saying what it is, how that line was worked out, facts and graph
 * facts, its own words ([snippet]), the model's summary ([blocks], [model]) and where that
 * summary stands ([status]: "ready", "stale", "missing", "empty", "off"), and the sections open
 * even off the map.
 */
data class InspectSummary(
    val about: String,
    val builtFrom: String,
    val facts: List<Fact>,
    val graph: List<Fact>,
    val snippet: String? = null,
    val snippetLanguage: String? = null,
    val blocks: List<Block> = emptyList(),
    val model: String? = null,
    val status: String? = null,
    val openSections: List<String> = emptyList(),
)

/** What on a page matters for [focus]: the items marked in each section, and up to three pictures. [source] is "model" or "words". */
data class InspectFocusResponse(
    val path: String,
    val folder: Boolean,
    val focus: String,
    val source: String,
    val sections: List<FocusSection>,
    val blocks: List<Block>,
    val model: String? = null,
    val db: String?,
)

/** The ids marked in one section, and one line on what they show. */
data class FocusSection(val section: String, val marks: List<String> = emptyList(), val line: String? = null)

/** A picture the client draws: its kind and what it needs. */
data class WidgetResponse(val id: String, val kind: String, val displayName: String, val data: Map<String, Any?>)
