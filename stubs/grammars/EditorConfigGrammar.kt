package app.overview.grammars

import org.ec4j.core.Resource
import org.ec4j.core.parser.EditorConfigHandler
import org.ec4j.core.parser.EditorConfigParser
import org.ec4j.core.parser.ParseContext
import org.ec4j.core.parser.ParseException

/**
 * Stands in for the tree-sitter editorconfig grammar, which no registry serves here. It builds,
 * from ec4j's parser events, what EditorConfigPreviewer reads: the preamble's `pair`s, then each
 * `section` with its `header` (holding the `glob`) and its `pair`s, each pair with its `key` and
 * `value`; the first syntax error ec4j reports becomes an `ERROR` node and ends the tree there.
 */
internal object EditorConfigGrammar {
    fun parse(text: String): StandInNode {
        val source = StandInText(text)
        val nodes = mutableListOf<StandInNode>()
        // The open section's header and pairs; null in the preamble.
        var section: MutableList<StandInNode>? = null
        var sectionStart = 0
        var pairStart = 0
        var partStart = 0
        val pair = mutableListOf<StandInNode>()
        val handler = object : EditorConfigHandler {
            override fun startDocument(context: ParseContext) {}
            override fun endDocument(context: ParseContext) {}
            override fun startSection(context: ParseContext) {}
            override fun endSection(context: ParseContext) {
                section?.let { nodes += source.node("section", sectionStart, context.location.offset, it) }
                section = null
            }
            override fun startGlob(context: ParseContext) {
                sectionStart = context.location.offset - 1
            }
            override fun endGlob(context: ParseContext, glob: String) {
                val end = context.location.offset
                section = mutableListOf(source.node("header", sectionStart, end + 1, listOf(source.node("glob", sectionStart + 1, end))))
            }
            override fun startProperty(context: ParseContext) {
                pairStart = context.location.offset
                pair.clear()
            }
            override fun endProperty(context: ParseContext) {
                (section ?: nodes) += source.node("pair", pairStart, context.location.offset, pair.toList())
            }
            override fun startPropertyName(context: ParseContext) {
                partStart = context.location.offset
            }
            override fun endPropertyName(context: ParseContext, name: String) {
                pair += source.node("key", partStart, context.location.offset)
            }
            override fun startPropertyValue(context: ParseContext) {
                partStart = context.location.offset
            }
            override fun endPropertyValue(context: ParseContext, value: String) {
                pair += source.node("value", partStart, context.location.offset)
            }
            override fun startComment(context: ParseContext) {}
            override fun endComment(context: ParseContext, comment: String) {}
            override fun blankLine(context: ParseContext) {}
        }
        try {
            EditorConfigParser.default_().parse(Resource.Resources.ofString(".editorconfig", text), handler) { _, error ->
                if (error.errorType.isSyntaxError) {
                    nodes += source.node("ERROR", error.start.offset, error.end.offset)
                    // Throwing ends the parse at the first syntax error, whereas tree-sitter
                    // recovers and keeps building nodes for the text after it.
                    throw ParseException(error)
                }
            }
        } catch (e: ParseException) {
            // The ERROR node is in place; the rest of the text is not read.
        }
        return source.root(nodes)
    }
}
