/*
 * Reads a one-sentence fact from the tool input, passes it to the code map service's runHealth,
 * and reports the size of the inputs list in the returned result. A missing `text` argument and
 * any ApiException from the service both end as a ToolError, so the agent sees a tool failure
 * rather than a summary. The service is fetched from the supplier each time execute runs.
 */
package app.overview

import app.overview.ToolArgs.readStringArg
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Keeps a fact the person gave about the codebase and reports how many inputs the Health tab now
 * holds.
 */
class KeepFactTool(
    private val serviceSupplier: () -> CodeMapService,
) : AgentTool {
    override val name: String = "remember_input"
    override val title: String = "Keeping your input"
    override val description: String =
        "Keep a fact the person gave about this codebase that the health scan missed or got wrong " +
            "(\"our e2e tests are in deployable/e2e, written in Kotlin\", \"landing_web is a static " +
            "page, it has no API\"). Write it as one plain sentence in their words. It is shown on " +
            "the Health tab and read by every later scan."
    override val isEnabled: Boolean = true

    private val schema =
        JsonObjectSchema
            .builder()
            .addStringProperty(
                "text",
                "The fact, one sentence.",
            ).required("text")
            .build()

    override val parameters: JsonObjectSchema = schema

    override suspend fun execute(
        input: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        // A null from readStringArg stops here with a hint naming the argument, before the service
        // is called.
        val text =
            readStringArg(input, "text")
                ?: throw ToolError("Nothing to keep.", "give the fact as `text`.")
        return try {
            // The count in the summary is taken from the inputs list of the returned result.
            val result = serviceSupplier().runHealth(text)
            ToolOutcome(
                summary = "Kept. ${result.inputs.size} inputs are on the Health tab now.",
                label = "kept",
            )
        } catch (err: ApiException) {
            // Only the service's message is passed on, with no hint, unlike the missing-text case
            // above.
            throw ToolError(err.message)
        }
    }

    companion object
}
