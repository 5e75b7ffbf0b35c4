package app.overview

import com.altatix.client.fileview.CodeUse
import com.altatix.client.fileview.DependencyGroup
import com.altatix.client.fileview.DependencyItem
import com.altatix.client.fileview.DependencyPicture
import com.altatix.projectmodel.TomlTree

/**
 * Reads a Gradle version catalog (`*.versions.toml`). Each table becomes a group, and each alias is
 * searched for in the project's Gradle build scripts through its `libs.` accessor.
 *
 *  Alias names map to a usage-pattern as follows, with each `-` and `_` replaced by `.`:
 *   - `[versions]` names map to `libs.versions.<alias>`
 *   - `[plugins]`  names map to `libs.plugins.<alias>`
 *   - `[bundles]`  names map to `libs.bundles.<alias>`
 *   - names in any other table map to `libs.<alias>`
 */
class VersionCatalogDependencies(
    private val source: FileIndex) :

    DependencyScanner {
    override fun accepts(path: String): Boolean = path.endsWith(".versions.toml")

    override fun scan(path: String, text: String) : DependencyPicture {
        // Each Gradle script is read once here, and every alias below rescans these cached lines.
        val files = source.files.filter { it.endsWith(".gradle.kts") || it.endsWith(".gradle") }
        val lines = files.associateWith(source::findFiles)
        // Unparseable TOML yields an empty catalog picture.
        val tree = TomlTree.parse(text) ?: return DependencyPicture("catalog", emptyList())

        val entries = tree.entries

        // Insertion order keeps groups in the order their tables first appear.
        val groups = LinkedHashMap<String, MutableList<DependencyItem>>()
        entries.forEach { entry ->
            val table = entry.table.joinToString(".")
            // Keys outside any table are skipped.
            if (table.isEmpty()) {
                return@forEach
            }
            val alias = entry.key.joinToString(".")
            // Build the catalog accessor to search for, with dashes and underscores as dots.
            val accessor = alias.replace('-', '.').replace('_', '.')
            // For example, `androidx-core_ktx` under `[libraries]` becomes
            // `libs.androidx.core.ktx`, and `kotlin-jvm` under `[plugins]` becomes
            // `libs.plugins.kotlin.jvm`.
            val pattern = libsAccessor(table) + accessor
            val usages = buildList {
                lines.forEach { (file, fileLines) ->
                    fileLines.forEachIndexed { index, content ->
                        if (containsWord(content, pattern))
                            // Line numbers are 1-based.
                            add(CodeUse(file, index + 1, content.trim()))
                    }
                }
            }
            groups.getOrPut(table) { mutableListOf() } += DependencyItem(
                name = alias,
                line = entry.line,
                summary = entry.value.trim(),
                usages = usages,
            )
        }
        val deps= groups.map { (name, items) ->  DependencyGroup(name = name, items = items) }
        return DependencyPicture("catalog", deps)
    }

    /** The `libs.…` prefix for one `[table]` of the catalog. */
    private fun libsAccessor(table: String): String = when (table) {
        "versions" -> "libs.versions."
        "plugins" -> "libs.plugins."
        "bundles" -> "libs.bundles."
        else -> "libs."
    }

    /**
     * True when [word] occurs in [text] as a whole identifier — not immediately followed by a
     * letter, digit, underscore, or dot — so `libs.hilt` is not matched inside `libs.hilt.android`.
     */
    private fun containsWord(text: String, word: String): Boolean {
        var start = text.indexOf(word)
        while (start >= 0) {
            // The end of the text counts as a boundary.
            val next = text.getOrNull(start + word.length)
            if (next == null || (!next.isLetterOrDigit() && next != '_' && next != '.')) {
                return true
            }
            // Resuming one past the rejected hit still finds later ones. In `libs.hilt.android,
            // libs.hilt`, the first hit fails and the second matches.
            start = text.indexOf(word, start + 1)
        }
        return false
    }
}
