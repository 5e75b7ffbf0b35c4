/*
 * Ties Python to its health probes by exposing the factory objects of the pyproject and
 * Python-packages probes under the PYTHON ecosystem.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.python.PyprojectProbe
import com.altatix.codemap.health.probe.python.PythonPackagesProbe

/**
 * Catalog inventory for Python:
 *
 * - [PyprojectProbe]
 * - [PythonPackagesProbe]
 */
internal object PythonCatalog : HealthCatalog {
    override val ecosystem: Ecosystem = Ecosystem.PYTHON
    /**
     * The list holds each probe's Factory object, not probe instances.
     */
    override val probes: List<HealthProbe> = listOf(
        PyprojectProbe.Factory,
        PythonPackagesProbe.Factory,
    )
}
