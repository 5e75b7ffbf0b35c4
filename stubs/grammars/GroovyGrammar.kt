package app.overview.grammars

/**
 * Stands in for the tree-sitter groovy grammar, which no registry serves here. It reads a
 * Jenkinsfile into the shape JenkinsPipelineParser walks: each statement a `command` holding its
 * `unit`s (an `identifier`, or a `func`: the `identifier` and the `arg_block` of a call) and
 * `string`s up to the end of the line; a statement with a `{ ... }` body holds them in a `block`
 * instead, followed by the commands of the body. Comments, numbers and punctuation are passed over.
 */
internal class GroovyGrammar private constructor(private val text: String) {
    private val source = StandInText(text)
    private var at = 0

    /** The commands up to the closing brace of a body, which is taken, or the end of the text. */
    private fun commands(): List<StandInNode> {
        val commands = mutableListOf<StandInNode>()
        while (true) {
            skipSpace(newlines = true)
            if (at >= text.length) return commands
            if (text[at] == '}') {
                at++
                return commands
            }
            command()?.let(commands::add)
        }
    }

    /** One statement; a line that ends in `,`, `[`, `=`, `+` or `:` goes on to the next. */
    private fun command(): StandInNode? {
        val start = at
        val items = mutableListOf<StandInNode>()
        while (true) {
            skipSpace(newlines = text.substring(start, at).trimEnd().lastOrNull()?.let { it in ",[=+:" } == true)
            when (text.getOrNull(at)) {
                null, '\n', ';', '}' -> return if (items.isEmpty()) null else source.node("command", start, at, items)
                '{' -> {
                    at++
                    val body = items + commands()
                    return source.node("command", start, at, listOf(source.node("block", start, at, body)))
                }
                else -> item()?.let(items::add)
            }
        }
    }

    /** A string, or a unit (an identifier, or a call with its arguments); null for anything else, which is passed over. */
    private fun item(): StandInNode? {
        val start = at
        val c = text[at]
        if (c == '\'' || c == '"') return string()
        // Characters that start no identifier or string are dropped without a node, while a
        // tree-sitter tree keeps each punctuation token as an anonymous child.
        if (!c.isJavaIdentifierStart()) {
            at++
            return null
        }
        while (at < text.length && (text[at].isJavaIdentifierPart() || text[at] == '.')) at++
        val identifier = source.node("identifier", start, at)
        var open = at
        while (text.getOrNull(open) == ' ') open++
        if (text.getOrNull(open) != '(') return source.node("unit", start, at, listOf(identifier))
        at = open + 1
        val arguments = mutableListOf<StandInNode>()
        while (true) {
            skipSpace(newlines = true)
            if (at >= text.length) break
            if (text[at] == ')') {
                at++
                break
            }
            item()?.let(arguments::add)
        }
        val call = source.node("func", start, at, listOf(identifier, source.node("arg_block", open, at, arguments)))
        return source.node("unit", start, at, listOf(call))
    }

    /** A quoted string, `'''` and `"""` ones too, to its closing quote. */
    private fun string(): StandInNode {
        val start = at
        val quote = if (text.startsWith("'''", at) || text.startsWith("\"\"\"", at)) text.substring(at, at + 3) else text[at].toString()
        at += quote.length
        while (at < text.length && !text.startsWith(quote, at)) at += if (text[at] == '\\') 2 else 1
        // An unclosed string runs to the end of the text without an error node, where tree-sitter
        // would mark the error.
        at = minOf(at + quote.length, text.length)
        return source.node("string", start, at)
    }

    /** Passes over blanks, comments and a first `#!` line, and over newlines and `;` when [newlines]. */
    private fun skipSpace(newlines: Boolean) {
        while (at < text.length) {
            val c = text[at]
            when {
                c == ' ' || c == '\t' || c == '\r' || (newlines && (c == '\n' || c == ';')) -> at++
                text.startsWith("//", at) || (at == 0 && text.startsWith("#!")) -> at = text.indexOf('\n', at).let { if (it < 0) text.length else it }
                text.startsWith("/*", at) -> at = text.indexOf("*/", at + 2).let { if (it < 0) text.length else it + 2 }
                else -> return
            }
        }
    }

    companion object {
        fun parse(text: String): StandInNode = GroovyGrammar(text).run {
            // A stray closing brace at the top ends one run of commands, not the text.
            val commands = mutableListOf<StandInNode>()
            // A stray closing brace leaves no node here, whereas tree-sitter would put an ERROR
            // node in the tree for it.
            while (at < text.length) commands += commands()
            source.root(commands)
        }
    }
}
