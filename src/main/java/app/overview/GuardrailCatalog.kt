package app.overview

import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.catalog.CatalogFile
import com.altatix.codemap.health.catalog.Guardrail

/**
 * The guardrail catalog, sliced by ecosystem.
 */
internal object GuardrailCatalog {
    /** Every guardrail from every catalog file, loaded once. */
    val allGuardrails: List<Guardrail> by lazy {
        // If reading a catalog throws, the error surfaces on first access, and the next access
        // tries again.
        ProbeRegistry.probeGroups.flatMap { CatalogFile.readCatalog(it).guardrails }
    }

    /** The guardrails whose ecosystem is [ecosystem]. */
    fun guardrailsFor(ecosystem: Ecosystem): List<Guardrail> =
        allGuardrails.filter { it.ecosystem == ecosystem }
}
