package app.overview

import com.altatix.client.fileview.DependencyGroup
import com.altatix.client.fileview.DependencyItem
import com.altatix.client.fileview.DependencyPicture
import com.altatix.client.fileview.PackageScript

/** Reads `package.json`. The `dependencies`, `devDependencies`, `peerDependencies` and
 *  `optionalDependencies` sections become groups, and `scripts` are listed. Usages are traced
 *  with the npm scanner for the first [TRACE_LIMIT] dependencies only. The nearest folder that
 *  holds a known marker file supplies the picture's `useDef`. */
class NpmDependencies(
    private val source: FileIndex,
    private val searcher: CodeSearch) :

    DependencyScanner {
    override fun accepts(path: String): Boolean = path.endsWith("package.json")

    override fun scan(path: String, text: String) : DependencyPicture {
        val root = YamlTreeParser.parse(text)
        // A parse failure or a root that is not an object gives an empty npm picture with no
        // use-def display.
        if (root == null || !root.isMapping)
            return DependencyPicture("npm", emptyList(), showUseDef = false)
        // Shared across all sections, so only the first TRACE_LIMIT dependencies in display order
        // get traced usages. Later ones get an empty list.
        var traced = 0
        val groups = DEPENDENCY_SECTIONS.mapNotNull { section ->
            val children = root.findChild(section)?.children.orEmpty()
            // Entries without a key are dropped. A missing section, or one with no keyed entries,
            // produces no group at all rather than an empty one.
            val deps = children
                .mapNotNull { child -> (child.name ?: return@mapNotNull null) to child }
                .takeIf { it.isNotEmpty() }
                ?.map { (name, node) -> DependencyItem(
                    name = name,
                    line = node.line,
                    summary = node.value,
                    usages = if (traced++ < TRACE_LIMIT) NpmUsageScanner.findUsages(name, searcher) else emptyList(),
                    url = "https://www.npmjs.com/package/$name",
                )
                }
                ?: return@mapNotNull null
            DependencyGroup(section, deps) }
        // Scripts without a key are skipped. A missing command becomes an empty string.
        val scripts = root.findChild("scripts")?.children.orEmpty()
            .mapNotNull { node ->
                PackageScript(
                    name = node.name ?: return@mapNotNull null,
                    line = node.line,
                    command = node.value.orEmpty(),
                )
            }
        // Walk up from the file's folder to the first one holding a known marker file.
        val ecosystem = generateSequence(FilePathIndex.parentOf(path)) { parentPath(it) }
            .firstNotNullOfOrNull { dir ->
                EcosystemRegistry.markerFiles().firstOrNull { (file, _) ->
                    source.exists(if (dir.isEmpty()) file else "$dir/$file")
                }?.second
            }
        // useDef is null when no folder up to the root holds a marker file.
        return DependencyPicture(
            ecosystem = "npm",
            groups = groups,
            scripts = scripts,
            useDef = ecosystem,
        )
    }

    /**
     * The empty path stands for the root folder. Returning null there ends the upward walk once
     * the root has been checked.
     */
    private fun parentPath(filePath: String): String? =
        if (filePath.isEmpty()) null else FilePathIndex.parentOf(filePath)

    companion object {
        private const val TRACE_LIMIT = 200

        /** Dependency sections, in display order. */
        private val DEPENDENCY_SECTIONS =
            listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies")
    }
}
