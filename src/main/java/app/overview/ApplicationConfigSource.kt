package app.overview

import com.altatix.client.fileview.ConfigKey
import com.altatix.codemap.overview.parse.Placeholder

/**
 * The default [ConfigSource]: Spring-Boot-style YAML / YML / properties files named `application` or `bootstrap`,
 * optionally with a `-suffix` (e.g. `application-dev.yml`).
 */
object ApplicationConfigSource : ConfigSource {
    override val kind = "application"
    private val configNames = setOf("application", "bootstrap")
    private val configExtensions = setOf("yml", "yaml", "properties")

    override fun isConfigFile(path: String): Boolean {
        val name = path.substringAfterLast('/')
        // The stem stops at the first dot or dash: "application-dev.yml" gives "application",
        // while "applicationx.yml" does not match.
        val stem = name.substringBefore('.').substringBefore('-')
        // The extension is the text after the last dot, so "application.yml.bak" is rejected.
        return stem in configNames && name.substringAfterLast('.') in configExtensions
    }

    /**
     * Every key of the file: properties as parsed, YAML flattened dot-joined — an object child contributes its own
     * keys, so an empty one contributes none. A YAML root that is not an object yields an empty list; unparseable,
     * non-blank YAML yields null.
     */
    override fun readConfigKeys(path: String, content: String): List<ConfigKey>? {
        if (path.endsWith(".properties")) return parseProperties(content)
        val tree = YamlTreeParser.parse(content)
        return when {
            // A null parse of blank content is an empty file, not a failure.
            tree == null -> if (content.isBlank()) emptyList() else null
            tree.isMapping -> flattenKeys(tree, prefix = "")
            else -> emptyList()
        }
    }

    /** Accepts every key. */
    override fun keyFilter(path: String): (String) -> Boolean = { true }

    override fun parsePlaceholders(content: String): List<Placeholder> =
        PlaceholderExtractor.extractPlaceholders(content.lines())

    private fun flattenKeys(node: SyntaxTreeNode, prefix: String): List<ConfigKey> {
        val keys = mutableListOf<ConfigKey>()
        node.children.forEach { child ->
            val full = if (prefix.isEmpty()) child.name.orEmpty() else "$prefix.${child.name}"
            // Arrays and scalars are leaves: "server: {port: 80}" gives "server.port".
            if (child.isMapping) keys += flattenKeys(child, full) else keys += ConfigKey(full, child.line)
        }
        return keys
    }

    private fun parseProperties(content: String): List<ConfigKey> =
        PropertiesParser.parse(content).map { (key, line) -> ConfigKey(key, line) }
}
