/*
 * Turns a plugin `enabled` condition string into a flat list of name/operator/value predicates.
 * `parseComparisons` runs `tokenize`, then walks the tokens, using `isIdentifier` to spot bare
 * names and `unquote` to clean values; no state is kept between calls.
 */
package com.altatix.codemap.overview.parse

object Conditions {

    /** One comparable predicate in a plugin `enabled` condition (e.g. `$codemap.build_tool == "npm"`). */
    data class Comparison(val name: String, val operator: String, val value: String?)

    /**
     * Two-character operators come before `!`, so `!=` is matched as one token before `!` is tried
     * at the same position.
     */
    private val operatorTokens = listOf("==", "!=", "=~", "!~", "&&", "||", "(", ")", "!")
    private val comparisonOperators = setOf("==", "!=", "=~", "!~")

    /**
     * Splits an `enabled` value into comparisons with a flat scan; any condition containing
     * `||` yields no comparisons. Parentheses, `&&` and `!` tokens are skipped, so grouped
     * comparisons are flattened. A bare identifier or `$var` becomes a `set` existence
     * predicate; `!` before it makes it `unset`.
     */
    fun parseComparisons(input: String): List<Comparison> {
        val tokens = tokenize(input)
        if ("||" in tokens) return emptyList()
        val comparisons = mutableListOf<Comparison>()
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            val next = tokens.getOrNull(i + 1)
            if (token in operatorTokens) {
                i += 1
            } else if (next != null && next in comparisonOperators && i + 2 < tokens.size) {
                // Takes three tokens as name, operator and value: `$a == "npm"` gives
                // Comparison("a", "==", "npm"). With no value token, as in `a ==`, this branch is
                // skipped and `a` becomes a `set` predicate.
                comparisons += Comparison(token.removePrefix("$"), next, unquote(tokens[i + 2]))
                i += 3
            } else if (isIdentifier(token)) {
                // Only the token directly before is checked, so `!a` gives `unset` but `! (a)`
                // sees `(` and gives `set`.
                val negated = tokens.getOrNull(i - 1) == "!"
                comparisons += Comparison(token.removePrefix("$"), if (negated) "unset" else "set", null)
                i += 1
            } else {
                // Quoted literals, numbers and a lone `=` are dropped here.
                i += 1
            }
        }
        return comparisons
    }

    private fun isIdentifier(token: String): Boolean =
        token.startsWith("$") || (
            token.first().isLetter() &&
                token.all { it.isLetterOrDigit() || it == '.' || it == '_' }
            )

    private fun unquote(token: String): String =
        if (token.length >= 2 && token.first() in "\"'" && token.last() == token.first()) {
            token.substring(1, token.length - 1)
        } else {
            token.removePrefix("$")
        }

    private fun tokenize(input: String): List<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < input.length) {
            val c = input[i]
            val op = operatorTokens.firstOrNull { input.startsWith(it, i) }
            when {
                c.isWhitespace() -> i++
                op != null -> {
                    out += op
                    i += op.length
                }
                c == '"' || c == '\'' || c == '/' -> {
                    // An unterminated quote or slash runs to the end of the input as one token.
                    val end = input.indexOf(c, i + 1).let { if (it < 0) input.length - 1 else it }
                    out += input.substring(i, end + 1)
                    i = end + 1
                }
                else -> {
                    var j = i
                    while (j < input.length &&
                        !input[j].isWhitespace() &&
                        input[j] !in "()!=" &&
                        !input.startsWith("&&", j) &&
                        !input.startsWith("||", j)
                    ) {
                        j++
                    }
                    // A lone `=` stops the word scan at once; maxOf still emits it as a
                    // one-character token and advances, so the loop cannot stall.
                    out += input.substring(i, maxOf(j, i + 1))
                    i = maxOf(j, i + 1)
                }
            }
        }
        return out
    }
}
