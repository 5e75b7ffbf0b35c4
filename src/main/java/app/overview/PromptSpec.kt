package app.overview

/** Header, body and footer parts of a prompt. */
class PromptSpec(private val header: String, private val body: String, private val footer: String) {
    /**
     * Header and body are joined by one blank line.
     */
    fun combine(): String = "$header\n\n$body"

    /**
     * Body and footer go through PromptTemplates.fill before the header is prepended.
     */
    suspend fun combineAsync(): String = "$header\n\n${PromptTemplates.wrap(body, footer)}"
}
