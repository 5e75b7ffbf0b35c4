package app.overview

import com.altatix.codemap.health.Ecosystem

/**
 * Catalog inventory for PHP. There are no entity-level probes for this
 * ecosystem, so the catalog is an empty list.
 */
internal object PhpCatalog : HealthCatalog {
    override val ecosystem: Ecosystem = Ecosystem.PHP
    /**
     * Empty rather than omitted, so PHP still has a catalog with zero probes.
     */
    override val probes: List<HealthProbe> = emptyList()
}
