/*
 * Health catalog for the Scala ecosystem, with the default sbt probe as its only probe.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.scala.SbtProbe

object ScalaEcosystem : HealthCatalog {
    override val ecosystem = Ecosystem.SCALA
    override val probes: List<HealthProbe> = listOf(SbtProbe.Default)
}
