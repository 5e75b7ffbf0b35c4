/*
 * Turns an OverviewResponse into plain-text sections, one per topic, plus a summary that counts
 * what each section holds. renderSection is the only public entry: it normalises the requested
 * name and dispatches to one private builder per section. Each builder fills a StringBuilder
 * through the line helper and ends with trimEnd, so no result carries a trailing newline. Evidence
 * is shown through marker as " (file:start-end)", and KnowledgeStatement values through format,
 * which folds all their markers into one bracket.
 */
package app.overview

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.KnowledgeStatement
import com.altatix.client.response.OverviewResponse

object OverviewFormatter {

    /**
     * Used only to list the choices when a name is unknown, so the aliases accepted below (stack,
     * deploy, usecases, contribute) are not shown there.
     */
    private val sectionNames = listOf(
        "problem",
        "apps",
        "architecture",
        "deployment",
        "domain",
        "use-cases",
        "rules",
        "start",
    )

    /**
     * A null or blank section returns the summary.
     */
    fun renderSection(response: OverviewResponse, section: String?): String {
        // For example, " Use_Cases " becomes "use-cases" and "use cases" becomes "use-cases", so
        // both reach useCasesSection.
        val normalized = section
            ?.trim()
            ?.lowercase()
            ?.replace(' ', '-')
            ?.replace('_', '-')

        if (normalized.isNullOrEmpty()) return overviewSummary(response)
        // The error text quotes the caller's raw input, not the normalised form.
        return when (normalized) {
            "problem" -> problemSection(response)
            "apps", "stack" -> appsSection(response)
            "architecture" -> architectureSection(response)
            "deployment", "deploy" -> deploymentSection(response)
            "domain" -> domainSection(response)
            "use-cases", "usecases" -> useCasesSection(response)
            "rules" -> rulesSection(response)
            "start", "contribute" -> startSection(response)
            else -> "There is no section \"$section\". The sections are: ${sectionNames.joinToString(", ")}."
        }
    }

    /**
     * Counts come from the list sizes in the response, so this summary can be shown without
     * rendering any section.
     */
    private fun overviewSummary(response: OverviewResponse): String {
        val sb = StringBuilder()
        // The brand name is preferred, and the response's own name is used when the brand has
        // none.
        val name = response.brand.name ?: response.name
        val tagline = response.brand.tagline?.let { ": $it" }.orEmpty()
        sb.line("Start here for $name$tagline. Ask for a section by name to read it in full.")

        // All problem statements are joined with spaces into one sentence, without their evidence.
        if (response.problem.isNotEmpty()) {
            sb.line("In short: " + response.problem.joinToString(" ") { it.text })
        }

        sb.line("")
        sb.line("Sections (name: what it holds):")
        sb.line(
            "- problem: ${response.problem.size} statements on what it is for" +
                response.audience?.let { ", for $it" }.orEmpty() +
                response.brand.website?.let { "; website $it" }.orEmpty(),
        )
        // Apps are counted per kind, so kinds [service, service, web] read "2 service, 1 web".
        sb.line(
            "- apps: ${response.apps.size} entries (" +
                response.apps.groupingBy { it.kind }.eachCount()
                    .entries.joinToString(", ") { "${it.value} ${it.key}" } +
                "), a ${response.repository} repository",
        )
        sb.line(
            "- architecture: ${response.style.tags.size} traits, ${response.links.size} links between apps and " +
                "${response.externals.size} outside services",
        )
        sb.line(
            "- deployment: ${response.pipeline.size} workflows, ${response.environments.size} environments, " +
                "${response.delivery.size} statements on how a change ships",
        )
        sb.line("- domain: ${response.domain.size} terms from the docs")
        // The route total sums the entries of every group, so three groups of 4, 2 and 0 entries
        // give 6.
        sb.line(
            "- use-cases: ${response.useCases.size} from the product and its docs, ${response.entryGroups.size} " +
                "groups of entry points (${response.entryGroups.sumOf { it.entries.size }} routes, screens, jobs " +
                "and commands)",
        )
        sb.line(
            "- rules: ${response.rules.size} from the guides" +
                (if (response.aiGuides.isEmpty()) "" else ", and ${response.aiGuides.size} files written for AI tools"),
        )
        sb.line(
            "- start: ${response.contribute.size} steps to set up, run and test; " +
                "${response.config.size} lines on what to configure",
        )

        // Every part whose status is anything other than the exact string "ready" is listed by its
        // map key.
        val notReady = response.parts.filterValues { it.status != "ready" }
        if (notReady.isNotEmpty()) {
            sb.line("")
            sb.line(
                "Not read by a model yet, or out of date: ${notReady.keys.joinToString(", ")}. " +
                    "What code computes is complete without them.",
            )
        }
        return sb.toString().trimEnd()
    }

