/*
 * Classifies build manifests (Gradle scripts, package.json, Maven poms, pyproject or requirements
 * files, Cargo.toml) into an Archetype by running an ordered ladder of checks in which the first
 * match returns. Each classifier parses the text it is given: Gradle through GradleParser, JSON
 * through Json.mapper, TOML through one shared TomlMapper, and poms through MavenPomLoader fed
 * only that text. Evidence points at the first line containing a keyword, found by findEvidence.
 * Callers supply the surrounding context, such as version-catalog aliases, declared plugins,
 * package names, sibling file names or whether main.rs exists.
 */
package com.altatix.codemap.overview

import app.overview.GradleParser
import app.overview.MavenPomLoader
import com.altatix.client.Json
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleScript
import tools.jackson.dataformat.toml.TomlMapper
import java.util.Locale

/**
 * Pure classification of a manifest into a project archetype.
 *
 * Each classifier takes the already-read file text (and some already-parsed
 * structure) and returns an [Archetype] with keyword evidence — no I/O, no
 * shared mutable state.
 */
object Archetypes {

    /**
     * A classified project shape: its [kind], whether the signal is [strong]
     * (as opposed to a weak fallback), a human [label], and keyword [evidence]
     * for it.
     *
     * [published] records whether the classifier saw a distribution signal
     * (Maven publishing sections, a Gradle publishing plugin, node
     * `publishConfig`/`files`/`repository`, Python build-system metadata, a
     * crate that does not opt out of publishing).
     */
    data class Archetype(
        val kind: String?,
        val strong: Boolean,
        val label: String,
        val evidence: KnowledgeEvidence?,
        val published: Boolean = false,
    )

    /**
     * Matches whole path segments only: "samples/app/build.gradle" is an example path,
     * "mysamples/app" is not. The path is split only on '/'.
     */
    fun isExamplePath(path: String): Boolean {
        val lowered = path.lowercase(Locale.ROOT)
        return lowered.split('/').any { it in exampleDirNames }
    }

    /**
     * Segment match like isExamplePath; because "fixtures" is in both name sets, a path under
     * fixtures/ counts as both an example and a test path.
     */
    fun isTestPath(path: String): Boolean {
        val lowered = path.lowercase(Locale.ROOT)
        return lowered.split('/').any { it in testDirNames }
    }

    /** Evidence at the 1-based line of the first line containing [needle], or null. */
    private fun findEvidence(path: String, text: String, needle: String): KnowledgeEvidence? {
        val lines = text.lines()
        val index = lines.indexOfFirst { it.contains(needle) }
        return if (index < 0) null else KnowledgeEvidence(path, index + 1, index + 1, needle)
    }

    /** Evidence for the first of [ids] applied in [script] or declared in [plugins],
     *  resolving version-catalog aliases through [aliases]. */
    private fun findPluginEvidence(
        script: GradleScript,
        aliases: Map<String, String>,
        plugins: List<Pair<String, GradlePlugin>>,
        path: String,
        vararg ids: String,
    ): KnowledgeEvidence? {
        // Ids are tried in argument order, and for each id the script itself is checked before the
        // declared plugins, so an earlier id found anywhere wins over a later one.
        for (id in ids) {
            // A hit in the script returns evidence at that plugin's line in [path].
            script.plugin(id, aliases)?.let { return KnowledgeEvidence(path, it.line, it.line, id) }
            // A declared alias is resolved through [aliases]; an alias missing from the map
            // becomes null and never matches. The evidence uses the owning file's path, which can
            // differ from [path].
            plugins.firstOrNull { (_, declared) ->
                (if (declared.alias) aliases[declared.id] else declared.id) == id
            }?.let { (owner, declared) ->
                return KnowledgeEvidence(owner, declared.line, declared.line, id)
            }
        }
        // Null when none of the ids is found in either place.
        return null
    }

    /**
     * Gradle hits built here are always strong and never marked published.
     */
    private fun gradleArchetype(kind: String, label: String, evidence: KnowledgeEvidence?) =
        Archetype(kind, true, "Gradle · $label", evidence)

