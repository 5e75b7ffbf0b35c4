package app.overview

/**
 * Timings are keyed by each collector's fact name, one entry per collector.
 */
internal class RunResult(
    val facts: Facts,
    /** How long each collector took, in milliseconds. */
    val timings: Map<String, Long>,
)
