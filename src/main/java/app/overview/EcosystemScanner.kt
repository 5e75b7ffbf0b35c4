package app.overview

import com.altatix.client.fileview.CodeUse

/**
 * Counts where a dependency is used in code, per ecosystem. An ecosystem that is not registered
 * here is not code-counted.
 */
interface EcosystemScanner {
    /** The dependency ecosystem this counts usages for (e.g. `go`, `cargo`). */
    val ecosystem: String

    /** Whether a result from this scanner is a real code count. */
    val counted: Boolean get() = true

    /** Finds the code usages of dependency [name] in the repo. */
    fun findUsages(name: String, search: CodeSearch): List<CodeUse>

    /**
     * Lookup is by exact ecosystem string, so a dependency whose ecosystem is not a key gets no
     * scanner and stays uncounted.
     */
    companion object {
        /** The scanner for an ecosystem, or null if it is not code-counted. */
        fun forEcosystem(ecosystem: String): EcosystemScanner? = registry[ecosystem]

        // Keyed by each scanner's ecosystem. If two scanners share one, associateBy keeps the
        // later.
        private val registry: Map<String, EcosystemScanner> = listOf(
            GoUsageScanner,
            PubEcosystem,
            CargoUsageScanner,
            PypiEcosystem,
        ).associateBy { it.ecosystem }
    }
}
