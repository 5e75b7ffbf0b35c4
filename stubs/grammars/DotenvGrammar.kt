package app.overview.grammars

/**
 * Stands in for the tree-sitter dotenv grammar, which no registry serves here. It reads what
 * EnvFileParser reads, line by line: a `comment` from its `#` to the end of the line, an
 * `assignment` (`NAME=value`, `export` allowed) with its `identifier` and `value`, a quoted value
 * running on to its closing quote, and an `ERROR` for any other line that is not blank.
 */
internal object DotenvGrammar {
    private val assignment = Regex("""[ \t]*(?:export[ \t]+)?([A-Za-z_][A-Za-z0-9_.]*)[ \t]*=[ \t]*""")

    fun parse(text: String): StandInNode {
        val source = StandInText(text)
        val nodes = mutableListOf<StandInNode>()
        var start = 0
        while (start < text.length) {
            var end = lineEnd(text, start)
            val line = text.substring(start, end)
            val first = start + line.length - line.trimStart().length
            val match = assignment.matchAt(line, 0)
            when {
                line.isBlank() -> {}
                text[first] == '#' -> nodes += source.node("comment", first, end)
                match != null -> {
                    val valueStart = start + match.range.last + 1
                    val quote = text.getOrNull(valueStart)?.takeIf { it == '"' || it == '\'' }
                    if (quote != null) {
                        var close = valueStart + 1
                        while (close < text.length && text[close] != quote) close += if (text[close] == '\\' && quote == '"') 2 else 1
                        if (close < text.length) end = maxOf(end, lineEnd(text, close))
                    }
                    val name = match.groups[1]!!.range
                    nodes += source.node(
                        "assignment", first, end,
                        listOf(source.node("identifier", start + name.first, start + name.last + 1), source.node("value", valueStart, end)),
                    )
                }
                else -> nodes += source.node("ERROR", first, end)
            }
            start = end + 1
        }
        return source.root(nodes)
    }

    private fun lineEnd(text: String, from: Int): Int = text.indexOf('\n', from).let { if (it < 0) text.length else it }
}
