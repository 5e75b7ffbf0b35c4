package app.overview

import com.altatix.codemap.CodeMap
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.knowledge.Anchor
import com.altatix.codemap.knowledge.KnowledgeEntry

/**
 * Turns summary-statement evidence into [Anchor]s, and judges whether a knowledge entry anchored
 * to those anchors has gone stale: an entry anchored to a since-removed file, or one whose file
 * hash differs from the anchored hash, is stale.
 */
object AnchorResolver {

    /** Resolve [statements]' distinct evidence to anchors carrying the current file hashes. */
    fun toAnchors(m: CodeMap, statements: List<SummaryStatement>): List<Anchor> =
        statements.flatMap { s -> s.evidence }.distinct().map { e ->
            Anchor(e.file, e.startLine, e.endLine, e.name, m.files[e.file]?.hash)
        }

    /**
     * An entry is stale when any anchored file is gone or has a different hash than when the entry
     * was written. An entry carrying no anchors has no structural ground to verify and is not stale.
     */
    fun isStale(m: CodeMap, entry: KnowledgeEntry): Boolean = entry.anchors.any { anchor ->
        val cur = m.files[anchor.path] ?: return@any true
        // A missing file has already returned true. An unknown hash on either side cannot be
        // compared, so it counts as unchanged. Only two known, different hashes make the entry
        // stale.
        anchor.hash != null && cur.hash != null && anchor.hash != cur.hash
    }
}
