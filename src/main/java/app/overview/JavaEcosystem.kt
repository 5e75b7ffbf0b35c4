/*
 * Registers the health probe factories used for Java projects.
 */
package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.jvm.GradleProbe
import com.altatix.codemap.health.probe.jvm.GradleSettingProbe
import com.altatix.codemap.health.probe.jvm.MavenProbe

object JavaEcosystem : HealthCatalog {
    override val ecosystem = Ecosystem.JAVA
    /**
     * Lists the two Gradle factories that KotlinEcosystem also uses, followed by Maven.
     */
    override val probes = listOf(
        GradleProbe.GradleFactory,
        GradleSettingProbe.Factory,
        MavenProbe.Factory,
    )
}
