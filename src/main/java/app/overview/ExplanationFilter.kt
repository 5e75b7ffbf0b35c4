/*
 * Checks each evidence excerpt of a statement against the current file lines, keeps excerpts still
 * at their recorded lines, moves shifted ones to the first matching window and drops the rest; a
 * statement with no evidence left becomes null.
 */
package app.overview

import app.overview.SummaryVerifier.TextTools
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement

/** Keeps statement evidence that still matches the source, relocating moved excerpts and dropping stale ones. */
class ExplanationFilter(
    private val sourceFiles: FileIndex,
) {
    fun filterEvidence(statement: SummaryStatement): SummaryStatement? {
        val relocated = statement.evidence.mapNotNull { relocateEvidence(it) }
        return if (relocated.isEmpty()) null else statement.copy(evidence = relocated)
    }

    private fun relocateEvidence(evidence: SummaryEvidence): SummaryEvidence? {
        // Evidence without an excerpt has nothing to check, so it is kept unchanged.
        val expectedHash = evidence.excerpt ?: return evidence
        if (!sourceFiles.exists(evidence.file)) {
            // Paths containing "://" are kept even though the index lacks them; any other missing
            // file drops the evidence.
            return if ("://" in evidence.file) evidence else null
        }

        val lines = sourceFiles.findFiles(evidence.file)
        val windowSize = evidence.endLine - evidence.startLine + 1
        if (windowSize < 1) return null
        if (evidence.endLine <= lines.size &&
            TextTools.joinExcerpt(lines.subList(evidence.startLine - 1, evidence.endLine)) == expectedHash
        ) {
            return evidence
        }

        // Search the file for the first position where the excerpt hash matches again.
        for (start in 0..(lines.size - windowSize)) {
            if (TextTools.joinExcerpt(lines.subList(start, start + windowSize)) == expectedHash) {
                return evidence.copy(startLine = start + 1, endLine = start + windowSize)
            }
        }
        return null
    }
}
