/*
 * Registers the Go modules probe factory as the only health probe for Go projects.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.go.GoModulesProbe

object GoEcosystem : HealthCatalog {
    override val ecosystem = Ecosystem.GO
    override val probes: List<HealthProbe> = listOf(GoModulesProbe.GoModulesFactory)
}
