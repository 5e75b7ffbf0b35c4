/*
 * Health catalog for the Rust ecosystem, with the default Cargo probe as its only probe.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.rust.CargoProbe

object RustEcosystem : HealthCatalog {
    override val ecosystem = Ecosystem.RUST
    override val probes: List<HealthProbe> = listOf(CargoProbe.Default)
}
