/*
 * Scans source text one line at a time with regular expressions and collects HTTP endpoints,
 * WebSocket endpoints and gRPC service entries into one ApiScan. Each line is tried against the
 * route rules in list order, against the socket pattern and against the gRPC patterns
 * independently, so one line can yield one of each kind. Only declarations that fit on a single
 * line are matched.
 */
package app.overview

import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiEntry
import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSource

/**
 * Finds what the sources serve, line by line: HTTP routes declared the way the common web
 * frameworks declare them, WebSocket endpoints, and the gRPC services a file implements.
 */
class ScanBuilder {
    /** A route declaration: the framework, the pattern, and the groups holding the method and the path. */
    private class Rule(val framework: String, val pattern: Regex, val method: Int?, val path: Int, val fixedMethod: String? = null)

    /**
     * The first rule whose pattern is found in a line is the only route recorded for that line.
     */
    private val rules = listOf(
        Rule("Spring", Regex("""@(Get|Post|Put|Delete|Patch)Mapping\(\s*(?:value\s*=\s*|path\s*=\s*)?"([^"]*)""""), 1, 2),
        Rule("Spring", Regex("""@RequestMapping\(.*?"([^"]*)".*method\s*=\s*\[?\s*RequestMethod\.(\w+)"""), 2, 1),
        Rule("NestJS", Regex("""@(Get|Post|Put|Delete|Patch)\(\s*['"]([^'"]*)['"]"""), 1, 2),
        Rule("Express", Regex("""\b(?:app|router|server|api)\.(get|post|put|delete|patch)\(\s*['"`](/[^'"`]*)"""), 1, 2),
        Rule("FastAPI", Regex("""@\w+\.(get|post|put|delete|patch)\(\s*['"]([^'"]*)['"]"""), 1, 2),
        Rule("Flask", Regex("""@\w+\.route\(\s*['"]([^'"]*)['"](?:.*methods\s*=\s*\[\s*['"](\w+))?"""), 2, 1, fixedMethod = "GET"),
        Rule("Ktor", Regex("""^\s*(get|post|put|delete|patch)\s*\(\s*"(/[^"]*)"\s*\)?\s*\{"""), 1, 2),
        Rule("Gin", Regex("""\.(GET|POST|PUT|DELETE|PATCH)\(\s*"(/[^"]*)""""), 1, 2),
        Rule("net/http", Regex("""\bHandleFunc\(\s*"((?:GET |POST |PUT |DELETE |PATCH )?/[^"]*)""""), null, 1, fixedMethod = "ANY"),
        Rule("Rails", Regex("""^\s*(get|post|put|delete|patch)\s+['"](/?[^'"]*)['"]"""), 1, 2),
    )
    /**
     * Only some alternatives capture a path, in groups 1 to 3; the others produce path `/`.
     */
    private val sockets = Regex("""@ServerEndpoint\(\s*"([^"]*)"|\bwebSocket\(\s*"([^"]*)"|new\s+WebSocketServer\b|\bio\.on\(\s*['"]connection|@WebSocketGateway\b|@\w+\.websocket\(\s*['"]([^'"]*)""")
    /**
     * Group 1 is the service name: `FooGrpc.FooImplBase`, `RegisterFooServer(` and
     * `add_FooServicer_to_server(` all give `Foo`. The backreference in the first pattern requires
     * the same name twice.
     */
    private val grpcServices = listOf(
        Regex("""(\w+)Grpc(?:Kt)?\.\1(?:Coroutine)?ImplBase"""),
        Regex("""\bRegister(\w+)Server\("""),
        Regex("""\badd_(\w+)Servicer_to_server\("""),
    )

    fun build(sources: List<ApiSource>): ApiScan {
        val endpoints = ArrayList<ApiEndpoint>()
        val socketEndpoints = ArrayList<ApiEndpoint>()
        val entries = ArrayList<ApiEntry>()
        for (source in sources) {
            source.text.lineSequence().forEachIndexed { index, line ->
                val at = ApiEvidence(source.path, index + 1, index + 1)
                rules.firstNotNullOfOrNull { rule -> rule.pattern.find(line)?.let { rule to it } }?.let { (rule, match) ->
                    val written = match.groupValues[rule.path]
                    // The method comes from the rule's method group, upper-cased. Failing that, it
                    // comes from a method prefix written in the path, as in net/http's `GET
                    // /items`, and failing that from the rule's fixed method. A Flask route with
                    // no methods list leaves its group empty, so GET applies.
                    val method = rule.method?.let { match.groupValues[it] }?.ifEmpty { null }?.uppercase()
                        ?: written.substringBefore(' ', "").ifEmpty { null }
                        ?: rule.fixedMethod.orEmpty()
                    // With no space, substringAfter returns the whole text, so only a method
                    // prefix is removed. An empty path becomes `/`.
                    val path = written.substringAfter(' ').ifEmpty { "/" }
                    endpoints += ApiEndpoint("${source.path}:${index + 1}:$method:$path", method, path, rule.framework, at)
                }
                sockets.find(line)?.let { match ->
                    val path = match.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: "/"
                    socketEndpoints += ApiEndpoint("${source.path}:${index + 1}:WS:$path", "WS", path, "WebSocket", at)
                }
                // Only the first matching gRPC pattern counts per line; its service name goes into
                // an `rpc-serves` entry.
                grpcServices.firstNotNullOfOrNull { it.find(line) }?.let { match ->
                    entries += ApiEntry("rpc-serves", match.groupValues[1], null, at)
                }
            }
        }
        return ApiScan(endpoints, socketEndpoints, entries)
    }
}
