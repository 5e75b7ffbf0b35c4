/*
 * Derives, for one app at a time, its API endpoints and the entry points shown in an overview:
 * screens, RPC and GraphQL operations, scheduled jobs and CLI commands. Each find method filters
 * ProjectFiles by path prefix or file type and passes the matching contents to a parser for that
 * format. Every hit is wrapped in an entry that cites its file and line as evidence. Proto methods
 * and CronJobs are parsed once per detector into lazy maps that all calls share; other sources are
 * reread on each call. Native screen parsing goes to the injected fileScreensProvider.
 */
package app.overview

import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSource
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewEntryPoint
import com.altatix.codemap.MapFile
import com.altatix.codemap.overview.Archetypes
import com.altatix.codemap.overview.parse.GraphqlSchema
import com.altatix.codemap.overview.parse.KubernetesJobs
import com.altatix.codemap.overview.parse.NativeScreens
import com.altatix.codemap.overview.parse.ProtoServices
import com.altatix.codemap.overview.parse.Screens

/**
 * Finds an app's entry points (screens, RPCs, GraphQL operations, scheduled jobs, commands) and
 * API endpoints in the project's files, each with its file and line as evidence.
 */
class ApiDetector(
    private val files: ProjectFiles,
    private val mapIndex: CodeIndex,
    private val fileScreensProvider: (file: String, text: String) -> NativeScreens.FileScreens,
) {
    /** RPC methods of every `.proto` file, keyed by file; parsed once, on first use. */
    private val protoMethodsByFile: Map<String, List<ProtoServices.Method>> by lazy {
        // Only files with at least one method are kept, so later lookups iterate just those.
        files.files
            .filter(ProtoServices::isProtoFile)
            .associateWith { ProtoServices.parseRpcMethods(files.contentOf(it)) }
            .filterValues { it.isNotEmpty() }
    }

    /** Kubernetes CronJobs of every YAML manifest, keyed by file; parsed once, on first use. */
    private val scheduledJobsByFile: Map<String, List<KubernetesJobs.Scheduled>> by lazy {
        // Only manifests with at least one CronJob are kept.
        files.files
            .filter(FileClassifier::isYamlFile)
            .associateWith { file ->
                val text = files.contentOf(file)
                // The cheap text check skips full parsing of manifests that never mention a
                // CronJob.
                if (KubernetesJobs.mentionsCronJob(text)) KubernetesJobs.parseCronJobs(text) else emptyList()
            }
            .filterValues { it.isNotEmpty() }
    }

    /** Builds an [ApiScan] from the given paths and their contents. */
    @Suppress("unused")
    fun buildScan(paths: List<String>): ApiScan =
        ScanBuilder().build(paths.map { ApiSource(it, files.contentOf(it)) })

    /**
     * Resolves an app's API endpoints: the pre-indexed route endpoints of the files under [paths], or,
     * when there are none, the routes parsed from OpenAPI spec files under [paths], deduplicated by
     * method and path.
     */
    fun findApiEndpoints(
        root: String,
        paths: List<String>,
        routeEndpointsByFile: Map<String, List<ApiEndpoint>>,
        routeNameServiceMap: Boolean,
    ): List<ApiEndpoint> {
        // Files come from the code index, and each is looked up by path in the caller's
        // precomputed route map; a file with no entry there contributes nothing.
        val indexed = mapIndex.filesIn(paths).flatMap { routeEndpointsByFile[it.path] ?: emptyList() }
        // Indexed routes take precedence; spec files are not scanned at all when any exist.
        if (indexed.isNotEmpty()) return indexed
        // An empty entry in [paths] stands for the whole project; the "/" suffix keeps "app" from
        // matching "app2/...".
        val candidates = files.files.filter { f ->
            OpenApiRouteParser.isSpecFileExtension(f) &&
                paths.any { p -> p.isEmpty() || f.startsWith("$p/") } &&
                (
                    OpenApiRouteParser.isOpenApiFileName(f) ||
                    // Other YAML files count only when enabled and when they lie under [root].
                    (
                        routeNameServiceMap &&
                            FileClassifier.isYamlFile(f) &&
                            (root.isEmpty() || f.startsWith("$root/"))
                        )
                )
        }
        // Each endpoint id joins file, line, method and path. distinctBy keeps the first spec
        // route for each method and path pair, so a GET /users declared in two specs yields one
        // endpoint that cites the file listed first.
        return candidates.flatMap { f ->
            OpenApiRouteParser.parseRoutes(files.contentOf(f)).map { route ->
                ApiEndpoint(
                    id = "$f:${route.line}:${route.method}:${route.path}",
                    method = route.method,
                    path = route.path,
                    framework = "OpenAPI",
                    source = ApiEvidence(f, route.line, route.line),
                )
            }
        }.distinctBy { it.method to it.path }
    }

    /** Screen routes of web, mobile, desktop and docs apps as [OverviewEntryPoint]s; mobile apps also
     * get their native screens. */
    fun findScreenEntryPoints(app: OverviewApp, routeCandidates: List<MapFile>): List<OverviewEntryPoint> {
        // Other app kinds have no screens.
        if (app.kind !in appKinds) return emptyList()
        // Screens are gathered in three passes: directory-based screens first, then routed files,
        // then native screens. distinctBy route keeps the first source of each route, so a
        // directory screen wins over a routed file that names the same route.
        val screens = buildList {
            addAll(
                Screens.findScreens(
                    dir = app.path,
                    files = files.files,
                    allowFlat = app.kind == "mobile",
                )
            )
            // A candidate is parsed only when Screens.hasRouteMarker accepts its path and text;
            // the rest add no screens.
            addAll(
                routeCandidates.flatMap { file ->
                    files.contentOf(file.path).takeIf { Screens.hasRouteMarker(file.path, it) }
                        ?.let { Screens.parseScreens(file.path, it) } ?: emptyList()
                }
            )
            // Native screens are collected for mobile apps only.
            if (app.kind == "mobile") addAll(collectNativeScreens(app))
        }.distinctBy { it.route }
        // Every screen becomes a "screen" entry named by its route, with no detail and with
        // evidence at its declaring line.
        return screens.map { screen ->
            OverviewEntryPoint(
                app = app.id,
                kind = "screen",
                name = screen.route,
                detail = null,
                evidence = KnowledgeEvidence(screen.file, screen.line, screen.line, screen.route),
            )
        }
    }

    /** Native screens declared in the files of the app and its libraries, plus the views that those
     * files present. */
    private fun collectNativeScreens(app: OverviewApp): List<Screens.Screen> {
        // Trailing slashes stop "apps/web" from also claiming files under "apps/webview".
        val prefixes = (listOf(app.path) + app.libraries).map { withTrailingSlash(it) }
        // Every project file under the app or one of its libraries goes to fileScreensProvider,
        // whatever its type.
        val nativeFiles = files.files.filter { f -> prefixes.any { f.startsWith(it) } }
        // Each file is read and parsed once here. The results are reused for declared screens,
        // presented routes and views.
        val perFile = nativeFiles.map { fileScreensProvider(it, files.contentOf(it)) }
        // A hash set makes the route membership test below a constant-time lookup.
        val presented = perFile.flatMap { it.presented }.toHashSet()
        // With nothing presented, the views are not scanned at all.
        val presentedViews = if (presented.isEmpty()) {
            emptyList()
        } else {
            // A view is kept when any file under the prefixes presents its route, whichever file
            // declares the view.
            perFile.flatMap { it.views }.filter { it.route in presented }
        }
        // Declared screens come before presented views; duplicates are left for the caller's route
        // deduplication.
        return perFile.flatMap { it.declared } + presentedViews
    }

    /** gRPC/protobuf RPCs + GraphQL operations into [OverviewEntryPoint]s. */
    fun findProtoAndGraphqlEntryPoints(app: OverviewApp, grpcServices: Set<String>): List<OverviewEntryPoint> {
        // These are the same trailing-slash prefixes as in collectNativeScreens: the app directory
        // and each of its libraries.
        val prefixes = (listOf(app.path) + app.libraries).map { withTrailingSlash(it) }
        // A file is kept if it is under the app or declares a listed service. Outside the app's
        // prefixes, only methods whose service is in [grpcServices] become entries; inside them,
        // every method does.
        val protoEntries = protoMethodsByFile
            .filter { (file, methods) ->
                prefixes.any { file.startsWith(it) } || methods.any { it.service in grpcServices }
            }
            .flatMap { (file, methods) ->
                methods.filter { prefixes.any { file.startsWith(it) } || it.service in grpcServices }.map { method ->
                    OverviewEntryPoint(
                        app = app.id,
                        kind = "rpc",
                        name = "${method.service}.${method.name}",
                        detail = null,
                        evidence = KnowledgeEvidence(file, method.line, method.line, method.name),
                    )
                }
            }
        // GraphQL files count only under the app's prefixes; unlike RPCs, no service list brings
        // in files from elsewhere.
        val graphqlEntries = files.files
            .filter { GraphqlSchema.isGraphqlFile(it) && prefixes.any(it::startsWith) }
            .flatMap { file ->
                GraphqlSchema.parseOperations(files.contentOf(file)).map { op ->
                    OverviewEntryPoint(
                        app = app.id,
                        kind = "graphql",
                        name = op.name,
                        detail = op.kind,
                        evidence = KnowledgeEvidence(file, op.line, op.line, op.name),
                    )
                }
            }
        // RPC entries come before GraphQL entries, and neither list is deduplicated here.
        return protoEntries + graphqlEntries
    }

    /** Scheduled work into [OverviewEntryPoint]s: `vercel.json` crons plus Kubernetes CronJobs
     * (dir-matched or image→service matched). */
    fun findCronEntryPoints(app: OverviewApp): List<OverviewEntryPoint> {
        // vercel.json is looked for only at the top of the app's directory. Checking fileSet first
        // avoids reading a file that does not exist.
        val vercelFile = withTrailingSlash(app.path) + "vercel.json"
        val vercelEntries = if (vercelFile in files.fileSet) {
            // An unparseable file yields no crons instead of failing.
            val config = YamlTreeParser.parse(files.contentOf(vercelFile))
            // A missing crons key, or one without children, gives an empty list. Each child's own
            // line becomes its evidence line.
            val crons = config?.findChild("crons")?.children ?: emptyList()
            // Crons without a path are dropped; a missing schedule leaves entryType null.
            crons.mapNotNull { cron ->
                cron.findChild("path")?.value?.let { jobPath ->
                    OverviewEntryPoint(
                        app = app.id,
                        kind = "scheduled",
                        name = jobPath,
                        detail = cron.findChild("schedule")?.value,
                        evidence = KnowledgeEvidence(vercelFile, cron.line, cron.line, jobPath),
                    )
                }
            }
        } else {
            emptyList()
        }
        // The app name is lowercased once, and each image repository is lowercased too, so
        // matching ignores case.
        val appName = app.name.lowercase()
        // When app.path is empty the directory test is off, and only image names can tie a job to
        // the app. A job that matches both ways is still added once, because filter runs before
        // map.
        val cronEntries = scheduledJobsByFile.flatMap { (file, jobs) ->
            jobs
                .filter { job ->
                    // A job belongs to the app when its manifest lies under the app's directory, or when
                    // one of its images' repository names is the app's name or ends with `-<name>`.
                    (app.path.isNotEmpty() && file.startsWith(withTrailingSlash(app.path))) ||
                        job.images.any { image ->
                            val repo = image.substringBefore('@').substringAfterLast('/')
                                .substringBefore(':')
                                .lowercase()
                            // The digest is cut before the last '/' and the tag after it, so a
                            // registry port survives neither step: "host:5000/team/shop-api:1.4"
                            // gives "shop-api", which matches apps named "shop-api" or "api".
                            repo == appName || repo.endsWith("-$appName")
                        }
                }
                .map { job ->
                    OverviewEntryPoint(
                        app = app.id,
                        kind = "scheduled",
                        name = job.name,
                        detail = job.schedule,
                        evidence = KnowledgeEvidence(file, job.line, job.line, job.name),
                    )
                }
        }
        // Vercel crons come before Kubernetes jobs, and jobs found in several manifests are not
        // merged.
        return vercelEntries + cronEntries
    }

    /** CLI commands into [OverviewEntryPoint]s, from a package.json `bin` or a pyproject.toml's script entries. */
    fun findCommandEntryPoints(app: OverviewApp): List<OverviewEntryPoint> {
        val buildFile = app.buildFile
        // The build file's name picks the format; any other build file yields no commands.
        return when (val name = FileClassifier.fileName(buildFile)) {
            "package.json" -> {
                // An unparseable build file or one without `bin` yields no commands.
                val root = YamlTreeParser.parse(files.contentOf(buildFile)) ?: return emptyList()
                val bin = root.findChild("bin") ?: return emptyList()
                // A scalar `bin` is one command named after the app; otherwise each named child is
                // its own command.
                if (bin.value != null) {
                    // For example, a bin of "cli.js" in an app named tools gives one command
                    // "tools" with detail "cli.js", cited at the bin line.
                    listOf(
                        OverviewEntryPoint(
                            app = app.id,
                            kind = "command",
                            name = app.name,
                            detail = bin.value,
                            evidence = KnowledgeEvidence(buildFile, bin.line, bin.line, "bin"),
                        ),
                    )
                } else {
                    // Children without a name are skipped.
                    bin.children
                        .mapNotNull { entry ->
                            entry.name?.let { commandName ->
                                OverviewEntryPoint(
                                    app = app.id,
                                    kind = "command",
                                    name = commandName,
                                    detail = entry.value,
                                    evidence = KnowledgeEvidence(buildFile, entry.line, entry.line, commandName),
                                )
                            }
                        }
                }
            }
            "pyproject.toml" -> Archetypes.parseScriptEntries(files.contentOf(buildFile)).map { (command, module) ->
                OverviewEntryPoint(
                    app = app.id,
                    kind = "command",
                    name = command,
                    detail = module,
                    evidence = KnowledgeEvidence(buildFile, files.findLine(buildFile, command), files.findLine(buildFile, command), command),
                )
            }
            else -> emptyList()
        }
    }

    private companion object {
        /**
         * Only these kinds get screen entry points; other kinds, such as server or worker, get
         * nothing from findScreenEntryPoints.
         */
        val appKinds = setOf("web", "mobile", "desktop", "docs")
    }
}
