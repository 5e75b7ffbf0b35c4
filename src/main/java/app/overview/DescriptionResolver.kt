package app.overview

import com.altatix.client.Json
import com.altatix.codemap.inspect.references.Dependency
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import org.w3c.dom.NodeList
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Finds a short description for a dependency from files already on disk: first the
 * ecosystem's own files where they exist (a package's npm `description`, a Maven
 * artifact's POM, a Python package's dist-info METADATA `Summary`, a crate's Cargo.toml
 * `description`), and only when that has nothing, a short list of hand-written ones.
 * Nothing calls out over the network.
 */
class DescriptionResolver(
    private val homeDir: Path,
    private val projectDir: Path?,
) {
    /** A description for the dependency, from its ecosystem's files or else the hand-written list; null when neither has one. */
    fun resolveDescription(dep: Dependency): String? =
        fromEcosystemRegistry(dep) ?: fromKnownPrefix(dep)

    /**
     * Reads the description the ecosystem's own files carry — a package's `description` in
     * package.json, a Maven artifact's POM, a Python package's dist-info METADATA `Summary`,
     * a Rust crate's Cargo.toml. The file is found in a local cache (node_modules, the Gradle
     * and .m2 caches, installed dist-info, the cargo registry), never the network. A failure
     * counts as no description; the text is kept when it has at least 8 characters and is
     * not marketing.
     */
    fun fromEcosystemRegistry(dep: Dependency): String? =
        runCatching { readEcosystemDescription(dep) }
            .getOrNull()
            // A description is prose: a run of whitespace — the wrapping, the indentation
            // a multi-line POM or METADATA value carries — becomes one space.
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.takeIf { it.length >= 8 && !isMarketingText(it) }

    /**
     * Ecosystem names are matched exactly; any other value has no ecosystem file to read.
     */
    private fun readEcosystemDescription(dep: Dependency): String? = when (dep.ecosystem) {
        "npm" -> findNpmPackageJson(dep)?.let { packageJson ->
            Json.mapper.readTree(packageJson.readText()).get("description")?.asString()
        }
        "pypi" -> readPypiSummary(dep)
        "cargo" -> readCargoDescription(dep)
        "maven" -> findMavenPom(dep)?.let(::readPomDescription)
        else -> null
    }

    /**
     * Resolved like node does: the manifest's own directory first, then up the ancestors to
     * the project root — a monorepo sub-package's import is hoisted into some ancestor's
     * `node_modules`.
     */
    private fun findNpmPackageJson(dep: Dependency): Path? {
        // Without a project directory nothing can be found on disk; fromKnownPrefix can still
        // answer.
        val root = projectDir ?: return null
        val manifestDir = root.resolve(dep.file).normalize().parent
        // A manifest path that resolves outside the project falls back to searching from the root
        // alone.
        val start = manifestDir?.takeIf { it.startsWith(root) } ?: root
        // The root is the last directory tried, because its parent fails the startsWith check.
        return generateSequence(start) { it.parentWithin(root) }
            .map { it.packageJsonOf(dep) }
            .firstOrNull(Files::isRegularFile)
    }

    private fun Path.packageJsonOf(dep: Dependency): Path =
        resolve("node_modules").resolve(dep.name).resolve("package.json")

    /**
     * Path.startsWith compares whole name elements, so "/a/bc" does not start with "/a/b".
     */
    private fun Path.parentWithin(root: Path): Path? =
        parent?.takeIf { it.startsWith(root) }

    /**
     * Looks in Gradle's module cache, then in the local .m2 repository, under the group and
     * artifact: the directory named after the dependency's version, else the one with the
     * greatest name.
     */
    private fun findMavenPom(dep: Dependency): Path? {
        // Without a ':' both halves are the whole name, since substringBefore and substringAfter
        // return the input when the delimiter is missing.
        val group = dep.name.substringBefore(':')
        val artifact = dep.name.substringAfter(':')

        val gradleDir = homeDir.resolve(".gradle/caches/modules-2/files-2.1").resolve(group).resolve(artifact)
        val gradleVersions = if (Files.isDirectory(gradleDir)) {
            gradleDir.listDirectoryEntries().filter(Files::isDirectory)
        } else emptyList()
        val gradleVersionDir = gradleVersions.firstOrNull { it.name == dep.version }
            ?: gradleVersions.maxByOrNull { it.name }
        if (gradleVersionDir != null) {
            // The cache keeps a hash directory between the version and the file.
            val pomAnywhere = Files.walk(gradleVersionDir, 2).use { paths ->
                paths.filter { it.name.endsWith(".pom") }.findFirst().orElse(null)
            }
            if (pomAnywhere != null) return pomAnywhere
        }

        // Unlike the Gradle cache, .m2 splits the group into one directory per dot: "org.jgrapht"
        // becomes org/jgrapht.
        val mavenDir = homeDir.resolve(".m2/repository").resolve(group.replace('.', '/')).resolve(artifact)
        val mavenVersions = if (Files.isDirectory(mavenDir)) {
            mavenDir.listDirectoryEntries().filter(Files::isDirectory)
        } else emptyList()
        val mavenVersionDir = mavenVersions.firstOrNull { it.name == dep.version }
            ?: mavenVersions.maxByOrNull { it.name }
            ?: return null
        return mavenVersionDir.listDirectoryEntries("*.pom").firstOrNull()
    }

    private fun readPomDescription(pom: Path): String? {
        val factory = DocumentBuilderFactory.newInstance()
        // A POM that declares a DOCTYPE fails to parse, and runCatching in fromEcosystemRegistry
        // turns that into no description.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val project = factory.newDocumentBuilder().parse(pom.toFile()).documentElement
        // Direct children of <project> only.
        val children = project.childNodes
        val description = children.childText("description")
        // An empty <description> falls through to <name>.
        if (description != null && description.isNotEmpty()) return description
        // Without a <description>, the <name> is used unless it is empty or just the file's name.
        val name = children.childText("name")
        return name?.takeIf { it.isNotEmpty() && it != pom.name }
    }

    private fun NodeList.childText(name: String): String? =
        (0 until length).map { item(it) }.find { it.nodeName == name }?.textContent?.trim()

    /**
     * A Python package's METADATA `Summary`: an installed dist-info directory, found under the
     * site-packages of each conventional venv directory. The dependency's name is lowercased,
     * with '-' and '.' as '_', and matched against the start of the dist-info directory's name.
     */
    private fun readPypiSummary(dep: Dependency): String? {
        val root = projectDir ?: return null
        // "Typing-Extensions" becomes "typing_extensions", which matches
        // "typing_extensions-4.9.0.dist-info" once that name is lowercased with '-' as '_'.
        val prefix = dep.name.lowercase().replace('-', '_').replace('.', '_')
        // The first venv directory that yields a METADATA file wins, in this order.
        val libDirs = listOf(".venv", "venv", "env")
            .map { root.resolve(it).resolve("lib") }
            .filter(Files::isDirectory)
        val metadata = libDirs.firstNotNullOfOrNull { lib ->
            lib.listDirectoryEntries("python*").firstNotNullOfOrNull { pythonVersion ->
                val siteDir = pythonVersion.resolve("site-packages")
                if (!Files.isDirectory(siteDir)) return@firstNotNullOfOrNull null
                siteDir.listDirectoryEntries("*.dist-info").find { entry ->
                    val candidate = entry.name.lowercase()
                    val normalized = candidate.replace('-', '_')
                    (normalized.startsWith("${prefix}_") && normalized.getOrNull(prefix.length + 1)?.isDigit() == true) ||
                        candidate.startsWith("$prefix.")
                }
                    ?.resolve("METADATA")
                    ?.takeIf { Files.isRegularFile(it) }
            }
        } ?: return null
        // Only the header block, up to the first empty line, is searched.
        return metadata.readText().lineSequence()
            .takeWhile { it.isNotEmpty() }
            .firstOrNull { it.startsWith("Summary:") }
            ?.removePrefix("Summary:")
            ?.trim()
    }

    /**
     * A crate's Cargo.toml `description`, from the cargo registry sources:
     * `~/.cargo/registry/src/<index>/<name>-<version>/`, the exact version, else the
     * directory with the greatest name.
     */
    private fun readCargoDescription(dep: Dependency): String? {
        val src = homeDir.resolve(".cargo/registry/src")
        if (!Files.isDirectory(src)) return null
        // Crates from every registry index are pooled into one list before a version is chosen.
        val crates = src.listDirectoryEntries()
            .filter(Files::isDirectory)
            .flatMap { index -> index.listDirectoryEntries("${dep.name}-*") }
            .filter { it.name.removePrefix("${dep.name}-").firstOrNull()?.isDigit() == true }
        // An exact "<name>-<version>" directory wins; otherwise the greatest name by string order
        // is used.
        val crateDir = crates.find { it.name == "${dep.name}-${dep.version}" }
            ?: crates.maxByOrNull { it.name }
            ?: return null
        val manifest = crateDir.resolve("Cargo.toml")
        if (!Files.isRegularFile(manifest)) return null
        // The description is read from the [package] table; a missing table or key gives null.
        return tomlMapper.readTree(manifest.readText()).get("package")?.get("description")?.asString()
    }

    /**
     * Short text that opens like an advertisement ("the fastest HTTP client") is not taken
     * as a description.
     */
    private fun isMarketingText(text: String): Boolean =
        marketingPattern.containsMatchIn(text) && text.length < 40

    /**
     * The first entry in insertion order wins, so a longer key must sit above any shorter key it
     * starts with ("org.springframework.boot:" above "org.springframework"). Maven names match any
     * key as a prefix, so "org.junit" covers "org.junit.jupiter:junit-jupiter". Other ecosystems
     * match by prefix only when the key ends in '/'; otherwise the name must be exact, so npm
     * "react-dom" never takes the "react" entry.
     */
    fun fromKnownPrefix(dep: Dependency): String? =
        knownDescriptions.entries.firstOrNull { (key, _) ->
            dep.name == key ||
                (dep.ecosystem == "maven" || key.endsWith("/")) && dep.name.startsWith(key)
        }?.value

    companion object {
        /**
         * Built once and shared by every instance.
         */
        private val tomlMapper: TomlMapper = TomlMapper.builder().build()

        /**
         * The match is anchored at the start and ignores case, with an optional leading "the ".
         */
        private val marketingPattern = Regex(
            "(?i)^(the )?(best|fastest|ultimate|awesome|blazing)",
        )

        /**
         * Hand-written fallbacks, matched by exact name or by prefix, for when no local file
         * gives a description.
         */
        private val knownDescriptions: Map<String, String> = linkedMapOf(
            // ── Kotlin / JVM ecosystem ────────────────────────────────────────────
            "io.ktor:" to "Ktor: Kotlin's framework for asynchronous HTTP servers and clients.",
            "org.jetbrains.kotlinx:kotlinx-coroutines" to
                "Coroutines for Kotlin: suspend functions, structured concurrency, channels and Flow.",
            "org.jetbrains.kotlinx:kotlinx-serialization" to
                "Kotlin serialization: JSON and other formats from @Serializable classes.",
            "org.jetbrains.exposed:" to "Exposed: Kotlin SQL library, a typed DSL and a light DAO over JDBC.",
            "tools.jackson" to "Jackson: reading and writing JSON (and YAML, TOML, XML) to and from objects.",
            "com.fasterxml.jackson" to "Jackson: reading and writing JSON (and YAML, XML) to and from objects.",
            "org.apache.lucene:" to "Apache Lucene: full-text indexing and search.",
            "org.eclipse.jgit:" to "JGit: Git implemented in pure Java: repositories, commits, diffs.",
            "io.github.bonede:" to "Tree-sitter bindings for the JVM: incremental parsing of source code.",
            "dev.langchain4j:" to "LangChain4j: calling LLM providers from Java: chat, tools, streaming.",
            "org.jgrapht:" to "JGraphT: graph data structures and algorithms (paths, components, clustering).",
            "org.junit" to "JUnit: the JVM's test framework.",
            "com.willowtreeapps.assertk:" to "assertk: fluent assertions for Kotlin tests.",
            "org.testcontainers:" to "Testcontainers: throwaway Docker containers (databases, services) for tests.",
            "org.flywaydb:" to "Flyway: versioned SQL migrations for a database schema.",
            "org.postgresql:" to "The PostgreSQL JDBC driver.",
            "org.xerial:sqlite-jdbc" to "SQLite JDBC driver: an embedded SQL database in a file.",
            "org.springframework.boot:" to "Spring Boot: opinionated setup for Spring applications.",
            "org.springframework" to "Spring Framework: dependency injection, web and data access for Java.",

            // ── JavaScript / TypeScript (front ends) ─────────────────────────────
            "react" to "React: a library for building user interfaces from components.",
            "react-dom" to "React DOM: renders React components into the browser's page.",
            "vite" to "Vite: the dev server and bundler for web front ends.",
            "typescript" to "TypeScript: JavaScript with static types, and its compiler.",
            "@xyflow/react" to "React Flow: node-based diagrams and editors in React.",
            "elkjs" to "ELK for JavaScript: automatic layout of node-and-edge graphs.",
            "@codemirror/" to "CodeMirror 6: the browser code editor, as modules.",
            "@playwright/test" to "Playwright Test: end-to-end browser tests.",

            // ── Python ────────────────────────────────────────────────────────────
            "requests" to "Requests: HTTP for Python, simply.",
            "flask" to "Flask: a small web framework for Python.",
            "django" to "Django: Python's batteries-included web framework.",
            "fastapi" to "FastAPI: Python web APIs from type hints.",
            "pytest" to "pytest: Python's test framework.",

            // ── Rust ──────────────────────────────────────────────────────────────
            "serde" to "Serde: serializing and deserializing Rust data structures.",
            "tokio" to "Tokio: Rust's asynchronous runtime.",
        )
    }
}
