/*
 * Turns overview data into one plain-text prompt and derives hash keys from prompt inputs.
 * renderOverview writes sections in a fixed order: codebase label, apps, outside services, traits,
 * registry summaries, entry groups, doc paths, sample docs, then website lines. Each section after
 * the apps list is written only when it has content and is preceded by a blank line. Trailing
 * whitespace is trimmed from the result.
 */
package app.overview

import com.altatix.codemap.overview.OverviewBuilder
import com.altatix.codemap.overview.OverviewSources

object PromptRenderer {
    /**
     * The two labels are joined with "|" before hashing, so swapping them gives a different key.
     */
    fun digestPair(codemapLabel: String, codebaseLabel: String): String =
        TextHasher.hashKey("$codemapLabel|$codebaseLabel")

    /**
     * A null suffix hashes the same as an empty one, since orEmpty turns it into "".
     */
    fun digestSkill(template: PromptTemplate<String>, prompt: String, suffix: String?): String =
        TextHasher.hashKey("${template.template}\n$prompt\n${suffix.orEmpty()}")

    fun renderOverview(
        codebaseLabel: String,
        built: OverviewBuilder.Built,
        sources: OverviewSources.Found,
        settings: Facts = Facts.empty(),
        liveSignals: Pair<String, List<String>>? = null,
    ): String = buildString {
        appendLine("Codebase: $codebaseLabel")
        appendLine()

        appendLine("Apps (id | kind | folder | stack | HTTP routes):")
        built.apps.forEach { app ->
            val folder = app.path.ifEmpty { "(root)" }
            val stack = app.stack.joinToString(", ") { it.name }
            appendLine("- ${app.id} | ${app.kind} | $folder | $stack | ${app.routes}")
        }

        if (built.externals.isNotEmpty()) {
            appendLine()
            appendLine("Outside services (id | name | used by):")
            built.externals.forEach { external ->
                appendLine(
                    "- ext:${external.id} | ${external.name} | ${external.apps.joinToString(", ")}",
                )
            }
        }

        if (built.tags.isNotEmpty()) {
            appendLine()
            appendLine("Traits read from code: " + built.tags.joinToString("; ") { "${it.label} (${it.detail})" })
        }

        for (def in SectionRegistry.sections) {
            // The "usecases" section is always skipped here, even when it would produce lines.
            if (def.part == "usecases") continue
            val lines = def.buildSummary(settings)
            if (lines.isEmpty()) continue
            appendLine()
            lines.forEach { appendLine(it) }
        }

        // Groups are built only when settings holds a value under appsKey; otherwise the list is
        // empty and the section is omitted.
        val groups = settings[OverviewKeys.appsKey]?.let { overview ->
            OverviewGrouper.buildOverviewGroups(overview.endpoints, overview.entries)
        }.orEmpty()
        if (groups.isNotEmpty()) {
            appendLine()
            appendLine("Where the code is entered (id | app | kind | what), with representative entries:")
            // Groups are numbered from G1 and show at most five entries each; a group with 8
            // entries prints 5 lines and then "(3 more entries in this group)".
            groups.forEachIndexed { index, group ->
                appendLine("G${index + 1} | ${group.app} | ${group.kind} | ${group.title}")
                group.entries.take(5).forEach { entry -> appendLine("  $entry") }
                val more = group.entries.size - 5
                if (more > 0) appendLine("  ($more more entries in this group)")
            }
        }

        // linkedMapOf keeps insertion order, so headings print in this order; duplicate paths are
        // removed within each heading only.
        val sections = linkedMapOf(
            "Product docs" to sources.product.map { it.path },
            "Domain docs" to sources.docs.map { it.path },
            "Guides & rules" to sources.guides.map { it.path },
            "Architecture notes" to sources.architecture.map { it.path },
            "Operations & deploy" to sources.operations.map { it.path },
        )
        if (sections.values.any { it.isNotEmpty() }) {
            appendLine()
            appendLine("Candidate files to read read-only (paths only — read only what you need):")
            sections.forEach { (title, paths) ->
                if (paths.isNotEmpty()) appendLine("- $title: ${paths.distinct().joinToString(", ")}")
            }
        }

        // The three catalogs are merged and deduplicated, and only the first 20 are printed; with
        // 25 docs the last line reads "(5 more docs exist…)".
        val other = (sources.catalog + sources.operationsCatalog + sources.catalogOf("guides")).distinct()
        if (other.isNotEmpty()) {
            appendLine()
            appendLine("Sample other docs in repo (path — title):")
            other.take(20).forEach { appendLine("- $it") }
            val more = other.size - 20
            if (more > 0) appendLine("- ($more more docs exist; use Glob/list only if needed)")
        }

        // Skipped when liveSignals is null or has no lines; the lines are numbered from 1.
        if (liveSignals != null && liveSignals.second.isNotEmpty()) {
            appendLine()
            appendLine("Public website (${liveSignals.first}) — numbered lines (no network access in sandbox):")
            liveSignals.second.forEachIndexed { index, text -> appendLine("${index + 1}: $text") }
        }
    }.trimEnd()
}
