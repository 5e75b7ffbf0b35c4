/*
 * Builds the guides part of the overview. A prompt asks a model for JSON Lines of repository rules
 * and getting-started steps, and explain turns the answer into rule topics, rule words and steps.
 * Every answer line is checked through SummaryVerifier against the source lines it cites.
 * buildSummary lists the commands already taken from build files, so the steps do not repeat them.
 */
package app.overview

import com.altatix.ai.ModelJson
import com.altatix.client.response.OverviewStep
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin
import tools.jackson.databind.JsonNode

/**
 * The rules a repository's guides set, and the steps they give a newcomer for
 * getting started.
 */
class GuideOverviewSection : Section {
    override val part = "guides"
    override val heading = "The guides"

    /**
     * These names match the "in" values the prompt asks for.
     */
    override val lines =
        listOf(
            Line("rules", Origin.READ, part),
            Line("contribute", Origin.READ, part),
        )

    override fun getSources(found: OverviewSources.Found): List<OverviewSources.Source> = found.guides

    // The commands already found in the build files, so the steps do not repeat them.
    override fun buildSummary(settings: Facts): List<String> {
        // A missing fact counts as empty, and steps without a command are skipped.
        val commands = (settings[OverviewKeys.startStepsKey] ?: emptyList()).mapNotNull { it.command }
        // With no commands, not even the heading line is sent.
        return if (commands.isEmpty()) {
            emptyList()
        } else {
            listOf("Commands already found in the build files (do not write these as steps):") +
                commands.map { "- $it" }
        }
    }

    override val prompt get() = PROMPT

    override fun getCatalog(found: OverviewSources.Found) = found.catalogOf(part)

    override fun explain(
        node: JsonNode,
        verifier: SummaryVerifier,
    ): OverviewExplainer.Explanation {
        // The cap of 12 matches the prompt's "up to 12". Only each pair's first element goes into
        // rules, while WordExtractor gets the full pairs.
        val rules = verifier.matchedStatements(node, "rules", 12)
        val topics = rules.map { it.first }
        val ruleWords = WordExtractor.ruleWords(rules, verifier)

        return OverviewExplainer.Explanation(
            rules = topics,
            contribute = readSteps(node, verifier),
            ruleWords = ruleWords,
        )
    }

    // One step per kept line, at most 8.
    private fun readSteps(
        node: JsonNode,
        verifier: SummaryVerifier,
    ): List<OverviewStep> {
        val steps = mutableListOf<OverviewStep>()
        for (line in ModelJson.array(node, "contribute")) {
            // A line that fails its check, has text over 300 characters, or has evidence that
            // toEvidence rejects is dropped whole.
            val statement = verifier.checkStatement(line) ?: continue
            if (statement.text.length > 300) continue
            val refs = verifier.toEvidence(line["evidence"]) ?: continue
            val sourceText = verifier.linesText(refs)
            // A command is kept only when the cited lines contain it whole, or
            // contain its first two words.
            val asCited =
                ModelJson.text(line, "command")?.trim()?.toString()?.takeIf { it.isNotEmpty() }
            val cited =
                asCited?.takeIf {
                    // Each word is matched as a substring anywhere in the cited text, not side by
                    // side. So "npm run build" is kept when the text holds "npm install" and "run
                    // tests". A failed command still leaves its step, with command null.
                    it in sourceText || it.split(' ').take(2).all { part -> part in sourceText }
                }
            steps.add(OverviewStep(text = statement.text, command = cited, evidence = refs, snippet = sourceText))
        }
        // The cap applies after filtering, so dropped lines do not count toward the 8.
        return steps.take(8)
    }

    /**
     * The keys asked for here, such as "rules", "contribute", "command" and "evidence", are the
     * ones explain and readSteps read, so they must change together.
     */
    private val PROMPT =
        buildString {
            appendLine("You read a repository's guides (README, AGENTS.md, CONTRIBUTING.md, coding rules, Makefile) to give a new engineer")
            appendLine("the rules and what the guides say about starting. The lines to write:")
            appendLine(
                "{\"in\":\"rules\",\"stance\":\"…\",\"topic\":\"…\",\"text\":\"…\",\"evidence\":[\"F2:8\"]}",
            )
            appendLine(
                "{\"in\":\"contribute\",\"text\":\"…\",\"command\":\"<the exact command, only when the cited lines give one>\",\"evidence\":[\"F1:20-24\"]}",
            )
            appendLine(
                "- rules: up to 12 conventions a contributor must keep, the ones a change most often breaks first, each one rule",
            )
            appendLine("  stated as an instruction. Give each also \"stance\": never, must, avoid or prefer, as strict as its lines say it, and \"topic\": what it is")
            appendLine("  about in 1 or 2 words (Architecture, Testing, Web UI, Git), the same word for rules about the same thing.")
            appendLine(
                "- contribute: steps the guides give that a newcomer needs and the commands already found do not cover: access to",
            )
            appendLine("  ask for, accounts, where to make a first change, how to open a pull request. In order. Every step cites its lines.")
            append(PromptTexts.CITATION_PROMPT)
        }
}
