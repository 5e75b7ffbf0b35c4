package app.overview

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.KnowledgeStatement
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewEntryGroup
import com.altatix.client.response.OverviewRule
import com.altatix.client.response.OverviewStep
import com.altatix.client.response.OverviewTag
import com.altatix.client.response.OverviewTerm
import com.altatix.client.response.OverviewUseCase
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.overview.ConfigSetting
import com.altatix.codemap.overview.Environment
import com.altatix.codemap.overview.OverviewExplainer

/**
 * Shapes summary statements and the explainer's words into the response types the overview shows.
 */
internal object OverviewAssembler {

    fun toKnowledgeStatement(statement: SummaryStatement): KnowledgeStatement = KnowledgeStatement(
        text = statement.text,
        evidence = statement.evidence.map { KnowledgeEvidence(it.file, it.startLine, it.endLine, it.name) },
    )

    fun buildUseCases(
        statements: List<SummaryStatement>,
        words: List<OverviewExplainer.UseCaseWords>,
    ): List<OverviewUseCase> {
        // On duplicate texts, `associateBy` keeps the last words. A statement with no match gets a
        // null who and title.
        val wordsByKey = words.associateBy { w -> w.text }
        return statements.map { statement ->
            val w = wordsByKey[statement.text]
            OverviewUseCase(toKnowledgeStatement(statement), w?.who, w?.title)
        }
    }

    fun buildRules(
        statements: List<SummaryStatement>,
        words: List<OverviewExplainer.RuleWords>,
        resolve: (String) -> List<String>,
    ): List<OverviewRule> {
        val wordsByKey = words.associateBy { w -> w.text }
        return statements.map { statement ->
            OverviewRule(
                statement = toKnowledgeStatement(statement),
                stance = wordsByKey[statement.text]?.stance,
                topic = wordsByKey[statement.text]?.topic,
                scope = statement.evidence.firstOrNull()?.let { GlobRuleResolver.resolveGlobs(it.file, resolve) }.orEmpty(),
            )
        }
    }

    /** Fills in each app's paired strings and the explainer's words for it; empty words count as none. */
    fun mergeApps(
        apps: List<OverviewApp>,
        pairs: Map<String, Pair<String?, String?>>,
        words: List<OverviewExplainer.AppWords>,
    ): List<OverviewApp> {
        val wordsByKey = words.associateBy { w -> w.id }
        return apps.map { app ->
            val pair = pairs[app.id]
            val llm = wordsByKey[app.id]
            app.copy(
                icon = pair?.first,
                ogImage = pair?.second,
                role = llm?.role?.takeIf { r -> r.isNotEmpty() },
                what = llm?.what?.takeIf { w -> w.isNotEmpty() },
                evidence = llm?.evidence?.firstOrNull()?.let { e -> KnowledgeEvidence(e.file, e.startLine, e.endLine, e.name) },
            )
        }
    }

    /**
     * Adds only the extra steps that have evidence and whose command is not already among the steps.
     */
    fun mergeSteps(steps: List<OverviewStep>, extra: List<OverviewStep>): List<OverviewStep> {
        val commands = steps.mapNotNull(OverviewStep::command).toSet()
        // A step without a command always passes the duplicate check. Extra steps are checked only
        // against the original steps, so two extras with the same command are both kept.
        return steps + extra.filter { s -> s.evidence != null && (s.command == null || s.command !in commands) }
    }

    /**
     * A required or example setting that has a note or a matching term gets its own statement; the
     * other settings are rolled up into one statement per file and kind, naming at most a dozen.
     */
    fun buildSettingStatements(
        settings: List<ConfigSetting>,
        terms: List<OverviewExplainer.Term>,
    ): List<KnowledgeStatement> {
        // On duplicate term names, the last term wins.
        val termsByName = terms.associateBy { term -> term.term }
        val isNoteworthy = { s: ConfigSetting -> s.required || s.fromEnvFile }

        val noted = settings
            .filter { s -> isNoteworthy(s) && (s.note != null || termsByName.containsKey(s.name)) }
        val keys = noted
            .map { s ->
                // The term's meaning is only used when the setting has no note of its own.
                val meaning = termsByName[s.name]?.meaning?.takeIf { s.note == null }
                // A noted setting whose term has no meaning yields no statement. Because it is in
                // `noted`, it is not rolled up either.
                val note = s.note ?: meaning?.text
                    ?: return@map null
                KnowledgeStatement(
                    text = "`${s.name}`: $note",
                    evidence = listOf(KnowledgeEvidence(s.file, s.line, s.line, s.name)) +
                        (meaning?.evidence.orEmpty())
                            .map { e -> KnowledgeEvidence(e.file, e.startLine, e.endLine, e.name) },
                )
            }
            .filterNotNull()

        // Removes every setting equal to a noted one and keeps the rest in order.
        val remaining = settings - noted.toSet()
        // Rolled up per file and kind, so a required and an optional group never merge their names.
        val runs = remaining
            .groupBy { s -> s.file to isNoteworthy(s) }
            .map { (key, members) ->
                val (file, isRequired) = key
                val count = members.size
                // For example, one setting reads "names 1 setting to fill in" and three read
                // "names 3 settings to fill in".
                val lead = if (isRequired) "names $count setting${if (count == 1) "" else "s"} to fill in"
                else "reads $count more with a default"
                KnowledgeStatement(
                    text = "`$file` $lead: ${joinSettingNames(members)}.",
                    evidence = listOf(KnowledgeEvidence(file, members.first().line, members.first().line)),
                )
            }
        return keys + runs
    }

    private fun joinSettingNames(members: List<ConfigSetting>): String {
        val shown = members.take(12).joinToString(", ") { s -> "`${s.name}`" }
        // For example, 15 settings show 12 names followed by "and 3 more".
        val more = members.size - 12
        return if (more > 0) "$shown and $more more" else shown
    }

    /** Every environment becomes a term, worded by the matching explainer term where there is one. */
    fun buildTerms(
        environments: List<Environment>,
        terms: List<OverviewExplainer.Term>,
    ): List<OverviewTerm> {
        val termsByName = terms.associateBy { term -> term.term }
        return environments.map { envs ->
            val meaning = termsByName[envs.name]?.meaning
            OverviewTerm(
                term = envs.name,
                meaning = KnowledgeStatement(
                    text = meaning?.text ?: envs.sentence,
                    evidence = (meaning?.let(::toKnowledgeStatement)?.evidence.orEmpty() + envs.evidence).distinct(),
                ),
            )
        }
    }

    /** Names, plain sentences and matching promises for each group; the rest of a group is kept as it is. */
    fun buildEntryGroups(
        groups: List<OverviewEntryGroup>,
        words: List<OverviewExplainer.GroupWords>,
        matches: List<OverviewExplainer.Match>,
    ): List<OverviewEntryGroup> {
        val wordsByKey = words.associateBy { w -> w.key }
        return groups.map { group ->
            val w = wordsByKey[group.key]
            group.copy(
                name = w?.name?.takeIf { it.isNotEmpty() },
                what = w?.what?.takeIf { it.isNotEmpty() },
                serves = matches.filter { group.key in it.groups }.map { it.promise },
            )
        }
    }

    /** Adds one tag naming the nested repositories, which are not read as part of this codebase. */
    fun addOtherRepoTag(tags: List<OverviewTag>, repos: List<String>): List<OverviewTag> {
        // With no nested repositories, the tags are returned unchanged.
        if (repos.isEmpty()) return tags
        return tags + OverviewTag(
            "Other repositories inside",
            "${repos.joinToString(", ")}: their own `.git`, so not read as part of this codebase",
        )
    }
}
