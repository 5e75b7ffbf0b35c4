package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.probe.repository.RepositoryProbe

/**
 * The health catalog of repository-level probes.
 */
object RepositoryEcosystem : HealthCatalog {

    /**
     * Every probe listed below is reported under the repository ecosystem.
     */
    override val ecosystem: Ecosystem = Ecosystem.REPOSITORY

    /** All repository-level probes. */
    override val probes: List<HealthProbe> = listOf(
        RepositoryProbe.Default,
    )
}
