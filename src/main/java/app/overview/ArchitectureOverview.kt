/*
 * Builds the architecture section of a generated codebase overview. buildSummary turns the code
 * map in the settings into plain text lines about layers and module calls. explain filters a
 * model's JSON reply down to style statements, app descriptions and run-time links that the cited
 * evidence supports. explain takes its valid app and external ids from the verifier's built
 * result, and uses the private helpers to match evidence text and file paths to those ids. prompt
 * asks for the same JSON keys that explain reads back.
 */
package app.overview

import com.altatix.ai.ModelJson
import com.altatix.client.response.OverviewLink
import com.altatix.codemap.overview.OverviewBuilder
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin
import tools.jackson.databind.JsonNode

/**
 * "Deployment and architecture notes" part: the overall style of the codebase, what each app
 * does, and the run-time links between apps and outside services. Every link is checked
 * against the cited lines and the file they come from.
 */
class ArchitectureOverview : Section {
    override val part = "architecture"
    override val heading = "Deployment and architecture notes"
    override val isEnabled = true

    override fun getSources(found: OverviewSources.Found): List<OverviewSources.Source> =
        found.architecture

    override fun buildSummary(settings: Facts): List<String> {
        // Without a code map in the settings, the section yields no summary lines at all.
        val map = settings[OverviewKeys.mapKey] ?: return emptyList()
        val lines = mutableListOf<String>()
        // Layers of the code, taken from where its files are.
        val layers = map.layers()
        if (layers.isNotEmpty()) {
            lines.add(
                "Layers of the code, from where its files are: " +
                    layers.joinToString(", ") { it.name } + ".",
            )
        }
        // Module calls without self-calls, heaviest first, capped at 60.
        val links = map.moduleLinks.filter { it.calls > 0 && it.from != it.to }
        // The cut happens after sorting, and links keeps the full count for the note below; with
        // 75 links, 60 are listed and the note reports 15.
        val top = links.sortedByDescending { it.calls }.take(60)
        if (top.isNotEmpty()) {
            lines.add("Module links found in the code (a module → the modules it calls):")
            val byFrom = top.groupBy { it.from }
            // Source modules come out in key order, not by call weight, and each module's targets
            // are sorted by display name, so the same map always gives the same text.
            for ((from, outs) in byFrom.toSortedMap()) {
                val fromName = map.displayName(from)
                val toNames = outs.map { map.displayName(it.to) }.sorted()
                lines.add("- $fromName → ${toNames.joinToString(", ")}")
            }
            if (links.size > top.size) {
                lines.add("(${links.size - top.size} weaker module links are not listed.)")
            }
        }
        return lines
    }

    override fun explain(json: JsonNode, verifier: SummaryVerifier): OverviewExplainer.Explanation {
        val built = verifier.built
        // A link must start at a known app, but it may end at an app or at an external written as
        // "ext:" plus its id.
        val appIds = built.apps.map { it.id }.toSet()
        val validEnds = appIds + built.externals.map { "ext:${it.id}" }
        val links = mutableListOf<OverviewLink>()
        for (node in ModelJson.array(json, "links")) {
            val from = ModelJson.text(node, "from") ?: continue
            if (from !in appIds) continue
            val to = ModelJson.text(node, "to") ?: continue
            // A link from an app to itself is dropped.
            if (to !in validEnds || to == from) continue
            val label = verifier.cleanField(node, "label", 40) ?: continue
            val evidence = verifier.toEvidence(node["evidence"]) ?: continue
            // Lower-casing matches the lower-cased terms from lookupTerms.
            val fileText = verifier.linesText(evidence).lowercase()
            // Each end must be named in the cited lines, or the cited file must belong to that end.
            val fromIn = lookupTerms(from, built).any { SummaryVerifier.TextTools.containsWord(fileText, it) }
            val toIn = lookupTerms(to, built).any { SummaryVerifier.TextTools.containsWord(fileText, it) }
            // At least one end must be named in the cited lines. An unnamed end is accepted only
            // if the cited file sits in that app's folder. For example, with from "api" and to
            // "ext:pay", lines that name only pay are kept if the file is under api's path.
            if (!fromIn && !toIn) continue
            if (!fromIn && !claimsPath(from, evidence.file, built)) continue
            if (!toIn && !claimsPath(to, evidence.file, built)) continue
            // A file that belongs to a third app does not show this link.
            val owner = appIdForPath(evidence.file, built)
            // A null owner means the file lies outside every app folder, which still allows the
            // link.
            if (owner != null && owner != from && owner != to) continue
            // The label must be a word the cited lines use.
            val wordsFromLabel = SummaryVerifier.TextTools.keywords(label)
            // This is a plain substring test, looser than the whole-word test used for the ends.
            if (wordsFromLabel.none { fileText.contains(it) }) continue
            links.add(OverviewLink(from, to, label, "ai", evidence))
        }
        // One link per direction; the first one wins.
        val linked = links.distinctBy { it.from to it.to }
        val wordedApps = mutableListOf<OverviewExplainer.AppWords>()
        for (node in ModelJson.array(json, "apps")) {
            val id = ModelJson.text(node, "id") ?: continue
            if (id !in appIds) continue
            // An app whose "what" fails the verifier's check is left out entirely, whatever its
            // role.
            val what = verifier.checkStatement(node, "what") ?: continue
            // Overlong descriptions are dropped.
            if (what.text.length > 300) continue
            // Role is optional and falls back to an empty string.
            val role = verifier.cleanField(node, "role", 60) ?: ""
            wordedApps.add(OverviewExplainer.AppWords(id, role, what.text, what.evidence))
        }
        return OverviewExplainer.Explanation(
            style = verifier.statements(json, "style", 3),
            apps = wordedApps.distinctBy { it.id },
            links = linked,
        )
    }

