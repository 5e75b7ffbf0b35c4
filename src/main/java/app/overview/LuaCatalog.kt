package app.overview

import com.altatix.codemap.health.Ecosystem

/**
 * Catalog inventory for Lua. There are no entity-level probes for this
 * ecosystem, so the catalog is an empty list.
 */
internal object LuaCatalog : HealthCatalog {
    override val ecosystem: Ecosystem = Ecosystem.LUA
    /**
     * Empty rather than omitted, so Lua still has a catalog with zero probes.
     */
    override val probes: List<HealthProbe> = emptyList()
}
