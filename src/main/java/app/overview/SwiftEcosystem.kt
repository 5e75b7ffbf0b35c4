/*
 * Health catalog for the Swift ecosystem, listing two probe factories in this order: the Swift
 * packages factory, then the Xcode setting factory.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.swift.SwiftPackagesProbe
import com.altatix.codemap.health.probe.swift.XcodeSettingProbe

object SwiftEcosystem : HealthCatalog {
    override val ecosystem = Ecosystem.SWIFT

    override val probes: List<HealthProbe> = listOf(
        SwiftPackagesProbe.SwiftPackagesFactory,
        XcodeSettingProbe.XcodeSettingFactory
    )
}
