/*
 * Sorts repository paths into file kinds and architectural layers, and finds module roots and
 * ancestor directories. classifyPath reads directory names, the extension and the file name to
 * give a kind. resolveLayer turns that kind into a layer id: fixed kinds map straight across, and
 * the rest are decided by the order of layerRules. topLevelDirs and findAncestorIn work on plain
 * slash-separated relative paths. They let each file be placed under the deepest module root that
 * holds it.
 */
package com.altatix.codemap

internal object PathRules {

    /**
     * segments are matched against lowercased directory names, including plural forms ending in
     * "s" or "es". suffixes are matched case-sensitively against the end of the file stem.
     */
    data class LayerRule(val id: String, val name: String, val description: String, val segments: Set<String>, val suffixes: List<String>)

    /**
     * Order matters because resolveLayer takes the first rule that matches. "core" has no segments
     * or suffixes, so no rule match ever selects it; it is reached only as the fallback id.
     */
    val layerRules: List<LayerRule> = listOf(
        LayerRule("api", "API", "HTTP endpoints, routes, controllers and request handlers.", setOf("controller", "route", "router", "handler", "endpoint", "api", "rest", "graphql", "web"), listOf("Controller", "Handler", "Route", "Routes", "Router", "Endpoint")),
        LayerRule("middleware", "Middleware", "Code that wraps requests: interceptors, guards and filters.", setOf("middleware", "interceptor", "guard", "filter"), listOf("Middleware", "Interceptor", "Guard", "Filter")),
        LayerRule("service", "Service", "Business logic and application services.", setOf("service", "usecase", "use-case", "domain", "business", "manager", "application"), listOf("Service", "UseCase", "Manager", "Interactor")),
        LayerRule("data", "Data", "Data models, persistence and database access.", setOf("model", "entity", "schema", "database", "db", "migration", "repository", "repo", "store", "dao", "persistence", "sql"), listOf("Repository", "Repo", "Dao", "Entity", "Table", "Tables", "Schema", "Store", "Migration")),
        LayerRule("ui", "UI", "User interface: components, views, pages and screens.", setOf("component", "view", "page", "screen", "layout", "widget", "ui", "frontend"), listOf("View", "Page", "Screen", "Component", "Panel", "Dialog", "Widget")),
        LayerRule("external", "External", "Clients, adapters and integrations with other systems.", setOf("client", "integration", "adapter", "gateway", "provider", "sdk", "external", "vendor"), listOf("Client", "Adapter", "Gateway", "Provider")),
        LayerRule("background", "Background", "Workers, jobs, queues and scheduled tasks.", setOf("worker", "job", "queue", "cron", "consumer", "scheduler", "task", "background"), listOf("Worker", "Job", "Consumer", "Scheduler", "Listener")),
        LayerRule("core", "Core", "Code that no path rule places: often the heart of the project.", setOf(), listOf()),
        LayerRule("utility", "Utility", "Shared helpers and small libraries.", setOf("util", "helper", "lib", "common", "shared", "support", "tool", "internal"), listOf("Util", "Utils", "Helper", "Helpers", "Extensions")),
        LayerRule("config", "Configuration", "Settings, environment and build configuration.", setOf("config", "configuration", "setting", "env"), listOf("Config", "Configuration", "Settings", "Properties")),
        LayerRule("infra", "Infrastructure", "Deployment, containers, CI and cloud resources.", setOf("terraform", "helm", "k8s", "kubernetes", "deploy", "docker", ".github", "infra", "infrastructure"), listOf()),
        LayerRule("docs", "Documentation", "READMEs, guides and design notes.", setOf("docs", "doc"), listOf()),
        LayerRule("test", "Test", "Tests and test fixtures.", setOf("test", "tests", "spec", "__tests__", "testfixtures", "e2e"), listOf()),
    )

    /**
     * Ids are unique in layerRules, so each id maps to exactly one rule.
     */
    private val rulesById: Map<String, LayerRule> = layerRules.associateBy { it.id }

    fun findRuleById(id: String): LayerRule? = rulesById[id]

    /**
     * These are compared exactly against the file name, case included; "Build.gradle" is not a
     * manifest.
     */
    val manifestFiles: Set<String> = setOf(
        "build.gradle", "build.gradle.kts", "package.json", "go.mod", "Cargo.toml", "pyproject.toml",
        "setup.py", "pom.xml", "Package.swift", "Gemfile", "composer.json", "mix.exs", "build.sbt",
        "CMakeLists.txt", "deno.json",
    )

    private val testDirNames = setOf("test", "tests", "spec", "specs", "__tests__", "testfixtures", "e2e", "androidtest", "testing")
    /**
     * Matched against the original-case name. For example, "UserServiceTest.kt", "ServiceIT.java",
     * "app.spec.ts", "test_api.py" and "db_test.go" all match.
     */
    private val testFilePattern = Regex("(Test|Tests|Spec|IT)\\.[A-Za-z]+$|[._-](test|spec)\\.[A-Za-z]+$|^test_.*\\.py$|_test\\.(go|py|rb|exs)$")
    private val docExtensions = setOf("md", "mdx", "rst", "adoc", "txt")
    private val dataExtensions = setOf("sql", "prisma", "graphql", "gql", "proto", "avsc")
    private val iacExtensions = setOf("tf", "tfvars", "hcl")
    private val configExtensions = setOf("yml", "yaml", "json", "toml", "properties", "ini", "conf", "env", "gradle", "kts", "xml", "lock")
    private val infraDirNames = setOf(".github", "helm", "k8s", "kubernetes", "terraform", "deploy", "charts", ".circleci")

