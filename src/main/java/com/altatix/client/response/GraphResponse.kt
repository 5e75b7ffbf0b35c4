package com.altatix.client.response

/** A function or type the index found: [type] is "function" or "class"; [owner] is the enclosing type's name. */
data class FlowNode(
    val id: String,
    val type: String,
    val file: String,
    val owner: String,
    val label: String,
    val startLine: Int,
    val endLine: Int,
)

/** A call from one node to another, with the tier that resolved it and the line of the call. */
data class FlowEdge(val type: String, val from: String, val to: String, val confidence: String, val line: Int)

/** An entry function: where running the code starts, how many functions it reaches by calls, and why it counts as one. */
data class FlowEntry(val file: String, val symbolId: String, val label: String, val line: Int, val reach: Int, val why: String)

/** The call graph of the index. */
data class GraphResponse(val nodes: List<FlowNode>, val edges: List<FlowEdge>)

/** A file references a type declared in another file ([toId] is that type's node). */
data class TypeLink(
    val from: String,
    val to: String,
    val confidence: String,
    val line: Int,
    val kind: String,
    val name: String,
    val toId: String?,
)
