/*
 * Declares a prompt task: fixed text properties, plus rendering from an untyped context.
 */
package app.overview

/** A task the [BriefRunner] runs: its label, what it is for, the instruction given with it, its prompt and what it renders. */
interface PromptSource {
    val taskName: String
    val purpose: String
    val instruction: String
    val body: String

    fun render(context: Any?): String
}
