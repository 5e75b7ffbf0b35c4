package com.altatix.client.response

/**
 * Where "Explain this codebase" stands: its [state] ("idle", "running", "done", "stopped",
 * "failed") and caption, the folder, whether AI is on, the explainable files ([total]) with how
 * many are explained and current ([cached]), explained but since changed, and still to do, the
 * tokens and cost a run is estimated at, the model, and a running job's files queued and done.
 */
data class ExplainStatusResponse(
    val state: String,
    val message: String? = null,
    val taskId: String? = null,
    val root: String? = null,
    val available: Boolean = false,
    val total: Int = 0,
    val cached: Int = 0,
    val changed: Int = 0,
    val pending: Int = 0,
    val tokens: Long = 0,
    val outputTokens: Long = 0,
    val cost: Double? = null,
    val model: String? = null,
    val queued: Int = 0,
    val done: Int = 0,
)

/** What the model wrote of one file; [stale] when the file changed since. */
data class FileInsightResponse(
    val summary: String,
    val tags: List<String>,
    val complexity: String?,
    val note: String?,
    val stale: Boolean,
    val model: String,
)

/** A file whose model-written summary or tags match a search. */
data class MapSearchHit(val path: String, val summary: String, val tags: List<String>, val score: Float)

/** One stop of a tour: the files to open, the one to start at ([focus]) and the line to jump to. */
data class MapTourStep(
    val id: String,
    val title: String,
    val description: String,
    val files: List<String>,
    val focus: String,
    val line: Int,
    val symbolId: String?,
)

/** A tour of the code: written by the model ([source] "ai") or built from the map ("structural"). */
data class MapTourResponse(
    val steps: List<MapTourStep>,
    val source: String,
    val model: String? = null,
    val stale: Boolean = false,
    val notes: List<String> = emptyList(),
)
