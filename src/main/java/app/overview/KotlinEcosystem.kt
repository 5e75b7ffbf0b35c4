/*
 * Registers the Gradle probe factories for Kotlin: the same two as JavaEcosystem, without the
 * Maven one.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.jvm.GradleProbe
import com.altatix.codemap.health.probe.jvm.GradleSettingProbe

object KotlinEcosystem : HealthCatalog {
    override val ecosystem = Ecosystem.KOTLIN
    override val probes = listOf(
        GradleProbe.GradleFactory,
        GradleSettingProbe.Factory,
    )
}
