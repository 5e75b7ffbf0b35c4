/*
 * Turns nginx configuration text into a tree of directives in two passes. A tokenizer splits the
 * text into words, quoted strings and the three punctuation marks, and tags each with its line. A
 * recursive descent then builds directives from that flat list. All recursive calls share one
 * mutable token index, so a nested call consumes tokens up to its matching `}` and its caller
 * resumes just after it.
 */
package app.overview

import com.altatix.codemap.fileview.NginxDirective
import kotlin.jvm.internal.Ref

/**
 * Lit un fichier nginx : des directives et des blocs, `{` et `}`.
 * Strict : un texte mal formé lève une exception.
 */
object NginxParser {

    /**
     * Entrée vide : liste vide. Un bloc sans nom, un `}` de trop, un bloc non
     * fermé ou une directive sans `;` lèvent une exception.
     */
    fun parse(text: String): List<NginxDirective> {
        val tokens = tokenize(text)
        return parseDirectives(Ref.IntRef(), tokens, topLevel = true)
    }

    /** Un jeton par mot, par chaîne entre guillemets, par `;`, `{`, `}`, avec sa ligne. */
    private fun tokenize(text: String): List<Pair<String, Int>> {
        val out = mutableListOf<Pair<String, Int>>()
        val current = StringBuilder()
        var line = 1
        // `line` is the current line, while `tokenLine` is where the word being built began, so a
        // multi-line quoted token keeps the line of its first character.
        var tokenLine = 1
        var i = 0

        fun flush() {
            if (current.isNotEmpty()) {
                out += current.toString() to tokenLine
                current.clear()
            }
        }

        while (i < text.length) {
            val c = text[i]
            when {
                c == '\n' -> {
                    flush()
                    line += 1
                }
                c.isWhitespace() -> flush()
                // `#` opens a comment only at a word boundary, so in `a#b` it stays part of the
                // word. The inner loop stops on the newline without consuming it, and `continue`
                // skips the final `i++`, so the newline branch still flushes and counts the line.
                c == '#' && current.isEmpty() -> {
                    // commentaire : jusqu'à la fin de ligne, ça ne compte pas
                    while (i < text.length && text[i] != '\n') i++
                    continue
                }
                c == ';' || c == '{' || c == '}' -> {
                    flush()
                    out += c.toString() to line
                }
                (c == '"' || c == '\'') && current.isEmpty() -> {
                    // Quotes also open only at a word boundary. A backslash is dropped and the
                    // next character is kept, so 'a\'b' gives a'b. An unclosed quote takes the
                    // rest of the text, and the closing quote is skipped by the `i++` at the loop
                    // end.
                    tokenLine = line
                    val quote = c
                    i++
                    while (i < text.length && text[i] != quote) {
                        if (text[i] == '\\' && i + 1 < text.length) i++
                        if (text[i] == '\n') line++
                        current.append(text[i])
                        i++
                    }
                    // Added even when empty, so `""` still counts as an argument.
                    out += current.toString() to tokenLine
                    current.clear()
                }
                else -> {
                    if (current.isEmpty()) tokenLine = line
                    current.append(c)
                }
            }
            i++
        }
        // Emits a last word when the text does not end in whitespace or punctuation.
        flush()
        return out
    }

    private fun parseDirectives(
        index: Ref.IntRef,
        tokens: List<Pair<String, Int>>,
        topLevel: Boolean,
    ): List<NginxDirective> {
        val directives = mutableListOf<NginxDirective>()
        var words = mutableListOf<Pair<String, Int>>()

        while (index.element < tokens.size) {
            val (token, line) = tokens[index.element++]
            when (token) {
                ";" -> {
                    // A `;` with no words before it, as in `;;`, is skipped without error.
                    if (words.isNotEmpty()) {
                        directives += NginxDirective(
                            name = words[0].first,
                            args = words.drop(1).map { it.first },
                            line = words[0].second,
                        )
                    }
                    words = mutableListOf()
                }
                "{" -> {
                    check(words.isNotEmpty()) { "A block with no name on line $line" }
                    // The words before `{` become the block's name and arguments, so no `;`
                    // follows them: `server { listen 80; }` gives `server` with the block [`listen
                    // 80`].
                    val opener = words
                    words = mutableListOf()
                    val block = parseDirectives(index, tokens, topLevel = false)
                    directives += NginxDirective(
                        name = opener[0].first,
                        args = opener.drop(1).map { it.first },
                        line = opener[0].second,
                        block = block,
                    )
                }
                "}" -> {
                    // At top level there is no block to close, so this fails with
                    // IllegalStateException, while leftover words fail with
                    // IllegalArgumentException.
                    check(!topLevel) { "A } with no block on line $line" }
                    require(words.isEmpty()) { "A directive with no ; before line $line" }
                    return directives
                }
                else -> words += token to line
            }
        }
        // Running out of tokens is valid only at top level; inside a block it means a `}` is
        // missing.
        require(topLevel) { "A block that does not close" }
        require(words.isEmpty()) { "A directive with no ; at the end" }
        return directives
    }
}
