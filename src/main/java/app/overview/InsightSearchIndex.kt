/*
 * Builds a Lucene index in memory once, at construction, with one document per insight. Each
 * document stores the path and analyzes the summary, the tags and the split-up file name with one
 * English analyzer. A search runs the query through that same analyzer and combines one clause per
 * term and field with OR logic. The top-scoring documents are then mapped back to the original
 * insights through the path map. That map is shared by indexing and result mapping, and nothing is
 * written to the index after init.
 */
package app.overview

import com.altatix.client.response.MapSearchHit
import com.altatix.codemap.StoredInsight
import org.apache.lucene.analysis.en.EnglishAnalyzer
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.StringField
import org.apache.lucene.document.TextField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.BoostQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.TermQuery
import org.apache.lucene.store.ByteBuffersDirectory

/** Fully in-memory Lucene index over insights, searched into [MapSearchHit]s. */
class InsightSearchIndex(insights: Collection<StoredInsight>) {
    private val analyzer = EnglishAnalyzer()
    private val directory = ByteBuffersDirectory()
    /**
     * When two insights share a path, associateBy keeps the last one. Both are still indexed, and
     * both hits resolve to that last insight.
     */
    private val insightsByPath: Map<String, StoredInsight> = insights.associateBy { it.path }

    init {
        // Closing the writer through use commits the added documents, so readers opened later in
        // search can see them.
        IndexWriter(directory, IndexWriterConfig(analyzer)).use { writer ->
            for (insight in insights) {
                // For example, "InsightSearchIndex.kt" is indexed under name as "Insight Search
                // Index kt".
                writer.addDocument(document(
                    path = insight.path,
                    summary = insight.summary,
                    tags = insight.tags.joinToString(" ") { it.replaceHyphens() },
                    // File name with camelCase and separators split into words
                    name = insight.path.substringAfterLast('/').replace(CAMEL_BOUNDARY, "$1 $2").replace(TOKEN_SEPARATORS, " ")
                ))
            }
        }
    }

    fun search(query: String, limit: Int): List<MapSearchHit> {
        // TermQuery does no analysis of its own. The query must be stemmed, lowercased and
        // stop-word filtered here to line up with the indexed terms.
        val queries = tokenize(query)
        // A query made only of stop words or punctuation yields no tokens and returns no hits.
        if (queries.isEmpty() || insightsByPath.isEmpty()) return emptyList()

        val boolQuery = BooleanQuery.Builder()
        for (query in queries) {
            // SHOULD allows for summaries/tags to not contain each term
            boolQuery.add(TermQuery(Term("summary", query)), BooleanClause.Occur.SHOULD)
            // Tag and name matches weigh more than summary matches
            boolQuery.add(BoostQuery(TermQuery(Term("tags", query)), 2.0f), BooleanClause.Occur.SHOULD)
            boolQuery.add(BoostQuery(TermQuery(Term("name", query)), 1.5f), BooleanClause.Occur.SHOULD)
        }

        // A fresh reader is opened for each call. Hits are built inside use, before the reader
        // closes.
        DirectoryReader.open(directory).use { reader ->
            val searcher = IndexSearcher(reader)
            val storedFields = searcher.storedFields()

            // The limit is clamped to 1..50, so 0 becomes 1 and 200 becomes 50.
            val topHits = searcher.search(boolQuery.build(), limit.coerceIn(1, 50))

            return topHits.scoreDocs.mapNotNull { scoreDocs ->
                val path = storedFields.document(scoreDocs.doc).get("path")
                // Only path is stored in the index, so summary and tags come from the insight map.
                // Paths missing from the map are dropped.
                insightsByPath[path]?.let { insight ->
                    MapSearchHit(
                        path = path,
                        summary = insight.summary,
                        tags = insight.tags,
                        score = scoreDocs.score
                    )
                }
            }
        }
    }

    /** Runs [text] through [analyzer] so index and query tokens match (stemming, stop words). */
    private fun tokenize(text: String): List<String> {
        val tokens = mutableListOf<String>()
        analyzer.tokenStream("summary", text).use { stream ->
            val termAttr = stream.addAttribute(CharTermAttribute::class.java)
            // The TokenStream contract needs reset before the first incrementToken and end before
            // close.
            stream.reset()
            while (stream.incrementToken()) {
                tokens += termAttr.toString()
            }
            stream.end()
        }
        // Removing duplicates avoids repeated clauses: "run runs" stems to a single "run".
        return tokens.distinct()
    }

    private companion object {
        fun document(
            path: String,
            summary: String,
            tags: String,
            name: String
        ): Document = Document().apply {
            // StringField is not tokenized, so the path is kept verbatim for the exact map lookup.
            add(StringField("path", path, Field.Store.YES))
            // Store.NO keeps these fields searchable only, with nothing stored for retrieval.
            add(TextField("summary", summary, Field.Store.NO))
            add(TextField("tags", tags, Field.Store.NO))
            add(TextField("name", name, Field.Store.NO))
        }

        /** Matches a lowercase→uppercase edge, splitting camelCase into words. */
        val CAMEL_BOUNDARY = Regex("([a-z])([A-Z])")

        /** `. _ -` separators (dotted names, snake_case, kebab-case) read as spaces. */
        val TOKEN_SEPARATORS = Regex("[._-]")
    }
    // Replace Hyphens with whitespace so 'hello-world' reads as 'hello', 'world'
    private fun String.replaceHyphens(): String {
        return this.replace('-', ' ')
    }
}
