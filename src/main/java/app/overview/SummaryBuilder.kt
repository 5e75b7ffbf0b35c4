/*
 * Converts model-produced JSON statements into summary statements whose citations are checked
 * against indexed source. Each statement's text is flattened to one line and split into words. An
 * evidence node survives only if the cited range holds an identifier tag matching one of those
 * words, or, for a symbol, if the symbol name itself appears. Statements left without evidence are
 * discarded.
 */
package app.overview

import com.altatix.ai.ModelJson
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.insight.CitableSymbol
import tools.jackson.databind.JsonNode

class SummaryBuilder(
    private val fileIndex: Map<String, RangeTagIndex>,
    private val symbolIndex: Map<String, CitableSymbol>,
    private val defaultFile: String?,
    private val lowerCaseNames: Boolean = false,
) {

    fun buildStatements(nodes: List<JsonNode>, limit: Int): List<SummaryStatement> {
        // Filtering happens before take, so rejected statements do not use up any of the limit.
        return nodes.mapNotNull { toStatement(it) }.take(limit)
    }

    fun toStatement(statement: JsonNode, key: String = "text"): SummaryStatement? {
        val text = ModelJson.text(statement, key)?.split('\n')
            ?.joinToString(" ") { it.trim() }?.trim() ?: ""
        if (text.isEmpty() || text.length > 1000) return null
        val words = tokenize(text)
        // Only the statement words are lowercased; tags and symbol names are compared as stored.
        val vocabulary = if (lowerCaseNames) words.mapTo(HashSet()) { it.lowercase() } else words
        val evidence = ModelJson.array(statement, "evidence").mapNotNull { node ->
            toEvidence(node, vocabulary)
        }.distinct()
        if (evidence.isEmpty()) return null
        return SummaryStatement(text, evidence)
    }

    private fun toEvidence(node: JsonNode, words: Set<String>): SummaryEvidence? {
        // A known symbol takes precedence; an unknown symbol name falls through to file-based
        // evidence.
        val symbol = ModelJson.text(node, "symbol")?.let { symbolIndex[it] }
        if (symbol != null) {
            val identifiers = fileIndex[symbol.file]?.tagsInRange(symbol.startLine, symbol.endLine) ?: emptySet()
            return if (symbol.name in words || words.any { it in identifiers }) {
                SummaryEvidence(symbol.file, symbol.startLine, symbol.endLine, symbol.name)
            } else {
                null
            }
        }
        val file = ModelJson.text(node, "file") ?: defaultFile ?: return null
        val index = fileIndex[file] ?: return null
        val lines = node.get("lines")
        val start: Int
        val end: Int
        when {
            lines == null || lines.isNull -> {
                // A missing "lines" value means the whole file, and that is allowed only when
                // "file" was given explicitly, not through defaultFile.
                if (!node.has("file")) return null
                start = 1
                end = index.baseLine.coerceAtLeast(1)
            }

            lines.isNumber -> {
                start = lines.asInt()
                end = start
            }

            lines.isArray -> {
                if (lines.size() < 1 || lines.size() >= 3) return null
                if (!lines.all { it.isNumber }) return null
                start = lines.get(0).asInt()
                end = lines.get(lines.size() - 1).asInt()
            }

            else -> return null
        }
        // With baseLine 50, a range of [40, 60] is rejected because it runs past the file's end.
        if (start < 1 || end < start || end > index.baseLine.coerceAtLeast(1)) return null
        val identifiers = index.tagsInRange(start, end)
        if (words.none { it in identifiers }) return null
        return SummaryEvidence(
            file = file,
            startLine = start,
            endLine = end,
            name = if (lines == null || lines.isNull) file.substringAfterLast('/') else null,
        )
    }

    companion object {
        // Splits text into runs of letters, digits and underscores.
        fun tokenize(text: String): Set<String> {
            val words = HashSet<String>()
            val word = StringBuilder()
            for (char in text) {
                if (char.isLetterOrDigit() || char == '_') {
                    word.append(char)
                } else if (word.isNotEmpty()) {
                    words.add(word.toString())
                    word.setLength(0)
                }
            }
            // Flushes the trailing run, so "foo.bar_baz" yields {foo, bar_baz}.
            if (word.isNotEmpty()) words.add(word.toString())
            return words
        }
    }
}
