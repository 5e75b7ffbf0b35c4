package app.overview

import org.treesitter.TSParser

/** Parses source text with the tree-sitter grammar of a language id ("bash", "dockerfile", "kotlin", ...). */
object CommandFactory {
    /** Throws [IllegalArgumentException] when this build holds no grammar for [language]. */
    fun parse(language: String, source: String): SyntaxTree {
        val grammar = requireNotNull(ExtensionFilter.grammar(language)) { "No grammar for '$language'" }
        val parser = TSParser()
        try {
            check(parser.setLanguage(grammar)) { "The '$language' grammar does not load" }
            return SyntaxTree(parser.parseString(null, source), source.toByteArray(Charsets.UTF_8))
        } finally {
            parser.close()
        }
    }
}
