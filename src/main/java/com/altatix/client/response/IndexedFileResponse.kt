/*
 * Shapes what the index returns: one record per file with its counts and hash, the symbols a file
 * declares, whether indexing is still going on, and the full file list. For searches it returns
 * text-search hits and spans of raw lines. Paths are folder-relative strings throughout.
 */
package com.altatix.client.response

/** One file of the index: its module, language, category, path layer, line and symbol counts and content hash. */
data class IndexedFileResponse(
    val path: String,
    val module: String,
    val language: String?,
    val category: String,
    val pathLayer: String,
    val lines: Int,
    val symbols: Int,
    val hash: String?,
)

/** A declared symbol of a file. [callable] is true for functions and methods; [signature] is its declaration's first line. */
data class SymbolResponse(
    val id: String,
    val name: String,
    val kind: String,
    val callable: Boolean,
    val owner: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
)

/** Where the index stands: "indexing", then "ready" with the snapshot id of what it indexed. */
data class IndexStatus(val state: String, val snapshot: String?, val root: String)

/** The folder's files, as the index lists them. */
data class FileTree(val files: List<String>)

/** One line of a text search; [text] is the line, [symbolId] the innermost declaration around it. */
data class SearchHit(val file: String, val startLine: Int, val endLine: Int, val text: String, val symbolId: String? = null)

/**
 * The hits of one text search, in a list that is empty when nothing matched.
 */
data class SearchResponse(val hits: List<SearchHit>)

/** Lines of one file, from [startLine]. */
data class Span(val file: String, val startLine: Int, val text: String)
