/*
 * Names the four entry kinds; their order orders the index's sections.
 */
package app.overview

object EntryKinds {
    /**
     * Each kind needs a kindTitles entry, or writeIndex throws.
     */
    val kinds = listOf("concept", "flow", "rule", "gotcha")
}