    private fun problemSection(response: OverviewResponse): String {
        val sb = StringBuilder()
        val name = response.brand.name ?: response.name
        // The heading uses the same brand-name fallback as the summary.
        sb.line(name + (response.brand.tagline?.let { ": $it" }.orEmpty()))
        response.brand.website?.let { sb.line("Website (named in the repository): $it") }
        response.audience?.let { sb.line("For: $it [read from the product's own words]") }
        if (response.problem.isEmpty()) sb.line("No statement of the problem has been read yet.")
        // Each problem statement ends with its evidence bracket from format.
        response.problem.forEach { sb.line("- ${it.format()}") }
        return sb.toString().trimEnd()
    }

    private fun appsSection(response: OverviewResponse): String {
        val sb = StringBuilder()
        // The header names the columns that each line below follows.
        sb.line("Apps, read from build files (${response.repository} repository). kind | folder | what the build says | stack | routes:")
        response.apps.forEach { app ->
            sb.line(
                "- ${app.id} | ${app.kind} | ${app.path.ifEmpty { "(root)" }} | ${app.archetype}${app.decidedBy.marker()} | " +
                    app.stack.joinToString(", ") { it.name } +
                    " | ${app.routes} routes" + if (app.sockets > 0) ", ${app.sockets} sockets" else "",
            )
            // The role prefix appears only together with a description, because it is printed only
            // when app.what is present.
            if (app.what != null) {
                sb.line("  ${app.role?.let { "$it: " }.orEmpty()}${app.what} [read${app.saidBy.marker()}]")
            }
            // A container with no base shows "?", and ports and start command are left out when
            // absent.
            app.container?.let { c ->
                sb.line(
                    "  Packaged by ${c.file}:${c.line}: base ${c.base ?: "?"}" +
                        (if (c.ports.isEmpty()) "" else ", ports ${c.ports.joinToString(", ")}") +
                        (c.start?.let { ", starts with `$it`" }.orEmpty()),
                )
            }
            if (app.libraries.isNotEmpty()) {
                sb.line("  Built from: ${app.libraries.joinToString(", ")}")
            }
        }
        return sb.toString().trimEnd()
    }

    private fun architectureSection(response: OverviewResponse): String {
        val sb = StringBuilder()
        response.style.tags.forEach { tag ->
            sb.line("- ${tag.label}: ${tag.detail}${tag.evidence.marker()}")
        }
        // Style tags print their single evidence marker, while summary statements print the joined
        // markers from format.
        response.style.summary.forEach { sb.line("- ${it.format()}") }
        if (response.externals.isNotEmpty()) {
            sb.line(
                "Outside services: " +
                    response.externals.joinToString("; ") { "${it.name} (used by ${it.apps.joinToString(", ")})" },
            )
        }
        if (response.links.isNotEmpty()) {
            sb.line("Links (from → to: how; where it is shown):")
        }
        // Links whose source is "ai" carry a note that the code does not back them.
        response.links.forEach { link ->
            sb.line(
                "- ${link.from} → ${link.to}: ${link.label}${link.evidence.marker()}" +
                    if (link.source == "ai") " [the docs say so; not found in the code]" else "",
            )
        }
        return sb.toString().trimEnd()
    }

    private fun deploymentSection(response: OverviewResponse): String {
        val sb = StringBuilder()
        // With no workflows this notice is the only pipeline output, but environments and delivery
        // statements still follow.
        if (response.pipeline.isEmpty()) {
            sb.line(
                "No CI workflows or deploy files found (GitHub Actions, GitLab CI, CircleCI, " +
                    "Buildkite, Jenkins; Argo CD, Helm, Vercel, Fly)."
            )
        }
        // Ids in dependsOn that match no workflow in this pipeline are skipped rather than shown
        // raw.
        val nameById = response.pipeline.associate { it.id to it.name }
        // A workflow line is extended only by the clauses that have data: triggers fall back to a
        // placeholder, while empty dependsOn and apps add nothing.
        response.pipeline.forEach { w ->
            sb.line(
                "- ${w.name} (${w.system}, ${w.file}) [${w.stage}] starts on: " +
                    w.triggers.joinToString(", ").ifEmpty { "nothing the file says" } +
                    w.dependsOn.takeIf { it.isNotEmpty() }
                        ?.let { "; started by " + it.mapNotNull { id -> nameById[id] }.joinToString(", ") }.orEmpty() +
                    w.apps.takeIf { it.isNotEmpty() }?.let { "; ships ${it.joinToString(", ")}" }.orEmpty(),
            )
            // The single environment and the list are joined in that order, so "prod" plus
            // ["staging"] gives " → prod, staging". Duplicates are kept.
            w.jobs.forEach { j ->
                val envs = listOfNotNull(j.environment).plus(j.environments).joinToString(", ")
                sb.line(
                    "  - ${j.name} (line ${j.line}): ${j.does.joinToString(", ") { it.name }.ifEmpty { "nothing recognised" }}" +
                        if (envs.isEmpty()) "" else " → $envs",
                )
            }
        }
        if (response.environments.isNotEmpty()) sb.line("Environments:")
        // Only the first evidence entry of each meaning is marked.
        response.environments.forEach { t ->
            val mark = t.meaning.evidence.firstOrNull()?.marker().orEmpty()
            sb.line("- ${t.term}: ${t.meaning.text}$mark")
        }
        response.delivery.forEach { sb.line("- ${it.format()}") }
        return sb.toString().trimEnd()
    }

