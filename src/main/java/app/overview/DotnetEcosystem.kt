/*
 * Registers the MSBuild probe factory as the only health probe for .NET.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.dotnet.MsBuildProbe

object DotnetEcosystem : HealthCatalog {
    override val ecosystem = Ecosystem.DOTNET
    override val probes = listOf(MsBuildProbe.Factory)
}
