package app.overview

import com.altatix.ai.ModelJson
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.overview.OverviewExplainer
import tools.jackson.databind.JsonNode

internal object WordExtractor {

    // A use case keeps its "who" and "title" when the model gave at least one of them.
    internal fun useCaseWords(
        pairs: List<Pair<SummaryStatement, JsonNode>>,
        g: SummaryVerifier,
    ): List<OverviewExplainer.UseCaseWords> = pairs.mapNotNull { (statement, node) ->
        val who = g.cleanField(node, "who", maxChars = 40)
        // Both fields are cut to a maximum length, so an overlong "who" or "title" may come back
        // null from cleanField.
        val title = g.cleanField(node, "title", maxChars = 60)
        if (who == null && title == null) null else OverviewExplainer.UseCaseWords(statement.text, who, title)
    }

    // "stance" counts only when it is one of the known stance words; "topic" gets its first letter capitalized.
    internal fun ruleWords(
        pairs: List<Pair<SummaryStatement, JsonNode>>,
        g: SummaryVerifier,
    ): List<OverviewExplainer.RuleWords> = pairs.mapNotNull { (statement, node) ->
        val stance = ModelJson.text(node, "stance")?.trim()?.lowercase()
            ?.takeIf { it in OverviewExplainer.stances }
        // Only the first character changes: "error handling" becomes "Error handling", and the
        // rest keeps its case.
        val topic = g.cleanField(node, "topic", maxChars = 40)
            ?.let { it.replaceFirstChar { first -> first.uppercase() } }
        // The result can be shorter than the input pairs.
        if (stance == null && topic == null) null else OverviewExplainer.RuleWords(statement.text, stance, topic)
    }
}
