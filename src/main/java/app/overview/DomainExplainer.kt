/*
 * Builds the "docs" section of a codebase overview. The docs serve as the sources and the catalog
 * supplies the titles of the rest. The prompt asks the model for domain terms and workflows with
 * cited evidence. `explain` then turns the model's JSON into verified terms, workflow statements
 * and per-workflow who/title words, dropping anything `SummaryVerifier` rejects.
 */
package app.overview

import com.altatix.ai.ModelJson
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin
import tools.jackson.databind.JsonNode

// Reads the docs for the vocabulary of the business and how work moves through it.
internal class DomainExplainer : Section {

    /**
     * Each entry in `lines` copies this value, so renaming the part renames them too.
     */
    override val part = "docs"

    override val heading = "The docs"

    override val lines = listOf(
        Line(field = "domain", origin = Origin.READ, part = part),
        Line(field = "useCases", origin = Origin.READ, part = part),
    )

    // The docs themselves are the sources; the catalog lists the titles of the rest.
    override fun getSources(found: OverviewSources.Found): List<OverviewSources.Source> = found.docs

    override fun getCatalog(found: OverviewSources.Found): List<String> = found.catalog

    /**
     * `trimIndent` runs before the citation text is appended, so only this block loses its margin.
     */
    override val prompt: String = """
        You read a codebase's docs to put its domain together for a new engineer: the words its people use and how work
        moves through it. You are shown the docs most likely to define the domain, and the titles of the rest. The lines
        to write:
        {"in":"domain","term":"<the word as the team says it>","text":"<what it means here, one sentence>","evidence":["F2:10-14"]}
        {"in":"workflows","who":"…","title":"…","text":"…","evidence":["F4:3-9"]}
        - domain: up to 14 terms a newcomer must know (the entities, roles and states of the business, and the system's
          own names for its parts), the most central first.
        - workflows: up to 10 sentences, each how one piece of work moves from start to finish (who starts it, what
          happens, how it ends). Give each also "who": the one who does it, in 1 to 3 words (Shopper, Admin, A nightly job), and "title": its
          name in 2 to 5 words starting with a verb (Checks out a cart).
    """.trimIndent() + "\n" + PromptTexts.CITATION_PROMPT

    override fun explain(node: JsonNode, g: SummaryVerifier): OverviewExplainer.Explanation {
        // A term is dropped when either its name or its meaning fails verification. Duplicates are
        // then removed ignoring case, keeping the first, so "Cart" and "cart" leave one entry. The
        // cap of 14 applies after that.
        val domain = ModelJson.array(node, "domain").mapNotNull { term ->
            OverviewExplainer.Term(
                term = g.cleanField(term, "term", maxChars = 60) ?: return@mapNotNull null,
                meaning = g.checkStatement(term) ?: return@mapNotNull null,
            )
        }.distinctBy { it.term.lowercase() }.take(14)

        // Each pair holds the verified statement and its source node. Workflows keep only the
        // statement, while `useCaseWords` reads "who" and "title" from the node.
        val workflows = g.matchedStatements(node, "workflows", limit = 10)
        return OverviewExplainer.Explanation(
            domain = domain,
            workflows = workflows.map { it.first },
            useCaseWords = WordExtractor.useCaseWords(workflows, g),
        )
    }
}
