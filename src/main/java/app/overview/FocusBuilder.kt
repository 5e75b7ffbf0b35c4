package app.overview

import com.altatix.ai.ModelJson
import com.altatix.client.response.FocusSection
import com.altatix.client.response.WidgetResponse
import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CodeBlock
import com.altatix.client.response.block.GraphBlock
import com.altatix.client.response.block.GraphBlockEdge
import com.altatix.client.response.block.GraphBlockNode
import com.altatix.client.response.block.ListBlock
import com.altatix.client.response.block.PathBlock
import com.altatix.client.response.block.PathStep
import com.altatix.client.response.block.WidgetBlock
import com.altatix.codemap.CodeMap
import tools.jackson.databind.JsonNode

/**
 * Builds the structured Focus-mode content from the interpretation pass's raw JSON.
 *
 * This resolves symbols, validates spans and citations, and builds [FocusSection]s and [Block]s
 * against the codemap and the page index. Entries that cannot be resolved are dropped. */
class FocusBuilder(
    private val dataSource: PageIndex,
    private val codeMap: CodeMap,
    private val spanResolver: Workspace,
) {
    /**
     * Turns the `sections` value into one [FocusSection] per known section, ordered as the page index's
     * sections. Each spec is a section name plus mark ids; those ids are intersected with that section's
     * actual items (an unknown id drops; with zero resolved ids the line is dropped too), and a spec for
     * an unknown section drops. Sections without a spec get an empty [FocusSection]. */
    fun parseSections(
        json: JsonNode?,
    ): List<FocusSection> {
        val available = dataSource.blocksBySection.keys
        val parsed = ModelJson.array(json, "sections").mapNotNull { node ->
            val name = ModelJson.text(node, "section", 40)?.lowercase()
                ?.takeIf(available::contains)
                ?: return@mapNotNull null
            val validPropertyIds =
                dataSource.items.filter { it.section == name }.map { it.id }.toSet()
            val marks = ModelJson.strings(node, "marks")
                .filter(validPropertyIds::contains)
                .distinct()
            // A line with no surviving marks is discarded so no section shows text without marks.
            val line = ModelJson.text(node, "line", 240).takeIf { marks.isNotEmpty() }
            FocusSection(section = name, marks = marks, line = line)
        }
        // If the model repeats a section, associateBy keeps the last spec for it.
        val bySection = parsed.associateBy { it.section }
        // Output order and length follow the page index's sections, not the model's order.
        return available.map { section -> bySection[section] ?: FocusSection(section) }
    }

    /**
     * Validates the model's `blocks` and resolves ids to payloads (codemap geometry, citation text).
     * A block whose references fail validation is dropped: code citations must exist as a tracked file
     * and their span (at most 60 lines) is re-read through [Workspace.readSpan]. Each block is built
     * independently, so one failure never discards the rest. Capped at 3. */
    suspend fun buildBlocks(
        json: JsonNode?,
    ): List<Block> {
        val blocks = ModelJson.array(json, "blocks").mapNotNull { spec ->
            buildBlock(spec)
        }.take(3)
        return blocks
    }

    private suspend fun buildBlock(spec: JsonNode): Block? {
        return when (ModelJson.text(spec, "kind", 30)) {
            "activity_diagram" -> {
                val symbol = ModelJson.text(spec, "symbol", 200)
                    ?.let { spanResolver.findSymbol(it) }
                    ?: return null
                WidgetBlock(
                    widget = WidgetResponse(
                        id = "focus-activity-${symbol.id}",
                        kind = "activity_diagram",
                        displayName = symbol.label,
                        data = mapOf("symbolId" to symbol.id),
                    ),
                )
            }

            "code" -> {
                val file = ModelJson.text(spec, "file", 400)
                    ?.takeIf { codeMap.files[it]?.language != null }
                val start = spec.get("startLine")?.takeIf { it.isNumber }?.asInt()
                val end = spec.get("endLine")?.takeIf { it.isNumber }?.asInt()
                // The bound is on end minus start, so 10..70 passes and 10..71 is dropped.
                if (file == null || start == null || end == null || start < 1 || end < start || end - start > 60) {
                    return null
                }
                val read = spanResolver.readSpan(file, start, end)
                // A span past the end of the file is dropped rather than shown short.
                if (end > read.startLine + read.text.lines().size - 1) return null
                CodeBlock(
                    file = file, startLine = read.startLine, endLine = end,
                    text = read.text, language = codeMap.files.getValue(file).language,
                    title = ModelJson.text(spec, "title", 80),
                )
            }

            "list" -> {
                // Ids are deduplicated before lookup, so each item yields at most one row, taken
                // from its first match. Unknown ids are skipped.
                val rows = ModelJson.strings(spec, "items").distinct()
                    .mapNotNull { id ->
                        dataSource.itemsById[id]?.firstOrNull()?.row
                    }
                if (rows.isEmpty()) null else ListBlock(rows = rows)
            }

            "path" -> {
                val resolved = ModelJson.strings(spec, "symbols")
                    .map { spanResolver.findSymbol(it) ?: return null }
                val steps = resolved.map { symbol ->
                    PathStep(
                        label = listOf(symbol.owner, symbol.label).filter(String::isNotEmpty).joinToString("."),
                        file = symbol.file,
                        line = symbol.startLine,
                        symbol = symbol.id,
                    )
                }
                // A path needs at least two steps. Zero or one symbol gives no block.
                if (steps.size < 2) null else PathBlock(steps = steps)
            }

            "graph" -> {
                val files = ModelJson.strings(spec, "files").distinct()
                // Between 2 and 12 distinct files, each of which must be in the codemap.
                if (files.size < 2 || files.size >= 13 || files.any { it !in codeMap.files }) {
                    return null
                }
                val colors = LayerPalette(codeMap.layers())
                val inside = files.toSet()
                val edges = codeMap.fileLinks
                    .filter { it.from in inside && it.to in inside }
                    .map { GraphBlockEdge(from = "file:${it.from}", to = "file:${it.to}", count = it.calls) }
                // Only links with both ends among the chosen files count; a graph whose files are
                // unconnected is dropped.
                if (edges.isEmpty()) return null
                GraphBlock(
                    nodes = files.map { file ->
                        GraphBlockNode(
                            id = "file:$file",
                            label = file.substringAfterLast('/'), // bare file name; full path lives on path
                            detail = null,
                            color = colors.colorOf(codeMap.layerOf(codeMap.files.getValue(file))),
                            path = file,
                            role = "part",
                        )
                    },
                    edges = edges,
                )
            }

            else -> null
        }
    }
}
