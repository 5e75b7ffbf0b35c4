package app.overview

import com.altatix.client.fileview.ConfigKey
import com.altatix.codemap.overview.parse.Placeholder

/** The `.env` file format: its path convention, keys (read by [EnvFileParser]), and key search. */
object DotEnvFormat : ConfigSource {
    /** `.env` files hold no named placeholders. */
    override fun parsePlaceholders(content: String): List<Placeholder> = emptyList()
    override val kind = "env"

    /**
     * Only the file name is tested, so `.env`, `.env.local` and `prod.env` all match, whatever
     * their directory.
     */
    override fun isConfigFile(path: String): Boolean {
        val name = path.substringAfterLast('/')
        return name.startsWith(".env") || name.endsWith(".env")
    }

    override fun readConfigKeys(path: String, content: String): List<ConfigKey> =
        EnvFileParser.parseEnvKeys(content.lines()).map { ConfigKey(it.name, it.line, it.note) }

    /** Literal, word-bounded key name: `DATA_DIR` counts, `DATA_DIRECTORY` does not. */
    override fun keyFilter(key: String): (String) -> Boolean {
        // Lookarounds rather than `\b` keep the word boundary even when a key starts or ends with
        // a non-word character; escaping makes dots and the like literal.
        val regex = Regex("(?<![A-Za-z0-9_])" + Regex.escape(key) + "(?![A-Za-z0-9_])")
        return { it.contains(regex) }
    }
}
