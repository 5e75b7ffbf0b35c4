/*
 * Declares the Dart catalog with an empty probe list, so it adds no checks.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem

object DartEcosystem : HealthCatalog {
    override val ecosystem = Ecosystem.DART
    override val probes = emptyList<HealthProbe>()
}
