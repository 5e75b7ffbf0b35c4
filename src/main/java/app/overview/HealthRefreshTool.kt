package app.overview

import com.altatix.client.response.HealthCard
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Computes the Health tab again from the folder as it is now, keeps it so the tab shows it, and
 * says in words which cards moved and how the score changed. The diff is computed here, from the
 * health before and after.
 */
class HealthRefreshTool(
    private val serviceSupplier: () -> CodeMapService,
) : AgentTool {
    override val name: String = "refresh_health"
    override val title: String = "Checking the health again"
    override val description: String =
        "Compute the Health tab again from the folder as it is now (configs, CI workflows, code, " +
            "git), keep it, and update the tab. Use it when the person changed something and asks " +
            "whether it counts, or asks to refresh."
    override val isEnabled: Boolean = true

    /**
     * No properties, so the tool takes no arguments and never reads input.
     */
    private val schema =
        JsonObjectSchema
            .builder()
            .build()

    override val parameters: JsonObjectSchema = schema

    override suspend fun execute(
        input: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        // The stored health is read before the refresh, so it serves as the baseline for the diff.
        val before = serviceSupplier().healthReport()
        val after = serviceSupplier().rescanHealth()
        val old = before.cards.associateBy { it.id }
        // A card moved when it is new or its stage or count differs from before.
        val moved =
            after.cards.filter { card ->
                val previous = old[card.id]
                // Only cards in the new health are walked, so a card that is gone after the
                // refresh is never reported.
                previous == null || previous.stage != card.stage || previous.count != card.count
            }
        val what =
            if (moved.isEmpty()) "Nothing changed."
            else "Changed: " + moved.joinToString("; ") { card -> "${card.id} now ${describe(card)}" }
        // A missing score prints as "-", e.g. "Score - → 70 of 100." or "Score 62 → 70 of 100."
        val scores = "Score ${before.score ?: "-"} \u2192 ${after.score ?: "-"} of 100."
        return ToolOutcome(
            summary = "$scores $what",
            label = "${after.score ?: "no"} of 100",
        )
    }

    /**
     * The stage wins when set; otherwise the count is shown, e.g. "3 found".
     */
    private fun describe(card: HealthCard): String = card.stage ?: "${card.count} found"

    companion object
}