    fun classifyGradle(
        path: String,
        text: String,
        aliases: Map<String, String>,
        plugins: List<Pair<String, GradlePlugin>>,
    ): Archetype {
        // Ladder order: Android app, Compose desktop, Micronaut, Spring Boot, Ktor, plain
        // application, publishing plugins, library plugins, mainClass, then the fallback. A script
        // with both org.springframework.boot and maven-publish is a Spring Boot server, not a
        // published library.
        val script = GradleParser.parse(path, text)
        findPluginEvidence(script, aliases, plugins, path, "com.android.application")
            ?.let { return gradleArchetype("mobile", "Android application", it) }
        // script.desktop is used as a line number for the evidence.
        script.desktop?.let {
            return gradleArchetype("desktop", "Compose desktop application", KnowledgeEvidence(path, it, it, "compose.desktop"))
        }
        findPluginEvidence(script, aliases, plugins, path, "io.micronaut.application")
            ?.let { return gradleArchetype("server", "Micronaut application", it) }
        findPluginEvidence(script, aliases, plugins, path, "org.springframework.boot")
            ?.let { return gradleArchetype("server", "Spring Boot application", it) }
        findPluginEvidence(script, aliases, plugins, path, "io.ktor.plugin")
            ?.let { return gradleArchetype("server", "Ktor application", it) }
        findPluginEvidence(script, aliases, plugins, path, "application")
            ?.let { return gradleArchetype("server", "application", it) }
        // The spread passes every publishing id, so the first one found in array order supplies
        // the evidence.
        findPluginEvidence(script, aliases, plugins, path, *publishPluginIds)
            ?.let { return Archetype("library", true, "Gradle · published library", it, published = true) }
        findPluginEvidence(script, aliases, plugins, path, "java-library", "io.micronaut.library",
            "com.android.library", "java-platform")
            ?.let { return Archetype("library", true, "Gradle · library", it) }
        // mainClass is checked only after the library plugins, so java-library plus a mainClass
        // still classifies as a library.
        script.mainClass?.let {
            return gradleArchetype("server", "application", KnowledgeEvidence(path, it, it, "mainClass"))
        }
        // No signal: null kind, weak, no evidence.
        return Archetype(null, false, "Gradle", null)
    }

    // ── node ─────────────────────────────────────────────────────────────

