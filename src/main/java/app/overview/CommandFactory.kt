/*
 * Parses source into a SyntaxTree that keeps the source's UTF-8 bytes. It uses ExtensionFilter's
 * grammar when there is one and StandInGrammars otherwise.
 */
package app.overview

import app.overview.grammars.StandInGrammars
import org.treesitter.TSParser

/** Parses source text with the tree-sitter grammar of a language id ("bash", "dockerfile", "kotlin", ...). */
object CommandFactory {
    /**
     * Without a tree-sitter grammar for [language], its stand-in in `stubs/grammars` parses; throws
     * [IllegalArgumentException] when this build holds neither.
     */
    fun parse(language: String, source: String): SyntaxTree {
        val grammar = ExtensionFilter.grammar(language) ?: return SyntaxTree(
            requireNotNull(StandInGrammars.parse(language, source)) { "No grammar for '$language'" },
            source.toByteArray(Charsets.UTF_8),
        )
        val parser = TSParser()
        try {
            check(parser.setLanguage(grammar)) { "The '$language' grammar does not load" }
            return SyntaxTree(parser.parseString(null, source), source.toByteArray(Charsets.UTF_8))
        } finally {
            // A new parser is made per call and closed here, even when setLanguage fails its
            // check.
            parser.close()
        }
    }
}
