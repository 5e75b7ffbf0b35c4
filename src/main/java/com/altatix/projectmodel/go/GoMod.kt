/*
 * Pulls directive entries out of go.mod text, in both the one-line form and parenthesised blocks.
 * Each entry keeps its 1-based line.
 */
package com.altatix.projectmodel.go

/** A `go.mod` file read line by line: each directive with its words and line. */
class GoMod(private val text: String) {
    /** One entry of a directive: `require x v1` or a line of a `require ( ... )` block gives the words `x`, `v1`. */
    data class Directive(val words: List<String>, val line: Int)

    /** Every entry of the directive [name] (`require`, `replace`, ...), comments left out. */
    fun directives(name: String): List<Directive> {
        val found = ArrayList<Directive>()
        var inBlock = false
        text.lines().forEachIndexed { index, raw ->
            val line = raw.substringBefore("//").trim()
            when {
                // Inside a block, every non-empty line is an entry until a line that is only `)`.
                // A block opens with the name followed by `(`, with or without a space.
                inBlock && line == ")" -> inBlock = false
                inBlock -> if (line.isNotEmpty()) found += Directive(line.split(Regex("""\s+""")), index + 1)
                line == "$name (" || line == "$name(" -> inBlock = true
                line.startsWith("$name ") -> found += Directive(line.removePrefix(name).trim().split(Regex("""\s+""")), index + 1)
            }
        }
        return found
    }
}