    /**
     * Classifies a package.json from its manifest fields, its dependencies and
     * its [location]. The ladder is ordered: a workspace root yields only to a
     * dev/start/serve/preview script.
     */
    fun classifyNode(path: String, text: String, location: String): Archetype {
        // Unparseable JSON yields a weak Node archetype with null kind instead of throwing.
        val root = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return Archetype(null, false, "Node", null)

        fun scriptNames(): Set<String> = root["scripts"]?.propertyNames()?.toSet() ?: emptySet()

        val scripts = scriptNames()
        // Union of names across the three dependency sections; a package listed in several
        // collapses to one entry.
        val allDeps = setOf("dependencies", "devDependencies", "peerDependencies")
            .flatMap { key -> root[key]?.propertyNames()?.toList() ?: emptyList() }.toSet()

        // Only a true private flag counts; a missing field leaves the package non-private.
        val isPrivate = root["private"]?.asBoolean() == true
        // A non-private package with an entry field is a published package;
        // publishing metadata marks it as published.
        val hasEntry = !isPrivate &&
            listOf("main", "module", "exports", "types", "typings").any { root[it]?.isNull == false }
        // Example: a non-private {"main": "index.js", "files": ["dist"]} has an entry field and a
        // files field, so it is both hasEntry and publishable.
        val publishable = hasEntry &&
            listOf("publishConfig", "files", "repository").any { root[it]?.isNull == false }
        val hasDevScript = scripts.any { it in setOf("dev", "start", "serve", "preview") }
        val hasTestDep = allDeps.any { it == "@playwright/test" || it == "cypress" }
        val hasWebDep = allDeps.any { it in webFrameworkPackages }
        // A substring test on the location, so "my-e2e-app" counts. isTestPath instead needs a
        // whole segment.
        val inTestDir = location.lowercase(Locale.ROOT).let {
            it.contains("e2e") || it.contains("integration-test")
        }

        // A workspace root without a runnable script is a workspace.
        if (root["workspaces"]?.isNull == false && !hasDevScript) {
            // A workspace root is strong but has no kind. Adding a "dev" script makes it skip this
            // branch and fall through to the later checks.
            return Archetype(null, true, "Node · workspace",
                jsonEvidence(path, text, "workspaces"))
        }
        // bin is checked before entry fields, so a package with both bin and main is a CLI.
        if (root["bin"]?.isNull == false) {
            return nodeArchetype("cli", true, "command-line tool", jsonEvidence(path, text, "bin"))
        }
        if (hasEntry) {
            // first() cannot fail because hasEntry guarantees at least one present field; exports
            // is preferred over main as the evidence key.
            val key = listOf("exports", "main", "module", "types", "typings").first { root[it]?.isNull == false }
            return Archetype("library", true, "Node · published package",
                jsonEvidence(path, text, key), published = publishable)
        }
        // Evidence looks for the quoted "dependencies" key. If the match sits only under
        // devDependencies or peerDependencies, no line contains it and the evidence is null.
        if ("expo" in allDeps || "react-native" in allDeps) {
            return nodeArchetype("mobile", true, "React Native app",
                jsonEvidence(path, text, "dependencies"))
        }
        if (allDeps.any { it == "electron" || it.startsWith("@tauri-apps/") }) {
            return nodeArchetype("desktop", true, "desktop app",
                jsonEvidence(path, text, "dependencies"))
        }
        if (allDeps.any { it in docsSitePackages }) {
            return nodeArchetype("docs", true, "docs site",
                jsonEvidence(path, text, "dependencies"))
        }
        // Outside e2e/integration-test locations, test-runner deps only make a
        // test suite when no web framework is present.
        if (!inTestDir && !(hasTestDep && !hasWebDep)) {
            // Reached only outside test locations, and only when there is no test-runner
            // dependency or a web framework is also present. Strength here equals the private
            // flag.
            if (hasWebDep && (hasDevScript || "build" in scripts)) {
                return nodeArchetype("web", isPrivate, "web app",
                    jsonEvidence(path, text, "scripts"))
            }
            // A server needs both a framework dependency and a dev-style or "start" script.
            if (allDeps.any { it in serverFrameworkPackages } && (hasDevScript || "start" in scripts)) {
                return nodeArchetype("server", isPrivate, "server",
                    jsonEvidence(path, text, "scripts"))
            }
            // A dev-style script with no recognised framework is a weak runnable guess.
            if (hasDevScript) {
                return nodeArchetype("cli", false, "runnable package",
                    jsonEvidence(path, text, "scripts"))
            }
            // Default for anything else in this branch: a weak library whose evidence is the
            // "name" line.
            return Archetype("library", false, "Node · package", jsonEvidence(path, text, "name"))
        }
        // Test locations and test-runner-only packages are test suites.
        val evidence =
            jsonEvidence(path, text, "devDependencies") ?: jsonEvidence(path, text, "scripts")
        // Evidence falls back to the scripts line when there is no devDependencies key.
        return nodeArchetype("tests", true, "test suite", evidence)
    }

    /**
     * Prefixes the label with "Node · " and never sets published.
     */
    private fun nodeArchetype(kind: String, strong: Boolean, label: String, evidence: KnowledgeEvidence?) =
        Archetype(kind, strong, "Node · $label", evidence)

    /**
     * Quoting the key means "name" matches "\"name\"" on whatever line holds it first, key or
     * string value.
     */
    private fun jsonEvidence(path: String, text: String, key: String): KnowledgeEvidence? =
        findEvidence(path, text, "\"$key\"")

    // ── maven ────────────────────────────────────────────────────────────

