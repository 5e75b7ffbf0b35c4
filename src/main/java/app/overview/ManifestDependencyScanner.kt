package app.overview

import com.altatix.client.fileview.DependencyGroup
import com.altatix.client.fileview.DependencyItem
import com.altatix.client.fileview.DependencyPicture
import com.altatix.codemap.inspect.references.Dependency

/** Reads dependency manifests and counts where their libraries are used in code. */
class ManifestDependencyScanner(
    private val files: FileIndex,
    private val searcher: CodeSearch,
)  : DependencyScanner {
    override fun accepts(path: String): Boolean = true

    override fun scan(path: String, content: String): DependencyPicture {
        // The version catalog, if present, is handed to the build file reader.
        val catalogPath = files.files.firstOrNull { it.endsWith("libs.versions.toml") }
        // Only the first catalog found is used; without one, an empty map is passed.
        val catalog = if (catalogPath != null) BuildFileReader.readVersionCatalog(catalogPath, files.readFile(catalogPath)) else emptyMap()
        val parsed = BuildFileReader.readBuildFile(path, content, catalog)
        // The manifest could not be read at all: report no groups.
        if (parsed.dependencies.isEmpty() && parsed.unread.any { it.startsWith("The file could not be read") }) {
            // Only an unreadable file with nothing parsed is marked unreadable. An empty but
            // readable manifest still returns groups.
            return DependencyPicture(ecosystem = ecosystemOf(path), groups = emptyList(), readable = false)
        }
        // Lines of the manifest, used to locate unread entries.
        val lines = content.lines()
        // LinkedHashMap keeps scopes in first-seen order, so groups follow the manifest.
        val byScope = LinkedHashMap<String, MutableList<Dependency>>()
        for (dependency in parsed.dependencies) {
            // Dependencies without a scope share the "dependencies" group.
            val scope = dependency.scope.ifEmpty { "dependencies" }
            byScope.getOrPut(scope) { mutableListOf() }.add(dependency)
        }
        // Search budget shared by every group of this manifest. Only dependencies with a scanner
        // spend it. After 200 searches, the rest get empty usages.
        var remaining = 200
        val groups = byScope.map { (scope, deps) ->
            DependencyGroup(scope, deps.map { dep ->
                val coordinate = dep.label
                // Swift dependencies show their label, all others their name.
                val label = (if (dep.ecosystem == "swift") coordinate else null) ?: dep.name
                val line = dep.line ?: 1
                // Cap the number of language-specific code searches.
                val scanner = EcosystemScanner.forEcosystem(dep.ecosystem)
                // The post-decrement runs exactly 200 searches; remaining may go negative without
                // harm.
                val uses = if (scanner != null && remaining-- > 0) scanner.findUsages(dep.name, searcher) else emptyList()
                // An ecosystem without a scanner is not code-counted.
                val counted = scanner?.counted ?: false
                DependencyItem(label, line, version = dep.version, usages = uses, counted = counted, registry = dep.registry)
            })
        }
        // ".gradle" is narrower than ecosystemOf's "gradle" test, so some gradle-named files get
        // no plugin group.
        val gradle = if (path.contains(".gradle")) GradleParser.parse(path, content) else null
        // Plugins only come from Gradle build files.
        val pluginGroup = gradle?.plugins?.takeIf { it.isNotEmpty() }?.let { plugins ->
            DependencyGroup("plugins", plugins.map { p -> DependencyItem(if (p.alias) "libs.plugins.${p.id}" else p.id, p.line, version = p.version, counted = false) })
        }
        // Entries that could not be read are listed in a group of their own.
        val unreadGroup = parsed.unread.takeIf { it.isNotEmpty() }?.let { names ->
            DependencyGroup(
                name = "not read",
                items = names.map { DependencyItem(it, lineOf(lines, it), counted = false) },
            )
        }
        // Plugins come first, then scopes, then unread entries last; absent groups are dropped.
        return DependencyPicture(ecosystem = ecosystemOf(path), groups = listOfNotNull(pluginGroup) + groups + listOfNotNull(unreadGroup))
    }

    /** 1-indexed line of an entry in the build file, falling back to the first line. */
    private fun lineOf(lines: List<String>, entry: String): Int {
        // The first line equal to the entry after trimming wins. Entries spanning or differing
        // from a line fall back to 1.
        val index = lines.indexOfFirst { it.trim() == entry.trim() }
        return if (index >= 0) index + 1 else 1
    }

    /**
     * Decided by file name alone. Any name containing "gradle" wins before the exact names, and an
     * unknown manifest maps to "manifest".
     */
    private fun ecosystemOf(path: String): String {
        val name = path.substringAfterLast('/')
        return when {
            name.contains("gradle") -> "gradle"
            name == "pom.xml" -> "maven"
            name == "go.mod" -> "go"
            name == "Cargo.toml" -> "cargo"
            name == "pyproject.toml" || name.startsWith("requirements") -> "python"
            name == "Gemfile" -> "ruby"
            name == "composer.json" -> "php"
            name.endsWith(".csproj") -> "dotnet"
            name == "pubspec.yaml" -> "dart"
            name == "Package.swift" -> "swift"
            else -> "manifest"
        }
    }
}
