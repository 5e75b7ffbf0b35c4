/*
 * Health catalog for the TypeScript ecosystem, listing two probe factories in this order: the
 * packages factory, then the package script factory.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.typescript.PackageScriptProbe
import com.altatix.codemap.health.probe.typescript.PackagesProbe

object TypeScriptEcosystem : HealthCatalog {
    override val ecosystem = Ecosystem.TYPESCRIPT

    override val probes: List<HealthProbe> = listOf(
        PackagesProbe.PackagesProbeFactory,
        PackageScriptProbe.PackageScriptProbeFactory
    )
}