    /**
     * Classifies a pom loaded through [MavenPomLoader]; evidence points at the
     * matching line in [text].
     */
    fun classifyMaven(path: String, text: String): Archetype {
        // The resolver answers only for [path] itself and returns null for any other candidate
        // pom. A pom that fails to load becomes a weak library.
        val pom = MavenPomLoader { candidate -> if (candidate == path) text else null }.load(path)
            ?: return Archetype("library", false, "Maven", null)
        fun mavenArchetype(needle: String, label: String, kind: String) =
            Archetype(kind, true, "Maven · $label", findEvidence(path, text, needle))

        // Artifact ids gathered from pom.mentioned; the when below tests plugin names against this
        // set.
        val plugins = pom.mentioned.map { it.artifactId }.toSet()
        // Packaging "pom" is checked first, so an aggregator that also mentions
        // spring-boot-maven-plugin stays an aggregator.
        return when {
            pom.packaging == "pom" ->
                Archetype(null, true, "Maven · aggregator", findEvidence(path, text, "<packaging>"))

            "spring-boot-maven-plugin" in plugins ->
                mavenArchetype("spring-boot-maven-plugin", "Spring Boot application", "server")
            "micronaut-maven-plugin" in plugins ->
                mavenArchetype("micronaut-maven-plugin", "Micronaut application", "server")
            "quarkus-maven-plugin" in plugins ->
                mavenArchetype("quarkus-maven-plugin", "Quarkus application", "server")
            // A main class makes a Maven project a CLI, while a Gradle mainClass maps to server.
            pom.mainClassLine != null -> Archetype("cli", true, "Maven · application",
                findEvidence(path, text, "<mainClass>"))

            else -> {
                // Any of these pom sections marks the library as published.
                val published = listOf("distributionManagement", "scm", "licenses").any { it in pom.sections }
                if (published)
                    // Evidence is the first <artifactId> line in the text, which may belong to a
                    // parent or dependency element.
                    Archetype("library", true, "Maven · published library", findEvidence(path, text, "<artifactId>"), published = true)
                else
                    Archetype("library", true, "Maven · library", findEvidence(path, text, "<artifactId>"))
            }
        }
    }

    // ── python ───────────────────────────────────────────────────────────

    private val pythonServerFrameworks = setOf(
        "fastapi", "django", "flask", "starlette", "aiohttp", "sanic",
        "litestar", "quart", "tornado", "blacksheep", "robyn", "falcon",
        "bottle", "pyramid",
    )
    /**
     * Matched by prefix below, so "livekit-plugins-openai" matches "livekit" and "openai-whisper"
     * matches "openai".
     */
    private val pythonAgentPackages = setOf("livekit-agents", "livekit", "langchain", "langgraph", "openai", "anthropic", "crewai", "autogen")
    /**
     * Compared against [files] by exact name.
     */
    private val pythonEntryFiles = setOf("main.py", "app.py", "agent.py", "manage.py", "__main__.py", "wsgi.py", "asgi.py", "server.py", "worker.py")

    /** Classifies a pyproject / requirements file from its scripts, build system,
     *  runner [files] and [packages]. */
    fun classifyPython(
        path: String,
        text: String,
        packages: List<String>,
        files: Set<String>,
    ): Archetype {
        // Only .toml paths are parsed; for requirements files node stays null and only [packages]
        // and [files] can decide.
        val node = if (path.endsWith(".toml")) tomlMapper.runCatching { readTree(text) }.getOrNull() else null
        val project = node?.get("project")
        val poetry = node?.get("tool")?.get("poetry")

        // Evidence is looked up only when a needle is given, so a null needle yields no evidence.
        fun archetype(kind: String, label: String, needle: String?, strong: Boolean = true) =
            Archetype(kind, strong, "Python · $label", needle?.let { findEvidence(path, text, it) })

        // A non-empty scripts table in either the project or the poetry section counts.
        val hasScripts = listOf(project?.get("scripts"), poetry?.get("scripts"))
            .any { it != null && it.isObject && !it.isEmpty }
        // Scripts outrank every other Python signal.
        if (hasScripts) return archetype("cli", "command-line tool", "scripts")

        // Sibling entry files, a Dockerfile or a Procfile suggest the project is run rather than
        // distributed.
        val hasRunnerFile = files.any { it in pythonEntryFiles } ||
            files.any { it == "Dockerfile" || it == "Procfile" }
        val hasBuildSystem = node?.has("build-system") == true
        // buildable needs a build-system table plus at least one distribution hint.
        val buildable = hasBuildSystem && listOf(
            project?.get("classifiers"), project?.get("urls"),
            poetry?.get("packages"),
            node?.get("tool")?.get("hatch")?.get("build"),
            node?.get("tool")?.get("setuptools"),
        ).any { it != null }

        // Example: build-system plus classifiers with no runner file gives a published package.
        // The same file beside a Dockerfile falls through to the framework checks.
        if (buildable && !hasRunnerFile) {
            return Archetype("library", true, "Python · package", findEvidence(path, text, "[build-system]"), published = true)
        }

        // The first package in list order wins, and its evidence is the first line containing that
        // name.
        packages.firstOrNull { it in pythonServerFrameworks }?.let {
            return archetype("server", "$it server", it)
        }
        packages.firstOrNull { pkg -> pythonAgentPackages.any { pkg.startsWith(it) } }?.let {
            return archetype("agent", "agent", it)
        }
        // A build-system without distribution hints is a strong but unpublished package.
        if (hasBuildSystem) return archetype("library", "package", "[build-system]")

        // No other signal: a weak CLI guess without evidence.
        return archetype("cli", "scripts", null, strong = false)
    }

