package app.overview

import com.altatix.client.response.SearchHit
import com.altatix.codemap.inspect.focus.PageItem

/**
 * Maps a natural-language question onto the overview pages it likely concerns.
 *
 * Deliberately simple: stemmed keyword overlap against page metadata plus the search hits already retrieved
 * for the question. An ambiguous query highlights everything it plausibly touches, and an unmatchable one
 * highlights nothing.
 */
object QueryMatcher {
    /**
     * Entries are matched before stemming, so inflected forms such as "works" need their own
     * entry; words under three letters are dropped anyway.
     */
    private val stopWords =
        setOf(
            "the",
            "and",
            "for",
            "with",
            "how",
            "what",
            "does",
            "this",
            "that",
            "into",
            "about",
            "from",
            "when",
            "where",
            "which",
            "work",
            "works",
            "all",
            "its",
            "are",
            "there",
            "here",
            "code",
            "file",
        )

    /** Stemmed, de-stopped terms from a question — what a page has to overlap to be considered relevant. */
    fun extractTerms(text: String): Set<String> =
        splitWords(text)
            .filter { it.length >= 3 && it !in stopWords }
            .map { stem(it) }
            .toSet()

    /** Word-splits `SessionWrapper` into `["session", "wrapper"]` instead of one long token. */
    fun splitWords(text: String): List<String> {
        // Splitting runs before lowercasing and only at a lowercase-or-digit to uppercase
        // boundary, so "HTTPServer" stays one token, "httpserver".
        val spaced = text.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").lowercase()
        return spaced.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
    }

    /** Strips a few common English suffixes so that inflected forms compare equal. */
    fun stem(word: String): String =
        when {
            // Longer suffixes are checked first: "queries" becomes "query" rather than "querie",
            // and "uses" is too short for "es" and becomes "use".
            word.length > 5 && word.endsWith("ies") -> word.dropLast(3) + "y"
            word.length > 5 && word.endsWith("ing") -> word.dropLast(3)
            word.length > 4 && word.endsWith("es") -> word.dropLast(2)
            word.length > 4 && word.endsWith("ed") -> word.dropLast(2)
            word.length > 3 && word.endsWith("s") -> word.dropLast(1)
            else -> word
        }

    /**
     * Section name -> page ids relevant to [query]. A page counts when one of the word-split, stemmed parts of
     * its label, detail or file name overlaps a query term, or when the search hits name it directly (by symbol
     * id, or by file path for `file:` pages). Results are grouped by [PageItem.section].
     */
    fun groupMatchesBySection(
        query: String,
        pages: List<PageItem>,
        hits: List<SearchHit>,
    ): Map<String, List<String>> {
        val terms = extractTerms(query)
        // A question with no usable terms matches nothing, even when search hits exist.
        if (terms.isEmpty()) return emptyMap()

        val hitSymbolIds = hits.mapNotNull { it.symbolId }.toSet()
        val hitFiles = hits.map { it.file }.toSet()

        val matched =
            pages.filter { item ->
                val titleParts = listOfNotNull(item.label, item.detail, item.file?.substringAfterLast('/'))
                val titleTerms = splitWords(titleParts.joinToString(" ")).map { stem(it) }.toSet()

                // Prefix matching needs the shorter side to be at least four letters, so "sess"
                // matches "session" but "api" must match exactly.
                val byName = titleTerms.any { t -> terms.any { q -> t == q || (q.length >= 4 && t.startsWith(q)) || (t.length >= 4 && q.startsWith(t)) } }
                // A file hit only selects `file:` pages, not every symbol page in that file.
                val bySearch = item.id in hitSymbolIds || (item.id.startsWith("file:") && item.file in hitFiles)
                byName || bySearch
            }
        return matched.groupBy({ it.section }, { it.id })
    }
}