    /**
     * Lower-cased words that name an app (its name and path) or an external end (its name and
     * id); empty when the key is unknown.
     */
    private fun lookupTerms(key: String, built: OverviewBuilder.Built): List<String> {
        // External keys are matched by rebuilding "ext:<id>" for each external and comparing the
        // whole string.
        if (key.startsWith("ext:")) {
            val e = built.externals.firstOrNull { "ext:${it.id}" == key } ?: return emptyList()
            return listOf(e.name.lowercase(), e.id.lowercase())
        }
        val app = built.apps.firstOrNull { it.id == key } ?: return emptyList()
        // An app with an empty path contributes only its name as a term.
        return listOf(app.name.lowercase(), app.path.lowercase()).filter { it.isNotEmpty() }
    }

    /**
     * This is true only when this app owns the deepest folder holding the path, so a nested app's
     * file never counts for the enclosing app.
     */
    private fun claimsPath(appId: String, path: String, built: OverviewBuilder.Built): Boolean =
        appIdForPath(path, built) == appId

    // The app whose folder holds the path; the deepest folder wins.
    private fun appIdForPath(path: String, built: OverviewBuilder.Built): String? =
        built.apps.filter { p -> p.path.isNotEmpty() && path.startsWith("${p.path}/") }
            .maxByOrNull { it.path.length }?.id

    private companion object {}

    /**
     * Style and links are marked READ, while app role and description are marked WORDED, all under
     * this section's part.
     */
    override val lines: List<Line> = listOf(
        Line(field = "style.summary", origin = Origin.READ, part = part),
        Line(
            field = "apps.role",
            origin = Origin.WORDED,
            part = part,
        ),
        Line(
            field = "apps.what",
            origin = Origin.WORDED,
            part = part,
        ),
        Line(
            field = "links",
            origin = Origin.READ,
            part = part,
        ),
    )

    /**
     * The JSON line shapes in this text must keep the keys explain reads (from, to, label, id,
     * role, what, evidence); the shared citation instructions are appended after a newline.
     */
    override val prompt =
        """
        You explain the shape of a codebase to a new engineer: its apps (found from build files, with their stacks and
        HTTP routes), the outside services they use, how its modules call each other, and its deployment and
        architecture notes. The lines to write:
        {"in":"style","text":"…","evidence":["F1:4-9"]}
        {"in":"apps","id":"<app id from the list>","role":"<2 to 5 words: the HTTP API, the admin dashboard>","what":"<one plain sentence>","evidence":["F4:1-6"]}
        {"in":"links","from":"<app id>","to":"<app id or ext:id>","label":"<REST, WebSocket, gRPC, queue, SQL, webhooks…>","evidence":["F2:30-33"]}
        - style: 1 to 3 sentences: monolith or services, how every client app in the list reaches it (name each kind:
          web, mobile, desktop), where data lives, what runs in the background, how it is deployed.
        - apps: each app whose files say what it is for: its role and what it does for its users or for the other apps, in
          plain words, citing the lines that say so. Leave an app out when nothing shown describes it; never write that
          something is not described.
        - links: how apps talk to each other and to outside services at run time, only where the cited lines name both,
          or are in one app's own file and name the other. The label is a word those lines use.
          Never infer a connection from what an app is: a marketing site calls nothing unless a file shows it does.
        """.trimIndent() + "\n" + PromptTexts.CITATION_PROMPT
}