    // ── rust ─────────────────────────────────────────────────────────────

    /** Classifies a Cargo.toml — `[[bin]]` targets or [hasMainRs] make it a
     *  binary; otherwise it is a crate, published unless `package.publish`
     *  opts out. */
    fun classifyRust(path: String, text: String, hasMainRs: Boolean): Archetype {
        // Unparseable TOML leaves node null, so only [hasMainRs] can make it a binary.
        val node = tomlMapper.runCatching { readTree(text) }.getOrNull()
        val bin = node?.get("bin")?.takeIf { it.isArray && !it.isEmpty }
        return if (hasMainRs || bin != null) {
            val needle = if (bin != null) "[[bin]]" else "[package]"
            Archetype("cli", true, "Rust · binary", findEvidence(path, text, needle) ?: KnowledgeEvidence(path, 1, 1))
        } else {
            val publish = node?.get("package")?.get("publish")
            // Needs a [package] table. publish = false or publish = [] opts out, while publish =
            // ["some-registry"] stays published; a manifest with no [package] table is
            // unpublished.
            val published = node?.has("package") == true &&
                !(publish?.isBoolean == true && !publish.asBoolean()) &&
                !(publish?.isArray == true && publish.isEmpty)
            Archetype("library", true, "Rust · crate", findEvidence(path, text, "[package]") ?: KnowledgeEvidence(path, 1, 1),
                published = published)
        }
    }

    /**
     * Reads the first `[project.scripts]` or `[tool.poetry.scripts]` table of a
     * pyproject as name-to-target pairs. Empty when the text doesn't parse or
     * has no scripts table.
     */
    fun parseScriptEntries(text: String): List<Pair<String, String>> {
        // Unparseable text gives an empty list.
        val node = tomlMapper.runCatching { readTree(text) }.getOrNull() ?: return emptyList()
        // project.scripts is preferred. An empty project.scripts table is still an object, so it
        // is chosen and hides any poetry scripts.
        val scripts = listOf(node["project"]?.get("scripts"), node["tool"]?.get("poetry")?.get("scripts"))
            .firstOrNull { it != null && it.isObject() }
            ?: return emptyList()
        // Each entry becomes the script name paired with its value's text.
        return scripts.properties().map { (name, target) -> name to target.asString() }
    }

    /**
     * Lower-case segment names; isExamplePath lowers the path before comparing.
     */
    private val exampleDirNames = setOf("example", "examples", "_examples", "sample", "samples", "template", "templates", "demo", "demos", "starter", "starters", "fixtures")

    // ── node signal tables ───────────────────────────────────────────────

    private val webFrameworkPackages = setOf(
        "react", "next", "vue", "svelte", "@sveltejs/kit", "@angular/core",
        "astro", "solid-js", "preact", "nuxt", "@remix-run/react",
        "@tanstack/react-start",
    )
    /**
     * Any of these dependencies classifies a package as a docs site.
     */
    private val docsSitePackages = setOf(
        "@docusaurus/core", "vitepress", "nextra", "@astrojs/starlight",
        "mintlify", "vuepress",
    )
    /**
     * These count only together with a dev-style or "start" script.
     */
    private val serverFrameworkPackages = setOf(
        "express", "fastify", "@nestjs/core", "koa", "hono", "@hapi/hapi", "@trpc/server",
    )
    /**
     * Whole-segment names for isTestPath; the e2e check in classifyNode uses substrings instead.
     */
    private val testDirNames = setOf(
        "test", "tests", "__tests__", "__fixtures__", "__mocks__", "e2e",
        "e2e-tests", "integration-tests", "integration-test", "test-fixtures",
        "fixtures", "testdata", "test-data",
    )

    /** Gradle plugin ids that mark a published library. */
    private val publishPluginIds = arrayOf(
        "maven-publish", "com.vanniktech.maven.publish",
        "com.gradle.plugin-publish", "signing",
    )

    // ── toml ─────────────────────────────────────────────────────────────

    private val tomlMapper = TomlMapper.builder().build()
}
