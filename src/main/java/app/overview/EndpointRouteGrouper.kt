package app.overview

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewRouteGroup
import com.altatix.codemap.overview.OverviewEndpoint

internal object EndpointRouteGrouper {

    /**
     * Groups endpoints by app and route prefix: the constant segments before the
     * first path parameter (`{id}`, `:id`, `*`). A fully constant path of more
     * than one segment loses its last segment.
     */
    fun groupByRoute(endpoints: List<OverviewEndpoint>): List<OverviewRouteGroup> = endpoints
        .groupBy { it.app to normalizePath(it.path) }
        .map { (key, group) ->
            val resolvedAt = group.groupingBy { it.file }.eachCount().maxBy { it.value }.key
            // This is the earliest line in that file, used as both start and end.
            val line = group.filter { it.file == resolvedAt }.minOf { it.line }
            OverviewRouteGroup(
                app = key.first,
                path = key.second,
                routes = group.map { "${it.method} ${it.path}" }.distinct().sorted(),
                evidence = KnowledgeEvidence(resolvedAt, line, line),
            )
        }
        .sortedWith(compareBy<OverviewRouteGroup> { it.app }.thenBy { it.path })

    private fun normalizePath(path: String): String {
        val segments = path.split('/').filter { it.isNotEmpty() }
        val constant = segments.takeWhile { !it.startsWith("{") && !it.startsWith(":") && it != "*" }
        // "/users/{id}" and "/users/list" both become "/users". "/health" stays as it is, and ""
        // or "/" gives "/".
        val trimmed = if (constant.size == segments.size && constant.size > 1) constant.dropLast(1) else constant
        return "/" + trimmed.joinToString("/")
    }
}
