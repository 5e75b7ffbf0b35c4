/*
 * Exposes HealthSummary to the overview agent as the read_health tool. On each call, execute
 * fetches the health report from the service. It renders one card's evidence when `card` is given,
 * and the filtered summary otherwise. `card` takes precedence, so `layer` and `project` are
 * ignored whenever a card is named.
 */
package app.overview

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A tool for the overview agent: it reads the Codebase map's Health tab as text,
 * either the whole tab (optionally narrowed to a layer or a project) or one
 * card's evidence and fix.
 */
internal class HealthTool(
    private val serviceProvider: () -> CodeMapService,
) : AgentTool {

    companion object {
    }

    override val name = "read_health"

    override val title = "Reading the code's health"

    override val description =
        "Read the Codebase map's Health tab as it is kept now: the score, the five layers, the " +
            "projects and every card (guardrail, measure or weed) on one line with its id. Give " +
            "`card` for one card's evidence (file and line) and fix; `layer` (codebase, static, " +
            "verification, prose, review) or `project` (an id) for part of it."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "card",
            "A card's id (`ts-lint@web`, `measure:module-cycles`, `weed:as-any@web`): its evidence and fix.",
        )
        .addStringProperty("layer", "Only this layer's cards.")
        .addStringProperty("project", "Only this project's cards, by its id.")
        .build()

    override fun isReady(): Boolean = false

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolOutcome {
        val health = serviceProvider().healthReport()
        // readStringArg turns a blank or JSON-null card into null, so such a value falls through
        // to the summary instead of failing the lookup.
        val card = ToolArgs.readStringArg(input, "card")
        if (card != null) {
            // An unknown id fails with a ToolError whose second text tells the agent how to list
            // the valid ids.
            val found = health.cards.firstOrNull { it.id == card }
                ?: throw ToolError("No card $card.", "call read_health without `card` to list the cards and their ids.")
            return ToolOutcome(HealthSummary.renderEvidence(found), found.title)
        }
        val layer = ToolArgs.readStringArg(input, "layer")
        val project = ToolArgs.readStringArg(input, "project")
        val body = HealthSummary.renderSummary(
            response = health,
            layer = layer,
            project = project,
        )
        // The headline is the score followed by any filters: score 72 with layer static gives "72
        // of 100, static". A null score gives "no of 100".
        val headline = "${health.score ?: "no"} of 100" +
            listOfNotNull(layer, project)
                .joinToString("") { ", $it" }
        return ToolOutcome(body, headline)
    }
}
