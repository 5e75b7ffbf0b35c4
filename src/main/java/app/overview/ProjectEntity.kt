/*
 * Declares a named, identified entity whose keys and child WorkflowSpecs are listed through an
 * AppMatcher.
 */
package app.overview

/**
 * listKeys and findChildren each take the AppMatcher supplied by the caller.
 */
interface ProjectEntity {
    val id: String

    val name: String

    fun listKeys(matcher: AppMatcher): List<String>

    fun findChildren(name: String, matcher: AppMatcher): List<WorkflowSpec>
}
