package app.overview

import com.altatix.client.fileview.CodeUse

/** Finds where a word is used in the code. */
fun interface CodeSearch {
    /** Uses of `word`, limited to what `holds` accepts. */
    fun find(word: String, holds: (String) -> Boolean): List<CodeUse>

    companion object Defaults {
        // Default search that finds no uses.
        private val codeSearch: CodeSearch = CodeSearch { _, _ -> emptyList() }

        /** Extensions of data, config and doc files that are not searched. */
        private val skippedExtensions =
            setOf(
                "yml", "yaml", "json", "md", "mdx", "env", "properties", "lock",
                "toml", "txt", "csv", "xml", "html", "svg", "sql",
            )

        /** Whether the path is a source file: no env file, no skipped extension, not under node_modules. */
        fun isIndexable(elementPath: String): Boolean {
            val name = elementPath.substringAfterLast('/')
            // Catches names like ".env.local", whose extension "local" would pass the extension
            // check.
            if (name.startsWith(".env")) return false
            // A name without a dot gets an empty extension, so "Makefile" is indexable;
            // lowercasing makes "README.MD" skipped.
            val extension = name.substringAfterLast('.', "").lowercase()
            // Matches "node_modules/" anywhere in the path, e.g. "web/node_modules/x.js".
            return extension !in skippedExtensions && "node_modules/" !in elementPath
        }
    }
}
