/*
 * Groups the repository's files into projects, classifies each one, and assembles the overview
 * returned by build(). Test projects, published libraries and products are each handled on their
 * own path. A single route scan is run for the files of the service and CLI apps. Each app's
 * record, its endpoints, its entry points and its "includes" links are then derived from the
 * results of that scan. The lazily created helpers share the file index and are set up on the
 * first call to build(). The fingerprint hashes the apps' ids, kinds and stacks together with the
 * contents of every source file, so any change to these inputs changes it.
 */
package com.altatix.codemap.overview

import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewContainer
import com.altatix.client.response.OverviewEntryPoint
import com.altatix.client.response.OverviewExternal
import com.altatix.client.response.OverviewLink
import com.altatix.client.response.OverviewTag
import com.altatix.client.response.OverviewTech
import com.altatix.codemap.CodeMap
import com.altatix.codemap.overview.build.Project
import com.altatix.codemap.overview.parse.NativeScreens
import app.overview.ApiDetector
import app.overview.CodeIndex
import app.overview.ProjectDependencyResolver
import app.overview.DockerfileParser
import app.overview.AppRelations
import app.overview.FileClassifier
import app.overview.ProjectArchetypeDetector
import app.overview.ProjectFiles
import app.overview.ProjectGrouper
import app.overview.TechOverviewBuilder
import app.overview.TextHasher

/**
 * Builds the repository overview: apps, externals, links, tags, endpoints and entry points,
 * together with a fingerprint of the inputs they were built from.
 */
