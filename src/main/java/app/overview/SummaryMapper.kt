package app.overview

import com.altatix.codemap.SummaryStatement

/**
 * Passes a summary statement through the evidence filter.
 */
class SummaryMapper(
    private val filter: EvidenceFilter,
) : (SummaryStatement) -> SummaryStatement {
    fun transform(statement: SummaryStatement): SummaryStatement =
        filter.filterEvidence(statement)

    /**
     * Allows passing the mapper to map(), which sends each statement through the evidence filter.
     */
    override fun invoke(p1: SummaryStatement): SummaryStatement = this.transform(p1)
}
