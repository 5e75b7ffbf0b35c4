/*
 * Describes the product section. Its three lines are read from the product's own sources, and its
 * prompt asks the model for JSON Lines on the product's problem, audience and features. Its
 * explain step turns the model's parsed answer into an explanation, passing every field through
 * the verifier g so that only text that passes its checks reaches the result.
 */
package app.overview

import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin
import tools.jackson.databind.JsonNode

class ProductSection : Section {
    override val part = "product"
    override val heading = "What the product says about itself"
    override val lines = listOf(
        Line("problem", Origin.READ, part),
        Line("audience", Origin.READ, part),
        Line("useCases", Origin.READ, part),
    )
    override val prompt = """
        You read a product's own words (its README, its landing page, and its website when shown) to tell a new engineer, in two minutes, what it is
        for. The lines to write:
        {"in":"problem","text":"…","evidence":["F1:3-5"]}
        {"in":"audience","text":"<who uses it, in a few words>","evidence":["F1:3"]}
        {"in":"features","who":"…","title":"…","text":"…","evidence":["F2:10"]}
        - problem: 1 to 3 sentences on the business problem it solves and for whom, in the words of its domain, not its
          technology. What would its users miss if it disappeared?
        - audience: who it is for, with the lines that say so; leave it out when none do.
        - features: up to 10 things people do with it, each one sentence starting with a verb, as its users would say it.
          Give each also "who": the one who does it, in 1 to 3 words (Shopper, Admin, A nightly job), and "title": its
          name in 2 to 5 words starting with a verb (Checks out a cart).
    """.trimIndent() + "\n" + PromptTexts.CITATION_PROMPT
    override val excludedNames = setOf("audience")

    override fun getSources(found: OverviewSources.Found) = found.product

    override fun explain(node: JsonNode, g: SummaryVerifier): OverviewExplainer.Explanation {
        val problems = g.statements(node, "problem", 3)
        // audience is taken only when the node is a JSON object that passes checkStatement and
        // whose text is at most 300 characters; a missing node, an array, a rejected statement or
        // longer text all leave it null.
        val audience = node["audience"]
            ?.takeIf { it.isObject }
            ?.let { g.checkStatement(it)?.text }
            ?.takeIf { it.length <= 300 }
        // Features come back as pairs: only their first parts go out as features, while the whole
        // pairs feed the use-case word extraction.
        val features = g.matchedStatements(node, "features", 10)
        return OverviewExplainer.Explanation(
            problem = problems,
            audience = audience,
            features = features.map { it.first },
            useCaseWords = WordExtractor.useCaseWords(features, g)
        )
    }
}
