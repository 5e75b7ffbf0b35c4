/*
 * Collects the probe factories that are not tied to one ecosystem into one shared list.
 */
package app.overview

import com.altatix.codemap.health.probe.common.ConfigListProbe
import com.altatix.codemap.health.probe.common.FilesProbe
import com.altatix.codemap.health.probe.common.FolderProbe
import com.altatix.codemap.health.probe.common.JsonKeyProbe
import com.altatix.codemap.health.probe.common.ManifestProbe

/** Structural probes that are not tied to one ecosystem. */
object CommonProbes {
    /**
     * Holds five factory objects, typed as HealthProbe, in the order they are declared here.
     */
    val probes: List<HealthProbe> = listOf(
        FilesProbe.Factory,
        FolderProbe.Factory,
        JsonKeyProbe.Factory,
        ConfigListProbe.Factory,
        ManifestProbe.Factory,
    )
}