class OverviewBuilder(
    private val codeMap: CodeMap,
    tree: List<String>,
    left: List<String>,
    routes: ((List<String>) -> ApiScan)?,
    private val screenReader: (String, String) -> NativeScreens.FileScreens,
    read: (String) -> String,
) {
    /**
     * When this is null, build() falls back to apiDetector::buildScan.
     */
    private val routeScanner: ((List<String>) -> ApiScan)? = routes
    private val treeIndex = ProjectFiles(tree, left, read)
    /**
     * Grouping runs once, on first access, and every lazy helper below that depends on dirs waits
     * for it.
     */
    private val projects by lazy { ProjectGrouper(treeIndex).groupProjects() }
    private val dirs by lazy { projects.map { it.dir }.toSet() }
    private val codeIndex by lazy { CodeIndex(codeMap, left, dirs) }
    private val archetypes by lazy { ProjectArchetypeDetector(treeIndex, dirs) }
    private val dependencyResolver = ProjectDependencyResolver(treeIndex)
    private val techDetector by lazy { TechOverviewBuilder(treeIndex, codeIndex) }
    private val apiDetector by lazy { ApiDetector(treeIndex, codeIndex, screenReader) }
    private val relations by lazy { AppRelations(treeIndex, codeIndex) }

    /** Every container recipe in the tree. */
    private val containerFiles by lazy { treeIndex.files.filter(FileClassifier::isDockerfile) }

    /** The paths each container recipe copies in. */
    private val copiedPathsByFile by lazy {
        // Each recipe's COPY sources are parsed once here and reused by container() for every app.
        containerFiles.associateWith { DockerfileParser.copySourcePaths(treeIndex.contentOf(it)) }
    }

    /** The assembled overview and its fingerprint. */
    data class Built(
        val apps: List<OverviewApp>,
        val externals: List<OverviewExternal>,
        val links: List<OverviewLink>,
        val tags: List<OverviewTag>,
        val sources: List<String>,
        val fingerprint: String,
        val endpoints: List<OverviewEndpoint> = emptyList(),
        val repository: String = "product",
        val entries: List<OverviewEntryPoint> = emptyList(),
    )

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    fun build(): Built {
        val projects = projects
        /**
         * Each project's group is resolved against these roots via groupIn.
         */
        val settingsRoots = projects
            .filter { project -> project.markers.any { FileClassifier.fileName(it) in settingsFiles } }
            .map { it.dir }
        val graph = dependencyResolver.projectNameToDir(projects)
        val archetypeByProject = projects.associateWith { archetypes.detect(it, it.groupIn(settingsRoots)) }

        /**
         * Projects whose archetype has no kind never become apps, but their markers still count
         * toward sources.
         */
        val classified = projects.filter { archetypeByProject.getValue(it).kind != null }
        /**
         * A project on a test path goes here whatever its kind, even a library.
         */
        val testProjects = classified.filter {
            archetypeByProject.getValue(it).kind == "tests" || Archetypes.isTestPath(it.dir)
        }
        /**
         * Projects on example paths count toward exampleCount, which feeds the tags, and are never
         * turned into apps.
         */
        val content = classified.filter { it !in testProjects && archetypeByProject.getValue(it).kind != "library" }
        val exampleCount = content.count { Archetypes.isExamplePath(it.dir) }
        val candidates = content.filter { !Archetypes.isExamplePath(it.dir) }
        val usedAsDependency = candidates
            .flatMap { dependencyResolver.collectDependencies(it, it.groupIn(settingsRoots), graph) }
            .toSet()
        // A project others depend on only counts as a product when its archetype is strong.
        val products = candidates.filter { it.dir !in usedAsDependency || archetypeByProject.getValue(it).strong }
        /**
         * Unpublished libraries are left out of the apps entirely.
         */
        val libraries = classified.filter { project ->
            val archetype = archetypeByProject.getValue(project)
            project !in testProjects && archetype.kind == "library" && archetype.published &&
                !Archetypes.isExamplePath(project.dir)
        }
        /**
         * With published libraries present, an empty product list also yields "library", because
         * all() on an empty list is true.
         */
        val repoKind = when {
            libraries.isEmpty() -> "product"
            products.all { archetypeByProject.getValue(it).kind in supportKinds } -> "library"
            else -> "mixed"
        }

        /**
         * Products keep their archetype kind, while published libraries are labelled "library".
         */
        val appKinds = products.mapNotNull { project -> archetypeByProject.getValue(project).kind?.let { project to it } } +
            libraries.map { it to "library" }
        val productDirs = products.map { it.dir }.toSet()
        /**
         * The project's own directory is removed from its dependency list here.
         */
        val dependencyDirs = appKinds.associate { (project, _) ->
            project.dir to dependencyResolver.collectDependencies(project, project.groupIn(settingsRoots), graph)
                .filter { it != project.dir }
        }
        // A library covers only its own directory; any other app also covers the non-product dirs it depends on.
        val appDirs = appKinds.associate { (project, kind) ->
            project.dir to if (kind == "library") {
                listOf(project.dir)
            } else {
                // If "api" depends on "core" (not a product) and on "web" (a product), its dirs
                // are ["api", "core"], and "web" is instead linked with "includes" further down.
                listOf(project.dir) + dependencyDirs.getValue(project.dir).filter { it !in productDirs }
            }
        }

        /**
         * Only server, agent and cli apps contribute files, and shared dirs are listed once, so a
         * single scan covers every app.
         */
        val routeFiles = appKinds
            .filter { it.second in serviceKindsWithCli }
            .flatMap { (project, _) -> codeIndex.filesIn(appDirs.getValue(project.dir)).map { it.path } }
            .distinct()
        /**
         * When there are no route files, the scanner is not called and an empty result is used.
         */
        val scan = if (routeFiles.isEmpty()) {
            ApiScan(emptyList(), emptyList())
        } else {
            (routeScanner ?: apiDetector::buildScan)(routeFiles)
        }
        val endpointsByFile = scan.endpoints.groupBy { it.source.file }
        val socketsByFile = scan.sockets.groupingBy { it.source.file }.eachCount()
        val entriesByFile = scan.entries.groupBy { it.source.file }
        /**
         * This map is filled as a side effect of the app mapping below and is read later for
         * REST-call links and the endpoint list.
         */
        val endpointsByDir = HashMap<String, List<ApiEndpoint>>()

        val apps = appKinds.map { (project, kind) ->
            val group = project.groupIn(settingsRoots)
            val coveredDirs = appDirs.getValue(project.dir)
            val stack = techDetector.buildOverview(project, kind, coveredDirs, group)
            val serves = archetypes.hasOpenApiGenerator(project, group)
            val endpoints = if (kind in serviceKinds) {
                apiDetector.findApiEndpoints(project.dir, coveredDirs, endpointsByFile, serves)
            } else {
                emptyList()
            }
            endpointsByDir[project.dir] = endpoints
            // Next.js route files with no scanned endpoint still add to the count: 3 endpoints
            // plus 2 such files gives 5, but only the 3 appear in the endpoint list.
            val endpointCount = endpoints.size + if (kind in serviceKinds) {
                codeIndex.filesIn(coveredDirs).count { endpointsByFile[it.path] == null && FileClassifier.isNextjsRoute(it.path) }
            } else {
                0
            }
            val appKind = inferKind(kind, stack, endpointCount, serves)
            val archetype = archetypeByProject.getValue(project)
            // For non-library apps, coveredDirs.drop(1) removes the app's own dir and leaves the
            // non-product dependencies it absorbed, whereas a library lists all of its
            // dependencies.
            OverviewApp(
                project.dir.ifEmpty { "." },
                appName(project),
                project.dir,
                appKind,
                group,
                project.markers.first(),
                codeIndex.languageStats(coveredDirs),
                stack,
                if (kind == "library") dependencyDirs.getValue(project.dir) else coveredDirs.drop(1),
                endpointCount,
                if (kind in serviceKinds) {
                    // Sockets are counted per file across every covered directory.
                    codeIndex.filesIn(coveredDirs).sumOf { socketsByFile[it.path] ?: 0 }
                } else {
                    0
                },
                archetype.label,
                archetype.evidence,
                container = container(project, group),
            )
        }

        /**
         * Apps are sorted by their position in knownKinds and then by id, and a kind missing from
         * that list gets -1 and sorts first.
         */
        val sortedApps = (apps + listOfNotNull(testApp(testProjects, archetypeByProject, settingsRoots, apps.map { it.id }.toSet())))
            .sortedWith(compareBy<OverviewApp> { knownKinds.indexOf(it.kind) }.thenBy { it.id })
        val externals = relations.collectExternals(sortedApps, techDetector.externalIds)
        val includeLinks = sortedApps.filter { it.kind != "library" && it.kind != "tests" }.flatMap { app ->
            dependencyDirs[app.path].orEmpty().filter { it in productDirs }.map { dir ->
                OverviewLink(app.id, dir.ifEmpty { "." }, "includes", "structural", KnowledgeEvidence(app.buildFile, 1, 1))
            }
        }
        val linksAll = relations.linkExternalUses(sortedApps, externals) + includeLinks +
            relations.linkRestCalls(sortedApps, endpointsByDir)
        /**
         * Endpoints follow the sorted app order, and the combined test app has none because its
         * path is not in the map.
         */
        val endpoints = sortedApps.flatMap { app ->
            endpointsByDir[app.path].orEmpty().map { endpoint ->
                OverviewEndpoint(
                    app.id, endpoint.method, endpoint.path, endpoint.framework,
                    endpoint.source.file, endpoint.source.startLine,
                )
            }
        }
        /**
         * The scanned entries are limited to files in the app's own dir and in the dirs it
         * absorbed.
         */
        val entries = sortedApps.filter { it.kind != "tests" && it.kind != "library" }.flatMap { app ->
            val files = codeIndex.filesIn(listOf(app.path) + app.libraries)
            buildList<OverviewEntryPoint> {
                files.flatMap { entriesByFile[it.path].orEmpty() }.mapTo(this) { entry ->
                    OverviewEntryPoint(
                        app.id, entry.kind, entry.name, entry.detail,
                        KnowledgeEvidence(entry.source.file, entry.source.startLine, entry.source.startLine, entry.name),
                    )
                }
                addAll(apiDetector.findScreenEntryPoints(app, files))
                addAll(apiDetector.findCommandEntryPoints(app))
                // This step filter reads the list built so far, so the scanned "rpc-serves"
                // entries must be added first. They feed proto and GraphQL detection and are then
                // dropped, and duplicates of the same app, kind and name keep only their first
                // occurrence.
                addAll(apiDetector.findProtoAndGraphqlEntryPoints(app, filter { it.kind == "rpc-serves" }.map { it.name }.toSet()))
                addAll(apiDetector.findCronEntryPoints(app))
            }
        }
            .filter { it.kind != "rpc-serves" }
            .distinctBy { Triple(it.app, it.kind, it.name) }
        /**
         * This uses all grouped projects, not only the classified ones.
         */
        val sources = collectMarkers(projects)
        /**
         * File contents enter the fingerprint through String.hashCode.
         */
        val fingerprint = TextHasher.hashKey(
            sortedApps.joinToString("\n") { app ->
                "${app.id}:${app.kind}:${app.stack.joinToString(",") { it.id }}"
            } + "\n" + sources.joinToString("\n") { "$it:${treeIndex.contentOf(it).hashCode()}" },
        )
        return Built(
            sortedApps, externals, linksAll, relations.buildTags(sortedApps, externals, repoKind, exampleCount),
            sources, fingerprint, endpoints, repoKind, entries,
        )
    }

    /** One app for all test projects: the project itself when alone, else a combined "Tests" app. */
    private fun testApp(
        tests: List<Project>,
        archetypeByProject: Map<Project, Archetypes.Archetype>,
        settingsRoots: List<String>,
        takenIds: Set<String>,
    ): OverviewApp? {
        // If there are no test projects, there is no test app. Otherwise the project with the
        // smallest dir supplies the archetype, group and marker.
        val first = tests.minByOrNull { it.dir } ?: return null
        val testDirs = tests.map { it.dir }.sorted()
        val archetype = archetypeByProject.getValue(first)
        val group = first.groupIn(settingsRoots)
        val single = tests.size == 1
        val id = if (single) {
            first.dir.ifEmpty { "." }
        } else {
            // The ids tried are "tests", then "tests-suites", then "tests-suites-suites", and so
            // on, until one is not taken by an app.
            generateSequence("tests") { "$it-suites" }.first { it !in takenIds }
        }
        return OverviewApp(
            id,
            if (single) appName(first) else "Tests",
            if (single) first.dir else commonPath(testDirs),
            "tests",
            group,
            first.markers.first(),
            codeIndex.languageStats(testDirs),
            techDetector.buildOverview(first, "tests", testDirs, group),
            if (single) emptyList() else testDirs,
            0,
            0,
            if (single) archetype.label else "${tests.size} test suites and fixtures",
            archetype.evidence,
        )
    }

    /**
     * The first container recipe that parses: the project's own (a plain Dockerfile first), then the
     * group's recipes named after the project, then any recipe copying from the project's directory.
     */
    private fun container(project: Project, group: String?): OverviewContainer? {
        // The root project's name is empty, so the grouped lookup is skipped for it.
        val name = project.dir.substringAfterLast('/')
        // sortedBy is stable, so only a plain "Dockerfile" moves ahead and the other recipes keep
        // their order.
        val own = treeIndex.filesByDirectory[project.dir].orEmpty()
            .filter(FileClassifier::isDockerfile)
            .sortedBy { if (FileClassifier.fileName(it) == "Dockerfile") 0 else 1 }
        val grouped = if (group != null && name.isNotEmpty()) {
            treeIndex.filesByDirectory[group].orEmpty()
                .filter { FileClassifier.isDockerfile(it) && FileClassifier.fileName(it).contains(name) }
        } else {
            emptyList()
        }
        val copying = if (project.dir.isEmpty()) {
            emptyList()
        } else {
            // Requiring an exact match or a "/" after the prefix keeps "api" from matching
            // "api-gateway".
            containerFiles.filter { file ->
                file !in own && copiedPathsByFile.getValue(file).any { it == project.dir || it.startsWith(project.dir + "/") }
            }
        }
        for (file in own + grouped + copying) {
            // A recipe that fails to parse is skipped, and the next candidate is tried.
            val image = DockerfileParser.parseDockerImage(treeIndex.contentOf(file)) ?: continue
            return OverviewContainer(file, image.commandLine ?: image.line, image.name, image.exposedPorts, image.command)
        }
        return null
    }

    // A server without endpoints or a server signal is a worker when it runs on a framework, else a tool.
    private fun inferKind(service: String, tech: List<OverviewTech>, endpointCount: Int, serves: Boolean): String = when {
        // Every kind other than "server" passes through unchanged.
        service != "server" -> service
        endpointCount > 0 || serves -> "server"
        tech.any { it.role == "framework" } -> "worker"
        else -> "tool"
    }

    // Named after the last segment of its directory; the root project falls back to the code map's name.
    private fun appName(project: Project): String = project.dir.substringAfterLast('/').ifEmpty { codeMap.displayName("") }

    /**
     * The documents picked depend on path depth, counted as the number of slashes in the path.
     */
    private fun collectMarkers(projects: List<Project>): List<String> {
        val docs = treeIndex.files.filter { path ->
            val name = path.substringAfterLast('/').lowercase()
            val depth = path.count { it == '/' }
            // "README.md" at the root qualifies, while "docs/README.md" qualifies only when "docs"
            // is a project dir.
            val rootDoc = depth == 0 && (name.startsWith("readme") || name in docFileNames || name == "makefile")
            // "docs/setup.md" has depth 1 and is kept, whereas "a/b/c/setup.md" has depth 3 and is
            // not.
            val topDoc = depth <= 2 && (name in docFileNames || name == "pull_request_template.md")
            val projectReadme = name.startsWith("readme") && projects.any {
                // For a file at the root this yields "", which matches the root project.
                it.dir == path.substringBeforeLast('/', "")
            }
            rootDoc || topDoc || projectReadme
        }
        return (projects.flatMap { it.markers } + docs).distinct().sorted()
    }

    /**
     * This needs a non-empty list, and testApp calls it only with two or more dirs.
     */
    private fun commonPath(paths: List<String>): String {
        val split = paths.map { it.split('/') }
        val first = split.first()
        // ["app/test/unit", "app/test/e2e"] share two segments, so the result is "app/test".
        val shared = first.indices.takeWhile { i -> split.all { it.getOrNull(i) == first[i] } }
        return first.take(shared.size).joinToString("/")
    }

    companion object {
        private val docFileNames = setOf(
            "agents.md", "claude.md", "contributing.md", "development.md",
            "deployment.md", "setup.md", "architecture.md",
        )
        private val settingsFiles = setOf("settings.gradle", "settings.gradle.kts")
        /**
         * Only these kinds get endpoint and socket counts, while "cli" apps are only included in
         * the route scan.
         */
        private val serviceKinds = setOf("server", "agent")
        private val serviceKindsWithCli = serviceKinds + "cli"
        /**
         * A repository with published libraries counts as "library" when every product has one of
         * these kinds.
         */
        private val supportKinds = setOf("docs", "infra", "tests")

        // Every app kind the overview knows, in display order.
        @JvmStatic
        val knownKinds = listOf(
            "web", "mobile", "desktop", "server", "worker", "agent", "tool", "cli",
            "library", "docs", "tests", "infra",
        )
    }
}
