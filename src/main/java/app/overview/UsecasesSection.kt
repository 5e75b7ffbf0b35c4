/*
 * Asks the model to name groups of entry points and to tie the product's promises to them.
 * buildSummary numbers the groups G1, G2… and the promises P1, P2… from the settings facts.
 * explain rebuilds the same lists from g.source and reads those ids back as 1-based positions, so
 * both must see the same facts in the same order. A group name that shares no keyword with its
 * group's entries is rejected, and the reason is recorded through g.
 */
package app.overview

import com.altatix.ai.ModelJson
import com.altatix.client.response.OverviewEntryGroup
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin
import tools.jackson.databind.JsonNode

class UsecasesSection : Section {
    override val part = "usecases"
    override val heading = "Where the code is entered"
    override val optionalNames = setOf("product")
    override val lines = listOf(
        Line("entryGroups.name", Origin.WORDED, part),
        Line("entryGroups.serves", Origin.WORDED, part),
    )
    override val prompt = """
        You tell a new engineer what people and other systems do with a codebase, from where it is entered. Code found
        the entry points and grouped them: an app's HTTP routes under one path, its screens, its jobs, its scheduled work,
        its commands. Each group has an id (G1, G2…) and lists its entries. The lines to write:
        {"in":"groups","id":"G3","name":"<2 to 4 words: Orders, Sign-in, Nightly reports>","text":"<one sentence: what is done through these entries>"}
        {"in":"matches","promise":"P2","groups":["G3","G7"]}
        - groups: name every group you can tell from its own entries, using the words of its paths and names, in the
          words of the business, not the framework. Leave out a group whose entries do not say what it is for.
        - matches: for each promise listed (P1, P2…), the groups whose entries plainly carry it out. Leave a promise out
          when no group does. Write no promise of your own.
        Answer in JSON Lines: one JSON object on each line and nothing else, no array around them, no code fence. Write
        the groups people use most first: each line is shown the moment it is written. Add no group and no entry.
    """.trimIndent()
    override val emptyMessage = "The code found no routes, screens, jobs or commands to name."

    override val isAllowed = false

    /**
     * No files are read for this section; its input is the grouped entries and promises in the
     * facts.
     */
    override fun getSources(found: OverviewSources.Found) = emptyList<OverviewSources.Source>()

    /**
     * Applies only when the apps fact yields at least one group.
     */
    override fun isApplicable(settings: Facts) = loadGroups(settings).isNotEmpty()

    override fun explain(node: JsonNode, g: SummaryVerifier): OverviewExplainer.Explanation {
        val source = g.source
        val groups = loadGroups(source)
        // When the model names one group twice, distinctBy keeps the first.
        val useCases = ModelJson.array(node, "groups").mapNotNull { groupNode ->
            val group = findGroup(groups, ModelJson.text(groupNode, "id")) ?: return@mapNotNull null
            // A line with an unknown id or no usable name is skipped; a missing text becomes
            // empty.
            val name = g.cleanField(groupNode, "name", 60) ?: return@mapNotNull null
            val text = g.cleanField(groupNode, "text", 300).orEmpty()
            val own = SummaryVerifier.TextTools.identifierKeywords((group.entries + group.title).joinToString(" "))
            val said = SummaryVerifier.TextTools.keywords("$name $text")
            val statement = "$name: $text"
            // The group is kept only if some keyword of its name and sentence is among the
            // identifier keywords of its entries and title; otherwise g.record gets the reason and
            // the line is dropped.
            if (!g.record(statement, said.any { it in own }, "It uses no word of the entries it names."))
                return@mapNotNull null
            OverviewExplainer.GroupWords(group.key, name, text)
        }.distinctBy { it.key }

        val promises: List<String> = source[OverviewKeys.promisedKey] ?: emptyList()
        // For example "P2" becomes 2 and picks promises[1]; "P0", a number past the list or a
        // non-number drops the match, as does one whose group ids all fail to resolve. Repeated
        // promises keep their first match.
        val matches = ModelJson.array(node, "matches").mapNotNull { match ->
            val promise = ModelJson.text(match, "promise")
                ?.removePrefix("P")?.toIntOrNull()
                ?.let { promises.getOrNull(it - 1) }
                ?: return@mapNotNull null
            val keys = ModelJson.strings(match, "groups")
                .mapNotNull { findGroup(groups, it)?.key }
                .distinct().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            OverviewExplainer.Match(promise, keys)
        }.distinctBy { it.promise }

        return OverviewExplainer.Explanation(groups = useCases, matches = matches)
    }

    /**
     * Each group gives a "G<n> | app | kind | title" line followed by its entries indented by two
     * spaces; the promise block, after a blank line, appears only when there are promises.
     */
    override fun buildSummary(settings: Facts) = buildList {
        val groups = loadGroups(settings)
        add("Where the code is entered (id | app | kind | what), each with its entries:")
        groups.forEachIndexed { i, group ->
            add("G${i + 1} | ${group.app} | ${group.kind} | ${group.title}")
            group.entries.forEach { add("  $it") }
        }
        val promises: List<String> = settings[OverviewKeys.promisedKey] ?: emptyList()
        if (promises.isNotEmpty()) {
            add("")
            add("What the product promises its users, in its own words:")
            promises.forEachIndexed { i, promise -> add("P${i + 1}: $promise") }
        }
    }

    private fun loadGroups(settings: Facts) =
        settings[OverviewKeys.appsKey]?.let { OverviewGrouper.buildOverviewGroups(it.endpoints, it.entries) }
            ?: emptyList()

    /**
     * With three groups, "G3" and "3" both give groups[2], while "G4", "G0", a non-number or a
     * null id give null.
     */
    private fun findGroup(groups: List<OverviewEntryGroup>, id: String?) =
        id?.removePrefix("G")?.toIntOrNull()?.let { groups.getOrNull(it - 1) }
}
