/*
 * Scans a flat token list rather than parsing, so unlike tree-sitter it never yields ERROR nodes:
 * malformed input just loses services, and a service whose body is never closed stretches to the
 * end of the text.
 */
package app.overview.grammars

/**
 * Stands in for the tree-sitter proto grammar, which no registry serves here. It reads what
 * ProtoServices reads: each `service` with its `service_name`, and the `rpc`s of its body, each
 * from `rpc` to its `;` or the end of its `{ ... }` body, with its `rpc_name`. Comments and
 * strings are passed over.
 */
internal object ProtoGrammar {
    private val token = Regex("""//[^\n]*|/\*[\s\S]*?\*/|"(?:\\.|[^"\\])*"|'(?:\\.|[^'\\])*'|[A-Za-z_][A-Za-z0-9_.]*|\S""")

    fun parse(text: String): StandInNode {
        val source = StandInText(text)
        val tokens = token.findAll(text).filterNot { it.value.startsWith("//") || it.value.startsWith("/*") }.toList()
        fun node(type: String, from: MatchResult, to: MatchResult, children: List<StandInNode> = emptyList()) =
            source.node(type, from.range.first, to.range.last + 1, children)

        val services = mutableListOf<StandInNode>()
        var i = 0
        while (i < tokens.size) {
            if (tokens[i].value != "service" || tokens.getOrNull(i + 2)?.value != "{") {
                i++
                continue
            }
            val parts = mutableListOf(node("service_name", tokens[i + 1], tokens[i + 1]))
            var rpc = -1
            var depth = 1
            var j = i + 3
            while (j < tokens.size && depth > 0) {
                val value = tokens[j].value
                if (value == "{") depth++
                if (value == "}") depth--
                if (value == "rpc" && depth == 1 && rpc < 0 && j + 1 < tokens.size) {
                    rpc = j
                } else if (rpc >= 0 && depth == 1 && (value == ";" || value == "}")) {
                    parts += node("rpc", tokens[rpc], tokens[j], listOf(node("rpc_name", tokens[rpc + 1], tokens[rpc + 1])))
                    rpc = -1
                }
                j++
            }
            services += node("service", tokens[i], tokens[j - 1], parts)
            i = j
        }
        return source.root(services)
    }
}
