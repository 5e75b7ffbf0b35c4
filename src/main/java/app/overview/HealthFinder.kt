package app.overview

import com.altatix.client.response.HealthEvidence

interface HealthFinder {
    /** Shown to the reader when the finder does not recognize the module. */
    val looksFor: String

    /**
     * A null result is the case in which [looksFor] is shown to the reader.
     */
    fun find(scope: ProjectScope): HealthEvidence?

    /** The first two ancestor paths consulted, with the root shown as `.`. */
    fun looked(scope: ProjectScope): List<String> =
        scope.ancestorPaths.take(2).map { it.ifEmpty { "." } }
}
