/*
 * Finds build files by name, picks those that apply to a folder, and reads each into a
 * BuildFileRead of Dependency records. readBuildFile dispatches on the file name to one reader per
 * format: line regexes for Gradle, requirements, Gemfile, csproj, sbt and Swift, a StAX pass for
 * pom.xml, the JSON tree for npm and composer, and the TOML, go.mod and YAML readers for the rest.
 * Each dependency gets an ecosystem:name key and a 1-based line when one is known. Gradle catalog
 * aliases resolve through a map that readVersionCatalog reads beforehand.
 */
package app.overview

import com.altatix.client.Json
import com.altatix.codemap.MapFile
import com.altatix.codemap.inspect.references.BuildFileRead
import com.altatix.codemap.inspect.references.Dependency
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.go.GoMod
import java.io.StringReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/** Reads the dependencies that build files and manifests declare, in the ecosystems the code knows. */
object BuildFileReader {
    private val manifests = setOf(
        "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts", "pom.xml", "package.json", "go.mod",
        "Cargo.toml", "pyproject.toml", "Gemfile", "composer.json", "pubspec.yaml", "Package.swift", "build.sbt",
    )
    /**
     * The configuration word is one of the listed names or any word ending in Implementation, Api,
     * CompileOnly or RuntimeOnly. The second group is everything after "(" or a space, less one
     * trailing ")". For example, testImplementation(platform("g:a:1")) gives testImplementation
     * and platform("g:a:1").
     */
    private val gradleLine = Regex(
        """^\s*(implementation|api|compileOnly|runtimeOnly|kapt|ksp|annotationProcessor|classpath|\w+(?:Implementation|Api|CompileOnly|RuntimeOnly))\s*[( ]\s*(.+?)\s*\)?\s*$""",
    )
    private val quoted = Regex("""["']([^"']+)["']""")

    /**
     * Only the last path part counts: sub/App.csproj, gradle/libs.versions.toml and
     * requirements-dev.txt qualify.
     */
    fun isBuildFile(path: String): Boolean {
        val name = path.substringAfterLast('/')
        return name in manifests || name.endsWith(".csproj") || name.endsWith(".versions.toml") ||
            (name.startsWith("requirements") && name.endsWith(".txt"))
    }

    /**
     * The build files that hold for code in [dir]: those in [dir] and in each folder above it, and
     * the version catalogs in their `gradle/` folders.
     */
    fun candidateBuildFiles(dir: String, files: Collection<String>): List<String> {
        // All ancestors of dir down to the root, which is the empty string: "a/b" gives a/b, a and
        // "", so build files at the repository root always apply.
        val dirs = generateSequence(dir) { if (it.isEmpty()) null else it.substringBeforeLast('/', "") }.toSet()
        return files.filter { path ->
            val parent = path.substringBeforeLast('/', "")
            // A catalog in "<folder>/gradle/" holds for <folder>.
            val owner = if (path.endsWith(".versions.toml") && (parent == "gradle" || parent.endsWith("/gradle"))) {
                // gradle/libs.versions.toml belongs to the root ("") and
                // app/gradle/libs.versions.toml belongs to app.
                parent.removeSuffix("gradle").removeSuffix("/")
            } else {
                parent
            }
            isBuildFile(path) && owner in dirs
        }
    }

    /** The imports of a map file's [source]. */
    fun importsOf(file: MapFile, source: String): List<String> = ImportFilter.extractImports(file.language, source)

    /** The library accessors of a version catalog (after `libs.`, dashes as dots) to their `group:artifact`. */
    fun readVersionCatalog(path: String, text: String): Map<String, String> =
        VersionCatalogParser.catalogLibraries(text).entries.associate { (alias, library) -> VersionCatalogParser.accessor(alias) to library.module }

