/*
 * Result types of an API scan. Endpoints and sockets share ApiEndpoint, and every item points to
 * its source lines through ApiEvidence.
 */
package com.altatix.apidoc

/** What the sources serve: HTTP endpoints, sockets, and other entries (such as the gRPC services served, kind "rpc-serves"). */
data class ApiScan(val endpoints: List<ApiEndpoint>, val sockets: List<ApiEndpoint>, val entries: List<ApiEntry> = emptyList())

/** One endpoint: [framework] that declares it, and where. */
data class ApiEndpoint(val id: String, val method: String, val path: String, val framework: String, val source: ApiEvidence)

/**
 * A served item that is neither an endpoint nor a socket, told apart by its kind tag.
 */
data class ApiEntry(val kind: String, val name: String, val detail: String?, val source: ApiEvidence)

/**
 * The file and the first and last lines of the declaration.
 */
data class ApiEvidence(val file: String, val startLine: Int, val endLine: Int)

/** A source file to scan: its path and text. */
data class ApiSource(val path: String, val text: String)
