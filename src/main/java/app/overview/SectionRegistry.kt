/*
 * Holds each section once in a fixed order, which partNames keeps; findSection returns the first
 * with the given part, or null.
 */
package app.overview

object SectionRegistry {
    val sections: List<Section> = listOf(
        ProductSection(),
        DomainExplainer(),
        GuideOverviewSection(),
        ArchitectureOverview(),
        OperationsSection(),
        UsecasesSection()
    )

    val partNames: List<String> = sections.map { it.part }

    fun findSection(part: String): Section? =
        sections.firstOrNull { it.part == part }
}