    /** The dependencies of one build file; [catalog] resolves Gradle's `libs.` accessors. */
    fun readBuildFile(path: String, text: String, catalog: Map<String, String>): BuildFileRead = runCatching {
        val unread = ArrayList<String>()
        val name = path.substringAfterLast('/')
        // Chosen by file name. The startsWith test covers build.gradle.kts as well, while names
        // that isBuildFile accepts but this list does not, such as settings.gradle, give no
        // dependencies.
        val dependencies = when {
            name.startsWith("build.gradle") -> gradle(path, text, catalog, unread)
            name == "pom.xml" -> maven(path, text)
            name == "package.json" -> jsonSections(path, text, "npm", listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies"))
            name == "composer.json" -> jsonSections(path, text, "composer", listOf("require", "require-dev"))
            name == "go.mod" -> goModules(path, text)
            name == "Cargo.toml" -> cargo(path, text)
            name == "pyproject.toml" -> pyproject(path, text)
            // Reads the name, skips optional extras in brackets, then takes an operator and a
            // version: "requests[socks]>=2.3 ; x" gives requests and 2.3, and a bare name has no
            // version.
            name.startsWith("requirements") -> lines(path, text, "pypi", Regex("""^\s*([A-Za-z0-9_.\-]+)(?:\[[^]]*])?\s*(?:[=<>~!]=?\s*([^\s;#,]+))?"""))
            name == "Gemfile" -> lines(path, text, "gem", Regex("""^\s*gem\s+["']([^"']+)["'](?:\s*,\s*["']([^"']+)["'])?"""))
            name.endsWith(".csproj") -> lines(path, text, "nuget", Regex("""<PackageReference\s+Include="([^"]+)"(?:\s+Version="([^"]+)")?"""))
            // "g" %% "a" % "1.0" gives g:a with version 1.0; with sbt set, lines reads all three
            // groups.
            name == "build.sbt" -> lines(path, text, "maven", Regex(""""([^"]+)"\s+%%?\s+"([^"]+)"(?:\s*%\s*"([^"]+)")?"""), sbt = true)
            name == "Package.swift" -> swift(path, text)
            name == "pubspec.yaml" -> pubspec(path, text)
            else -> emptyList()
        }
        BuildFileRead(path, dependencies, unread)
    }.getOrElse { BuildFileRead(path, emptyList(), listOf("The file could not be read: ${it.message}")) }

    private fun dependency(ecosystem: String, name: String, version: String?, scope: String, file: String, line: Int?, label: String = name) =
        Dependency(ecosystem, name, version, scope, label, "$ecosystem:$name", file, line)

    /**
     * Each statement that GradleParser.statements finds on a line is matched on its own, and each
     * keeps that line's 1-based number.
     */
    private fun gradle(path: String, text: String, catalog: Map<String, String>, unread: MutableList<String>): List<Dependency> =
        text.lines().withIndex().flatMap { (index, whole) -> GradleParser.statements.findAll(whole).map { IndexedValue(index, it.groupValues[1]) } }.mapNotNull { (index, line) ->
            val match = gradleLine.matchEntire(line) ?: return@mapNotNull null
            val (scope, argument) = match.destructured
            val inner = argument.removePrefix("platform(").removePrefix("enforcedPlatform(").removeSuffix(")")
            when {
                inner.startsWith("project(") || inner.startsWith("files(") || inner.startsWith("fileTree(") -> null
                // libs.foo.bar looks up foo.bar in catalog; an alias missing from catalog gives
                // null and ends up in unread.
                inner.startsWith("libs.") -> catalog[inner.removePrefix("libs.").substringBefore(')')]
                    ?.let { dependency("maven", it, null, scope, path, index + 1) }
                // kotlin("stdlib") becomes org.jetbrains.kotlin:kotlin-stdlib; any other string
                // needs a group and an artifact, and an optional third part becomes the version.
                inner.startsWith("kotlin(") -> quoted.find(inner)?.groupValues?.get(1)
                    ?.let { dependency("maven", "org.jetbrains.kotlin:kotlin-$it", null, scope, path, index + 1) }
                else -> quoted.find(inner)?.groupValues?.get(1)?.split(':')?.takeIf { it.size >= 2 }
                    ?.let { dependency("maven", "${it[0]}:${it[1]}", it.getOrNull(2), scope, path, index + 1) }
            } ?: run {
                // project( and files( give nothing silently; every other statement that matched
                // the configuration pattern but gave no dependency, fileTree( included, is listed
                // in unread.
                if (!inner.startsWith("project(") && !inner.startsWith("files(")) unread += line.trim()
                null
            }
        }

    private fun maven(path: String, text: String): List<Dependency> {
        val reader = XMLInputFactory.newFactory().apply {
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
        }.createXMLStreamReader(StringReader(text))
        val found = ArrayList<Dependency>()
        val fields = HashMap<String, String>()
        val properties = HashMap<String, String>()
        // Holds element names from the root down, so stack[stack.size - 2] is the parent of the
        // current element.
        val stack = ArrayDeque<String>()
        var line = 0
        while (reader.hasNext()) {
            when (reader.next()) {
                XMLStreamConstants.START_ELEMENT -> {
                    stack.addLast(reader.localName)
                    if (reader.localName == "dependency") { fields.clear(); line = reader.location.lineNumber }
                }
                XMLStreamConstants.CHARACTERS -> if (stack.size >= 2 && stack[stack.size - 2] == "dependency") {
                    // Text is appended because the reader may split one element's text across
                    // several events.
                    fields[stack.last()] = (fields[stack.last()].orEmpty() + reader.text).trim()
                } else if (stack.size == 3 && stack[1] == "properties") {
                    properties[stack.last()] = (properties[stack.last()].orEmpty() + reader.text).trim()
                }
                XMLStreamConstants.END_ELEMENT -> {
                    if (stack.removeLast() == "dependency") {
                        val group = fields["groupId"]
                        val artifact = fields["artifactId"]
                        if (group != null && artifact != null) {
                            found += dependency("maven", "$group:$artifact", fields["version"], fields["scope"] ?: "dependencies", path, line)
                        }
                    }
                }
            }
        }
        // Placeholders are filled from the properties: ${x.version} with x.version set to 1.2
        // becomes 1.2, and an unknown placeholder stays as written.
        return found.map { it.copy(version = it.version?.replace(Regex("""\$\{([^}]+)}""")) { ref -> properties[ref.groupValues[1]] ?: ref.value }) }
    }

    private fun jsonSections(path: String, text: String, ecosystem: String, sections: List<String>): List<Dependency> {
        val root = Json.mapper.readTree(text)
        val lines = text.lines()
        // Sections are read in the listed order; each line number is the first line containing the
        // name in double quotes, or null when no line does.
        return sections.flatMap { section ->
            root.get(section)?.properties().orEmpty().map { (name, version) ->
                val line = lines.indexOfFirst { "\"$name\"" in it }.takeIf { it >= 0 }?.plus(1)
                dependency(ecosystem, name, version.asString(), section, path, line)
            }
        }
    }

    private fun goModules(path: String, text: String): List<Dependency> {
        val lines = text.lines()
        return GoMod(text).directives("require").filter { it.words.size >= 2 }.map {
            // it.line is 1-based; the scope is indirect when that source line contains the word
            // indirect, as go.mod's "// indirect" marks do, and is empty otherwise.
            dependency("go", it.words[0], it.words[1], if ("indirect" in lines[it.line - 1]) "indirect" else "", path, it.line)
        }
    }

    private fun cargo(path: String, text: String): List<Dependency> =
        TomlTree.parse(text)?.entries.orEmpty().filter { it.table.lastOrNull()?.endsWith("dependencies") == true && it.key.size == 1 }
            .map { entry ->
                val version = quoted.find(entry.value)?.groupValues?.get(1)
                // The scope comes from the table name: dependencies gives "", dev-dependencies
                // gives dev and build-dependencies gives build. The version is the first quoted
                // string, so serde = { version = "1" } gives 1.
                dependency("cargo", entry.key.single(), version, entry.table.last().removeSuffix("dependencies").trimEnd('-'), path, entry.line)
            }

    private fun pyproject(path: String, text: String): List<Dependency> {
        val tree = TomlTree.parse(text) ?: return emptyList()
        val requirement = Regex("""^\s*([A-Za-z0-9_.\-]+)(?:\[[^]]*])?\s*(?:[=<>~!]=?\s*([^\s;,]+))?""")
        // The PEP 621 form: every quoted requirement in project.dependencies, all given the line
        // of that one entry.
        val listed = tree.entries.filter { it.table == listOf("project") && it.key == listOf("dependencies") }.flatMap { entry ->
            quoted.findAll(entry.value).mapNotNull { requirement.find(it.groupValues[1]) }
                .map { dependency("pypi", it.groupValues[1], it.groupValues[2].ifEmpty { null }, "", path, entry.line) }
        }
        // Tables such as tool.poetry.dependencies, one dependency per single-part key, with the
        // python entry left out.
        val poetry = tree.entries.filter { it.table.firstOrNull() == "tool" && it.table.lastOrNull() == "dependencies" && it.key.size == 1 && it.key[0] != "python" }
            .map { dependency("pypi", it.key[0], quoted.find(it.value)?.groupValues?.get(1), "", path, it.line) }
        return listed + poetry
    }

    private fun lines(path: String, text: String, ecosystem: String, pattern: Regex, sbt: Boolean = false): List<Dependency> =
        text.lines().withIndex().flatMap { (index, line) ->
            if (line.trimStart().startsWith("#")) return@flatMap emptyList()
            // Lines starting with # are skipped; a group that took no part in the match gives an
            // empty string, which becomes a null version.
            pattern.findAll(line).map { match ->
                val values = match.groupValues.drop(1)
                if (sbt) dependency(ecosystem, "${values[0]}:${values[1]}", values[2].ifEmpty { null }, "", path, index + 1)
                else dependency(ecosystem, values[0], values[1].ifEmpty { null }, "", path, index + 1)
            }.toList()
        }

    private fun swift(path: String, text: String): List<Dependency> {
        val pattern = Regex(""".package\s*\(\s*(?:name:\s*"[^"]*"\s*,\s*)?url:\s*"([^"]+)"(?:\s*,\s*\w+:\s*"([^"]+)")?""")
        return text.lines().withIndex().flatMap { (index, line) ->
            pattern.findAll(line).map { match ->
                val url = match.groupValues[1]
                // The name is the last URL segment with any trailing slash and .git removed, and
                // the label is the whole URL. The version is the value after from:, exact: or any
                // other label.
                dependency("swift", url.trimEnd('/').substringAfterLast('/').removeSuffix(".git"), match.groupValues[2].ifEmpty { null }, "", path, index + 1, label = url)
            }.toList()
        }
    }

    private fun pubspec(path: String, text: String): List<Dependency> {
        val root = YamlTreeParser.parse(text) ?: return emptyList()
        // Only named children of the two sections count, each with its node's scalar value as the
        // version.
        return listOf("dependencies", "dev_dependencies").flatMap { section ->
            root.findChild(section)?.children.orEmpty().mapNotNull { node ->
                node.name?.let { dependency("pub", it, node.scalarValue(), section, path, node.line) }
            }
        }
    }
}
