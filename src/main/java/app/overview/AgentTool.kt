/*
 * Declares the contract between a chat model and the actions it may call. Each AgentTool gives the
 * model a name, a description and a JSON parameter schema, and gets a shared ToolContext when it
 * runs. A run returns a ToolOutcome, or throws ToolError with a hint the model can act on. A Skill
 * bundles an ordered CheckList of tools with the prompt that teaches the model to use them.
 */
package app.overview

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool a chat model may call: the name the model uses, a label, what it does, its parameters, and its run. */
interface AgentTool {
    val name: String
    val title: String
    val description: String
    val parameters: JsonObjectSchema

    /** Offered to the model; a tool turns itself off by overriding this. */
    val isEnabled: Boolean get() = true

    /** Whether a call changes state and so waits for the person's go-ahead; a read-only tool says false. */
    fun isReady(): Boolean = true

    /** Runs without asking the person first. */
    val isAlwaysConfirmed: Boolean get() = false

    /**
     * Input is the model's arguments as a JSON tree, meant to follow [parameters]. A refused call
     * is signalled by throwing ToolError instead of returning an outcome.
     */
    suspend fun execute(input: JsonNode, context: ToolContext): ToolOutcome
}

/** What a tool is run in; passed through to every call. */
class ToolContext

/** A tool's answer: the text the model reads and a short label for the person. */
data class ToolOutcome(val summary: String, val label: String)

/** A call the tool refuses, with a hint the model can act on. */
class ToolError(message: String?, val hint: String? = null) : Exception(message)

/** A set of tools with the prompt that teaches the model to use them. */
interface Skill {
    val id: String
    val checks: CheckList
    val prompt: String
    val order: Int
}

/** A skill's tools, in the order they are offered. */
class CheckList(val tools: List<AgentTool>)

/** A class whose functions answer a chat model's questions as text. */
interface ToolProvider
