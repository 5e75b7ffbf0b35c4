/*
 * A named factory that turns settings into a HealthFinder.
 */
package app.overview

interface HealthProbe {
    val id: String

    /**
     * Builds a finder from the settings given; id names the probe.
     */
    fun probe(settings: JsonFields): HealthFinder
}
