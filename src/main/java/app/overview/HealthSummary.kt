/*
 * Turns a HealthResponse into plain text. renderSummary writes the header lines, then filters the
 * cards by an optional layer and project and nests them under layer and project headings.
 * renderEvidence gives one card's detail. Both use describeCard, so a card reads the same in the
 * list and at the top of its evidence. Each call builds its text in a fresh StringBuilder and
 * keeps no state.
 */
package app.overview

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthLayer
import com.altatix.client.response.HealthProject
import com.altatix.client.response.HealthResponse
import java.time.Instant

/**
 * The text `read_health` gives for the Codebase map's Health tab: the score,
 * each layer, each project, and every card on one line with its id. A card's
 * own evidence and fix are rendered on their own.
 */
internal object HealthSummary {

    /**
     * A null layer or project means no narrowing on that axis. Only the card list is filtered; the
     * score, layers, projects, first step, notes, guides and inputs are written regardless of the
     * filters.
     */
    fun renderSummary(
        response: HealthResponse,
        layer: String?,
        project: String?,
    ): String {
        val sb = StringBuilder()
        val projectNames = response.projects.associateBy({ it.id }, { it.name })

        // A score of 72 gives "72 of 100", and a null score gives "no score".
        val score = response.score?.let { "$it of 100" } ?: "no score"
        sb.appendLine("# Code health: $score (from ${response.layersKnown} of 5 layers), " +
            "checked ${Instant.ofEpochMilli(response.computedAt)}")
        sb.appendLine("Layers: " + response.layers.joinToString(" · ") { describeLayer(it) })
        sb.appendLine("Projects: " + response.projects.joinToString(" · ") { describeProject(it) })

        // The line is printed only when firstStep matches the id of a card in the whole response,
        // whatever the filters. An unmatched id writes nothing, and a card with no add text ends
        // the line empty.
        response.firstStep?.let { id ->
            response.cards.firstOrNull { it.id == id }?.let {
                sb.appendLine("First step: ${it.id} · ${it.title} · ${it.add.orEmpty()}")
            }
        }
        if (response.notes.isNotEmpty()) {
            sb.appendLine("Not counted: " + response.notes.joinToString(" "))
        }

        if (response.agentGuides.isNotEmpty()) {
            sb.appendLine("What the repository tells coding agents: rules, skills, agents, commands (read them with read_file during a scan):")
            for (guide in response.agentGuides) {
                sb.appendLine("- ${guide.path} (${guide.tool} ${guide.kind}: ${guide.name})")
            }
        }

        if (response.inputs.isNotEmpty()) {
            sb.appendLine("The person's inputs (take them as true):")
            for (input in response.inputs) sb.appendLine("- ${input.text}")
        }
        val cards = response.cards.asSequence()
            .filter { layer == null || it.layer == layer }
            .filter { project == null || it.project == project }
            .toList()

        // When the filters match nothing, this message replaces the card list, but the closing
        // hint is still appended.
        if (cards.isEmpty()) {
            sb.appendLine().appendLine("No card matches.")
        }
        // groupBy keeps first-appearance order, so layer and project headings follow the order of
        // the cards, not the order of the layers list. Ids with no matching layer or project fall
        // back to the raw id.
        for ((layerId, layerCards) in cards.groupBy { it.layer }) {
            sb.appendLine()
            val layerName = response.layers.firstOrNull { it.id == layerId }?.name ?: layerId
            sb.appendLine("## $layerName")
            for ((projectId, inProject) in layerCards.groupBy { it.project }) {
                val name = projectNames[projectId] ?: projectId
                sb.appendLine("### $name")
                for (card in inProject) {
                    sb.appendLine("- ${describeCard(card)}")
                }
            }
        }
        sb.appendLine().append("Read one card's evidence and fix with read_health(card).")
        return sb.toString()
    }

    /** One card: what it shows and what to do, with its file and line. */
    fun renderEvidence(card: HealthCard): String {
        val sb = StringBuilder()
        sb.appendLine(describeCard(card))
        sb.appendLine("Prevents: ${card.prevents}")
        sb.appendLine("Evidence:")
        for (line in card.evidence) {
            // A found line reads file:line: text, such as a.kt:12: text, or file: text when line
            // is null. A line that was not found records where the check looked.
            val place = if (line.found) {
                "${line.file}${line.line?.let { ":$it" } ?: ""}: ${line.text}"
            } else {
                "looked in ${line.file}, not there: ${line.text}"
            }
            sb.appendLine("  - $place")
        }
        // The fix line appears only when add is set. With next set it reads "To reach <next>:
        // ...", otherwise "To fix: ...".
        card.add?.let { then ->
            val verb = card.next?.let { "reach $it" } ?: "fix"
            sb.appendLine("To $verb: $then")
        }
        return sb.toString()
    }

    private fun describeCard(card: HealthCard): String {
        // Guardrails show their stage and any next stage: stage ready with next strict gives
        // "ready (next: strict)". Any other kind shows its count, and a null count shows as "0
        // found".
        val stage = if (card.kind == "guardrail") {
            "${card.stage}" + (card.next?.let { " (next: $it)" } ?: "")
        } else {
            "${card.count ?: 0} found"
        }
        return buildString {
            append(card.id).append(" · ").append(card.kind).append(" · ")
                .append(card.title).append(" · ").append(stage)
            // A value of 0.5 is written as 0.50.
            append(" · value ").append("%.2f".format(card.value))
            if (!card.counts) append(" · not counted")
            card.ruling?.let {
                append(" · ").append(it.verdict)
                it.by?.let { by -> append(" by ").append(by) }
                it.note?.let { note -> append(": ").append(note) }
                if (it.lookAgain) append(" (evidence changed: look again)")
            }
        }
    }

    private fun describeLayer(layer: HealthLayer): String =
        "${layer.name} ${layer.score?.let { "%.2f".format(it) } ?: "unknown"} ${layer.verdict} " +
            "(${layer.solid} of ${layer.total} in place, weight ${layer.weight})"

    private fun describeProject(project: HealthProject): String =
        "${project.name} [${project.id}] (${project.ecosystem}, ${project.lines} lines) " +
            "${project.score ?: "-"}"
}
