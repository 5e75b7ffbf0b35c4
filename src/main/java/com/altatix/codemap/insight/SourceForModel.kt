/*
 * Renders a source file as numbered lines a model can cite, folding callable bodies when the file
 * is too long. It first picks the bodies to fold, keeping a running count of the lines that will
 * be shown. Then it writes every line and puts one note line in place of each folded body's inner
 * lines.
 */
package com.altatix.codemap.insight

import com.altatix.client.response.SymbolResponse

/** A file's source as a model is shown it: each line with its number, so it can cite lines. */
object SourceForModel {
    /** The most lines shown; past it, function bodies are folded. */
    private const val MAX_LINES = 1500

    class Shown(val text: String)

    /**
     * Every line of [source] as "12: text". A longer source than [MAX_LINES] has function bodies
     * folded, those that make the fewest calls ([calls], by symbol id) first, until it fits; a
     * folded body shows as one line saying which lines were left out.
     */
    fun show(source: String, symbols: List<SymbolResponse>, calls: Map<String, Int>): Shown {
        val lines = source.lines()
        var length = lines.size
        val folded = mutableListOf<SymbolResponse>()
        /**
         * Only callables spanning more than two lines qualify, so each fold saves at least one
         * line. Least-called bodies come first, and among equals the longest.
         */
        val bodies = symbols.filter { it.callable && it.endLine - it.startLine > 2 }
            .sortedWith(compareBy<SymbolResponse> { calls[it.id] ?: 0 }.thenByDescending { it.endLine - it.startLine })
        for (symbol in bodies) {
            if (length <= MAX_LINES) break
            // A body inside, or around, one already folded stays as it is.
            if (folded.any { it.startLine <= symbol.endLine && symbol.startLine <= it.endLine }) continue
            folded += symbol
            length -= symbol.endLine - symbol.startLine - 2
        }
        val text = buildString {
            var at = 1
            while (at <= lines.size) {
                // A fold starts on the line after the declaration's first line, so the signature
                // line stays visible.
                val body = folded.firstOrNull { it.startLine + 1 == at }
                if (body != null) {
                    appendLine("${at}-${body.endLine - 1}: … the body of ${body.name} is left out")
                    // Jumping to endLine prints the closing line as usual.
                    at = body.endLine
                    continue
                }
                appendLine("$at: ${lines[at - 1]}")
                at++
            }
        }
        return Shown(text)
    }
}
