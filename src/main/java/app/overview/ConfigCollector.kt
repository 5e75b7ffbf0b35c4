/*
 * A RuleEvaluator that fills the config key from ConfigSettingCollector over the file index and
 * ignores the facts it is given.
 */
package app.overview

import com.altatix.codemap.overview.ConfigSetting

/**
 * Provides the config fact from the files alone and reads no other fact.
 */
internal class ConfigCollector : RuleEvaluator<List<ConfigSetting>> {
    override val key = OverviewKeys.configKey
    override fun evaluate(files: FileIndex, facts: Facts) =
        ConfigSettingCollector(files).collectConfigSettings()
}
