/*
 * Parses the catalog with TomlTree and keeps only the entries directly under `plugins` or
 * `libraries`. Values stay as raw text, and fields are pulled from it by regex. A library's module
 * comes from `module`, else from `group` plus `name`, else from a "group:artifact:version" string.
 */
package app.overview

import com.altatix.projectmodel.TomlTree

/** Reads a Gradle version catalog (`libs.versions.toml`). */
object VersionCatalogParser {
    /** A catalog library: its `group:artifact` and version, when given. */
    data class Library(val module: String, val version: String?)

    /** Plugin accessors (the part after `libs.plugins.`, dashes as dots) to plugin ids. */
    fun pluginAliases(text: String): Map<String, String> = table(text, "plugins")
        .mapNotNull { (alias, value) -> field(value, "id")?.let { accessor(alias) to it } }.toMap()

    /** Library aliases, as written, to their module. */
    fun catalogLibraries(text: String): Map<String, Library> = table(text, "libraries").mapNotNull { (alias, value) ->
        val module = field(value, "module")
            ?: field(value, "group")?.let { group -> field(value, "name")?.let { "$group:$it" } }
            ?: value.trim().trim('"').split(':').takeIf { it.size >= 2 }?.let { "${it[0]}:${it[1]}" }
            ?: return@mapNotNull null
        // A `version.ref = "x"` field does not match `version\s*=`, so a referenced version comes
        // back as null.
        val version = field(value, "version") ?: value.trim().trim('"').split(':').getOrNull(2)
        // Libraries with no module found are dropped; aliases are kept exactly as written.
        alias to Library(module, version)
    }.toMap()

    /**
     * Entries of nested tables such as `libraries.foo` are excluded by the exact table match;
     * dotted keys are joined back with dots.
     */
    private fun table(text: String, name: String): List<Pair<String, String>> =
        TomlTree.parse(text)?.entries.orEmpty().filter { it.table == listOf(name) }.map { it.key.joinToString(".") to it.value }

    private fun field(value: String, key: String): String? = Regex("""\b$key\s*=\s*["']([^"']+)["']""").find(value)?.groupValues?.get(1)

    /**
     * For example, "kotlin-serialization_json" becomes "kotlin.serialization.json".
     */
    fun accessor(alias: String): String = alias.replace('-', '.').replace('_', '.')
}
