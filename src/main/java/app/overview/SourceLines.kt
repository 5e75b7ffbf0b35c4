package app.overview

/**
 * Maps a [SyntaxTreeNode] to 1-based source line numbers. Holds the split
 * lines so we don't re-split the source on every query.
 */
class SourceLines(text: String) {
    private val lines: List<String> = text.lines()

    /** The 1-based line on which the node's value starts: the next one for a `|` or `>` block. */
    fun startLineOf(step: SyntaxTreeNode): Int {
        // A line number past the end of the text falls back to the node's own line.
        val line = lines.getOrNull(step.line - 1) ?: return step.line
        val valueCharIn = step.name?.let { key -> line.substringAfter("$key:", "") ?: line.trimStart().removePrefix("-") }
        // A node without a key, such as a sequence item, is read from the text after its leading
        // dash.
        val after = (valueCharIn ?: line.trimStart().removePrefix("-")).trim()
        // A `|` or `>` block indicator means the value's text begins on the following line.
        return if (after.startsWith("|") || after.startsWith(">")) step.line + 1 else step.line
    }

    /** The 1-based line that the node's value has reached after its first [chars] characters. */
    fun endLineOf(step: SyntaxTreeNode, chars: Int): Int {
        val start = startLineOf(step)
        return start + (step.value?.take(chars)?.count { it == '\n' } ?: 0)
    }
}
