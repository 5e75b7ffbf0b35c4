package app.overview

import com.altatix.codemap.overview.ConfigSetting

/**
 * Pulls the configuration settings an app's services read from their example
 * env / `.env` /properties/compose files, merged and deduplicated.
 *
 * Env files win over Spring placeholders when the same name appears twice;
 * re-occurrences only ever flip `required` on, never off, so one optional
 * mention never hides a required sibling.
 */
class ConfigSettingCollector(private val source: FileIndex) {

    fun collectConfigSettings(): List<ConfigSetting> {
        val relevantFiles = source.files.filter { file ->
            // If any path segment matches an ignored directory, skip.
            file.split('/').none { it in ignoredDirs }
        }

        // The depth cap allows at most three slashes, so "a/b/c/.env.example" is kept but
        // "a/b/c/d/.env.example" is dropped.
        val envFiles = relevantFiles.filter { fileName(it) in EXAMPLE_ENV_NAMES && it.count { ch -> ch == '/' } <= 3 }
        // Shallowest files come first, so the earliest hit for a name, whose file, line and note
        // survive deduplication, is the one nearest the root. The sort is stable, so files at
        // equal depth keep index order.
        val envSettings = envFiles
            .sortedWith(compareBy({ it.count { ch -> ch == '/' } }))
            .flatMap { relPath ->
                EnvFileParser
                    .parseEnvKeys(source.findFiles(relPath))
                    .map { entry -> ConfigSetting(entry.name, relPath, entry.line, entry.note, !entry.optional, fromEnvFile = true) }
            }

        // Spring application config under a main source set, plus compose files.
        val placeholderFiles = relevantFiles.filter { file ->
            val name = fileName(file)
            (isAppConfig(name) && "/$file".contains("/main/")) || name in COMPOSE_FILE_NAMES
        }
        val placeholderSettings = placeholderFiles
            .sortedWith(compareBy { it.count { ch -> ch == '/' } })
            .flatMap { relPath ->
                PlaceholderExtractor
                    .extractPlaceholders(source.findFiles(relPath))
                    .map { placeholder -> ConfigSetting(placeholder.name, relPath, placeholder.line, required = !placeholder.optional) }
            }

        // Env files take precedence over Spring placeholders if names collide.
        // If the same name appears twice, keep the higher-precedence source's file/line/note,
        // but required is the OR of both hits — an optional mention must not hide a required one.
        val deduplicated = LinkedHashMap<String, ConfigSetting>()
        // Env settings are listed before placeholders, so on a name clash the first entry kept is
        // the env one.
        for (setting in (envSettings + placeholderSettings)) {
            val existing = deduplicated[setting.name]
            deduplicated[setting.name] = if (existing == null) setting else existing.copy(required = existing.required || setting.required)
        }

        // Required first, then optional; keep discovery order within each group.
        return deduplicated.values.sortedWith(Comparator { a, b ->
            val aRequired = if (a.required) 0 else 1
            val bRequired = if (b.required) 0 else 1
            // sortedWith is stable, so equal-required entries keep the insertion order of the
            // LinkedHashMap.
            compareValues(aRequired, bRequired)
        })
    }

    private fun fileName(path: String): String = path.substringAfterLast('/')

    /**
     * "application-dev.yml" reduces to "application" with extension "yml". A bare "application"
     * has no dot, so its whole name is taken as the extension and rejected.
     */
    private fun isAppConfig(name: String): Boolean =
        name.substringBefore('.').substringBefore('-') == "application" &&
            name.substringAfterLast('.') in CONFIG_EXTENSIONS

    companion object {
        /**
         * Matched against every path segment, including the file name, exactly and
         * case-sensitively.
         */
        private val ignoredDirs =
            setOf(
                "node_modules",
                "build",
                "dist",
                "out",
                "target",
                ".git",
                ".gradle",
                "vendor",
                "Pods",
                ".venv",
                "venv",
                "test",
                "tests",
                "fixtures",
                "test-fixtures",
                "examples",
                "samples",
            )
        private val EXAMPLE_ENV_NAMES =
            setOf(
                ".env.example",
                ".env.sample",
                ".env.template",
                ".env.dist",
                ".env.local.example",
                "env.example",
                "example.env",
            )
        private val CONFIG_EXTENSIONS = setOf("yml", "yaml", "properties", "conf")

        /** Compose-style files worth scanning for ${VAR} interpolation. */
        private val COMPOSE_FILE_NAMES =
            setOf(
                "docker-compose.yml",
                "docker-compose.yaml",
                "compose.yml",
                "compose.yaml",
            )
    }
}
