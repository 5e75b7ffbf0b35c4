package app.overview

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthLayer
import com.altatix.client.response.HealthProject
import com.altatix.codemap.health.HealthLayerKind
import com.altatix.codemap.health.Stage
import kotlin.math.roundToInt

/**
 * The health model's scoring arithmetic. Pure functions over the card set — no IO.
 *
 * A card passes when its value reaches the solid band and, for a guardrail card, no next stage
 * is named.
 */
object HealthScorer {
    /** Label of the shared "." project. */
    private const val SHARED_LABEL = "."

    /** Weight of the shared "." project relative to the combined real projects. */
    private const val SHARED_WEIGHT_RATIO = 0.25

    /** Card kind whose open next stage makes it a candidate for the top ruling. */
    private const val GAP_KIND = "guardrail"

    /**
     * The layer aggregates. A null `score` means nothing in the layer could be judged — that
     * renders as "unknown", never as a guessed zero.
     */
    fun computeLayers(cards: List<HealthCard>, projects: List<ProjectScope>): List<HealthLayer> {
        val weights = projectWeights(projects)
        return HealthLayerKind.entries.map { kind ->
            val layerCards = cards.filter { it.layer == kind.id && it.counts }
            val score = layerScore(layerCards, weights)
            HealthLayer(
                id = kind.id,
                name = kind.title,
                weight = kind.weight,
                score = score,
                verdict = scoreLabel(score),
                solid = layerCards.count { it.isPassing() },
                total = layerCards.size,
                unknownReason = if (score == null) "Nothing in this layer could be judged here." else null,
            )
        }
    }

    /** The weighted engineering grade (0-100), or null when no layer could be judged at all. */
    fun overallScore(layers: List<HealthLayer>): Int? {
        val scored = layers.filter { it.score != null }
        if (scored.isEmpty()) return null
        val totalWeight = scored.sumOf { it.weight }.toDouble()
        // Every score here is non-null because of the filter above.
        val weighted = scored.sumOf { it.score!! * it.weight }
        // Example: 0.9 at weight 3 and 0.5 at weight 1 give 3.2 / 4 = 0.8, which becomes 80.
        return (weighted / totalWeight * 100).roundToInt()
    }

    /**
     * Derive one project's card-derived facts from its card set (the overall grade included when
     * it has cards).
     */
    fun buildProjectHealth(project: ProjectScope, cards: List<HealthCard>): HealthProject {
        val projectCards = cards.filter { it.project == project.label }
        // With a single project, its weight cancels out and each layer score is the plain mean of
        // its card values.
        val overall = overallScore(computeLayers(projectCards, listOf(project)))
        return HealthProject(
            id = project.label,
            name = project.slug,
            path = project.path,
            ecosystem = project.ecosystem.id,
            lines = project.depth,
            score = overall,
            toolchain = project.toolchain,
        )
    }

    /**
     * The bar sits just under 0.85, so a value that should be 0.85 but lands a rounding error
     * short still passes. The solid label still compares against exactly 0.85.
     */
    fun HealthCard.isPassing(): Boolean = value >= 0.849999999 && (kind != GAP_KIND || next == null)

    private fun scoreLabel(score: Double?): String = when {
        score == null -> "unknown"
        score >= 0.85 -> "solid"
        score >= 0.35 -> "partial"
        else -> "missing"
    }

    /** A project's static contribution to a layer average: its signal depth (floor 1) or the shared "." floor. */
    private fun projectWeights(projects: List<ProjectScope>): Map<String, Double> {
        val real = projects.filter { it.label != SHARED_LABEL }
        val total = real.sumOf { it.depth.coerceAtLeast(1) }.toDouble()
        // Example: depths 4 and 0 give weights 4 and 1, total 5, and "." gets max(5 × 0.25, 1) =
        // 1.25.
        return real.associate { it.label to it.depth.coerceAtLeast(1).toDouble() } +
            (SHARED_LABEL to (total * SHARED_WEIGHT_RATIO).coerceAtLeast(1.0))
    }

    private fun layerScore(cards: List<HealthCard>, weights: Map<String, Double>): Double? {
        if (cards.isEmpty()) return null
        val byProject = cards.groupBy { it.project }
        // Only projects with cards in this layer enter the divisor, so an absent project never
        // drags the average down. Unknown labels weigh 1.0.
        val totalWeight = byProject.keys.sumOf { weights[it] ?: 1.0 }
        val weighted = byProject.entries.sumOf { (project, projectCards) ->
            (weights[project] ?: 1.0) * projectCards.map { it.value }.average()
        }
        return weighted / totalWeight
    }

    /**
     * Leverage order, best next action first: every open, unruled guardrail card is weighted by its
     * layer, its project's share and the lift to its next stage, divided by the card's own weight.
     * Ties break by card id. Returns the top card's id, or null when no card qualifies.
     */
    fun findTopRulingId(cards: List<HealthCard>, projects: List<ProjectScope>, weightOf: (HealthCard) -> Int): String? {
        val weights = projectWeights(projects)
        val layerWeight = HealthLayerKind.entries.associate { it.id to it.weight }
        val totalWeight = weights.values.sum()
        val plans = cards
            .filter {
                it.kind == GAP_KIND &&
                    it.counts &&
                    it.next != null &&
                    it.ruling == null
            }
            .map { card ->
                val to = Stage.entries.first { it.id == card.next }.value
                val ceiling = Stage.ceiling(Stage.entries.first { it.id == card.top }).value
                // Floored at zero, so a card already past its target never gets negative leverage.
                val liftDelta = (to / ceiling - card.value).coerceAtLeast(0.0)
                // `getValue` throws when the card's layer is not a `HealthLayerKind` id.
                card to layerWeight.getValue(card.layer) *
                    ((weights[card.project] ?: 1.0) / totalWeight) *
                    liftDelta / weightOf(card).coerceAtLeast(1)
            }
        return plans.sortedWith(ScoreOrderComparator().thenBy { it.first.id }).firstOrNull()?.first?.id
    }

    /** Leverage first: higher gain ranks earlier. */
    private class ScoreOrderComparator : Comparator<Pair<HealthCard, Double>> {
        /**
         * Arguments are swapped, so the order is descending.
         */
        override fun compare(a: Pair<HealthCard, Double>, b: Pair<HealthCard, Double>): Int = compareValues(b.second, a.second)
    }
}
