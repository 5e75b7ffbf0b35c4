/*
 * Defines the pieces a page section is built from, all of them implementations of the sealed Block
 * interface. Jackson writes each concrete class's simple name into a "block" property, so the
 * client can tell the kinds apart. Renaming any of these classes changes the JSON it sees. Lists,
 * graphs, findings and paths carry their own row, node, edge, group, place and step types, which
 * are not Blocks themselves. A WidgetBlock wraps a picture the client draws on its own.
 */
package com.altatix.client.response.block

import com.altatix.client.response.WidgetResponse
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** One piece of a page's section; in JSON its kind is named by "block" ("HeadingBlock", "ListBlock", ...). */
@JsonTypeInfo(use = JsonTypeInfo.Id.SIMPLE_NAME, include = JsonTypeInfo.As.PROPERTY, property = "block")
sealed interface Block

/** A section's or a group's heading, with how many items it holds and a line under it. */
data class HeadingBlock(val title: String, val count: Int? = null, val subtitle: String? = null) : Block

/** A note in place of, or beside, what a section lists: its text, a line of detail, a tone, and the lines it is about. */
data class CalloutBlock(
    val text: String,
    val detail: String? = null,
    val tone: String? = null,
    val file: String? = null,
    val startLine: Int? = null,
    val endLine: Int? = null,
) : Block

/** One fact: a label and its value, the icon it goes by ([direction]) and a colour. */
data class Fact(val label: String, val value: String, val direction: String? = null, val color: String? = null)

/**
 * A run of facts; Fact is not a Block, so facts reach a section only inside a FactsBlock, or
 * through an InspectSummary's facts and graph lists.
 */
data class FactsBlock(val facts: List<Fact>) : Block

/** Prose: who wrote it ([source]: "model", "doc"), which model, whether the code changed since, and the file it came from. */
data class TextBlock(
    val text: String,
    val source: String? = null,
    val model: String? = null,
    val stale: Boolean = false,
    val file: String? = null,
) : Block

/** Rows, of which [truncated] more were left out, with a hint on where to see them all. */
data class ListBlock(val rows: List<ListRow>, val truncated: Int = 0, val hint: String? = null) : Block

/**
 * One row of a list: its [label], the [id] a focus marks it by, a [value], [detail] and
 * [description] lines, the [kind] of thing it is, an [accessory] ("library", "link"), a [badge],
 * a count chip, a link ([href]), the lines it points at, the symbol it opens ([target]), a
 * [score] and its [weight] against the list's largest, and how deep it is nested ([indent]).
 */
data class ListRow(
    val label: String,
    val id: String? = null,
    val value: String? = null,
    val detail: String? = null,
    val description: String? = null,
    val kind: String? = null,
    val accessory: String? = null,
    val badge: String? = null,
    val countChip: Int? = null,
    val href: String? = null,
    val path: String? = null,
    val line: Int? = null,
    val endLine: Int? = null,
    val target: String? = null,
    val score: Int? = null,
    val weight: Double? = null,
    val indent: Int = 0,
)

/** Nodes and the edges between them, in groups, laid out towards [orientation], with the [focus] nodes picked out. */
data class GraphBlock(
    val nodes: List<GraphBlockNode>,
    val edges: List<GraphBlockEdge>,
    val groups: List<GraphBlockGroup> = emptyList(),
    val orientation: String = "RIGHT",
    val compact: Boolean = false,
    val focus: List<String> = emptyList(),
) : Block

/**
 * A node of a graph: its [role] ("self", "part", "caller", "callee", "outside", "more"), a [detail]
 * line, its colour, the path it opens and whether that is a folder ([open]), its size ([weight]),
 * its group ([level]) and the line an edge to it points at.
 */
data class GraphBlockNode(
    val id: String,
    val label: String,
    val role: String,
    val detail: String? = null,
    val color: String? = null,
    val path: String? = null,
    val open: Boolean = false,
    val weight: Int? = null,
    val level: String? = null,
    val line: Int? = null,
)

/** [count] calls (or references, by [kind]) from one node to another. */
data class GraphBlockEdge(val from: String, val to: String, val count: Int, val kind: String? = null)

/**
 * A group graph nodes can be drawn in, by id, with its label and colour; per GraphBlockNode's doc,
 * a node's level names its group.
 */
data class GraphBlockGroup(val id: String, val label: String, val color: String)

/** A pattern or technique found in the code: what it means here, why it matters, where it shows and where to learn it. */
data class FindingBlock(
    val key: String,
    val domain: String,
    val title: String,
    val here: String,
    val why: String,
    val evidence: List<FindingPlace>,
    val source: String,
    val learn: List<ListRow>,
    val count: Int? = null,
) : Block

/**
 * One place a finding shows: the file, the lines from startLine to endLine, and the declaration's
 * name when there is one.
 */
data class FindingPlace(val file: String, val startLine: Int, val endLine: Int, val name: String?)

/** Lines of a file, as read now. */
data class CodeBlock(
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val text: String,
    val language: String?,
    val title: String?,
) : Block

/** A chain of calls, in order. */
data class PathBlock(val steps: List<PathStep>) : Block

/**
 * One step of a call chain: its label, the file and line, and the symbol at that step.
 */
data class PathStep(val label: String, val file: String, val line: Int, val symbol: String)

/** A picture drawn by the client from [widget]. */
data class WidgetBlock(val widget: WidgetResponse) : Block
