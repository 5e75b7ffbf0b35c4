package com.altatix.client.response

/**
 * The Health report of a folder: its score (0-100, null when nothing could be judged), the layers
 * and projects it is made of, every card, the first step to take, what could not be judged, the
 * folder's AI guides, the person's inputs and the steps the report took.
 */
data class HealthResponse(
    val root: String,
    val name: String,
    val snapshot: String? = null,
    val formula: Int,
    val score: Int?,
    val layersKnown: Int,
    val layers: List<HealthLayer>,
    val projects: List<HealthProject>,
    val cards: List<HealthCard>,
    val firstStep: String?,
    val notes: List<String>,
    val agentGuides: List<OverviewAiGuide>,
    val inputs: List<HealthInput> = emptyList(),
    val steps: List<HealthStep> = emptyList(),
    val computedAt: Long = 0L,
    val stale: Boolean = false,
)

/**
 * One card: a guardrail at a stage (with its top and next stage), a measure or a weed; its value
 * 0..1, what it counted, its evidence, the fix, whether it counts in the score and its ruling.
 */
data class HealthCard(
    val id: String,
    val kind: String,
    val layer: String,
    val project: String,
    val title: String,
    val prevents: String,
    val stage: String? = null,
    val top: String? = null,
    val value: Double,
    val count: Int? = null,
    val evidence: List<HealthEvidence> = emptyList(),
    val add: String? = null,
    val next: String? = null,
    val counts: Boolean = true,
    val ruling: HealthRuling? = null,
)

/** A line that backs a card; [found] false when it names where something was looked for and not found. */
data class HealthEvidence(val file: String, val line: Int?, val text: String, val found: Boolean = true)

/** One layer of the score: its weight, score (null when unknown), verdict and how many of its cards are in place. */
data class HealthLayer(
    val id: String,
    val name: String,
    val weight: Int,
    val score: Double?,
    val verdict: String,
    val solid: Int,
    val total: Int,
    val unknownReason: String?,
)

/** One scored project (an app, or "." for the repository) with its ecosystem, lines and score. */
data class HealthProject(
    val id: String,
    val name: String,
    val path: String,
    val ecosystem: String,
    val lines: Int,
    val score: Int?,
    val toolchain: String,
    val language: String? = null,
)

/** The ruling on a card: the verdict, note, the file it points at, when and by whom; [lookAgain] once the card changed. */
data class HealthRuling(
    val verdict: String,
    val note: String?,
    val file: String?,
    val line: Int?,
    val at: Long,
    val by: String?,
    val lookAgain: Boolean,
)

/** One step of the report, with how long it took (ms) and whether it went well. */
data class HealthStep(val id: String, val label: String, val detail: String, val lines: Long? = null, val ok: Boolean = true)

/** Something the person said the scan missed. */
data class HealthInput(val id: String, val text: String, val at: Long, val by: String?)
