package app.overview.grammars

/**
 * A node of a stand-in grammar: its kind, 1-based lines, UTF-8 byte range and children, the parts
 * of a tree-sitter node that the callers of `CommandFactory.parse` read. Every node is named.
 */
class StandInNode(
    val type: String,
    val startLine: Int,
    val endLine: Int,
    val startByte: Int,
    val endByte: Int,
    val children: List<StandInNode>,
)

/** The stand-ins in this folder, by language id, for the tree-sitter grammars that no registry serves here. */
object StandInGrammars {
    private val parsers: Map<String, (String) -> StandInNode> = mapOf(
        "editorconfig" to EditorConfigGrammar::parse,
        "dotenv" to DotenvGrammar::parse,
        "groovy" to GroovyGrammar::parse,
        "proto" to ProtoGrammar::parse,
    )

    val languages: Set<String> get() = parsers.keys

    /** The tree of [text] in [language], or null when no stand-in serves [language]. */
    fun parse(language: String, text: String): StandInNode? = parsers[language]?.invoke(text)
}

/** Makes the nodes of [text] from character ranges, with their lines and UTF-8 byte ranges. */
internal class StandInText(val text: String) {
    private val bytes = IntArray(text.length + 1)
    private val lines = IntArray(text.length + 1)

    init {
        for ((i, c) in text.withIndex()) {
            bytes[i + 1] = bytes[i] + when {
                c.code < 0x80 -> 1
                c.code < 0x800 || c.isSurrogate() -> 2
                else -> 3
            }
            lines[i + 1] = lines[i] + if (c == '\n') 1 else 0
        }
    }

    fun node(type: String, start: Int, end: Int, children: List<StandInNode> = emptyList()) =
        StandInNode(type, lines[start] + 1, lines[end] + 1, bytes[start], bytes[end], children)

    /** The whole text as the root, holding [children]. */
    fun root(children: List<StandInNode>) = node("source_file", 0, text.length, children)
}
