package app.overview

import com.altatix.client.fileview.CodeUse
import com.altatix.client.fileview.ConfigKey
import com.altatix.client.fileview.ConfigPicture

// Builds the picture of a config file: its sibling config files, which of
// them declare each key, and the code that uses the keys.
class ConfigPictureProvider(
    private val repository: FileIndex,
    private val index: CodeSearch
) : Resolver<ConfigPicture> {

    override fun resolve(path: String, content: String): ConfigPicture {
        val format = ConfigSource.Companion.select(path)
        val dir = FilePathIndex.parentOf(path)
        // Config files of the same kind in the same directory.
        val siblings = repository.files
            .filter { FilePathIndex.parentOf(it) == dir && format.isConfigFile(it) }
        // Include the open file itself, sorted among its siblings.
        val others = (if (path in siblings) siblings else siblings + path).sorted()
        // When the open file's keys cannot be read, the picture lists only the sibling files, with
        // no keys.
        val keys = format.readConfigKeys(path, content)
            ?: return ConfigPicture(format.kind, others, emptyList(), truncated = false)

        // Only the first 150 keys are looked up in code.
        val claimed = keys.take(150).map { it.name }.toSet()
        // Each sibling is parsed once here, not once per key. A sibling whose keys cannot be read
        // counts as declaring none.
        val siblingKeys = others.filter { it != path }.associateWith { other ->
            format.readConfigKeys(other, repository.readFile(other))
                ?.map { it.name }?.toSet() ?: emptySet()
        }
        // Every key is listed, but keys beyond the first 150 get an empty list of uses.
        val items = keys.map { entry ->
            // The open file plus every sibling that declares the key.
            val onFiles = siblingKeys.filterValues { entry.name in it }.keys
            entry.copy(
                files = listOf(path) + onFiles,
                uses = if (entry.name in claimed) findOtherUses(entry.name, format, path) else emptyList()
            )
        }
        // Placeholders in the content, looked up as dotenv keys.
        val placeholders = format.parsePlaceholders(content)
            .distinctBy { it.name }
            .map { blank ->
                ConfigKey(
                    blank.name,
                    blank.line,
                    uses = findOtherUses(blank.name, DotEnvFormat, path)
                )
            }
        return ConfigPicture(format.kind, others, items, placeholders)
    }

    /**
     * Uses inside the open file itself are dropped.
     */
    private fun findOtherUses(key: String, format: ConfigSource, path: String): List<CodeUse> =
        index.find(key, format.keyFilter(key))
            .filter { it.file != path }
}
