/*
 * Defines the contract each config file format implements, and picks one format for a given path.
 */
package app.overview

import com.altatix.client.fileview.ConfigKey
import com.altatix.codemap.overview.parse.Placeholder

interface ConfigSource {
    val kind: String

    fun isConfigFile(path: String): Boolean

    fun readConfigKeys(path: String, content: String): List<ConfigKey>?

    fun keyFilter(path: String): (String) -> Boolean

    fun parsePlaceholders(content: String): List<Placeholder>

    companion object {
        // Any path that DotEnvFormat rejects gets ApplicationConfigSource, even if it is not a
        // config file at all.
        fun select(path: String): ConfigSource =
            if (DotEnvFormat.isConfigFile(path)) DotEnvFormat else ApplicationConfigSource
    }
}
