package app.overview

import com.altatix.client.response.KnowledgeEvidence
import com.altatix.codemap.overview.Archetypes
import com.altatix.codemap.overview.Archetypes.Archetype
import com.altatix.codemap.overview.build.Project
import com.altatix.projectmodel.gradle.GradlePlugin

/**
 * Classifies a single [Project] by its marker files (build manifests, Dockerfiles, Terraform files)
 * into an [Archetype].
 *
 * Holds the [ProjectFiles] index and the set of module paths, and is then handed one [Project] at a time.
 */
internal class ProjectArchetypeDetector(
    private val store: ProjectFiles,
    private val modules: Set<String>,
) {

    // Predicates on a marker's file name, one per manifest kind.
    private object Manifests {

        @JvmStatic
        fun isXcodeProject(fileName: String): Boolean = fileName == "project.pbxproj"

        @JvmStatic
        fun isGradleBuild(fileName: String): Boolean = fileName == "build.gradle" || fileName == "build.gradle.kts"

        @JvmStatic
        fun isMavenPom(fileName: String): Boolean = fileName == "pom.xml"

        @JvmStatic
        fun isNpmPackage(fileName: String): Boolean = fileName == "package.json"

        @JvmStatic
        fun isGoModule(fileName: String): Boolean = fileName == "go.mod"

        @JvmStatic
        fun isCargoManifest(fileName: String): Boolean = fileName == "Cargo.toml"

        /**
         * "&&" binds tighter than "||": pyproject.toml, or any requirements*.txt such as
         * requirements-dev.txt.
         */
        @JvmStatic
        fun isPythonProject(fileName: String): Boolean =
            fileName == "pyproject.toml" || fileName.startsWith("requirements") && fileName.endsWith(".txt")

        @JvmStatic
        fun isPubspec(fileName: String): Boolean = fileName == "pubspec.yaml"
    }

    // Build scripts inside build-logic directories, grouped by their plugin id (file name without
    // the .gradle / .gradle.kts suffix). Computed once on first use.
    private val manifestIndex: Map<String, List<String>> by lazy {
        // Paths are prefixed with "/" so a build-logic directory at the repository root still
        // matches "/buildSrc/". The ".kts" suffix is removed before ".gradle", so
        // "my.conventions.gradle.kts" and "my.conventions.gradle" both key as "my.conventions".
        store.files
            .filter { path ->
                val anchored = "/$path"
                (path.endsWith(".gradle.kts") || path.endsWith(".gradle")) &&
                    buildDirNames.any { "/$it/" in anchored } && "/src/main/" in anchored
            }
            .groupBy { it.substringAfterLast('/').removeSuffix(".kts").removeSuffix(".gradle") }
    }

    /**
     * Archetype of [project]. Manifest kinds are checked in a fixed order and the first marker that
     * matches decides; [root] is the enclosing build root used to find version catalogs and parent
     * build scripts. Returns an empty, non-qualifying archetype when nothing matches.
     */
    fun detect(project: Project, root: String?): Archetype {
        val map = store.filesByDirectory
        val markerNames = project.markers.map { FileClassifier.fileName(it) }
        // The first marker whose file name matches, or null.
        val firstMarker: ((String) -> Boolean) -> String? = { matches ->
            project.markers.firstOrNull { matches(FileClassifier.fileName(it)) }
        }
        // Bare file names directly in the project dir. A dir with no entry gives an empty set.
        val dirFiles = (map[project.dir] ?: emptyList()).map { FileClassifier.fileName(it) }.toSet()

        // iOS: an Xcode project file, or any other Xcode marker.
        (firstMarker(Manifests::isXcodeProject) ?: project.markers.firstOrNull { FileClassifier.isIosProjectFile(it) })?.let {
            return Archetype("mobile", true, "Xcode · Apple app", KnowledgeEvidence(it, 1, 1))
        }

        // Gradle: classified from the manifest, the version catalog and the collected plugins.
        firstMarker(Manifests::isGradleBuild)?.let { manifest ->
            return Archetypes.classifyGradle(
                manifest,
                store.contentOf(manifest),
                versionCatalogs(project, root),
                collectPlugins(manifest, root),
            )
        }

        // Maven.
        firstMarker(Manifests::isMavenPom)?.let { manifest ->
            return Archetypes.classifyMaven(manifest, store.contentOf(manifest))
        }

        // Node: from package.json.
        firstMarker(Manifests::isNpmPackage)?.let { manifest ->
            return Archetypes.classifyNode(manifest, store.contentOf(manifest), project.dir)
        }

        // Go: server from a root main.go or a cmd/ directory; otherwise a library module.
        firstMarker(Manifests::isGoModule)?.let { manifest ->
            val server = "main.go" in dirFiles || map.keys.any { it.startsWith(withTrailingSlash(project.dir) + "cmd/") }
            // Only a Go library module is non-qualifying.
            return Archetype(
                kind = if (server) "server" else "library",
                strong = server,
                label = if (server) "Go · program" else "Go · module",
                evidence = KnowledgeEvidence(manifest, 1, 1),
                published = !server,
            )
        }

        // Rust: a src/main.rs marks a binary crate.
        firstMarker(Manifests::isCargoManifest)?.let { manifest ->
            val content = store.contentOf(manifest)
            val hasMainRs = (map[withTrailingSlash(project.dir) + "src"] ?: emptyList()).any { it.endsWith("/main.rs") }
            return Archetypes.classifyRust(manifest, content, hasMainRs)
        }

        // Python: dependencies from every pyproject.toml / requirements* marker; unreadable files count as none.
        firstMarker(Manifests::isPythonProject)?.let { manifest ->
            val pyFiles = project.markers.filter {
                it.endsWith("pyproject.toml") || FileClassifier.fileName(it).startsWith("requirements")
            }
            val deps = pyFiles.flatMap {
                // A file that fails to parse adds no dependencies; the other files still count.
                runCatching { BuildFileReader.readBuildFile(it, store.contentOf(it), emptyMap()).dependencies }.getOrElse { emptyList() }
            }
                .map { it.name.lowercase() }
            return Archetypes.classifyPython(manifest, store.contentOf(manifest), deps, dirFiles)
        }

        // Dart/Flutter: flutter dependency with lib/main.dart → app; a bin directory → CLI; else a package.
        firstMarker(Manifests::isPubspec)?.let { manifest ->
            val deps = runCatching { BuildFileReader.readBuildFile(manifest, store.contentOf(manifest), emptyMap()).dependencies }
                .getOrElse { emptyList() }
            val flutter = deps.firstOrNull { it.name == "flutter" }
            val hasBin = map.keys.any { it == withTrailingSlash(project.dir) + "bin" }
            // Both conditions are required. A flutter dependency without lib/main.dart falls
            // through to the bin check, then to a plain package.
            if (flutter != null && (withTrailingSlash(project.dir) + "lib/main.dart") in store.fileSet) {
                // The evidence points at the `flutter` dependency line.
                val flutterLine = flutter.line ?: 1
                return Archetype(
                    kind = "mobile",
                    strong = true,
                    label = "Flutter · app",
                    evidence = KnowledgeEvidence(manifest, flutterLine, flutterLine, "flutter"),
                )
            }
            if (hasBin) {
                return Archetype(
                    kind = "cli",
                    strong = true,
                    label = "Dart · program",
                    evidence = KnowledgeEvidence(manifest, 1, 1),
                )
            }
            return Archetype("library", true, "Dart · package", KnowledgeEvidence(manifest, 1, 1))
        }

        // Terraform: a .tf marker → infra.
        if (markerNames.any { it.endsWith(".tf") }) {
            // Evidence is the first marker, whichever kind it is.
            return Archetype("infra", true, "Terraform", KnowledgeEvidence(project.markers.first(), 1, 1))
        }

        // Docker: a Dockerfile outside the repository root. If it copies sources from another module,
        // it only builds images; otherwise it is treated as a server.
        if (markerNames.any { FileClassifier.isDockerfile(it) } && project.dir.isNotEmpty()) {
            // project.dir is non-empty here, so a Dockerfile at the repository root never reaches
            // this branch.
            val fromModuleSource = project.markers.flatMap { DockerfileParser.copySourcePaths(store.contentOf(it)) }
                .any { path -> modules.any { mod -> mod.isNotEmpty() && mod != project.dir && path.startsWith("$mod/") } }
            return if (fromModuleSource) {
                Archetype(kind = null, strong = false, label = "Docker images", evidence = null)
            } else {
                // A standalone Docker image gets the server role, but it never qualifies.
                Archetype("server", false, "Docker image", KnowledgeEvidence(project.markers.first(), 1, 1)
                )
            }
        }

        // Reached only when no marker kind matched above.
        return Archetype(null, false, "", null)
    }

    /** Whether the project's Gradle build script applies the OpenAPI generator plugin. */
    fun hasOpenApiGenerator(project: Project, root: String?): Boolean {
        // Matches both build.gradle and build.gradle.kts. A project with neither never reports the
        // plugin.
        val script = project.markers.firstOrNull { it.substringAfterLast('/').startsWith("build.gradle") } ?: return false
        return store.gradleScriptOf(script)
            .plugin("org.openapi.generator", versionCatalogs(project, root)) != null
    }

    /** The first gradle/libs.versions.toml found under the project dir, [root] or the repository root, parsed. */
    private fun versionCatalogs(project: Project, root: String?): Map<String, String> {
        // Nearest first: the project dir, then [root], then the repository root. The first catalog
        // that exists wins, and catalogs are not merged.
        val dirs = listOfNotNull(project.dir, root, "").distinct()
        val catalogPathStr = dirs.map { withTrailingSlash(it) + "gradle/libs.versions.toml" }.firstOrNull { it in store.fileSet }
        return catalogPathStr?.let { VersionCatalogParser.pluginAliases(store.contentOf(it)) } ?: emptyMap()
    }

    /**
     * Gradle plugins affecting [manifest], each paired with the script that declares it: the plugins
     * that root build scripts apply to their children, then plugins reached through build-logic
     * convention scripts, followed for at most 3 levels.
     */
    private fun collectPlugins(manifest: String, root: String?): List<Pair<String, GradlePlugin>> {
        val found = mutableListOf<Pair<String, GradlePlugin>>()
        // [root] is tried before the repository root. distinct() avoids reading the same scripts
        // twice when root is "".
        listOfNotNull(root, "").distinct().forEach { dir ->
            listOf("build.gradle.kts", "build.gradle").forEach { child ->
                val path = withTrailingSlash(dir) + child
                // Skipping the manifest keeps a root build script from counting as a parent of
                // itself. Only plugins it applies to children (forChildren) are collected.
                if (path != manifest && path in store.fileSet) {
                    store.gradleScriptOf(path).forChildren.forEach {
                        found += path to it
                    }
                }
            }
        }
        // Follow plugin ids (not aliases) to convention scripts of the same name.
        var frontier: List<String> = store.gradleScriptOf(manifest)
            .plugins
            .filter { !it.alias }
            .map { it.id }
        // At most 3 rounds, so convention scripts that apply each other cannot loop forever. A
        // script reached twice adds its plugins twice.
        repeat(3) {
            val next = mutableListOf<String>()
            frontier.forEach { id ->
                (manifestIndex[id] ?: emptyList()).forEach { path ->
                    store.gradleScriptOf(path).plugins.forEach {
                        found += path to it
                        // Aliases are recorded but not followed, because only plugin ids name
                        // convention scripts in manifestIndex.
                        if (!it.alias) {
                            next += it.id
                        }
                    }
                }
            }
            frontier = next
        }
        return found
    }

    private companion object {
        // Directories that hold Gradle build logic (convention plugins).
        val buildDirNames = setOf("buildSrc", "build-logic", "build-conventions", "convention-plugins")
    }
}