    /** Sorts a file into a kind (test, doc, infra, data, config, code or other) by its path and name. */
    fun classifyPath(path: String, code: Boolean): String {
        // Directory names are lowercased for the set lookups, while name keeps its case for the
        // test pattern and the manifest checks.
        val name = path.substringAfterLast('/')
        val dirs = path.lowercase().split('/').dropLast(1)
        val ext = name.substringAfterLast('.', "").lowercase()
        val lowerName = name.lowercase()
        return when {
            // Tests are checked first, so "tests/README.md" counts as a test, not a doc.
            dirs.any { it in testDirNames } || testFilePattern.containsMatchIn(name) -> "test"
            ext in docExtensions -> "doc"
            lowerName.startsWith("dockerfile") || lowerName.startsWith("docker-compose") || lowerName == "jenkinsfile" || ext in iacExtensions -> "infra"
            dirs.any { it in infraDirNames } -> "infra"
            ext in dataExtensions -> "data"
            // Manifests are caught before the code check. This keeps "build.gradle.kts" as config
            // even when code is true.
            name in manifestFiles || name == "settings.gradle" || name == "settings.gradle.kts" -> "config"
            // When code is true, extension-based config is never reached. For example,
            // "scripts/deploy.kts" with code true is "code".
            code -> "code"
            ext in configExtensions -> "config"
            else -> "other"
        }
    }

    /**
     * Maps a file to a layer id: fixed kinds map directly, otherwise the file name's suffix decides,
     * then the nearest directory matching a rule's segment, else "core".
     */
    fun resolveLayer(path: String, layer: String): String = when (layer) {
        "test" -> "test"
        "doc" -> "docs"
        "config" -> "config"
        "infra" -> "infra"
        "data" -> "data"
        else -> {
            // The stem is cut at the first dot, so "UserController.test.ts" gives
            // "UserController".
            val stem = path.substringAfterLast('/').substringBefore('.')
            // The stem must be longer than the suffix. This means a file named exactly
            // "Service.kt" does not match, while "OrderService.kt" resolves to "service".
            val byStem = layerRules.firstOrNull { rule -> rule.suffixes.any { stem.endsWith(it) && stem.length > it.length } }
            if (byStem != null) {
                byStem.id
            } else {
                // Directories are searched nearest first. For "src/api/util/Foo.kt", "util" is
                // tried before "api", so the result is "utility". "controllers" matches the
                // segment "controller" through its plural form.
                val byDir = path.lowercase().split('/').dropLast(1).asReversed().firstNotNullOfOrNull { dir ->
                    layerRules.firstOrNull { rule -> rule.segments.any { dir == it || dir == it + "s" || dir == it + "es" } }
                }
                byDir?.id ?: "core"
            }
        }
    }

    /**
     * Besides the fixed names, any path ending in ".csproj" counts as a manifest.
     */
    private fun isManifestPath(s: String): Boolean = s.substringAfterLast('/') in manifestFiles || s.endsWith(".csproj")

    /**
     * Manifests under node_modules, fixtures or testdata are not treated as module roots.
     */
    private fun isFixturePath(s: String): Boolean = "node_modules/" in s || "/fixtures/" in s || "/testdata/" in s

    /**
     * A root-level file has the parent "", which stands for the repository root.
     */
    private fun parentDir(s: String): String = if ('/' in s) s.substringBeforeLast('/') else ""

    /**
     * Module roots: directories holding a build manifest, or the top-level directories if no manifest
     * sits below the root. The root ("") is always appended.
     */
    fun topLevelDirs(paths: Collection<String>): List<String> {
        // The sorted set removes duplicate directories and orders them.
        val parents = paths.filter { isManifestPath(it) }.filterNot { isFixturePath(it) }.map { parentDir(it) }.toSortedSet()
        // A manifest only at the root gives just "", which does not count here, so the top-level
        // directories are used instead.
        return if (parents.any { it.isNotEmpty() }) {
            ((parents + "").toList())
        } else {
            // Root-level files have no slash, so they add no directory.
            val tops = paths.filter { '/' in it }.map { it.substringBefore('/') }.toSortedSet()
            ((tops + "").toList())
        }
    }

    val entryPointNames = setOf("main", "app", "application", "server", "index", "__main__", "program", "manage", "wsgi", "asgi", "cli", "boot", "bootstrap")

    /** Returns the deepest ancestor directory of [path] contained in [dirs], or "" if none. */
    fun findAncestorIn(path: String, dirs: Collection<String>): String {
        // A Set argument is reused as is; any other collection is copied once so lookups are
        // hashed.
        val set = dirs as? Set<String> ?: dirs.toHashSet()
        // The walk starts at the deepest parent. For "a/b/c.kt" with dirs {"a"}, it tries "a/b"
        // and then "a", and returns "a".
        var i = path.lastIndexOf('/')
        while (i > 0) {
            val candidate = path.substring(0, i)
            if (candidate in set) return candidate
            i = path.lastIndexOf('/', i - 1)
        }
        // An empty prefix is never tested, because the loop stops at index 0. So "" here means no
        // listed ancestor was found.
        return ""
    }
}
