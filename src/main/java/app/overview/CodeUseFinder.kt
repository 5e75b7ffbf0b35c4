package app.overview

import com.altatix.client.fileview.CodeUse

/** Finds lines in the codebase that contain a word, using the search client. */
internal class CodeUseFinder(private val clientProvider: () -> Workspace) : CodeSearch {
    override fun find(word: String, holds: (snippet: String) -> Boolean): List<CodeUse> {
        val client = clientProvider()
        // Search by the longest identifier part of the word
        val name = word.split(Regex("[^A-Za-z0-9_]+")).maxByOrNull { it.length }
        // A word like "a.b" has no part of two or more characters, so it finds nothing.
        if (name == null || name.length < 2) return emptyList()

        // A failed search gives no uses instead of throwing.
        val hits = runCatching { client.search(name, LIMIT).hits }.getOrDefault(emptyList())
        val files = hits.filter { CodeSearch.isIndexable(it.file) }
        val uses = mutableMapOf<Pair<String, Int>, CodeUse>()

        for (file in files) {
            val span = runCatching { client.readSpan(file.file, file.startLine, file.endLine) }.getOrNull() ?: continue
            span.text.lines().forEachIndexed { i, line ->
                // The word must really be present, and the caller's filter must agree
                if (word in line && holds(line)) {
                    // Keyed by file and absolute line, so overlapping spans report each line once,
                    // keeping the first hit.
                    uses.putIfAbsent(file.file to span.startLine + i, CodeUse(file.file, span.startLine + i, line.trim()))
                }
            }
        }
        return uses.values.toList()
    }

    private companion object {
        const val LIMIT = 40
    }
}