    private fun domainSection(response: OverviewResponse): String {
        val sb = StringBuilder()
        if (response.domain.isEmpty()) {
            sb.line(
                "No terms have been read from the docs yet. describe_domains has the domains mapped " +
                    "from the code, when they are.",
            )
        }
        // Each term's meaning goes through format, so its evidence shows in the bracket.
        response.domain.forEach { sb.line("- ${it.term}: ${it.meaning.format()}") }
        return sb.toString().trimEnd()
    }

    private fun useCasesSection(response: OverviewResponse): String {
        val sb = StringBuilder()
        if (response.useCases.isNotEmpty()) {
            sb.line("What people do with it, from the product and its docs:")
        }
        // Who and title are joined with ": ", so who "admin" with no title gives "admin — " before
        // the statement, and neither gives no prefix.
        response.useCases.forEach { uc ->
            val role = listOfNotNull(uc.who, uc.title).joinToString(": ").takeIf { it.isNotEmpty() }
            sb.line("- ${role?.let { "$it — " }.orEmpty()}${uc.statement.format()}")
        }
        if (response.entryGroups.isNotEmpty()) {
            sb.line("")
            sb.line("Where the code is entered, found by code (app | kind | group, with each entry):")
        }
        // A named group reads "name (title)"; without a name only the title is shown.
        response.entryGroups.forEach { g ->
            val title = g.name?.let { "$it (${g.title})" } ?: g.title
            sb.line("- ${g.app} | ${g.kind} | $title${g.evidence.marker()}${g.what?.let { ": $it [a model's words for it]" }.orEmpty()}")
            if (g.serves.isNotEmpty()) sb.line("  carries out: ${g.serves.joinToString("; ")}")
            // Each entry is printed as it stands, indented under its group.
            g.entries.forEach { sb.line("  $it") }
        }
        return sb.toString().trimEnd()
    }

    private fun rulesSection(response: OverviewResponse): String {
        val sb = StringBuilder()
        if (response.rules.isEmpty()) sb.line("No rules have been read from the guides yet.")
        // Stance is upper-cased and topic bracketed, so stance "must" with topic "tests" starts
        // the line with "MUST [tests] ".
        response.rules.forEach { rule ->
            val tag = listOfNotNull(rule.stance?.uppercase(), rule.topic?.let { "[$it]" }).joinToString(" ")
            sb.line(
                "- ${tag.takeIf { it.isNotEmpty() }?.let { "$it " }.orEmpty()}${rule.statement.format()}" +
                    rule.scope.takeIf { it.isNotEmpty() }?.let { " (applies to ${it.joinToString(", ")})" }.orEmpty(),
            )
        }
        if (response.aiGuides.isNotEmpty()) {
            sb.line("")
            sb.line("Files the repository keeps for AI tools (tool | kind | path): read one with read_file for its rules in full.")
        }
        // The name is added only when it differs from the path, so a guide whose name repeats its
        // path gets three columns.
        response.aiGuides.forEach { guide ->
            sb.line("- ${guide.tool} | ${guide.kind} | ${guide.path}" + if (guide.name != guide.path) " | ${guide.name}" else "")
        }
        return sb.toString().trimEnd()
    }

    private fun startSection(response: OverviewResponse): String {
        val sb = StringBuilder()
        if (response.contribute.isEmpty()) {
            sb.line("No set-up, run or test command was found in the build files.")
        }
        // Steps are numbered from 1 in list order, and the command is shown in backticks when
        // present.
        response.contribute.forEachIndexed { index, step ->
            sb.line("${index + 1}. ${step.text}${step.command?.let { " `$it`" }.orEmpty()}${step.evidence.marker()}")
        }
        if (response.config.isNotEmpty()) {
            sb.line("")
            sb.line("What to configure:")
        }
        // As with environments, only the first evidence entry is marked.
        response.config.forEach { c ->
            sb.line("- ${c.text}${c.evidence.firstOrNull()?.marker().orEmpty()}")
        }
        return sb.toString().trimEnd()
    }
}

/**
 * Every builder adds text only through this helper, so each item ends in a newline that the final
 * trimEnd strips from the last one.
 */
private fun StringBuilder.line(text: String) {
    appendLine(text)
}

private fun KnowledgeEvidence?.marker(): String {
    if (this == null) return ""
    val end = if (endLine > startLine) "-$endLine" else ""
    return " ($file:$startLine$end)"
}

/**
 * Markers are joined with commas before their brackets are stripped, so evidence at a.kt 3 to 7
 * and b.kt 2 gives "text [read from a.kt:3-7, b.kt:2]", and empty evidence gives "text [read
 * from]".
 */
private fun KnowledgeStatement.format(): String {
    // Every parenthesis is dropped from the joined evidence markers.
    val from = evidence.joinToString(",") { it.marker().ifEmpty { " ?" } }
        .replace("(", "").replace(")", "")
    return "$text [read from$from]"
}
