/*
 * Cuts over-long prompt text at a line boundary within a character limit.
 */
package app.overview

/** Keeps a prompt's text inside a size. */
object PromptBudget {
    /** [text] when it fits in [max] characters; else its whole lines that fit, and a note ending in [instruction]. */
    fun trimText(text: String, max: Int, instruction: String): String {
        if (text.length <= max) return text
        // For example, max 6 on `a\nbb\nccc` keeps `a\nbb`. The note is appended afterwards, so
        // the result can exceed max.
        return text.take(max).substringBeforeLast('\n') + "\n(Cut to fit. $instruction)\n"
    }
}
