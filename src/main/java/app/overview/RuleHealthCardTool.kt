/*
 * Builds a HealthRulingRequest from the tool input, sends it to the service's ruleFinding, then
 * looks up the ruled card among the returned cards to say how it now weighs in the score. A
 * service error becomes a ToolError that points the agent at read_health and at giving a file for
 * another-way. The summary combines the card id, the verdict, the card's weight and the new score.
 */
package app.overview

import com.altatix.client.request.HealthRulingRequest
import app.overview.ToolArgs.readStringArg
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Records the person's ruling on one Health card and reports how the card now counts in the score.
 */
class RuleHealthCardTool(
    private val serviceSupplier: () -> CodeMapService,
) : AgentTool {
    override val name: String = "rule_health_card"
    override val title: String = "Recording your answer"
    override val description: String =
        "Record what the person said about a Health card, as their ruling: `confirmed`, " +
            "`not-applicable` (doesn't apply here), `another-way` (they do it another way: give the " +
            "`file`, and `line` if known, that does it), `wrong-reading` (the app misread the " +
            "repository), or `clear` to put the card back. Only when the person said so in this " +
            "conversation; put their reason in `note`, in their words."
    override val isEnabled: Boolean = true

    private val schema =
        JsonObjectSchema
            .builder()
            .addStringProperty("card", "The card's id, from read_health.")
            .addEnumProperty(
                "verdict",
                listOf("confirmed", "not-applicable", "another-way", "wrong-reading", "clear"),
                "Their answer.",
            ).addStringProperty("note", "Why, in the person's words.")
            .addStringProperty("file", "For another-way: the file that does it, from the folder's root.")
            .addIntegerProperty("line", "For another-way: the line in that file, when known.")
            .required("card", "verdict")
            .build()

    override val parameters: JsonObjectSchema = schema

    override suspend fun execute(
        input: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        // When `card` or `verdict` is absent, it becomes an empty string, so the request is always
        // built and any rejection comes from the service. `note` and `file` stay null when absent,
        // and `line` is kept only when the JSON node is a number, so a line sent as a string is
        // dropped.
        val request =
            HealthRulingRequest(
                card = readStringArg(input, "card").orEmpty(),
                verdict = readStringArg(input, "verdict").orEmpty(),
                note = readStringArg(input, "note"),
                file = readStringArg(input, "file"),
                line = input.get("line")?.let { node -> if (node.isNumber) node.asInt() else null },
            )
        val result =
            try {
                serviceSupplier().ruleFinding(request)
            } catch (err: ApiException) {
                throw ToolError(err.message, "check the card's id with read_health, and give a file of the folder for another-way.")
            }
        // The card is matched by the id that was sent. If no returned card has that id, the weight
        // sentence is empty and the summary still reports the verdict and the score.
        val card = result.cards.firstOrNull { it.id == request.card }
        val weight =
            when {
                card == null -> ""
                !card.counts -> " It no longer counts in the score."
                else -> " It counts at value ${"%.2f".format(card.value)}."
            }
        // For example, for card ci, verdict confirmed, value 0.5 and score 80, the summary reads
        // "Kept: ci is confirmed. It counts at value 0.50. The score is now 80 of 100." Each
        // weight sentence carries its own leading space.
        return ToolOutcome(
            summary = "Kept: ${request.card} is ${request.verdict}.$weight The score is now ${result.score ?: "not known"} of 100.",
            label = "${request.card}: ${request.verdict}",
        )
    }

    companion object
}
