package app.overview

import com.altatix.client.response.block.Block
import com.altatix.client.response.block.GraphBlock
import com.altatix.client.response.block.GraphBlockNode
import com.altatix.client.response.block.ListBlock
import com.altatix.client.response.block.ListRow
import com.altatix.codemap.inspect.focus.PageItem

/**
 * An index over the items found in a page's blocks.
 *
 * It has one entry per [ListRow] that has an id, and one per [GraphBlockNode] other than
 * the `more` and `self` nodes. Other block shapes add nothing.
 */
public class PageIndex internal constructor(
    /** The path the page covers, or "" for the whole folder. */
    public val path: String,
    /** Whether [path] is a folder rather than a file. */
    private val folder: Boolean,
    /** Section key → the raw blocks of that section. */
    public val blocksBySection: Map<String, List<Block>>,
) {
    /** Whether [path] is a folder rather than a file. */
    public val isFolder: Boolean get() = folder

    /** Every item with an id, in block order, deduplicated on (section, id). */
    public val items: List<PageItem>

    /**
     * id → every item with that id. The same id may appear in more than one section, so
     * this is never collapsed to a single value.
     */
    public val itemsById: Map<String, List<PageItem>>

    init {
        // Item order follows the iteration order of blocksBySection, then the block order within
        // each section.
        val flat = blocksBySection.flatMap { (section, blocks) ->
            blocks.flatMap { block ->
                when (block) {
                    is ListBlock -> block.rows.mapNotNull { row ->
                        val id = row.id ?: return@mapNotNull null
                        // The original row is kept as-is. Graph nodes below get a built ListRow
                        // whose kind comes from node.open.
                        PageItem(section, id, row.label, row.detail, row.path, row.line, row)
                    }
                    is GraphBlock -> block.nodes
                        .filter { it.role != "more" && it.role != "self" }
                        .map { node ->
                            PageItem(
                                section = section,
                                id = node.id,
                                label = node.label,
                                detail = node.detail,
                                file = node.path,
                                line = node.line,
                                row = ListRow(
                                    label = node.label,
                                    detail = node.detail,
                                    path = node.path,
                                    line = node.line,
                                    kind = if (node.open) "folder" else "file",
                                    id = node.id,
                                ),
                            )
                        }
                    else -> emptyList()
                }
            }
        }
        // Dedup on (section, id); the same id may still recur across sections.
        items = flat.distinctBy { it.section to it.id }
        // Each id's list keeps block order. It holds at most one item per section, because
        // distinctBy above kept only the first item for each (section, id).
        itemsById = items.groupBy { it.id }
    }

    /** Compact markdown of the items, grouped by section so the section is not repeated. */
    public fun toText(): String = buildString {
        // An empty path prints as "(the whole folder)".
        append(if (folder) "Folder" else "File").append(": ")
            .append(path.ifEmpty { "(the whole folder)" }).append('\n')
        // Sections print in order of first appearance. Each header is written once, even if empty
        // groups were possible.
        items.groupBy { it.section }.forEach { (section, group) ->
            append('\n').append("## ").append(section).append('\n')
            for (i in group) {
                append("- ").append(i.id).append(" | ").append(i.label)
                i.detail?.let { append(" | ").append(it) }
                i.file?.let {
                    append(" | ").append(it)
                    // The line number is written only when a file is present, e.g. "- a1 | Foo |
                    // src/Foo.kt:12". A line without a file is dropped.
                    i.line?.let { line -> append(':').append(line) }
                }
                append('\n')
            }
        }
    }
}
