/*
 * Turns endpoints and loose entry points into display groups and returns them as one list sorted
 * by app, kind rank and title. Endpoints first pass through EndpointRouteGrouper and become
 * "routes" groups titled by path. Entry points are bucketed by app, kind and, for rpc only, the
 * service prefix of the name. Entry-point groups are given evidence pointing at a single line in
 * the file that holds most of their points.
 */
package app.overview

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewEntryGroup
import com.altatix.client.response.OverviewEntryPoint
import com.altatix.client.response.OverviewRouteGroup
import com.altatix.codemap.overview.OverviewEndpoint

/**
 * Groups endpoints/entry points into [OverviewEntryGroup]s and orders them
 * for display.
 */
object OverviewGrouper {
    /**
     * No "routes" entry is needed because route groups take their title from the path. Kinds not
     * listed here fall back to the raw kind string.
     */
    private val kindTitles =
        mapOf(
            "screen" to "Screens",
            "job" to "Jobs",
            "scheduled" to "Scheduled work",
            "command" to "Commands",
            "rpc" to "gRPC",
            "graphql" to "GraphQL",
        )

    /** Display order for entry-point kinds; unknown kinds sort last. */
    private val kindOrder = listOf("screen", "routes", "rpc", "graphql", "command", "job", "scheduled")

    /** Builds route groups and one group per app and kind (per service for rpc) of entry points. */
    fun buildOverviewGroups(
        endpoints: List<OverviewEndpoint>,
        entryPoints: List<OverviewEntryPoint>,
    ): List<OverviewEntryGroup> {
        val routeGroups: List<OverviewRouteGroup> = EndpointRouteGrouper.groupByRoute(endpoints)
        val groups =
            routeGroups.map { group ->
                OverviewEntryGroup(
                    key = groupKey(group.app, "routes", group.path),
                    app = group.app,
                    kind = "routes",
                    title = group.path,
                    entries = group.routes,
                    evidence = group.evidence,
                )
            }
        // For rpc, "Greeter.SayHello" and "Greeter.Stop" share one bucket, and a name with no dot
        // keeps its whole name. Other kinds use null, so every point of one app and kind lands in
        // one group.
        val kindGroups =
            entryPoints
                .groupBy { point ->
                    Triple(
                        point.app,
                        point.kind,
                        if (point.kind == "rpc") point.name.substringBefore('.') else null,
                    )
                }
                .map { (key, points) ->
                    val (app, kind, rpcTitle) = key
                    // The title comes from the rpc service prefix first, then kindTitles, then the
                    // raw kind.
                    val title = rpcTitle ?: kindTitles[kind] ?: kind
                    // Evidence points at the file holding most of the group's entry points.
                    val sourceFile = points.groupingBy { candidate -> candidate.evidence.file }.eachCount().maxBy { entry -> entry.value }.key
                    // Evidence starts at the lowest startLine within the chosen file and spans
                    // just that line.
                    val sourceStart = points.filter { candidate -> candidate.evidence.file == sourceFile }.minOf { candidate -> candidate.evidence.startLine }
                    // An entry with name "sync" and detail "every 5m" becomes "sync (every 5m)". A
                    // detail equal to the name, or a null detail, adds nothing.
                    OverviewEntryGroup(
                        key = groupKey(app, kind, title),
                        app = app,
                        kind = kind,
                        title = title,
                        entries =
                            points.map { point ->
                                val detail = point.detail?.takeIf { d -> d != point.name }?.let { " ($it)" }.orEmpty()
                                (point.name + detail)
                            }.distinct().sorted(),
                        evidence =
                            KnowledgeEvidence(
                                file = sourceFile,
                                startLine = sourceStart,
                                endLine = sourceStart,
                            ),
                    )
                }
        return (groups + kindGroups).sortedWith(
            compareBy<OverviewEntryGroup> { candidate -> candidate.app }
                .thenBy { candidate ->
                    val index = kindOrder.indexOf(candidate.kind)
                    // Kinds missing from kindOrder rank as 7, after "scheduled".
                    if (index < 0) kindOrder.size else index
                }
                .thenBy { candidate -> candidate.title },
        )
    }

    /**
     * Route groups pass their path as the third part, and other groups pass their title.
     */
    private fun groupKey(
        app: String,
        kind: String,
        path: String,
    ): String = "$app|$kind|$path"
}
