package com.altatix.client.response

/** A layer of the map: named by the model ("ai") or by the path rules ("path"), with its file count. */
data class MapLayer(
    val id: String,
    val name: String,
    val description: String,
    val evidence: String,
    val fileCount: Int,
    val prefixes: List<String> = emptyList(),
)

/** One sample of a link: a call (or type reference) in [file] at [line] from [caller] to [callee] in [calleeFile]. */
data class MapCallSite(
    val file: String,
    val line: Int,
    val caller: String,
    val callee: String,
    val calleeFile: String,
    val calleeLine: Int = 0,
)
