package app.overview

import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.line.Line
import tools.jackson.databind.JsonNode

interface Section {
    val part: String
    val heading: String
    val lines: List<Line>
    val prompt: String
    /**
     * Off by default; a part must override this to true, as OperationsSection does.
     */
    val isEnabled: Boolean get() = false

    val isAllowed: Boolean get() = true

    /**
     * Both name sets start empty; a part fills them only by overriding them.
     */
    val excludedNames: Set<String> get() = emptySet()

    val optionalNames: Set<String> get() = emptySet()

    /**
     * Every part applies under any settings unless it overrides this.
     */
    fun isApplicable(settings: Facts): Boolean = true

    // Shown in place of this part's lines when there is nothing to put into words.
    val emptyMessage: String get() = "The code found nothing here to put into words."

    // The sources for this part, taken from what was found.
    fun getSources(found: OverviewSources.Found): List<OverviewSources.Source>

    // The names the model may choose between, when there are any.
    fun getCatalog(found: OverviewSources.Found): List<String> = emptyList()

    // The facts pack for the prompt: exactly what the code read, joined as the model is meant to read it.
    fun buildSummary(settings: Facts): List<String> = emptyList()

    // The part's terms as structured entries, pulled from the model's answer.
    fun explain(node: JsonNode, verifier: SummaryVerifier): OverviewExplainer.Explanation
}
