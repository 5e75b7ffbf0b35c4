package com.altatix.codemap

import com.altatix.client.response.MapCallSite

/**
 * One file on the map: its module, language, category ("code", "test", "doc", "config", ...),
 * line and symbol counts, content hash and path layer, with what the map adds: fan-in and
 * fan-out over file links, entry score, reading depth and the index of its cluster.
 */
data class MapFile(
    val path: String,
    val module: String,
    val language: String?,
    val category: String,
    val lines: Int,
    val symbols: Int,
    val hash: String?,
    val pathLayer: String,
    val fanIn: Int = 0,
    val fanOut: Int = 0,
    val entryScore: Int = 0,
    val depth: Int? = null,
    val cluster: Int? = null,
)

/** Calls and type references from one file (or module) to another, with up to three samples of each. */
data class MapLink(
    val from: String,
    val to: String,
    val calls: Int,
    val confidence: String,
    val examples: List<MapCallSite>,
    val references: Int = 0,
    val referenceExamples: List<MapCallSite> = emptyList(),
) {
    /** "calls" when the link carries a call, else "references". */
    val kind: String get() = if (calls > 0) "calls" else "references"
}

/** A layer the model named, with the path prefixes of its files. */
data class NamedLayer(val id: String, val name: String, val description: String, val prefixes: List<String>)
