package com.altatix.codemap.overview.parse

/** One operation of an OpenAPI spec: its HTTP method, path and the line that declares it. */
data class OpenApiRoute(val method: String, val path: String, val line: Int)
