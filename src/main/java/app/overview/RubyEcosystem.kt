/*
 * Health catalog for the Ruby ecosystem, with the default Gemfile probe as its only probe.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.ruby.GemfileProbe

object RubyEcosystem : HealthCatalog {
    override val ecosystem = Ecosystem.RUBY
    override val probes: List<HealthProbe> = listOf(GemfileProbe.Default)
}
