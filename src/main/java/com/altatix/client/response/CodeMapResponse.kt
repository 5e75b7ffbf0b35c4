package com.altatix.client.response

import com.altatix.git.history.GitCommit

/** The map as a graph: one node per module, or the files of one module or folder with the modules outside folded into one node each. */
data class CodeMapResponse(
    val root: String,
    val snapshot: String?,
    val mode: String,
    val focus: String,
    val nodes: List<MapNode>,
    val edges: List<MapEdge>,
    val layers: List<MapLayer>,
    val clusters: List<List<String>>,
    val notes: List<String>,
    val truncated: Boolean = false,
)

/** A module, a file or a module outside the shown files, with its size, links and layer. */
data class MapNode(
    val id: String,
    val kind: String,
    val label: String,
    val path: String,
    val layer: String,
    val category: String? = null,
    val language: String? = null,
    val lines: Int = 0,
    val files: Int = 0,
    val symbols: Int = 0,
    val fanIn: Int = 0,
    val fanOut: Int = 0,
    val entryScore: Int = 0,
    val depth: Int? = null,
    val cluster: Int? = null,
    val insight: FileInsightResponse? = null,
    val layers: Map<String, Int>? = null,
)

/** A link between two nodes: its calls and type references, with examples of each. */
data class MapEdge(
    val id: String,
    val from: String,
    val to: String,
    val calls: Int,
    val confidence: String,
    val examples: List<MapCallSite>,
    val kind: String,
    val references: Int,
    val referenceExamples: List<MapCallSite>,
)

/** One file's card: its node, links out and in, the commits that changed it, the tests that call it, its cluster and its layer. */
data class MapFileResponse(
    val node: MapNode,
    val outgoing: List<MapEdge>,
    val incoming: List<MapEdge>,
    val history: List<GitCommit>,
    val tests: List<String>,
    val siblings: List<String>,
    val layer: MapLayer?,
)

/** The chain of files from one file to another, the links between them, and a note when the way had to be read backwards or none was found. */
data class MapPathResponse(
    val from: String,
    val to: String,
    val files: List<String>,
    val edges: List<MapEdge>,
    val message: String? = null,
)
