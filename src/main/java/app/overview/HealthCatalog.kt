/*
 * Ties an ecosystem to its health probes and to the resource path of its catalog, which by default
 * follows from the ecosystem id.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem

interface HealthCatalog {
    val ecosystem: Ecosystem

    val probes: List<HealthProbe>

    /**
     * The path derives from the ecosystem id, so id "jvm" gives "health/catalog/jvm.yaml".
     */
    val catalog: String
        get() = "health/catalog/" + ecosystem.id + ".yaml"
}
