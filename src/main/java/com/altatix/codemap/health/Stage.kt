/*
 * Stages are ordered by declaration, so comparisons and next work through the ordinal; each stage
 * carries a value from 0.0 to 1.0.
 */
package com.altatix.codemap.health

/** How far a guardrail has got, in order: absent, configured, run in CI, required before merge. */
enum class Stage(val id: String, val value: Double) {
    ABSENT("absent", 0.0),
    CONFIGURED("configured", 0.5),
    CI("ci", 0.85),
    REQUIRED("required", 1.0);

    /** The stage after this one, or null when this one already reaches [ceiling]. */
    fun next(ceiling: Stage): Stage? = if (this >= ceiling) null else entries[ordinal + 1]

    /**
     * With top REQUIRED the ceiling is CI, so CI.next(CI) is null while ABSENT.next(CI) gives
     * CONFIGURED.
     */
    companion object {
        /**
         * The highest stage that can be judged for a guardrail whose top is [top]: whether a check is
         * required before merge is not known here, so REQUIRED is judged up to CI.
         */
        fun ceiling(top: Stage): Stage = if (top == REQUIRED) CI else top
    }
}
