/*
 * Registers the CMake probe factory as the only health probe for C++.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.cpp.CMakeProbe

object CppEcosystem : HealthCatalog {
    override val ecosystem = Ecosystem.CPP
    override val probes = listOf(CMakeProbe.Factory)
}
